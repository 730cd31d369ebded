/*
 * Maps /query/<n> requests onto the stored query with index n. Every method parses n from the last
 * path segment and answers 404 for -1 or a missing query before anything else. PUT and DELETE then
 * check that the user may modify the query. Reads, and the replies after an update, all go through
 * writeQueryRDF, which writes a body only when an RDF type was asked for. The refresh view is not
 * provided here and answers 406; action=edit returns the query's RDF chosen by the Accept header
 * alone.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * One stored query, /query/&lt;n&gt;: GET shows it (action=edit the edit view, action=refresh a
 * refreshed copy from the request parameters), PUT replaces it from RDF or from form
 * parameters, DELETE removes it when nothing refers to it.
 */
public class QueryIndividual extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(QueryIndividual.class.getName());

	protected ITDBResourceStore getStore() {
		return (ITDBResourceStore) getServletContext().getAttribute("model2");
	}

	/**
	 * The index is the last path segment; -1 when it is not a number.
	 */
	protected static int getIndex(HttpServletRequest request) {
		// Example: "/app/query/12/" loses one trailing slash and parses "12" to 12;
		// "/app/query/abc" gives -1.
		String uri = request.getRequestURI();
		if (uri.endsWith("/")) {
			uri = uri.substring(0, uri.length() - 1);
		}
		try {
			// Without any slash, lastIndexOf gives -1, so the whole URI is parsed.
			return Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void notFound(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
				ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int index = getIndex(request);
		UserAccountBean userAccount = HttpUtil.getUserAccountFromRequest(request);
		try {
			// The lookup happens before the action is chosen, so every action answers 404 for a
			// missing query.
			if (index < 0 || getStore().getQuery(index) == null) {
				notFound(request, response);
				return;
			}
			String action = request.getParameter("action");
			if ("edit".equals(action)) {
				showNewUpdateQuery(request, response, index, userAccount);
			} else if ("refresh".equals(action)) {
				refreshQuery(request, response, index, userAccount);
			} else {
				showQuery(request, response, index, request.getParameter("contentType"));
			}
		} catch (SGGeneralException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int index = getIndex(request);
		UserAccountBean userAccount = HttpUtil.getUserAccountFromRequest(request);
		String userURL = HttpUtil.getUserURL(userAccount);
		ITDBResourceStore store = getStore();
		try {
			// A negative index skips the store lookup and counts as not found.
			QueryBean old = index < 0 ? null : store.getQuery(index);
			if (old == null) {
				notFound(request, response);
				return;
			}
			// The check gets no response, so the 403 reply is written here.
			if (!Utils.checkModifiableResource(userURL, old, request, null)) {
				HttpServletErrHandler.forbidden(request, response,
						ErrorMsgWithCode.getExceptionCode("Service_Unauthorize"),
						ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize", new String[] { request.getRequestURI() }), null);
				return;
			}
			// An RDF content type makes the store parse the body; any other type is read as form
			// parameters, with the metamodel and the request locale.
			String rdfDataFormat = HttpUtil.getRDFDataFormat(request.getContentType());
			if (rdfDataFormat != null) {
				store.replaceQueryFromRDF(index, request.getInputStream(), userURL, rdfDataFormat);
			} else {
				QueryBean bean = Utils.paramToQueryBean(request.getParameterMap(), store, index, userURL, false,
						(com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager) getServletContext()
								.getAttribute("metamodel"), request.getLocale(), userAccount);
				store.replaceQuery(bean, true);
			}
			showUpdateStatus(request, response, index);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int index = getIndex(request);
		String userURL = HttpUtil.getUserURL(HttpUtil.getUserAccountFromRequest(request));
		ITDBResourceStore store = getStore();
		try {
			QueryBean old = index < 0 ? null : store.getQuery(index);
			if (old == null) {
				notFound(request, response);
				return;
			}
			if (!Utils.checkModifiableResource(userURL, old, request, null)) {
				HttpServletErrHandler.forbidden(request, response,
						ErrorMsgWithCode.getExceptionCode("Service_Unauthorize"),
						ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize", new String[] { request.getRequestURI() }), null);
				return;
			}
			// The return value is ignored; only a thrown SGGeneralException stops removeQuery from
			// running.
			store.canRemoveQuery(index, request, null);
			store.removeQuery(index);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (SGGeneralException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
	}

	private void writeQueryRDF(HttpServletRequest request, HttpServletResponse response, int index, String contentType)
			throws IOException, ModelHandleException {
		// As in the endpoint list, a contentType argument overrides the Accept header.
		String accept = contentType != null ? contentType : request.getHeader("Accept");
		String rdfDataFormat = HttpUtil.getRDFDataFormat(accept);
		if (rdfDataFormat != null) {
			response.setContentType(HttpUtil.addUTF8CharSetToContentType(HttpUtil.getContentTypeByRDFFormat(rdfDataFormat)));
			response.getWriter().write(getStore().getQueryRDF(index, rdfDataFormat));
		}
	}

	/**
	 * Writes the query in the RDF format asked for; other formats get no body.
	 */
	protected void showQuery(HttpServletRequest request, HttpServletResponse response, int queryIndex, String contentType)
			throws ServletException, IOException, SGGeneralException {
		writeQueryRDF(request, response, queryIndex, contentType);
	}

	protected void showNewUpdateQuery(HttpServletRequest request, HttpServletResponse response, int queryIndex,
			UserAccountBean userAccount) throws ServletException, IOException, SGGeneralException {
		// The edit action passes no contentType, so only the Accept header picks the format.
		writeQueryRDF(request, response, queryIndex, null);
	}

	/**
	 * After an update: the updated query in the RDF format asked for.
	 */
	protected void showUpdateStatus(HttpServletRequest request, HttpServletResponse response, int resourceIndex)
			throws ModelHandleException, IOException {
		// After a PUT, the body is the stored query; with a non-RDF Accept header the body stays
		// empty.
		writeQueryRDF(request, response, resourceIndex, null);
	}

	/**
	 * The edit view belongs to the user interface; the model layer has none.
	 */
	protected void showUpdateQuery(HttpServletRequest request, HttpServletResponse response,
			UserAccountBean userAccount, QueryBean queryBean) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
	}

	protected void refreshQuery(HttpServletRequest request, HttpServletResponse response, int queryIndex,
			UserAccountBean userAccount) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
	}
}
