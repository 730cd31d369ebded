/*
 * Serves the configuration selection page by forwarding GET requests to a JSP under /WEB-INF/jsp.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.ui.utils.AppContainerServletUtil;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class SelectConfigurationService extends BaseRestService {
	private static final String JSP_ROOT = "/WEB-INF/jsp";
	/**
	 * The servlet request and response come from the current thread context and are passed,
	 * together with the HTTP request and response, to the forwarder. Any exception becomes an
	 * internal error response whose code and localized message use the key
	 * "RawResultService_catch_exception".
	 */
	@Override
	public void doGet(HttpRequest request, HttpResponse response)
			throws IOException {
		try {
			HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
			HttpServletResponse servletResponse = ServletThreadContext.getCurrent().getServletResponse();
			AppContainerServletUtil.forwardRequest(JSP_ROOT + "/select-configuration-iframe.jsp",
					request, response, servletRequest, servletResponse);
		} catch (Exception e) {
			HttpErrHandler.internalError(request, response,
					ErrorMsgWithCode.getExceptionCode("RawResultService_catch_exception"),
					ErrorMsgWithCode.getClientExceptionMsg("RawResultService_catch_exception",
							ServletThreadContext.getCurrent().getServletRequest()), e);
		}
	}
}
