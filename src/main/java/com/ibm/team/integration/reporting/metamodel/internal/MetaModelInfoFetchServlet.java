/*
 * Hands every GET and POST unchanged to the servlet registered under the name AppContainerServlet,
 * which is looked up from the servlet context on each call. When no servlet has that name, the
 * request is not forwarded and is answered through the error handler with the ResourceNonFound
 * code and client message.
 */
package com.ibm.team.integration.reporting.metamodel.internal;

import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a basic servlet implementation that forwards the request to the underlying REST service.
 */
public class MetaModelInfoFetchServlet extends HttpServlet {
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestDispatcher rd = getServletContext().getNamedDispatcher("AppContainerServlet");
		if (rd == null) {
			HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
			return;
		}
		// forward hands the whole response to the target servlet, so nothing may be written or
		// committed before this call; doPost repeats the same steps.
		rd.forward(request, response);
		return;
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestDispatcher rd = getServletContext().getNamedDispatcher("AppContainerServlet");
		if (rd == null) {
			HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"), ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
			return;
		}
		rd.forward(request, response);
		return;
	}

}
