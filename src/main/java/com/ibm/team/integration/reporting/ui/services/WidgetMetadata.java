/*
 * Serves the content of a report widget. A GET request names a report by a numeric reportID or by
 * reportName, and the report definition is loaded from the store kept in the servlet context under
 * "model2". The report is then upgraded, tagged with the response locale and with whether the
 * caller may edit it, and forwarded to a JSP. For paths ending in widget/content, the report's
 * query and the display flags from the request go into request attributes first. A missing report
 * leads to the report-deleted page, and any exception ends in a logged internal-error response.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.ConfigurationUtil;
import com.ibm.team.integration.reporting.model.utils.ReportModelUpgrades;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.ui.utils.PageUtils;
import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WidgetMetadata extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String JSP_ROOT = "/WEB-INF/jsp";
	private static final String CONTENT_WIDGET_JSP = JSP_ROOT + "/gadget/gadget-content.jsp";
	private static final String CONTENT_WIDGET_NO_REPORT_JSP = JSP_ROOT + "/gadget/gadget-report-deleted.jsp";
	private static Logger rawResultServiceLogger = Logger.getLogger(WidgetMetadata.class.getName());

	public WidgetMetadata() throws ModelHandleException {

	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {

			// Boolean.valueOf is true only for "true" in any letter case, so a missing parameter
			// means the widget is not embedded.
			final boolean embedded = Boolean.valueOf(request.getParameter("embedded"));
			rawResultServiceLogger.trace("WidgetMetadata doGet");
			String contextPath = request.getContextPath();
			// The path is relative to the context: with context /rs and URI /rs/widget/content it
			// is /widget/content, which the endpoint check below matches by suffix.
			String path = request.getRequestURI().substring(contextPath.length());

			final String viewPageObj = request.getParameter("viewPage");
			final String allowExportObj = request.getParameter("allowExport");
		    final boolean viewPage = viewPageObj != null ? Boolean.parseBoolean(viewPageObj) : false;
		    final boolean allowExport = allowExportObj != null ? Boolean.parseBoolean(allowExportObj) : false;
			String userURL = request.getParameter("userURL");
			if (userURL == null) { //using the convention /query/:queryID instead of query/:queryID?userURL=foo
				userURL = HttpUtil.getUserURL(request);
			}
			final Locale locale = HttpUtil.localeFromRequest(request);
			// enableDatePickerI18N is called below with useRequest false, so it reads the locale
			// set here.
			response.setLocale(locale);
			final ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
			ReportDefinitionBean repDefBean;
			repDefBean = null;

			PageUtils.instrumentDebugMode(request);
			// reportID wins over reportName when both are given. A reportID that is not an integer
			// throws NumberFormatException, which skips the inner catch and reaches the outer
			// internal-error handler.
			String reportIDParam = request.getParameter("reportID");
			try {
				if (reportIDParam != null) {
					repDefBean = TDBReportDefinitionResourceOperations.getReportDefinition(model2, Integer.valueOf(reportIDParam), "TURTLE");
				} else {
					String reportNameIDParam = request.getParameter("reportName");
					if (reportNameIDParam != null) {
						repDefBean = TDBReportDefinitionResourceOperations.getReportDefinitionByNameID(model2, reportNameIDParam, "TURTLE");
					}
				}
			} catch (ModelHandleException e) {
				HttpServletErrHandler.handleKnownException(request, response, e);
			}
			// repDefBean is still null here when neither parameter is present or when the lookup
			// threw ModelHandleException.
			if (repDefBean != null) { //common for all endpoint with query parameters
				// The upgrade runs before the locale and the modifiable flag are set, so those
				// values land on the upgraded bean.
				ReportModelUpgrades.upgradeReport(repDefBean, new ReportModelUpgrades.IUpgradeModel[] {new ReportModelUpgrades.LimitScopeFilterUpgrade(locale, model2)});
				ConfigurationUtil.updateReportForConfigurationPicker(repDefBean, request);
				repDefBean.setLocale(StringUtils.toLanguageTag(locale));
				boolean modifiable = Utils.checkModifiableResource(userURL, repDefBean, request, null);
				repDefBean.setModifiable(modifiable);
				//endpoint decision
				if (path.endsWith("widget/content")) {
					PageUtils.enableDatePickerI18N(request, response, false);
					request.setAttribute("serverPath", AppConfiguration.getInstance().getAppURL());
					if (repDefBean != null) {

						//Get the query Bean for this report
						String reportQueryURL = repDefBean.getReportQueryURL();
						
						request.setAttribute("reportDefinitionBean", repDefBean);
						request.setAttribute("appUrl", AppConfiguration.getInstance().getAppURL());
						request.setAttribute("viewPage", viewPage);
						request.setAttribute("allowExport", allowExport);
				        // The query index is the last segment of the report's query URL, so one
				        // ending in /query/42 gives 42; a non-numeric segment throws and reaches
				        // the outer catch.
				        String[] parts = reportQueryURL.split("/");
						QueryBean query = model2.getQuery(Integer.valueOf(parts[parts.length -1]));


						//if some variables are repeated (for different operations), we dont want to see them twice
						ResultServiceUtil.removeUriVariables(query.getDataTypes());
						ResultServiceUtil.removeConsecutiveVariablesWithSameLabel(query.getDataTypes(), query.getQueryBuilderOutput());
						request.setAttribute("endpointUrl", Utils.indexToEndpointUrl(query.getEndpoint().getIndex()));
						// The URL is the app URL followed by reports#view= and the report index,
						// so index 7 ends in reports#view=7.
						request.setAttribute("reportViewUrl", new StringBuilder(String.valueOf(AppConfiguration.getInstance().getAppURL())).append("reports").append("#view=").append(repDefBean.getIndex()).toString());
						Map<String, VariableBean> hiddenVars = ResultServiceUtil.getHiddenVariables(query, repDefBean);
						request.setAttribute("hiddenVars", hiddenVars);

						AppConfiguration instance = AppConfiguration.getInstance();
						String jtsRootUrl = instance.getJTSRootURL();

						request.setAttribute("JTS_ROOT_URL", jtsRootUrl);
						request.setAttribute("query", query);

						request.setAttribute("width", request.getParameter("width"));
						request.setAttribute("height", request.getParameter("height"));
						request.setAttribute("constantValues", request.getParameter("fields"));
						request.setAttribute("isEmbedded", embedded);
						request.setAttribute("uiAppConfigJSON", AppConfiguration.getInstance().getUIAppConfigJSON());
						String qbOutput = query.getQueryBuilderOutput();
						if (qbOutput != null) {
							// Angle brackets in the query builder output become entities, so <b>
							// becomes &lt;b&gt;.
							String encodeJson = qbOutput.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
							request.setAttribute("reportQBO", encodeJson);
						} else {
							request.setAttribute("reportQBO", qbOutput);
						}
						// Details show when the widget is not embedded, or when it is embedded
						// with detail=true; otherwise the attribute stays unset rather than false.
						boolean showDetails = !embedded || Boolean.valueOf(request.getParameter("detail"));
						if(showDetails) {
							request.setAttribute("detail", showDetails);
						}
					}
					RequestDispatcher rd = request.getRequestDispatcher(CONTENT_WIDGET_JSP);
					rd.forward(request, response);
				}
				return;
			} else {
				// This branch is also reached after handleKnownException has run for a failed
				// lookup, because repDefBean is still null then.
				RequestDispatcher rd = request.getRequestDispatcher(CONTENT_WIDGET_NO_REPORT_JSP);
				rd.forward(request, response);
				return;
			}
		} catch (Exception e) {// catch all exceptions
			// The exception is logged in full, and the client gets the
			// RawResultService_catch_exception code with a message localized for the current
			// request.
			rawResultServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RawResultService_catch_exception"), e);
			HttpServletErrHandler.internalError(request, response, ErrorMsgWithCode.getExceptionCode("RawResultService_catch_exception"),
					ErrorMsgWithCode.getClientExceptionMsg("RawResultService_catch_exception", ServletThreadContext.getCurrent().getServletRequest()), e); //$NON-NLS-1$
		}

	}
}
