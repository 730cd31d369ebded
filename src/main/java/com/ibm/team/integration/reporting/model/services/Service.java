/*
 * Servlet for the application's service document. The document lives in the ITDBResourceStore kept
 * in the servlet context attribute "model2". GET chooses an RDF format from the contentType
 * parameter, or else the Accept header, and writes the store's RDF. The edit action goes through
 * the same path but uses only the Accept header. PUT checks the caller's role, then the request's
 * content type, and then passes the body and the caller's user URL to the store.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The service document of the application: GET shows it (action=edit shows the edit view), PUT
 * replaces it from RDF. Only report managers and administrators may change it.
 */
public class Service extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(Service.class.getName());

	protected ITDBResourceStore getStore() {
		// Looked up from the servlet context on each call instead of being cached in a field.
		return (ITDBResourceStore) getServletContext().getAttribute("model2");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			if ("edit".equals(request.getParameter("action"))) {
				showUpdateService(request, response);
			} else {
				// A contentType parameter takes precedence over the Accept header, e.g.
				// ?contentType=text/turtle.
				showService(request, response, request.getParameter("contentType"));
			}
		} catch (ModelHandleException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The role check runs first, so a caller without either role gets 403 even when the
		// content type is also unsupported.
		if (!(request.isUserInRole("JazzAdmins") || request.isUserInRole("ReportManager"))) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String rdfDataFormat = HttpUtil.getRDFDataFormat(request.getContentType());
		// A content type that maps to no RDF format gets 415 before the body is touched.
		if (rdfDataFormat == null) {
			response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;
		}
		try {
			getStore().updateServiceFromRDF(request.getInputStream(), HttpUtil.getUserURL(request), rdfDataFormat);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (SGGeneralException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
	}

	/**
	 * Writes the service document in the RDF format asked for; other formats get no body.
	 */
	protected void showService(HttpServletRequest request, HttpServletResponse response, String contentType)
			throws ServletException, IOException, ModelHandleException {
		String accept = contentType != null ? contentType : request.getHeader("Accept");
		String rdfDataFormat = HttpUtil.getRDFDataFormat(accept);
		if (rdfDataFormat != null) {
			logger.trace("Show service in RDF");
			// The response content type is derived from the chosen format with a UTF-8 charset
			// added; it is not the request's value copied back.
			response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
			response.getWriter().write(getStore().getServiceRDF(rdfDataFormat));
		}
	}

	protected void showUpdateService(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException, ModelHandleException {
		// Passing null makes showService use the Accept header and ignore any contentType
		// parameter.
		showService(request, response, null);
	}
}
