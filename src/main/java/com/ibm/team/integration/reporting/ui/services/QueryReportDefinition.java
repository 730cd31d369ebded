/*
 * Serves the report builder's single-query reports over HTTP. GET renders the builder, learn,
 * conditions, view and chart-preview pages, or returns the query index or builder JSON. POST
 * creates a stored query and its report, deletes selected reports, or validates queries. PUT
 * replaces the query and report addressed by a four-element path. The POST and PUT paths read the
 * JSON body into a parameter map through getParameters, turn it into a QueryBean, and store it in
 * the resource store held in the servlet context under "model2". Results and errors go back as
 * JSON built by combineJsonStrings and written by setJsonResponse, each with a new CSRF nonce
 * header.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.juno.core.JsonMap;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.utils.AppUtils;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.common.utils.StringtemplateUtil;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.querybuilder.BackwardCompatibility_SQL;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.services.ReportDefintionRestHandler;
import com.ibm.team.integration.reporting.model.services.RestActionHandler;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.utils.DbUtils;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.utils.JRSServletUtil;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import com.ibm.team.integration.reporting.model.utils.RelmQueryUtils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.ui.utils.PageUtils;
import com.ibm.team.integration.reporting.ui.utils.ResultServiceUtil;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Holds no per-request state in fields. Every handler looks up the resource store ("model2") and
 * the metamodel ("metamodel") from servlet context attributes on each call.
 */
public class QueryReportDefinition extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * The logger is obtained under the name of the model-layer ReportDefinition class, so messages
	 * from this servlet appear in that category rather than under this class's own name.
	 */
	protected static Logger repDefLogger = Logger
			.getLogger(com.ibm.team.integration.reporting.model.services.ReportDefinition.class.getName());

	/**
	 * Every forward target is built on this root under WEB-INF, so under the servlet specification
	 * the pages are reachable only through request dispatchers and not by direct URL.
	 */
	private static final String JSP_ROOT = "/WEB-INF/jsp";

	private static final String CREATE_REPORT_PAGE_JSP = JSP_ROOT
			+ "/report-builder/create-report-page.jsp";
	private static final String LEARN_REPORT_PAGE_JSP = JSP_ROOT
			+ "/report-builder/learn-report-page.jsp";
	private static final String SET_CONDITIONS_PAGE_JSP = JSP_ROOT
			+ "/report-builder/set-conditions-page.jsp";
	private static final String VIEW_REPORT_PAGE_JSP = JSP_ROOT
			+ "/report-builder/view-report-page.jsp";
	private static final String PREVIEW_CHART_JSP = JSP_ROOT
			+ "/report-builder/preview-chart-container.jsp";
	/**
	 * Unlike the other constants, this partial is never forwarded to. previewChart passes it as
	 * the "partialChart" request attribute for the preview container page to use.
	 */
	private static final String CHART_PARTIAL_JSP  = JSP_ROOT + "/query-chart-partial.jsp";

	/**
	 * Routes on the "action" request parameter. "deleteSelected" and "queryValidate" branch off
	 * early. Every other value, including "preview", "volatile" and none, builds a query and,
	 * unless volatile, stores it together with a report. The action comes from the parameter map,
	 * while the query data itself comes from the JSON request body.
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// check authentication
		UserAccountBean ownerAccount = JRSServletUtil.checkUserAuthorization(request,
                response, repDefLogger);
        // A null account ends the request here; nothing further is written by this method.
        if (ownerAccount == null)
        {
        	return;
        }

        // Binds the request to the current thread's servlet context before any model work runs, on
        // every path including delete and validation.
        ServletThreadContext.getCurrent().setServletRequest(request);

        // Declared outside the try so the catch block can tell whether a query bean was already
        // built and answer with its query string.
        QueryBean queryBean = null;

		try {

			Map<String, String[]> parameters = request.getParameterMap();
			String action = FileUtils.getParaValue(parameters, "action");
			// "preview" stores the query under the draft title. "volatile" builds the bean without
			// storing a query or creating a report.
			boolean isPreviewAction = "preview".equals(action);
			boolean isVolatileAction = "volatile".equals(action);

			// delete selected reports call
			if (action != null && action.equals("deleteSelected")) {
				deleteSelected(request, response);
				return;
			}

			//validate query call
			if (action != null && action.equals("queryValidate")) {
				// With a queryString parameter, the hand-written query is checked and the builder
				// JSON is reconciled with it. Otherwise the query is generated from the JSON body
				// and parsed or executed only to validate it.
				if ((parameters != null) && (parameters.get("queryString") != null)) {
					validateQueryString(request, response);
				} else {
					validateGeneratedQuery(request, response, ownerAccount);
				}
				return;
			}

			// A null result means the permission check failed and the response was already
			// written; a non-null result always carries the query bean.
			ReportAndQueryInfo info = createReportDefinitionBean(request, response, ownerAccount,
					isVolatileAction, isPreviewAction);
			// the user may not create resources; the response is already set
			if (info == null) {
				return;
			}
			queryBean = info.query;
	        // The message is URI-encoded because it travels in a header, where raw non-ASCII text
	        // cannot be sent reliably.
	        response.addHeader("succMsg", Utils.encodeURIComponent(SGSMessages.getClientString(
													"WebUI_SuccessfullyAddQuery", request)));
	        String qbOutput = queryBean.getQueryBuilderOutput();
	        String queryString = queryBean.getQueryBuilderQueryString();
	        // Passing no exception makes setJsonResponse answer 200 with the builder output and
	        // the generated query string.
	        setJsonResponse(qbOutput, queryString, request, response, null);
		} catch (Exception e) {
			repDefLogger.error(e.getMessage(), e);
			// queryBean is set only after createReportDefinitionBean returns, so this branch
			// covers failures while building the success response. It answers 400 with the query
			// string and error fields but without builder output.
			if (queryBean != null) {
		        try {
		            String queryString = queryBean.getQueryBuilderQueryString();
		            setJsonResponse(null, queryString, request, response, e);
				} catch (Exception e2) {
					//We will get here if generating the json for the query string caused an exception
				}
			}
			else {
				// Failures before any query bean exists, such as body parsing or storing, are
				// reported through the alert-section handler instead of JSON.
				HttpServletErrHandler.addErrorForAlertSection(request, response, e,
						"AddEditReportDefinition_catchAnException", repDefLogger);
			}
		}
	}

	/**
	 * Validates the query generated from the posted query builder output. On failure the
	 * response gets status 400 and an <code>errMsg</code> header, otherwise status 200.
	 */
	private void validateGeneratedQuery(HttpServletRequest request,
			HttpServletResponse response, UserAccountBean ownerAccount)
			throws UnsupportedEncodingException {
		// Every failure inside this try turns into a 400 with an errMsg header and an empty text
		// body; only a run without exceptions reaches the 200 at the end.
		try {
			ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext()
					.getAttribute("model2");
			IMetaModelManager metamodel = (IMetaModelManager) getServletContext()
					.getAttribute("metamodel");
			String userURL = HttpUtil.getUserURL(ownerAccount);
			Locale locale = request.getLocale();
			ReportDefintionRestHandler restHandler = new ReportDefintionRestHandler(getServletContext(),
					request, response);
			Map<String, String[]> parameters = new HashMap<String, String[]>();
			// The parameters come from the JSON body rather than from the request URL:
			// endpointURL, title, qbOutput and, for manual edits, queryString.
			getParameters(parameters, restHandler);
			// -1 is passed where doPut passes the stored query's index, because no stored query is
			// being edited here.
			QueryBean tempBean = Utils.paramToQueryBean(parameters, resourceStore,
					-1, userURL, false, metamodel, locale, ownerAccount);
			// If the body held no JSON object, the map is empty, this lookup yields null, and the
			// resulting NullPointerException is answered by the generic catch with a 400.
			String endpointURL = parameters.get("endpointURL")[0];
			EndpointBean endpoint = resourceStore.getEndpoint(Utils.urlToIndex(endpointURL));
			// Three kinds of data source. SPARQL text is parsed but not run, so a syntax error
			// throws. Gremlin queries pass unchecked. All others are treated as SQL and run
			// against the endpoint.
			if (DataSourceTypeRegistry.isSparqlLqeDataSource(endpoint)) {
				// parse for checking only
				Utils.createQuery(tempBean.getQueryString(true, false, false), false);
			}
			else if (DataSourceTypeRegistry.isGremlinLqeDataSource(endpoint)) {
				// Gremlin queries are not validated
			}
			else {
				String sqlQuery = tempBean.getQueryString(false, false, true);

				// This method will attempt to alter the SQL query so that it can be used to return
				// data in order to get column labels for validation purpose only.
				String[] queryStringUpdate = DbUtils.updateQueryForValidation(sqlQuery);
				// A null result from updateQueryForValidation falls back to the original SQL;
				// otherwise only element 0 of the returned array is run.
				String queryString = (queryStringUpdate == null ? sqlQuery: queryStringUpdate[0]);
				// This will call the server to attempt to get the data and thus validate the query
				DbUtils.validateSQLQuery(queryString, endpoint, false);
			}
		} catch (SGGeneralException e) {
			// SGGeneralException supplies a client message localized for this request; any other
			// exception falls back to its own localized message in the second catch.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	        response.setContentType("text/plain");
	        response.addHeader("errMsg", Utils.encodeURIComponent(
	        										e.getClientMessage(request)));
			return;
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	        response.setContentType("text/plain");
            response.addHeader("errMsg", Utils.encodeURIComponent(
            													e.getLocalizedMessage()));
			return;
		}
		// Reached only when parsing or execution threw nothing; Gremlin sources always end here.
		response.setStatus(HttpServletResponse.SC_OK);
		return;
	}

	/**
	 * Takes the query index from the last path segment of the report's query URL, so a URL ending
	 * "/42" gives 42. A URL without a trailing number throws NumberFormatException, which doGet's
	 * catch turns into an alert.
	 */
	private QueryBean getQueryBean(ReportDefinitionBean repDefBean) throws SGGeneralException {
		String queryUri = repDefBean.getReportQueryURL();
		int queryIndex = Integer.parseInt(queryUri
				.substring(queryUri.lastIndexOf("/") + 1));
		ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext()
				.getAttribute("model2");
		return resourceStore.getQuery(queryIndex);
	}

	/**
	 * Lets createReportDefinitionBean return both beans at once. repDef stays null for volatile
	 * actions, and also when the rest handler returns no report.
	 */
	private class ReportAndQueryInfo {
		private ReportDefinitionBean repDef;
		private QueryBean query;
		ReportAndQueryInfo(ReportDefinitionBean repDef, QueryBean query) {
			this.repDef = repDef;
			this.query  = query;
		}
	}
	/**
	 * Reads the body, checks create permission, and builds the query bean. Unless the action is
	 * volatile, it stores the query under a unique title and posts the report. It returns null
	 * only when the user may not create resources.
	 */
	private ReportAndQueryInfo createReportDefinitionBean(
			HttpServletRequest request, HttpServletResponse response,
			UserAccountBean ownerAccount, boolean isVolatileAction,
			boolean isPreviewAction)
			throws Exception {

		ReportDefinitionBean repDefBean = null;
		ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext()
                .getAttribute("model2");

		ReportDefintionRestHandler restHandler = new ReportDefintionRestHandler(getServletContext(),
				request, response);
		Map<String, String[]> parameters = request.getParameterMap();

		QueryBean queryBean = null;

		if (isVolatileAction) {
			repDefLogger.trace(SGSMessages.getString("doPost, build a query"));
		}
		else {
			repDefLogger.trace(SGSMessages.getString("doPost, create draft = " + isPreviewAction));
		}

		parameters = new HashMap<String, String[]>();
		// Replaces the map read from the request with one built from the JSON body, so title,
		// endpoint and builder output come from the body and not from URL parameters.
		getParameters(parameters, restHandler);
		IMetaModelManager metamodel = (IMetaModelManager) getServletContext()
				.getAttribute("metamodel");
		String userURL = HttpUtil.getUserURL(ownerAccount);
		// The body has already been read at this point, but no query is built or stored before the
		// permission check passes.
		if (!Utils.checkCanCreateResource(request, response)) {
			return null;
		}
		Locale locale = request.getLocale();
		ReportFilterItems filters = new ReportFilterItems();
		// The same filters instance is later passed to the rest handler, so whatever
		// paramToQueryBean records in it travels with the new report.
		queryBean = Utils.paramToQueryBean(parameters, resourceStore, -1,
				userURL, false, metamodel, locale, ownerAccount, filters);
		// A query such as "select * from t where a = $x$" gives the variable list [x], so its text
		// is also stored as the query's template.
		if (queryBean.isManual() && !queryBean.isTemplate()) {
		// if this is a manual query then check for any template style variables
		// and treat this query as a template if necessary. this is simply to
		// preserve the updateQueryForValidation() functionality that handles
		// both manual templated queries and query builder queries.
			String queryString = queryBean.getQueryString();
			List<String> templateVars = StringtemplateUtil.getVariables(queryString);
			if (templateVars != null && templateVars.size() > 0) {
				queryBean.setQueryStringTemplate(queryString);
			}
		}

		String queryURL = null;
		// Volatile builds skip storage entirely; the unsaved bean is returned only so doPost can
		// answer with its generated output.
		if (!isVolatileAction) {
			if(isPreviewAction) {
				// Preview queries all share the draft title from ReportDefinitionBean, which doPut
				// and doGet recognise through isDraftTitle.
				queryBean.setTitle(ReportDefinitionBean.getDraftTitle());
			}
			// Each InfoInsufficientException from createQuery is answered by retrying under a
			// numbered title: "Sales", then "Sales2", "Sales3" and so on. Because titleIndex is
			// checked after each increment, the last title tried is "Sales98", 98 attempts in all.
			boolean nameOk = false;
			String originalTitle = queryBean.getTitle();
			int titleIndex = 2;
			do {
				try {
					int index = resourceStore.createQuery(queryBean, true);
					nameOk = true;
					queryBean.setIndex(index);
					queryURL = Utils.indexToQueryUrl(index);
				}
				catch (InfoInsufficientException iie) {
					// The number is appended to the untouched original title, so retries give
					// "Sales2" and "Sales3" and never "Sales23".
					queryBean.setTitle(originalTitle + (titleIndex++));
				}
			} while(!nameOk && (titleIndex < 100));

			// The rest handler must hold the new query's URL before posting the report so the
			// report can point at the stored query. If every create attempt failed, this URL is
			// still null.
			restHandler.setQueryURL(queryURL);
			// The report is posted with the query's data types after
			// ResultServiceUtil.removeUriVariables, together with the filters gathered while
			// parsing the body.
			repDefBean = restHandler.doPostServiceForQueryReport(queryBean, ResultServiceUtil
					.removeUriVariables(queryBean.getDataTypes()), filters);
			// Tags are registered with the store only when the rest handler actually produced a
			// report.
			if(repDefBean != null){
				resourceStore.addTags(repDefBean.getTags());
			}
		}

		// Every path that reaches this point, volatile builds included, adds a new CSRF nonce
		// header to the response.
		response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());

		return new ReportAndQueryInfo(repDefBean, queryBean);
	}

	/**
	 * Delete the selected reports.
	 * <p>
	 * The request's query parameters must contain a parameter named
	 * <code>selections</code>, a string consisting of comma-separated report
	 * indices. All selected reports are checked for modify permission first;
	 * if one is not modifiable an error is reported and nothing is deleted.
	 * Then each report is deleted together with the queries it references that
	 * no other report uses. If a deletion fails, the response gets status 400
	 * and an <code>errMsg</code> header, and the remaining reports are kept.
	 * </p>
	 *
	 * @param request
	 *            the HTTP request holding the selected report indices
	 * @param response
	 *            the HTTP response
	 * @throws IOException
	 *             when an I/O exception occurs
	 */
	private void deleteSelected(HttpServletRequest request,
			HttpServletResponse response)
			throws IOException {
		// Runs only after doPost's authorization check; the account is read from the request again
		// here.
		repDefLogger.trace("deleteSelected");
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		// A null account is rejected only when authentication is enabled. With authentication off,
		// the delete goes on using a user URL derived from a null account.
		if (ownerAccount == null  && AppConfiguration.getInstance().isAuthenticationEnabled()) {
			// User not authenticated, send back an error
			repDefLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
			HttpServletErrHandler.unauthorizedUser(request,
					response, ErrorMsgWithCode
					.getExceptionCode("Authenication_Failed"),
					ErrorMsgWithCode.getClientExceptionMsg(
							"Authenication_Failed",request), null);
			return;
		}
		String userURL = HttpUtil.getUserURL(ownerAccount);
		ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext()
				.getAttribute("model2");

		Map<String, String[]> parameters = request
				.getParameterMap();

		String[] selections = parameters
				.get("selections");
		String[] repdefIndices = new String[0];

		if (selections != null && selections.length != 0) {
			// Only the first "selections" value is used. "3,7,12" gives ["3","7","12"], but "3, 7"
			// yields " 7", which fails parseInt, is logged, and is skipped.
			repdefIndices = selections[0].split(",");
		}
		// Keying by index stores a repeated index such as "3,3" only once. The URL set of the
		// whole batch is passed to every delete and query-removal check.
		Map<Integer, ReportDefinitionBean> deleteReportBeans = new HashMap<Integer, ReportDefinitionBean>();
		Set<String> deleteReportBeanURLs = new HashSet<String>();

		//first check
		for (String indexText : repdefIndices) {
			try {
				int repDefIndex = Integer
						.parseInt(indexText);
				ReportDefinitionBean repdefBean = TDBReportDefinitionResourceOperations.getReportDefinition(resourceStore,
						repDefIndex, "TURTLE");
				// Indices that load no report are skipped without any message.
				if (repdefBean == null){
					continue;
				}
				// All permissions are checked before anything is deleted. One unmodifiable report
				// anywhere in the list writes an error and ends the request, so even the reports
				// listed before it are kept.
				if (Utils.checkModifiableResource(userURL,
							repdefBean, request, response, true)){
					deleteReportBeans.put(Integer.valueOf(indexText), repdefBean);
					deleteReportBeanURLs.add(repdefBean.getReportDefinitionURL());
				}else{
					String msg = SGSMessages.getString("NoPermissionsToDeleteMove",
							new String[] { repdefBean.getTitle4UI() });
					HttpServletErrHandler.addErrorForAlertSection(request, response,
							msg
							, "NoPermissionsToDeleteMove");
					return;
				}
			} catch (Exception e) {
				// A bad index or a load failure only drops that one entry; the remaining indices
				// are still checked.
				repDefLogger.error(e.getMessage(), e);
			}
		}
		// HashMap key order decides the deletion order, so reports are not deleted in the order
		// given in selections.
		for(Integer reportIndex : deleteReportBeans.keySet()) {
			try {
				ReportDefinitionBean repdefBean = deleteReportBeans.get(reportIndex);
				if (repdefBean == null){
					continue;
				}
				try{
					//if one query being referenced by two reports, need to check.
					Collection<QueryBean> referencedQueryBeans = repdefBean.getAllReferencedQueries(resourceStore);
					// The referenced queries were gathered just before this call, while the report
					// still existed, and are cleaned up only after the report is gone.
					TDBReportDefinitionResourceOperations.deleteReportDefinition(
							resourceStore,
							request,
							reportIndex, deleteReportBeanURLs, userURL);
					Iterator<QueryBean> iterator = referencedQueryBeans.iterator();
					while(iterator.hasNext()) {
						QueryBean queryBean = iterator.next();
						int queryIndex = queryBean.getIndex();
						try {
							// canRemoveQuery signals a query that is still in use by throwing
							// SGGeneralException; only a normal return lets the query be removed.
							resourceStore.canRemoveQuery(queryIndex, request,
									deleteReportBeanURLs);
						} catch (SGGeneralException e) {
							//i.e. referenced by others
							continue;
						}
						resourceStore.removeQuery(queryIndex);
					}
				} catch (SGGeneralException e) {
					// A new nonce is sent even on failure. setHeader replaces any earlier errMsg,
					// so only the failing report's message reaches the client.
					response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
			        response.setHeader("errMsg", Utils.encodeURIComponent(
					        										e.getHtmlSafeClientMessage(request)));
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					repDefLogger.error(e.getMessage(), e);
					//one failed, stop here
					return;
				}
			} catch (Exception e) {
				// Exceptions other than SGGeneralException are only logged, and the loop goes on
				// with the next report instead of stopping the batch.
				repDefLogger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Updates the report named by a URI that splits on "/" into exactly four elements; "/a/b/12"
	 * gives ["", "a", "b", "12"]. Longer paths are rejected, and shorter ones match neither branch
	 * and write nothing.
	 */
	@Override
	protected void doPut(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {

		repDefLogger.trace("doPut");

		// check authentication
		UserAccountBean ownerAccount = JRSServletUtil.checkUserAuthorization(request, response, repDefLogger);
		if (ownerAccount == null) {
	        return;
	    }

        ServletThreadContext.getCurrent().setServletRequest(request);

		String uri = request.getRequestURI();
		// String.split keeps the empty leading element of an absolute URI, which counts toward the
		// four.
		String[] path = uri.split("/");

		if (path.length == 4) {
	    	/*
			 * Updating report not query
			 *
			 * Check existing report definition exists
			 */
			ReportDefinitionBean existingRepDefnBean = getReport(path, request, response);


			// getReport returns null both for a non-numeric last segment and for a load failure;
			// either way the client gets ResourceNonFound here.
			if (existingRepDefnBean == null){
				repDefLogger.trace("Report defintion may not exist, return 404");
				HttpServletErrHandler.addErrorForAlertSection(request, response
						, ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request)
						, "ResourceNonFound");
				return;
			}
			String userURL = HttpUtil.getUserURL(ownerAccount);
			// Check user has the required permissions to modify the report.
			// If the PUT comes from another Bean, we trust this Bean to check modifiable properly.
			if (!RestActionHandler.isSafeToSkipCheckModifiable(request)
					&& !Utils.checkModifiableResource(userURL, existingRepDefnBean, request, response)) {
		        return;
			}

			// Uses the same last-segment parsing as getQueryBean; the existing query's index is
			// the one the update overwrites.
			String queryURL = existingRepDefnBean.getReportQueryURL();
			int queryIndex = Integer.parseInt(queryURL
					.substring(queryURL.lastIndexOf("/") + 1));

			// Declared outside the try so the catch can tell whether parsing reached a query bean.
			QueryBean queryBean = null;

			try {
				// new query definition
				Map<String, String[]> parameters = request.getParameterMap();
				String action = FileUtils.getParaValue(parameters, "action");
				boolean isPreviewAction = "preview".equals(action);
				// Draft status is decided by the stored report's title, not by anything in the
				// request.
				boolean updatingDraft = ReportDefinitionBean.isDraftTitle(existingRepDefnBean.getTitle());
				repDefLogger.trace(SGSMessages.getString("doPut, update draft = "
						+ updatingDraft + ", preview = " + isPreviewAction));
				int reportDefinitionIndex = StringUtils.getReportDefinitionIndex(path);
				ReportDefintionRestHandler restHandler = new ReportDefintionRestHandler(getServletContext(),
						request, response, reportDefinitionIndex);
				parameters = new HashMap<String, String[]>();
				// False only when previewing an existing draft. Preview of a non-draft, or a save
				// of a draft, both give true.
				boolean setReportTitleToQuery = !isPreviewAction || !updatingDraft;
				getParameters(parameters, restHandler);
				ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext()
						.getAttribute("model2");
				IMetaModelManager metamodel = (IMetaModelManager) getServletContext()
						.getAttribute("metamodel");
				Locale locale = request.getLocale();
				ReportFilterItems filters = new ReportFilterItems();
				queryBean = Utils.paramToQueryBean(parameters, resourceStore, queryIndex,
						userURL, false, metamodel, locale, ownerAccount, filters);
				// Titles starting "QB:" are kept as sent, even when a draft would otherwise get
				// the draft title.
				boolean testingQB = queryBean.getTitle() != null ? queryBean.getTitle().startsWith("QB:")
																										: false;
				// Example: previewing a draft whose query title is "Sales" renames it to the draft
				// title, while a query titled "QB:Sales" keeps its name.
				if (!setReportTitleToQuery && !testingQB) {
					queryBean.setTitle(ReportDefinitionBean.getDraftTitle());
				}

				if (queryBean.isManual() && !queryBean.isTemplate()) {
				// if this is a manual query then check for any template style variables
				// and treat this query as a template if necessary. this is simply to
				// preserve the updateQueryForValidation() functionality that handles
				// both manual templated queries and query builder queries.
					String queryString = queryBean.getQueryString();
					List<String> templateVars = StringtemplateUtil.getVariables(queryString);
					if (templateVars != null && templateVars.size() > 0) {
						queryBean.setQueryStringTemplate(queryString);
					}
				}

				// The query is replaced before the report is updated. If the report update later
				// fails or throws, the replaced query stays stored.
				resourceStore.replaceQuery(queryBean, true);

				if (queryBean.usesQueryBuilder()) {
					repDefLogger.trace("Updated query, generated query string:\n"
							+ queryBean.getQueryStringHTML());
				}

				// Points the report at the same query URL it already had, since the query was
				// replaced in place.
				restHandler.setQueryURL(queryURL);
				ReportDefinitionBean repDefBean = restHandler.doPutServiceForQueryReport(queryBean,
						ResultServiceUtil.removeUriVariables(queryBean.getDataTypes())
						, updatingDraft, filters);

				// A null report from the rest handler is answered with the ETag-expired message,
				// and no tags or success header are added in that case.
				if(repDefBean != null){
					resourceStore.addTags(repDefBean.getTags());
			        response.addHeader("succMsg", Utils.encodeURIComponent(SGSMessages.getClientString(
										"WebUI_SuccessfullyAddQuery", request)));
			        String qbOutput = queryBean.getQueryBuilderOutput();
			        String queryString = queryBean.getQueryBuilderQueryString();
			        setJsonResponse(qbOutput, queryString, request, response, null);
				}else{//maybe conflict
					HttpServletErrHandler.addErrorForAlertSection(request, response
							, ErrorMsgWithCode.getClientExceptionMsg("SaveQueryBuilder_ETagExpired", request)
							, "SaveQueryBuilder_ETagExpired");
				}
			} catch (Exception e) {
				repDefLogger.error(e.getMessage(), e);
				// Unlike doPost's catch, this one also returns the builder output, so the client
				// keeps the edited builder state alongside the error.
				if (queryBean != null) {
				        try {
					        	String qbOutput = queryBean.getQueryBuilderOutput();
				            String queryString = queryBean.getQueryBuilderQueryString();
				            setJsonResponse(qbOutput, queryString, request, response, e);
						} catch (Exception e2) {
							//We will get here if generating the json for the query string caused an exception
						}
				}
				else {
					HttpServletErrHandler.addErrorForAlertSection(request, response, e,
							"AddEditReportDefinition_catchAnException", repDefLogger);
				}
			}
		} else if (path.length > 4) {
			// error over 4 directories deep
			String msg = ErrorMsgWithCode.getExceptionMsg("BeyondQueryIndividual_Put_MedthodNotAllowed",
					new String[] { uri });
			// The server log gets the plain exception message while the client gets the
			// request-localized version; both include the URI.
			String clientMsg = ErrorMsgWithCode.getClientExceptionMsg("BeyondQueryIndividual_Put_MedthodNotAllowed",
					request, new Object[] { uri });

			repDefLogger.error(msg);
			HttpServletErrHandler.addErrorForAlertSection(request, response,
					clientMsg,
					"BeyondQueryIndividual_Put_MedthodNotAllowed");
		}
	}

	/**
	 * Actions "build", "learn", "conditions" and "configureChart" need no report in the path.
	 * Every other action, and none, loads the report named by the path's last segment, fixes up
	 * its query, and then renders or returns the requested part.
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// check authentication
		UserAccountBean ownerAccount = JRSServletUtil.checkUserAuthorization(request,
				response, repDefLogger);
		if (ownerAccount == null) {
			return;
		}

		String uri = request.getRequestURI();
		String[] path = uri.split("/");
		try {//add a try to send back html error message
			Map<String, String[]> parameters = request.getParameterMap();
			// Only the first "action" value counts, as action[0] throughout this method.
			String[] action = parameters.get("action");

			if (action != null && "build".equals(action[0])) {
			    showBuildReportDefinitionPage(request, response, ownerAccount, null, null);
			    return;
			}
			else if (action != null && "learn".equals(action[0])) {
			    showLearnReportDefinitionPage(request, response, ownerAccount);
			    return;
			}
			else if (action != null && "conditions".equals(action[0])) {
			    showSetConditionsPage(request, response, ownerAccount);
			    return;
			}
			else if ((action != null) && action[0].equals("configureChart")) {
				ReportDefinitionBean repDefBean = null;
				String reportId = FileUtils.getParaValue(parameters, "reportId");
				// A non-numeric reportId makes parseInt throw NumberFormatException, which the
				// outer catch reports as an alert.
				if (reportId != null) {
					try {
						ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext()
                				.getAttribute("model2");
						repDefBean = TDBReportDefinitionResourceOperations
                            .getReportDefinition(resourceStore, Integer.parseInt(reportId),
                            		"TURTLE");
                        if (repDefBean == null) {
                        	HttpServletErrHandler.addErrorForAlertSection(request, response
        							, ErrorMsgWithCode.getClientExceptionMsg("SaveQueryBuilder_ETagExpired", request)
        							, "SaveQueryBuilder_ETagExpired");
							return;
				    	}
						// Tags of every report opened for chart configuration are registered with
						// the store before the hand-off.
						resourceStore.addTags(repDefBean.getTags());
					} catch (ModelHandleException e) {
						HttpServletErrHandler.addErrorForAlertSection(request, response, e,
								"AddEditReportDefinition_catchAnException", repDefLogger);
						return;
					}
					// autoConfigure is copied as the raw parameter value and is null when the
					// parameter is absent.
					QueryBean queryBean = getQueryBean(repDefBean);
					String direction = "AppContainerServlet";
					request.setAttribute("report", repDefBean);
					request.setAttribute("query", queryBean);
					request.setAttribute("autoConfigure", FileUtils.getParaValue(parameters, "autoConfigure"));
		            // Both configureChart and preview hand the request to the
		            // "AppContainerServlet" named dispatcher with the report and query set as
		            // request attributes.
		            JRSServletUtil.deliverToDataService(request, response, queryBean, getServletContext()
		                                                               .getNamedDispatcher(direction), direction, repDefLogger);
					return;
				}
				HttpServletErrHandler.addErrorForAlertSection(request, response
						, ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request)
						, "ResourceNonFound");
				return;
		    }
			ReportDefinitionBean repDefBean = getReport(path, request, response);
			if (repDefBean == null) {
				repDefLogger.trace("Report defintion may not exist, return 404");
				HttpServletErrHandler.addErrorForAlertSection(request, response, ErrorMsgWithCode
						.getClientExceptionMsg("ResourceNonFound", request),
						"ResourceNonFound");
    			return;
    		}
			ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext().getAttribute("model2");

            // Runs for every action on a loaded report, including the read-only "queryIndex" and
            // "queryBuilderOutput" actions.
            if (repDefBean.isUpgraded()) {
                // persist the upgraded report definition
                TDBReportDefinitionResourceOperations.replaceReportDefinition(resourceStore,
                		getServletContext(), repDefBean,
                		ownerAccount.getUserURL());
            }
            boolean isDraft = ReportDefinitionBean.isDraftTitle(repDefBean.getTitle());
            // Drafts are never modifiable. The check passes a null response because here its
            // result only sets the bean's flag.
            boolean modifiable = isDraft ? false :
            		Utils.checkModifiableResource(ownerAccount.getUserURL(), repDefBean, request, null);
            repDefBean.setModifiable(modifiable);
            // allow shared report access only under certain configurations
            if (!isDraft && !modifiable && !repDefBean.isCreatorAFunctionalUser() && repDefBean.isVisibilityPrivate()) {
                String clientMsg = SGSMessages.getClientString("WebUI_Gadget_Report_Not_Available", request);
                response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
                response.setHeader("errMsg", Utils.encodeURIComponent(clientMsg));
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // The report's locale is taken from the Accept-Language header on every view.
            String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
            repDefBean.setLocale(language);
			repDefLogger.trace("Show report definition with index "
					+ repDefBean.getIndex());

			// Utils.urlToIndex derives the query index from the report's query URL, as in
			// getQueryBean.
			int queryIndex = Utils.urlToIndex(repDefBean
					.getReportQueryURL());
			repDefLogger.debug("showReport: Displaying query, index = "
					+ queryIndex);
			QueryBean queryBean = resourceStore.getQuery(queryIndex);
			if (queryBean != null) {
			    // The local qbOutput keeps the stored text. Only the custom-attribute fix below
			    // updates it, so "queryBuilderOutput" returns neither the backward-compatibility
			    // update nor the getSafeHTMLStr form.
			    String qbOutput = queryBean.getQueryBuilderOutput();
			    if (queryBean.getQueryBuilderOutput() != null) {
			    	String[] updatedQueryBuilderOutput = new String[1];
			        // The one-element array is an out-parameter; the update is applied only when
			        // the call reports a change and fills element 0.
			        boolean updated = BackwardCompatibility_SQL.checkQueryBuilderOutputForUpdates(
			        		queryBean.getQueryBuilderOutput(), updatedQueryBuilderOutput, repDefBean.getReportVersion());
			        if (updated && updatedQueryBuilderOutput[0] != null) {
			        	queryBean.setQueryBuilderOutput(updatedQueryBuilderOutput[0]);
			        }
			        IMetaModelManager metamodelManager = (IMetaModelManager) getServletContext().getAttribute("metamodel");
			        String queryString = queryBean.getQueryString();
			        String prefix = Utils.getCustomAttributePrefix(queryString);
			        // The custom-attribute fix applies only to SPARQL queries with builder output,
			        // an available metamodel and a prefix found in the query text.
			        if (queryBean.isSparqlQuery() && (qbOutput != null) && (metamodelManager != null) && (prefix != null)) {
			        	Map<String, String> customAttributeIdMap = new HashMap<String, String>();
			        	String builderOutput = Utils.fixCustomAttributesInBuilderOutputString(qbOutput, metamodelManager,
			        			queryBean.getEndpoint(), prefix, customAttributeIdMap);
			        	if (builderOutput != null) {
			        		queryBean.setQueryBuilderOutput(builderOutput);
			        		qbOutput = builderOutput;
			        		if (!customAttributeIdMap.isEmpty()) {
			        			for (String customAttributeId : customAttributeIdMap.keySet()) {
			        				String oldPredicate = prefix + customAttributeId;
			        				String newPredicate = prefix + customAttributeIdMap.get(customAttributeId);
			    	        		// Each stored id is replaced in the query text by the id the
			    	        		// metamodel now gives it, so prefix+"a1" becomes prefix+"b7".
			    	        		// replaceAll reads the old predicate as a regular expression.
			    	        		queryString = queryString.replaceAll(oldPredicate, newPredicate);
			        			}
			        			queryBean.setQueryString(queryString);
			        		}
			        	}
			        }
			        // Applied last, after both updates, so every page rendered from this bean sees
			        // the getSafeHTMLStr form of the builder output.
			        queryBean.setQueryBuilderOutput(Utils.getSafeHTMLStr(queryBean.getQueryBuilderOutput()));
			    }
			    // The remaining actions all need the loaded query; when it is missing, the else
			    // branch answers ResourceNonFound for every action.
			    if (action != null && "view".equals(action[0])) {
					showViewReportDefinitionPage(request, response, ownerAccount,
							queryBean, repDefBean);
					return;
				}
				else if (action != null && "queryIndex".equals(action[0])) {
	                response.setContentType("text/html");
	                // The index is printed as plain digits even though the content type is
	                // text/html.
	                response.getOutputStream().print(Integer.toString(queryIndex));
	                return;
				}
				else if (action != null && "queryBuilderOutput".equals(action[0])) {
	                // Missing or empty builder output writes no body and leaves the status at its
	                // default.
	                if ((qbOutput != null) && (qbOutput.length() > 0)) {
		                response.setContentType("application/json");
		                response.getOutputStream().print(qbOutput);
	                }
	                return;
				}
				else if (action != null && "preview".equals(action[0])) {
					String direction = "AppContainerServlet";
					request.setAttribute("report", repDefBean);
					request.setAttribute("query", queryBean);
	                JRSServletUtil.deliverToDataService(request, response, queryBean, getServletContext()
	                                                                   .getNamedDispatcher(direction), direction, repDefLogger);
					return;
				}
			    else if (action != null && "previewChart".equals(action[0])) {
					request.setAttribute("report", repDefBean);
					request.setAttribute("query", queryBean);
					request.setAttribute("partialChart", CHART_PARTIAL_JSP);

					// filterValues is parsed and reserialised. A value that JSONUtils.load cannot
					// turn into a node, or an absent value, becomes the empty string.
					String filterValues = request.getParameter("filterValues");
					if (filterValues != null && !filterValues.isEmpty()) {
						JsonNode node = JSONUtils.load(filterValues);
						request.setAttribute("filterValues", node != null ? node.toString() : "");
					}
					else {
						request.setAttribute("filterValues", "");
					}

                    // removeUriVariables returns a raw map here, hence the unchecked conversion to
                    // Map<String, String>.
                    @SuppressWarnings("unchecked")
		            Map<String, String> labelToUriNamesMap= ResultServiceUtil.removeUriVariables(queryBean);

                    request.setAttribute("labelToUriNamesMap", labelToUriNamesMap);

					// Unlike preview, the chart preview is rendered directly from the container
					// JSP and not through the named dispatcher.
					request.getRequestDispatcher(
							PREVIEW_CHART_JSP).forward(
									request, response);
                    return;
			    }

			    // No action, or any action not matched above, opens the builder page on the stored
			    // report and query.
			    showBuildReportDefinitionPage(request, response, ownerAccount, queryBean, repDefBean);
				return;
			} else { //No query with this index
				repDefLogger.trace("Query defintion may not exist, return 404, query index "
						+ queryIndex + " report index " + repDefBean.getIndex());
				HttpServletErrHandler.addErrorForAlertSection(request, response,
						ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request),
						"ResourceNonFound");
				return;
			}
		} catch (Exception e) {
			// Any exception, including parse failures of indices, becomes an alert-section error
			// and is logged with its stack trace.
			HttpServletErrHandler.addErrorForAlertSection(request, response, e,
					"AddEditReportDefinition_catchAnException", repDefLogger);
			repDefLogger.error("Exception", e);
			return;
		}
	}

	/**
	 * Fills the builder page with the full list of endpoints and their URLs and forwards to the
	 * create-report JSP. A null report starts a new private report with a blank query. With no
	 * endpoints at all, an alert is written and nothing is forwarded.
	 */
	protected void showBuildReportDefinitionPage(HttpServletRequest request,
			HttpServletResponse response, UserAccountBean userAccount, QueryBean queryBean, ReportDefinitionBean repDefBean)
					throws ServletException, IOException, ModelHandleException {

		ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext()
				.getAttribute("model2");

		repDefLogger.trace("showBuildReportDefinitionPage: Displaying the build report page");
		//get endpoint list for create  new report page
		ListBean endpointList = resourceStore.getEndpointList(null);
		// The list members are cast to EndpointBean[], so getEndpointList must return endpoint
		// beans as members.
		EndpointBean[] endpoints = (EndpointBean[]) endpointList.getMembers();
		ArrayList<ResourceBean> validEndpoints = new ArrayList<ResourceBean>(endpoints.length);
        ArrayList<String> validEndpointsURLs = new ArrayList<String>(endpoints.length);

		for (EndpointBean listentry : endpoints) {
			// Each list member is looked up again by index, and the looked-up beans replace the
			// members when the list is stored on the request.
			EndpointBean epBean = resourceStore.getEndpoint(listentry.getIndex());
			validEndpoints.add(epBean);
			validEndpointsURLs.add(Utils.indexToEndpointUrl(epBean.getIndex()));
		}
        // An empty endpoint list ends the request with the no-data-sources alert instead of the
        // page.
        if (validEndpointsURLs.isEmpty())
        {
            HttpServletErrHandler.addErrorForAlertSection(request, response,SGSMessages.getClientString("QueryReport_NoDatasources",request), null);
            return;
        }
		// Setting the members happens only after the empty check, so the alert path leaves the
		// list as it was fetched.
		endpointList.setMembers(validEndpoints.toArray(new ResourceBean[validEndpoints.size()]));

		request.setAttribute("endpoints", endpointList);
		request.setAttribute("endpointURLs", validEndpointsURLs.toArray());

		request.setAttribute("helpContext",AppUtils.getHelpContext(request.getServletContext()));
		// A null report also replaces whatever queryBean was passed with a blank one, so the page
		// never pairs a new report with an old query.
		if (repDefBean == null){
			repDefBean = new ReportDefinitionBean();
			repDefBean.setVisibility("private");
			queryBean = JRSServletUtil.createBlankQueryBean();
		}

		PageUtils.enableDatePickerI18N(request, response);
		request.setAttribute("reportversion",
				AppUtils.getVersion(getServletContext()));
		request.setAttribute("reportBean", repDefBean);
		request.setAttribute("queryBean", queryBean);
		// reportBean and resourceBean name the same object for the JSP.
		request.setAttribute("resourceBean", repDefBean);
		request.setAttribute("supportQueryEditing", AppConfiguration.getInstance().shouldAllowQueryEditing());
		request.setAttribute("serverPath", AppConfiguration.getInstance().getAppURL());
		request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce());
		PageUtils.instrumentDebugMode(request);
		// The primary data source is chosen from the valid endpoint URLs together with the query's
		// own endpoint.
		JRSServletUtil.setPrimaryDatasourceInRequest(request, resourceStore
		    , validEndpointsURLs.toArray(new String[validEndpointsURLs.size()]), queryBean.getEndpoint());

		// set SPARQL query information
		QueryIndividual.setDataTypes(request, queryBean);
		request.setAttribute("customDataTypes", XSDTypeMap.SUPPORTED_PREFIXED_DATA_TYPES);
        request.setAttribute("customDataTypesLabels", XSDTypeMap.CUSTOM_DATA_TYPES_LABEL_KEYS);
		request.getRequestDispatcher(CREATE_REPORT_PAGE_JSP).forward(
				request, response);
	}

	/**
	 * Copies the drilldown, visualisation and field parameters raw onto the request, normalises
	 * filterValues, and adds edit and duplicate links for query-builder reports before forwarding
	 * to the view JSP.
	 */
	protected void showViewReportDefinitionPage(HttpServletRequest request,
			HttpServletResponse response, UserAccountBean userAccount, QueryBean queryBean, ReportDefinitionBean repDefBean)
					throws ServletException, IOException, ModelHandleException {

		request.setAttribute("reportBean", repDefBean);
		request.setAttribute("drilldown", request.getParameter("dd"));
		request.setAttribute("viz", request.getParameter("viz"));
		request.setAttribute("fields", request.getParameter("fields"));

		String filterValues = request.getParameter("filterValues");
		// Same handling as in previewChart: a value that cannot be parsed, or an absent one, is
		// stored as an empty string.
		if (filterValues != null && !filterValues.isEmpty()) {
			JsonNode node = JSONUtils.load(filterValues);
			request.setAttribute("filterValues", node != null ? node.toString() : "");
		}
		else {
			request.setAttribute("filterValues", "");
		}

		// With app URL U and report 12, the edit link is U +
		// "reports#build/12/createReport/name-description". A null app URL becomes the text "null"
		// through String.valueOf.
		if (queryBean.usesQueryBuilder() && repDefBean.isModifiable()) {
		    StringBuilder sb = new StringBuilder(String.valueOf(AppConfiguration.getInstance().getAppURL()));
		    sb.append("reports").append("#");
		    sb.append("build").append("/").append(repDefBean.getIndex()).append("/");
		    sb.append("createReport").append("/").append("name-description");
		    request.setAttribute("reportEditUrl", sb.toString());
		}
		// The duplicate link is offered for every query-builder report, modifiable or not, as U +
		// "reports#build/new/createReport/name-description?copy=12".
		if (queryBean.usesQueryBuilder()) {
		    StringBuilder sb = new StringBuilder(String.valueOf(AppConfiguration.getInstance().getAppURL()));
		    sb.append("reports").append("#");
		    sb.append("build/new/createReport/name-description?copy=").append(repDefBean.getIndex());
		    request.setAttribute("reportDuplicateUrl", sb.toString());
		}

		request.getRequestDispatcher(VIEW_REPORT_PAGE_JSP).forward(
				request, response);
	}

	/**
	 * Forwards directly; neither the user account nor any request attribute is used.
	 */
	protected void showLearnReportDefinitionPage(HttpServletRequest request,
			HttpServletResponse response, UserAccountBean userAccount)
					throws ServletException, IOException, ModelHandleException {

		request.getRequestDispatcher(LEARN_REPORT_PAGE_JSP).forward(
				request, response);
	}

	/**
	 * Only the date picker's localisation is prepared before forwarding to the conditions page.
	 */
	protected void showSetConditionsPage(HttpServletRequest request,
			HttpServletResponse response, UserAccountBean userAccount)
					throws ServletException, IOException, ModelHandleException {

		PageUtils.enableDatePickerI18N(request, response);
		request.getRequestDispatcher(SET_CONDITIONS_PAGE_JSP).forward(
				request, response);
	}

	/**
	 * Fills the parameters from the JSON object in the request body.
	 *
	 * @param parameters the map to fill
	 * @param restHandler the rest handler reading the request body
	 * @throws Exception the exception
	 */
	private void getParameters(Map<String, String[]> parameters, ReportDefintionRestHandler restHandler) throws Exception {
		// With no JSON object in the body, the map stays empty and callers see null for every key.
		JsonMap jsonObject = restHandler.getJsonObjectFromInputStream();
		if (jsonObject != null) {
			//If manual edit, add query string to parameters and bypass the query builder extraction
			String manualEdit = (String) jsonObject.get(QueryBuilderConstants.manualEdit);
			// Boolean.parseBoolean is true only for "true" in any letter case. Any other value
			// leaves queryString out, so the query is rebuilt from the builder output.
			if (manualEdit != null && Boolean.parseBoolean(manualEdit)) {
				String queryString = (String) jsonObject.get("queryString");
				parameters.put("queryString", new String[] {queryString});
			}
			// The body's "reportTitle" is stored under "title". Absent keys still create
			// one-element arrays holding null.
			parameters.put("endpointURL", new String[] {(String)jsonObject.get("endpointURL")});
			parameters.put("title", new String[] {(String)jsonObject.get("reportTitle")});
			parameters.put("qbOutput", new String[] {(String)jsonObject.get("qbOutput")});
		}
	}

	/*
	 * Get report, return null if the path holds no report index or it can't load
	 */
	private ReportDefinitionBean getReport(String[] path
			, HttpServletRequest request, HttpServletResponse response
			) throws IOException {

		// -1 marks "no index". Both a non-numeric last segment and a path too short for
		// StringUtils.getReportDefinitionIndex leave it at -1.
		int reportDefinitionIndex = -1;
		try {
			reportDefinitionIndex = StringUtils.getReportDefinitionIndex(path);
		} catch (NumberFormatException e) {
			// no report index in the path
		} catch (ArrayIndexOutOfBoundsException e){
			// no report index in the path
		}

		repDefLogger.trace("loading report definition, exists: " + (reportDefinitionIndex != -1));

		// Without an index, nothing is written to the response; callers decide which error to
		// send.
		if (reportDefinitionIndex == -1){
			return null;
		}else{
			ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext()
					.getAttribute("model2");
			try{
				ReportDefinitionBean reportDefinition = TDBReportDefinitionResourceOperations.getReportDefinition(resourceStore,
						reportDefinitionIndex, "TURTLE");
				return reportDefinition;
			} catch (ModelHandleException e) {
				// A load failure writes an alert and still returns null, the same value as a
				// missing report.
				HttpServletErrHandler.addErrorForAlertSection(request, response, e,
						"AddEditReportDefinition_catchAnException", repDefLogger);
				return null;
			}
		}
	}

	/*
	 * validate the manually entered query string in the parameter queryString and responds with
	 * JSON holding the query builder output updated to the variables of the query string.
	 */
	private void validateQueryString(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		// Reads its input from the request parameters, not the JSON body. On success it answers
		// with JSON; on an SGGeneralException it sends a 400 with an errMsg header.
		Map<String, String[]> parameters = request.getParameterMap();

		String queryString = "";
		String qbJsonString = "";

		if (parameters != null) {
			if (parameters.get("queryString") != null )
				queryString = parameters.get("queryString")[0];
			if (parameters.get("qbOutput") != null)
				qbJsonString = parameters.get("qbOutput")[0];
		}

		// When either queryString or qbOutput is missing or empty, nothing is written and the
		// response keeps its default status.
		if (queryString != null && queryString.length() > 0 && qbJsonString != null
				&& qbJsonString.length() > 0) {

			List<String> queryVariables = null;

			try {
				ITDBResourceStore resStore = (ITDBResourceStore) getServletContext()
		                .getAttribute("model2");
				// Stored variables are found only when the request path names a report; they are
				// used later to keep the saved names, labels and types of matching columns.
				List<VariableBean> existingVariables = getExistingQueryVariables(request, response, resStore);
	    		EndpointBean endpoint = null;
	    		// A missing endpointURL parameter throws NullPointerException. It is not caught
	    		// here and reaches doPost's handler.
	    		String endpointURL = parameters.get("endpointURL")[0];
	    		if (resStore != null && endpointURL != null) {
	    			// Any failure while looking up the endpoint leaves it null, and variables are
	    			// then read without endpoint context.
	    			try {
	    				endpoint = resStore.getEndpoint(Utils.urlToIndex(endpointURL));
	    			} catch (Exception e) {
	    				endpoint = null;
	    			}
	    		}
				String[] isTemplated = parameters.get("isTemplated");
				// Three cases. A templated query is first expanded with values from the
				// parameters. An import, as detected by RelmQueryUtils from the builder JSON, is
				// read as written. Any other query is rewritten for validation and has its $name$
				// variables blanked.
				if (isTemplated != null && isTemplated[0].equals("true")) { //hand-written query is a template
	                Map<String, Object> templateVarMap = Utils.getTemplatevarMap(parameters);
	                String updatedQuery = StringtemplateUtil.getTemplateString(queryString, templateVarMap);
	                if (updatedQuery != null) {
	                    queryVariables = Utils.getVarsFromQueryString(updatedQuery, endpoint);
	                }
				}
				else if (RelmQueryUtils.isImportFromRelm(qbJsonString)) {
	                // The extra true argument is passed only for imported queries.
	                queryVariables = Utils.getVarsFromQueryString(queryString, endpoint, true);
				}
				else { //hand-written query not a template
	    		    // Only element 0 of a non-null result is used; a null result keeps the query
	    		    // as entered.
	    		    String[] updatedQueryString = DbUtils.updateQueryForValidation(queryString);
	    		    if (updatedQueryString != null) {
	    		        queryString = updatedQueryString[0];
	    		    }

					// Replace any string template variables ($name$) with an empty SQL string literal,
					// so that the query variables can be read from the query string.
					List<String> vars = StringtemplateUtil.getVariables(queryString);
					if (vars != null && !vars.isEmpty()) {
						// "where a = $x$" becomes "where a = ''", which keeps the SQL parseable
						// while its result variables are read.
						String dummyValue = "''";
						for (String name : vars) {
							name = '$' + name + '$';
							queryString = queryString.replace(name, dummyValue);
						}
					}

	    			queryVariables = Utils.getVarsFromQueryString(queryString, endpoint);
				}

				// processQbJsonString consumes queryVariables as it matches columns. The response
				// carries the rewritten query string, not the text the user entered.
				String updatedQbJsonString = processQbJsonString(qbJsonString, queryVariables, existingVariables);
				setJsonResponse(updatedQbJsonString, queryString, request, response, null);
			} catch (SGGeneralException e) {
				// The translated message is logged, while the client receives the
				// request-localized, HTML-safe message.
				String msg = e.getTranslatedExceptionCodeMsg();
				repDefLogger.error(msg, e);
				// Messages for queries with incorrect syntax may contain newline characters,
				// which are replaced with blanks before the message goes into the header.
				msg = e.getHtmlSafeClientMessage(request);
				// Both line-break characters are replaced by blanks, because a header value must
				// fit on one line.
				msg = msg.replace('\n', ' ');
				msg = msg.replace('\r', ' ');
		        response.setHeader("errMsg", Utils.encodeURIComponent(msg));
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
	}

    /**
     * Returns the variables of the query behind the report named by a four-element request path,
     * and null when there is no such path, report or query.
     */
    private List<VariableBean> getExistingQueryVariables(HttpServletRequest request, HttpServletResponse response, ITDBResourceStore resStore)
    		throws IOException, SGGeneralException {
        /*
         * Check existing report definition exists
         */
        List<VariableBean> existingVariables = null;
    	String uri = request.getRequestURI();
		String[] path = uri.split("/");
		// The same four-element rule as doPut; any other path length yields null without looking
		// anything up.
		if (path.length == 4) {
	    	ReportDefinitionBean existingRepDefnBean = getReport(path, request, response);

			if (existingRepDefnBean != null) {
                QueryBean query = existingRepDefnBean.getReportQuery(resStore);
                if (query != null) {
                	existingVariables = query.getDataTypes();
                }
			}
		}
        return existingVariables;
    }

	/**
	 * Keeps the visible result columns whose variable names still occur in the query and drops the
	 * rest. It then adds one custom column for each remaining variable and sorts all columns into
	 * the query's variable order. Example: columns A, B and a hidden C with query variables [b, d]
	 * give B and a new D in that order, with the hidden C first.
	 */
	private String processQbJsonString(String qbJsonString, List<String> queryVariables,
			List<VariableBean> existingVariables) throws SGGeneralException {

		String updatedQbJsonString = qbJsonString;

		//store a copy of the original order that can be used for sorting
		final List<String> orderQueryVariables = new ArrayList<String>();
		// The upper-cased copy keeps the original order after queryVariables is shrunk below; the
		// sort later looks names up in it.
		for (String s : queryVariables) {
			orderQueryVariables.add(s.toUpperCase(Locale.ENGLISH));
		}

		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		ObjectMapper mapper = null;
		JsonNode rootNode = null;
		// Jackson parse and read errors are rethrown as ModelHandleException, which
		// validateQueryString's catch of SGGeneralException handles.
		try {
			parser = factory.createJsonParser(new StringReader(qbJsonString));
	        mapper = new ObjectMapper(factory);
	        rootNode = mapper.readTree(parser);
		} catch (JsonParseException e) {
			throw new ModelHandleException(e.getMessage());
		} catch (IOException e) {
			throw new ModelHandleException(e.getMessage());
		}
		// Assumes the root is an object whose "QueryBuilder" object holds the result-column array;
		// other shapes throw a cast or null-pointer exception.
		ObjectNode root = (ObjectNode) rootNode;
		ObjectNode qbNode = (ObjectNode) root.get("QueryBuilder");
		ArrayNode columns = (ArrayNode)qbNode.get(QueryBuilderConstants.resultColumns);
		List<Integer> columnsToRemove = new ArrayList<Integer>();

		// check results columns to make sure they are still valid,
		//   filtering out columns whose variables are no longer in the query
		for (int i = 0; i < columns.size(); i++) {
			JsonNode column = columns.get(i).get(QueryBuilderConstants.resultColumn);

			if (column != null) {
			    // columns hidden from the reporting UI should not get included in the new list of columns
			    // created according to the entered query string
			    JsonNode hidden = column.get(QueryBuilderConstants.hide);
			    // Hidden columns are never matched or removed, and they consume no query variable.
			    if (hidden == null) {
					JsonNode variableNameObj = column.get(QueryBuilderConstants.variableName);
					String variableName = "";
					if (variableNameObj != null) {
						variableName = variableNameObj.textValue();
					}

					// Matching ignores case and searches from the end. Each column consumes one
					// matching variable, so two columns named "x" are both kept only if the query
					// has "x" twice.
					int queryVariableIndex = queryVariables.size() - 1;
					for (; queryVariableIndex >= 0; queryVariableIndex--) {
						String queryVariableName = queryVariables.get(queryVariableIndex);
						if (queryVariableName.equalsIgnoreCase(variableName)) {
							break;
						}
					}

					// A column whose name, or whose missing name read as "", has no match is
					// marked for removal.
					if (queryVariableIndex >= 0) {
						queryVariables.remove(queryVariableIndex);
					} else {
						columnsToRemove.add(Integer.valueOf(i));
					}
			    }
			}
		}

		//remove the invalid columns, then add columns for all remaining variables
		for (int i = columnsToRemove.size() - 1; i >= 0; i--) {
			int columnIndex = columnsToRemove.get(i).intValue();
			columns.remove(columnIndex);
		}

		// Keys are lower-cased names; when two stored variables differ only in case, the later one
		// wins.
		Map<String, VariableBean> existingVarMap = null;
		if (existingVariables != null && existingVariables.size() > 0) {
			existingVarMap = new HashMap<String, VariableBean>();
			for (VariableBean variable: existingVariables) {
				String key = variable.getName().toLowerCase(Locale.ENGLISH);
				existingVarMap.put(key, variable);
			}
		}

		// A new column takes the stored variable's name, label and type when the names match
		// ignoring case. Otherwise it uses the query's name for all three texts and XSDTypeMap's
		// default type.
		for (String variableName: queryVariables) {
			String key = variableName.toLowerCase(Locale.ENGLISH);
			VariableBean existingVariable = existingVarMap != null ? existingVarMap.get(key) :null;
			ObjectNode column = mapper.createObjectNode();
			column.put(QueryBuilderConstants.id, QueryBuilderConstants.CustomColumnId);
			column.put(QueryBuilderConstants.filterLabel,
					existingVariable != null ? existingVariable.getName() : variableName);
			column.put(QueryBuilderConstants.domain, QueryBuilderConstants.CustomDomain);
			column.put(QueryBuilderConstants.domainLabel, QueryBuilderConstants.CustomDomainLabel);
			column.put(QueryBuilderConstants.customLabel,
					existingVariable != null ? existingVariable.getLabel() : variableName);
			column.put(QueryBuilderConstants.variableName,
					existingVariable != null ? existingVariable.getName() : variableName);
			column.put(QueryBuilderConstants.variableType,
					existingVariable != null ? existingVariable.getType() : XSDTypeMap.getInstance().getDefaultTypeName());
			ObjectNode resultColumn = mapper.createObjectNode();
			resultColumn.put(QueryBuilderConstants.resultColumn, column);
			columns.add(resultColumn);
		}

		//sort query results list in same order as the result variables list
		//convert ArrayNode to List of ObjectNode's (can sort a collection, but
		//not a JSON data node)
		List<ObjectNode> nodes = new ArrayList<ObjectNode>();
		for (int i = 0; i < columns.size(); i++) {
			nodes.add((ObjectNode)columns.get(i));
		}

		//sort list of ObjectNode's
		Collections.sort(nodes, new Comparator<ObjectNode>() {
		    public int compare(ObjectNode o1, ObjectNode o2) {
		        int index1 = 0;
		        int index2 = 0;

		        JsonNode column1 = o1.get(QueryBuilderConstants.resultColumn);
		        JsonNode column2 = o2.get(QueryBuilderConstants.resultColumn);

		        if (column1 != null && column2 != null) {
		            JsonNode node1 = column1.get(QueryBuilderConstants.variableName);
		            JsonNode node2 = column2.get(QueryBuilderConstants.variableName);
		            
		            if(node1 != null && node2 != null) {
		                String s1 = node1.textValue();
		                String s2 = node2.textValue();
		                
		                if(s1!=null && s2!=null) {
		                	index1 = orderQueryVariables.indexOf(s1.toUpperCase(Locale.ENGLISH));
		                	index2 = orderQueryVariables.indexOf(s2.toUpperCase(Locale.ENGLISH));
		                }
		            }
		        }
		        // A name missing from the query gives -1 and sorts first. Columns without a name
		        // compare as 0, the same position as the query's first variable.
		        return index1 - index2;
		    }
		});

		//copy sorted list back into json data model object

		columns.removeAll();
		// The sorted nodes are re-added to the emptied array, so the written JSON follows the
		// sorted order.
		for(int i = 0; i < nodes.size(); i++) {
			columns.add(nodes.get(i));
		}

		//convert json data model to string format
		try {
    		// Serialises the whole modified root, not just the columns, so other parts of the
    		// builder JSON pass through unchanged.
    		StringWriter w = new StringWriter();
    		JsonGenerator generator = factory.createJsonGenerator(w);
    		mapper.writeTree(generator, rootNode);
    		updatedQbJsonString = w.toString();
		} catch (JsonParseException e) {
			throw new ModelHandleException(e.getMessage());
		} catch (IOException e) {
			throw new ModelHandleException(e.getMessage());
		}

		return updatedQbJsonString;
	}

	/**
	 * Answers 200, or 400 when an exception is given, with the JSON from combineJsonStrings and a
	 * new nonce. Any failure, including one while building the JSON, is swallowed, and then
	 * nothing is written.
	 */
	private void setJsonResponse(String qbOutput, String queryString, HttpServletRequest request,
			HttpServletResponse response, Exception e) {
		Writer writer = null;

		try {
			String json = combineJsonStrings(qbOutput, queryString, request, e);
			// The status and headers are set only after the JSON was built, so a build failure
			// leaves the response untouched.
			response.setStatus(e == null ? HttpServletResponse.SC_OK : HttpServletResponse.SC_BAD_REQUEST);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
    		response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
		    // The length counts UTF-8 bytes, not characters: "é" adds 2, matching what the writer
		    // below sends.
		    response.setHeader("Content-Length", String.valueOf(json.getBytes("UTF-8").length));
		    writer = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		    writer.write(json);
		    return;
		} catch (Exception e2) {
		} finally {
		    try {
		    	// Closing the writer flushes the JSON and closes the response stream; a close
		    	// failure is ignored.
		    	if (writer != null) writer.close();
			} catch (IOException e3) {
			}
		}
	}

    /**
     * Builds an object holding "qbOutput" as parsed JSON, "queryString" as text, and, for an
     * exception, "errMsg", "explanation" and "useraction". Absent inputs leave their keys out,
     * except the error fields.
     */
    private String combineJsonStrings(String qbOutputJson, String queryString, HttpServletRequest request,
    		Exception exception) throws ModelHandleException {
        String responseJson = null;

		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
        ObjectMapper mapper = new ObjectMapper(factory);

		JsonNode qbOutputObject = null;
		// Builder output is parsed so it is nested as a JSON object rather than as an escaped
		// string; unparseable output throws ModelHandleException.
		if (qbOutputJson != null) {
			try {
				parser = factory.createJsonParser(new StringReader(qbOutputJson));
				qbOutputObject = mapper.readTree(parser);
			} catch (JsonParseException e) {
				throw new ModelHandleException(e.getMessage());
			} catch (IOException e) {
				throw new ModelHandleException(e.getMessage());
			}
		}

        // Keys are added only for non-null inputs, so a null qbOutput simply leaves "qbOutput" out
        // of the response.
        ObjectNode rootNode = JsonNodeFactory.instance.objectNode();
		if (qbOutputObject != null) {
			rootNode.put("qbOutput", qbOutputObject);
		}

		if (queryString != null) {
			rootNode.put("queryString", queryString);
		}

		if (exception != null) {
			String errorMessageText = null;
			String errorExplanationText = null;
			String errorUserInteractionText = null;

			// Only SGGeneralException supplies explanation and user-action texts. For other
			// exceptions both stay null, which Jackson writes as JSON null, next to a generic
			// message.
			if (exception instanceof SGGeneralException) {
				errorMessageText = ((SGGeneralException)exception).getHtmlSafeClientMessage(request);
				errorUserInteractionText = ((SGGeneralException)exception).getHtmlSafeUserInteractionMessage(request);
				errorExplanationText = ((SGGeneralException)exception).getHtmlSafeExplanationMessage(request);
			}
			else {
				errorMessageText = ErrorMsgWithCode
						.getClientExceptionMsg("AddEditReportDefinition_catchAnException", request);
			}

			rootNode.put("errMsg", errorMessageText); //note URI encoding is not applied here since this is a JSON field
			rootNode.put("explanation", errorExplanationText);
			rootNode.put("useraction", errorUserInteractionText);
		}

		try {
        	StringWriter w = new StringWriter();
        	JsonGenerator generator = factory.createJsonGenerator(w);
        	mapper.writeTree(generator, rootNode);
			responseJson = w.toString();
		} catch (JsonParseException e) {
			throw new ModelHandleException(e.getMessage());
		} catch (IOException e) {
			throw new ModelHandleException(e.getMessage());
		}

        return responseJson;
    }
}
