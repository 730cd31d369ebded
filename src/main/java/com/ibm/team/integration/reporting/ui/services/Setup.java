/*
 * Serves the setup wizard. Both handlers first require the JazzAdmins or ReportManager role. GET
 * then either streams the log or fills request attributes and forwards to the setup JSP. POST
 * either marks the out-of-the-box import as done and redirects, or runs one report import. A
 * JVM-wide volatile flag, tested and set under a lock on the class, lets only one import run at a
 * time. It is cleared in a finally block, so a failing import does not block later ones, and GET
 * passes it to the page.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.messages.MessageUtilForJsp;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.model.exportimport.ImportActionHandler;
import com.ibm.team.integration.reporting.model.services.DownloadLogHandler;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The setup wizard at /setup, where administrators are sent while there are no data sources or
 * the out-of-the-box reports still have to be imported. GET shows the wizard page, or with
 * action=downloadLog sends the server log. POST with action=importReports imports the posted
 * report archive, as /reportdefinition/import does, and then marks the out-of-the-box import as
 * done; action=skip only marks it as done. Only JazzAdmins and ReportManager may use it.
 */
public class Setup extends HttpServlet {

	private static final long serialVersionUID = 4403655310945233610L;

	private static final String SETUP_PAGE_JSP = "/WEB-INF/jsp/setup-page.jsp"; //$NON-NLS-1$

	private static Logger logger = Logger.getLogger(Setup.class.getName());

	/**
	 * True while a setup task (a report import) runs; shared by all requests of this JVM.
	 */
	private static volatile boolean setupInProgress = false;

	/**
	 * Other code can read the flag without taking the lock.
	 */
	public static boolean isSetupInProgress() {
		return setupInProgress;
	}

	private boolean isAdmin(HttpServletRequest request) {
		return request.isUserInRole("JazzAdmins") || request.isUserInRole("ReportManager"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.trace("Setup doGet"); //$NON-NLS-1$
		// The role check comes before any action, so the log download is restricted as well.
		if (!isAdmin(request)) {
			HttpServletErrHandler.forbidden(request, response, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), //$NON-NLS-1$
					ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", request), null); //$NON-NLS-1$
			return;
		}
		if ("downloadLog".equals(request.getParameter("action"))) { //$NON-NLS-1$ //$NON-NLS-2$
			new DownloadLogHandler(getServletContext(), request, response).execute();
			return;
		}
		AppConfiguration config = AppConfiguration.getInstance();
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2"); //$NON-NLS-1$
		try {
			// Without a store in the servlet context, the page is told there are zero endpoints.
			request.setAttribute("endpointCount", model2 != null ? model2.sizeEndpoint() : 0); //$NON-NLS-1$
		} catch (ModelHandleException e) {
			throw new ServletException(e);
		}
		request.setAttribute("importOOTBRequired", config.importOOTBReportsRequired()); //$NON-NLS-1$
		request.setAttribute("setupInProgress", setupInProgress); //$NON-NLS-1$
		request.setAttribute("supportQueryEditing", config.shouldAllowQueryEditing()); //$NON-NLS-1$
		request.setAttribute("messageBundleUtil", new MessageUtilForJsp(request)); //$NON-NLS-1$
		request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce()); //$NON-NLS-1$
		getServletContext().getRequestDispatcher(SETUP_PAGE_JSP).forward(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.trace("Setup doPost"); //$NON-NLS-1$
		if (!isAdmin(request)) {
			HttpServletErrHandler.forbidden(request, response, ErrorMsgWithCode.getExceptionCode("MedthodForbidden"), //$NON-NLS-1$
					ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", request), null); //$NON-NLS-1$
			return;
		}
		String action = request.getParameter("action"); //$NON-NLS-1$
		if ("skip".equals(action)) { //$NON-NLS-1$
			AppConfiguration.getInstance().setImportOOTBReportsRequired(false);
			// Redirects with 303 so that the browser follows with a GET. "reports" is resolved
			// against the application URL, which replaces its last segment unless the URL ends
			// with a slash.
			response.setHeader("Location", URI.create(HttpUtil.getAppUrl(request)).resolve("reports").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			response.setStatus(HttpServletResponse.SC_SEE_OTHER);
			return;
		}
		if (!"importReports".equals(action)) { //$NON-NLS-1$
			HttpServletErrHandler.badRequest(request, response, ErrorMsgWithCode.getExceptionCode("Setup_MissingOrInvalidImportRequest"), //$NON-NLS-1$
					ErrorMsgWithCode.getClientExceptionMsg("Setup_MissingOrInvalidImportRequest", request), null); //$NON-NLS-1$
			return;
		}
		// Testing and setting the flag under the class lock makes the check and the claim one
		// step, so two concurrent posts cannot both start an import. The second gets the conflict
		// response while the first runs.
		synchronized (Setup.class) {
			if (setupInProgress) {
				HttpServletErrHandler.conflict(request, response, ErrorMsgWithCode.getExceptionCode("Setup_Info_TaskInProgress"), //$NON-NLS-1$
						ErrorMsgWithCode.getClientExceptionMsg("Setup_Info_TaskInProgress", request), null); //$NON-NLS-1$
				return;
			}
			setupInProgress = true;
		}
		// Everything after the claim runs inside try, so the flag is reset on every exit,
		// including the early return after a bad request.
		try {
			ImportActionHandler importActionHandler = new ImportActionHandler(getServletContext(), request, response);
			if (!HttpUtil.isRestRequestPassCSRF(request)) {
				try {
					importActionHandler.processRequest();
				} catch (Exception e) {
					HttpServletErrHandler.badRequest(request, response, ErrorMsgWithCode.getExceptionCode("Setup_MissingOrInvalidImportRequest"), //$NON-NLS-1$
							ErrorMsgWithCode.getClientExceptionMsg("Setup_MissingOrInvalidImportRequest", request), null); //$NON-NLS-1$
					return;
				}
			}
			importActionHandler.execute();
			// The out-of-the-box flag is cleared only when execute returns normally; an exception
			// leaves the import still required.
			AppConfiguration.getInstance().setImportOOTBReportsRequired(false);
		} finally {
			setupInProgress = false;
		}
	}
}
