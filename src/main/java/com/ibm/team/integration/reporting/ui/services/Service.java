/*
 * Overrides two service pages of the model servlet for the web UI. showService redirects callers
 * that do not accept an RDF format to a UI page and passes RDF requests to the superclass.
 * showUpdateService renders the edit page for HTML requests and defers the rest. Both read the
 * resource store from the servlet context attribute "model2".
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.MessageUtilForJsp;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.model.beans.ServiceBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;

import java.io.IOException;
import java.net.URI;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Extend the original SparqlGateway java servlet for overriding the methods.
 * 
 */
public class Service extends com.ibm.team.integration.reporting.model.services.Service {

	private static final long serialVersionUID = 2211242165633245680L;

	private static Logger serviceLogger = Logger.getLogger(Service.class
			.getName());

	/**
	 * Shared by every instance and request: after the first administrator passes the check, import
	 * and setup status are no longer consulted, though an empty endpoint list still sends
	 * administrators to setup.
	 */
	private static boolean redirectedToSetup = false;

	@Override
	protected void showService(HttpServletRequest request,
			HttpServletResponse response, String contentType) throws ServletException,
			IOException, ModelHandleException {
		serviceLogger.trace("showService");

		// An explicit content type takes precedence over the Accept header.
		String acceptContent = null;
		if (contentType != null) {
			acceptContent = contentType;
		} else {
			acceptContent = request.getHeader("Accept");
		}
		String rdfDataFormat = HttpUtil.getRDFDataFormat(acceptContent);
		// A null result means the accepted type is not an RDF format, so the caller is sent to the
		// UI.
		if (rdfDataFormat == null) {
			serviceLogger.trace("redirect to query in the new UI interface");
			String appRootUrl = HttpUtil.getAppUrl(request);
			URI serverRootUri = URI.create(appRootUrl);
			ITDBResourceStore model2 = (ITDBResourceStore) getServletContext()
					.getAttribute("model2");
			String path = "reports";
			// Non-administrators always go to "reports". For administrators, "setup" is chosen
			// when the store has no endpoints, or, on the first check only, when
			// importOOTBReportsRequired or Setup.isSetupInProgress returns true.
			if (request.isUserInRole("JazzAdmins") || request.isUserInRole("ReportManager")) {
				if (model2.sizeEndpoint() == 0)
					path = "setup";
				if (!redirectedToSetup) {
					if (AppConfiguration.getInstance().importOOTBReportsRequired() || Setup.isSetupInProgress()) {
						path = "setup";
					}
					redirectedToSetup = true;
				}
			}
			String redirectURL = serverRootUri.resolve(path).toString();
			response.setHeader("Location", redirectURL);
			response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
			return;
		} else {
			super.showService(request, response, contentType);
		}
	}

	@Override
	protected void showUpdateService(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			ModelHandleException {
		serviceLogger.trace("showService");
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext()
				.getAttribute("model2");
		String responseContent = HttpUtil.getResponseContentType(request);

		// HTML clients get the edit page with the service bean, a message helper, a fresh CSRF
		// nonce and the banner attribute, which is empty when authentication is off. Other content
		// types go to the superclass.
		if (HttpUtil.isHTMLRequest(responseContent)) {
			serviceLogger.trace("Show service in html");
			ServiceBean bean = model2.getService();
			request.setAttribute("serviceBean", bean);
			request.setAttribute("messageBundleUtil",
					new MessageUtilForJsp(request));
			request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce() );

			if (AppConfiguration.getInstance().isAuthenticationEnabled())
				request.setAttribute("sparqlgateway_BannerRight",
						"com.ibm.rational.reporting.sparqlgateway.BannerRight");
			else
				request.setAttribute("sparqlgateway_BannerRight", "");

			RequestDispatcher rd = request
					.getRequestDispatcher("/WEB-INF/pages/edit_service.jspx");
			serviceLogger.trace(SGSMessages.getString("Redirect_message",
					new String[] { "/WEB-INF/pages/edit_service.jspx" }));
			rd.forward(request, response);
		} else {
			super.showUpdateService(request, response);
		}
	}
}
