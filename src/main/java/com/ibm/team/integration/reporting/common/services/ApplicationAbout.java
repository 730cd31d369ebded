/*
 * Answers GET with an RDF/XML "about" document for the application. It builds the absolute request
 * URL, passes it with the application version to the service store, and writes the result. Every
 * other HTTP method keeps the 501 answer from the base servlet.
 */
package com.ibm.team.integration.reporting.common.services;

import com.ibm.team.integration.reporting.common.configs.ThreadSafeServletContextHandler;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.stores.ServiceStore;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ApplicationAbout extends AbstractServlet {
	
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger(ApplicationAbout.class.getName());
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.trace("doGet");

		String appRootUrl = HttpUtil.getAppUrl(request);
		URI baseUri = URI.create(appRootUrl);
		
		// Expects the store to have been placed in the servlet context under "service_store"
		// before any request arrives.
		ServiceStore serviceStore = (ServiceStore) ThreadSafeServletContextHandler.getAttribute(this.getServletContext(),
				"service_store");
		
		String rDfStr = null;
		try {
			rDfStr = serviceStore.getApplicationAbout(baseUri.resolve(request.getRequestURI()) .toString() , AppUtils.getVersion(getServletContext()), request);
		} catch (ModelHandleException e) {
			// The handler writes the error response; rDfStr stays null, so the code below only
			// logs.
			HttpServletErrHandler.handleKnownException(request, response, e);
		}
		
		/* set the response body */
		if (rDfStr != null) {
			response.setStatus(HttpServletResponse.SC_OK);
			// Set before getWriter so that the writer uses UTF-8.
			response.setContentType("application/rdf+xml;charset=UTF-8");
			logger.trace(rDfStr);
			response.getWriter().write(rDfStr);
		} else {
			logger.error(ErrorMsgWithCode.getExceptionMsg("discovery_CannotCreateRDFContent", request.getRequestURI()));
		}
  }
}
