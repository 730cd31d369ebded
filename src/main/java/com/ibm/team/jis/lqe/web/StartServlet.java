/*
 * Answers a readiness check over GET. It returns 200 with the plain text "true" once the servlet
 * context's app state is READY_FOR_BUSINESS. Otherwise it returns 503 with a localized message.
 */
package com.ibm.team.jis.lqe.web;

import com.ibm.team.jis.lqe.AbstractServlet;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;

public class StartServlet extends AbstractServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		ServletContext sc = getServletContext();

		Constants.AppState appState = (Constants.AppState) sc.getAttribute("lqe.appState");
		// A state attribute that is null, because it is not yet set, or any other state falls to
		// the 503 branch.
		if (appState == Constants.AppState.READY_FOR_BUSINESS) {
			resp.setContentType(ContentType.create("text/plain", Consts.UTF_8).toString());
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().write(Boolean.TRUE.toString());
		} else {
			resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			resp.getWriter().write(Messages.getServerString("StartServlet.serviceUnavailable")); //$NON-NLS-1$
		}

	}

	@Override
	protected String[] getAllowedMethods() {
		// GET is the only method this servlet declares as allowed.
		return new String[] { "GET" }; //$NON-NLS-1$
	}

}
