/*
 * Serves the endpoint collection over HTTP and checks roles before it touches the store. doGet
 * turns away anonymous users when authentication is on and guest users always. It then demands an
 * admin role for the add view, or writes the list. doPost demands an admin role, parses the body
 * in the RDF format of its content type, and answers 201 with the new endpoint's URL in Location.
 * The store is the "model2" servlet context attribute.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The list of data source endpoints: GET lists them (action=add shows the add view), POST adds
 * one from RDF. Guests may not see it; only report managers and administrators may add.
 */
public class Endpoint extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger endpointLogger = Logger.getLogger(Endpoint.class.getName());

	/**
	 * Returns null when no "model2" attribute is set, as getAttribute does for a missing name.
	 */
	protected ITDBResourceStore getStore() {
		return (ITDBResourceStore) getServletContext().getAttribute("model2");
	}

	/**
	 * Either role is enough. The same test admits the add view and the POST, and it picks the
	 * list's owner filter.
	 */
	private boolean isAdmin(HttpServletRequest request) {
		return request.isUserInRole("JazzAdmins") || request.isUserInRole("ReportManager");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		UserAccountBean userAccount = HttpUtil.getUserAccountFromRequest(request);
		// Anonymous access passes only when authentication is off; a guest account never passes.
		if ((userAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled())
				|| (userAccount != null && userAccount.isGuestUser())) {
			HttpServletErrHandler.unauthorizedUser(request, response,
					ErrorMsgWithCode.getExceptionCode("Service_Unauthorize"),
					ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize", new String[] { request.getRequestURI() }), null);
			return;
		}
		try {
			// The admin check comes after the login check, so a guest gets 401 rather than 403.
			if ("add".equals(request.getParameter("action"))) {
				if (!isAdmin(request)) {
					HttpServletErrHandler.forbidden(request, response,
							ErrorMsgWithCode.getExceptionCode("Service_Unauthorize"),
							ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize", new String[] { request.getRequestURI() }), null);
					return;
				}
				showAddEndpoint(request, response);
			} else {
				listEndpoints(request, response, userAccount, request.getParameter("contentType"));
			}
		} catch (ModelHandleException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!isAdmin(request)) {
			HttpServletErrHandler.forbidden(request, response,
					ErrorMsgWithCode.getExceptionCode("Service_Unauthorize"),
					ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize", new String[] { request.getRequestURI() }), null);
			return;
		}
		// The content type picks the parser; an unknown type gets 415 before the body is read.
		String rdfDataFormat = HttpUtil.getRDFDataFormat(request.getContentType());
		if (rdfDataFormat == null) {
			response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;
		}
		try {
			int index = getStore().createEndpointFromRDF(request.getInputStream(), HttpUtil.getUserURL(request),
					rdfDataFormat, null);
			// Location is built from the index the store returns for the new endpoint.
			response.setHeader("Location", com.ibm.team.integration.reporting.model.utils.Utils.indexToEndpointUrl(index));
			response.setStatus(HttpServletResponse.SC_CREATED);
		} catch (SGGeneralException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
	}

	/**
	 * The add view belongs to the user interface; the model layer has none.
	 */
	protected void showAddEndpoint(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
	}

	/**
	 * Writes the endpoint list in the RDF format asked for; other formats get no body.
	 */
	protected void listEndpoints(HttpServletRequest request, HttpServletResponse response, UserAccountBean userAccount,
			String contentType) throws ServletException, IOException, ModelHandleException {
		// A contentType parameter overrides the Accept header, e.g. ?contentType=text/turtle.
		String accept = contentType != null ? contentType : request.getHeader("Accept");
		String rdfDataFormat = HttpUtil.getRDFDataFormat(accept);
		// For a non-RDF format, no body is written and the status stays the default.
		if (rdfDataFormat != null) {
			// Admins pass no owner URL; other users pass their own user URL, and the last argument
			// is false for them.
			String ownerURL = isAdmin(request) ? null : HttpUtil.getUserURL(userAccount);
			response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
			response.getWriter().write(getStore().getEndpointListRDF(ownerURL, rdfDataFormat, isAdmin(request)));
		}
	}
}
