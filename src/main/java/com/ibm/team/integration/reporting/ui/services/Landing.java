/*
 * Servlet GET handler for the report builder's landing page, find-report page and report
 * thumbnails. It first sets request attributes the pages share: query-editing support, help
 * context, JTS root URL and, when the store reports corruption and the suppress property is not
 * "true", an HTML-encoded database warning. It then routes on the request URI. A URI ending in
 * findReport requires an authorized user and forwards to the find-report JSP with guest and admin
 * flags. A URI containing "reports/thumb" returns a PNG thumbnail, and other URIs of at most three
 * path segments forward to the landing JSP.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.JRSServletUtil;
import com.ibm.team.integration.reporting.ui.utils.ViewQueryUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Landing extends HttpServlet {

	private static final long serialVersionUID = -676709647505712635L;

	private static final String JSP_ROOT = "/WEB-INF/jsp";
	private static final String LANDING_PAGE_JSP = JSP_ROOT
			+ "/report-builder/landing-page-new.jsp";
	private static final String FIND_REPORT_PAGE_JSP = JSP_ROOT
			+ "/report-builder/find-report-page-new.jsp";
	
	private static final String FIND_REPORT_PATH = "findReport";
	private static final String THUMB_REPORT_PATH = "thumb";
	private static final String SUPPRESS_BACKUP_DATABASE_ERROR = "suppressbackupdatabaseerror";

	/**
	 * Instance of logger.
	 */
	protected static Logger logger = Logger
			.getLogger(Landing.class.getName());

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String targetJsp = null;
		logger.trace("Landing doGet");

		AppConfiguration appConfig = AppConfiguration.getInstance();
		String path = req.getRequestURI();

		req.setAttribute("supportQueryEditing", appConfig.shouldAllowQueryEditing());
		req.setAttribute("helpContext", AppUtils.getHelpContext(req.getServletContext()));
		
		
		req.setAttribute("JTS_ROOT_URL", appConfig.getJTSRootURL());
		
		ITDBResourceStore resourceStore = (ITDBResourceStore) appConfig.getServletContext().getAttribute(
				"model2");
		// Only the property value "true", in any letter case, suppresses the warning; a missing or
		// other value leaves it enabled.
		boolean suppressBackupDatabaseError = Boolean.TRUE.toString().equalsIgnoreCase(AppConfiguration.getInstance().getRawProperty(SUPPRESS_BACKUP_DATABASE_ERROR));
		if (resourceStore.isDatabaseCorrupt() && !suppressBackupDatabaseError) {
			// The localized message is HTML-encoded before being stored as a request attribute for
			// the JSP.
			String msg =  Utils.encodeForHTML(SGSMessages.getClientString("TDB_Database_corrupt", req.getLocale()));
			req.setAttribute("DATABASE_ERROR", msg);
		}
		
		if (path.endsWith(FIND_REPORT_PATH)) {
			UserAccountBean currUser = JRSServletUtil.checkUserAuthorization(req, resp, logger);
			// A null user ends the request here, without forwarding to the page.
			if (currUser == null) {
				return;
			}
			
			// Either role marks the user as an administrator for the find-report page.
			boolean currIsAdmin = req.isUserInRole("ReportManager") || req.isUserInRole("JazzAdmins");
			req.setAttribute("isUserGuest", currUser.isGuestUser());
			req.setAttribute("isUserAdmin", currIsAdmin);
			req.getRequestDispatcher(FIND_REPORT_PAGE_JSP).forward(req, resp);
			return;
			
		} else if (path.contains("reports/" + THUMB_REPORT_PATH)) {
			ViewQueryUtil prefetch = new ViewQueryUtil(req, null);
			ViewQueryUtil.ImageResponse imageResp = prefetch.getThumbNailImage(req, "image/png");
			
			// When no image response is produced, this method writes nothing to the response.
			if (imageResp != null) {
				imageResp.processResponse(req.getServletContext(), resp);
			}
			
		} else {
			String[] parts = path.split("/");
			// Splitting the URI on slashes gives a leading empty segment, so "/ctx/reports" has
			// three parts and reaches the landing page, while "/ctx/reports/x" has four and gets
			// ResourceNonFound.
			if (parts.length > 3) {
				HttpServletErrHandler.notFound(req, resp,
						ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
						ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", req), null);
				return;
			}
			// Landing page
			targetJsp = LANDING_PAGE_JSP;
			req.getRequestDispatcher(targetJsp).forward(req, resp);
		}

	}
}
