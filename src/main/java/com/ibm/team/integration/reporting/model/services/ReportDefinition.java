/*
 * Serves the report-definition list resource and routes each HTTP method by how many segments the
 * extension-stripped request URI has. Exactly three segments address the list itself, where GET
 * and POST dispatch on the "action" and "copy" parameters. Longer paths either hit a named
 * sub-resource (widget_catalog, rows, tags, addToDashboard) or are forwarded to the
 * "reportdefinitionindividual" servlet. Subclasses supply page rendering and the tag, folder,
 * metamodel, row and dashboard operations through abstract hooks, while the store always comes
 * from the servlet-context attribute "model2". Export takes two requests: preexport parks the
 * selections in keyMap under a random key, and export claims them with that key.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionListBean;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.ReportDefinitionIOException;
import com.ibm.team.integration.reporting.model.exceptions.ReportDefinitionParseException;
import com.ibm.team.integration.reporting.model.exportimport.ExportActionHandler;
import com.ibm.team.integration.reporting.model.exportimport.ImportActionHandler;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.model.utils.ValidateReportUtil;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Abstract servlet base: the HTTP methods and export-key bookkeeping live here, and concrete
 * subclasses must implement every abstract hook that the dispatch below calls.
 */
public abstract class ReportDefinition extends HttpServlet {

	protected static final String PARTIAL_PATH = "partial";
	/**
	 * Compared against the last URI segment in doGet, so ".../anything/rows" selects table rows no
	 * matter what comes before it.
	 */
	protected static final String ROWS_PATH = "rows";
	/**
	 * Also matched against the last URI segment only, like ROWS_PATH.
	 */
	protected static final String TAGS_PATH = "tags";

	/**
	 * Matched as the last segment, and the segment just before it is parsed as the report
	 * definition index.
	 */
	public static final String ADD_DASHBOARD_PATH = "addToDashboard";

	private static final long serialVersionUID = 1L;

	/**
	 * One logger shared by all instances; every handler traces its entry point here.
	 */
	protected static Logger repDefLogger = Logger.getLogger(ReportDefinition.class.getName());

	/**
	 * Holds the parked selections between a preexport call and its export call. It lives on the
	 * servlet instance, which the container shares across concurrent requests, so every access
	 * goes through lock. An entry is removed when export claims it, so each key works once.
	 */
	private Map<String, String[]> keyMap = new HashMap<String, String[]>();
	/**
	 * Monitor guarding keyMap, because HashMap is not safe for concurrent put and remove.
	 */
	private Object lock = new Object();

	/**
	 * Handles GET requests on the report definition list and its sub-resources.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		repDefLogger.trace("doGet");
		// The shared FileUtils instance is given the current servlet context on every GET, before
		// any handler below can use it.
		FileUtils.getInstance().setContext(getServletContext());
		// The extension is stripped before splitting. A leading "/" yields an empty first element
		// and trailing empty strings are dropped, so "/ctx/query" and "/ctx/query/" both give ["",
		// "ctx", "query"], which has length 3.
		String uri = SR_Utils.urlWithoutExtension(request.getRequestURI());

		final String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
		// Set the user's time zone from the request header
		String userTimeZone = request.getHeader("JRSUserTimeZone");
		// The time zone from the header is stored on the request's user account before any branch
		// runs, so list, page and REST handlers all see it. Without an account the header is
		// ignored.
		if (userTimeZone != null) {
			UserAccountBean tempOwner = HttpUtil.getUserAccountFromRequest(request);
			if (tempOwner != null) {
				tempOwner.setUserTimeZone(userTimeZone);
			}
		}
		final String[] path = uri.split("/");
		// Exactly three segments: the list resource itself.
		if (path.length == 3) {// .../query
			UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
			// A missing account is rejected only when authentication is enabled. Otherwise the
			// request continues with a null owner.
			if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
				repDefLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed")); //$NON-NLS-1$
				HttpServletErrHandler.unauthorizedUser(request, response,
						ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
						ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
				return;
			}
			Map<String, String[]> parameters = request.getParameterMap();
			String action = FileUtils.getParaValue(parameters, "action"); //$NON-NLS-1$
			String copy = FileUtils.getParaValue(parameters, "copy"); //$NON-NLS-1$
			// Neither parameter is present: a plain read of the list, served as REST or as the
			// HTML list view.
			if (action == null && copy == null) {
				if (RestActionHandler.isRestRequest(request)) {
					ReportDefinitonListRestHandler restHander = new ReportDefinitonListRestHandler(getServletContext(),
							request, response);
					restHander.doGetService();
				} else {
					try {
						listReportDefinitions(request, response);
					} catch (ModelHandleException e) {
						repDefLogger.error(e.getTranslatedExceptionCodeMsg(), e);
						HttpServletErrHandler.handleKnownException(request, response, e);
					}
				}
			} else {
				// If redirect from metamodel management to refresh metamodel, the
				// action is set is refreshMetamodel
				boolean refreshMetaModel = (action == null ? false : action.equals("refreshMetamodel")); //$NON-NLS-1$
				// Metamodel refresh is checked before everything else, and it always returns, even
				// after an error.
				if (refreshMetaModel) {
					try {
						UserAccountBean userAccount = HttpUtil.getUserAccountFromRequest(request);
						switchMetamodel(request, response, userAccount);
					} catch (ModelHandleException e) {
						repDefLogger.error(e.getTranslatedExceptionCodeMsg(), e);
						HttpServletErrHandler.handleKnownException(request, response, e);
					}
					return;
				}

				// Return the metamodel groups as JSON when the action is "retrieveMetamodel".
				boolean retrieveMetaModel = (action == null ? false : action.equals("retrieveMetamodel")); //$NON-NLS-1$
				// The JSON is written only when the subclass returns non-null. A null result sends
				// nothing from here.
				if (retrieveMetaModel) {
					try {
						UserAccountBean userAccount = HttpUtil.getUserAccountFromRequest(request);
						String groupJSON = getMetamodelGroups(request, response, userAccount);
						if (groupJSON != null) {
							response.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
							response.getWriter().write(groupJSON);
						}
					} catch (ModelHandleException e) {
						repDefLogger.error(e.getTranslatedExceptionCodeMsg(), e);
						HttpServletErrHandler.handleKnownException(request, response, e);
					}
					return;
				}

				boolean add = (action == null ? false : action.equals("add")); //$NON-NLS-1$
				// "add" starts from an empty bean and "copy" starts from the stored definition at
				// that index. A REST request with copy is handed off with the index and never
				// reaches the page.
				if (add || copy != null) {
					// For /rest API
					if (copy != null) {
						int copyIndex = Integer.parseInt(copy);
						if (RestActionHandler.isRestRequest(request)) {
							ReportDefintionRestHandler restHander;
							restHander = new ReportDefintionRestHandler(getServletContext(), request, response, copyIndex);
							restHander.doGetService();
							return;
						}
					}

					// getCopiedBean never returns null, because it falls back to an empty bean, so
					// the setLocale call below is always safe.
					ReportDefinitionBean bean = add ? new ReportDefinitionBean() : getCopiedBean(copy);
					request.setAttribute("reportDefinitionBean", bean); //$NON-NLS-1$
					// The bean is already stored as a request attribute. Setting the locale
					// afterwards still reaches the page because the attribute holds the same
					// object.
					bean.setLocale(language);

					try {
						showAddReportDefinitionPage(request, response, ownerAccount);
					} catch (ModelHandleException e) {
						repDefLogger.error(e.getTranslatedExceptionCodeMsg(), e);
						HttpServletErrHandler.handleKnownException(request, response, e);
					}
					return;
				}

				// Export and import
				else if (action.equals("preexport")) { //$NON-NLS-1$
					String[] selected = parameters.get("selections");

					// A random UUID is the only thing returned to the client. The selections stay
					// on the server until export asks for them with this key.
					String currentKey = String.valueOf(UUID.randomUUID());
					synchronized (lock) {
						keyMap.put(currentKey, selected);
					}
					response.setStatus(HttpServletResponse.SC_OK);
					try {
						response.getWriter().write(currentKey);
						response.getWriter().flush();
					} finally {
						// The writer is closed even if writing or flushing fails, which ends the
						// response.
						response.getWriter().close();
					}
				} else if (action.equals("export")) { //$NON-NLS-1$
					// Here "selections" carries the key returned by preexport, not indices. remove
					// makes the key single-use: a second export with the same key gets null
					// selections.
					String[] key = parameters.get("selections");
					String[] report = null;
					synchronized (lock) {
						report = keyMap.remove(key[0]);
					}
					// A copy of the parameter map with the real selections put back under the same
					// name, so downstream handlers read them as if the client had sent them.
					final Map<String, String[]> newParameters = new HashMap<String, String[]>(parameters);
					newParameters.put("selections", report);
					// Only getParameterMap is overridden, so the REST and export handlers see the
					// substituted selections only when they read through the map.
					HttpServletRequest newRequest = new HttpServletRequestWrapper(request) {
						@Override
						public Map<String, String[]> getParameterMap() {
							return newParameters;
						}
					};
					if (RestActionHandler.isRestRequest(request)) {
						ReportDefinitonListRestHandler restHander = new ReportDefinitonListRestHandler(getServletContext(),
								newRequest, response);
						restHander.doGetService();
					} else {
						ExportActionHandler exportActionHandler = new ExportActionHandler(getServletContext(), newRequest,
								response);
						exportActionHandler.execute();
					}
				}
				// Validation for report template
				else if (action.equals("validateReport")) {
					// The request is registered on the thread context before validation,
					// presumably for code that reads it from there rather than from the
					// parameters.
					ServletThreadContext.getCurrent().setServletRequest(request);
					if (parameters.containsKey("selections")) {
						// The validator reads the original parameter map, which includes
						// "selections".
						ValidateReportUtil validate = new ValidateReportUtil(request.getParameterMap());
						try {
							String results = validate.getReportValidationInfo();

							// publish validation results
							response.setStatus(HttpServletResponse.SC_OK);
							try {
								response.getWriter().write(results);
								response.getWriter().flush();
							} finally {
								response.getWriter().close();
							}
						} catch (SGGeneralException e) {
							e.printStackTrace();
						}
						return;
					}
				}
				else if (action.equals("deleteTagAllReports")) {
					deleteTagAllReports(request, response);
					return;
				}
				else {
					// Any other action on the list resource is answered with method-not-allowed.
					HttpServletErrHandler.methodNotAllowed(request, response,
							ErrorMsgWithCode.getExceptionCode("MedthodNotAllowed"),
							ErrorMsgWithCode.getClientExceptionMsg("MedthodNotAllowed", request), null);
					return;
				}
			}
		} else if (path.length > 3) {

			// Only the fourth element is checked here, so "/ctx/query/widget_catalog" matches. The
			// rows, tags and dashboard checks below look at the last element instead.
			if ("widget_catalog".equals(path[3])) {
				try {
					returnWidgetCatalog(request, response);
				} catch (ModelHandleException e) {
					repDefLogger.error(e.getTranslatedExceptionCodeMsg(), e);
					HttpServletErrHandler.handleKnownException(request, response, e);
				}
			} else if (path[path.length - 1].equals(ROWS_PATH)) {
				try {
					getTableRows(request, response);
				} catch (SGGeneralException e) {
					repDefLogger.error(e.getTranslatedExceptionCodeMsg(), e);
					HttpServletErrHandler.handleKnownException(request, response, e);
				}
			} else if (path[path.length - 1].equals(TAGS_PATH)) {
				try {
					getTags(request, response);
				} catch (ModelHandleException e) {
					repDefLogger.error(e.getTranslatedExceptionCodeMsg(), e);
					HttpServletErrHandler.handleKnownException(request, response, e);
				}
			} else if (path[path.length - 1].equals(ADD_DASHBOARD_PATH)) {
				try {
					// For "/ctx/query/12/addToDashboard" the segment before the last is "12", so
					// the index is 12.
					int reportDefinitionIndex = Integer.valueOf(path[path.length - 2]);
					addToDashboard(request, response, reportDefinitionIndex);
				} catch (ModelHandleException e) {
					repDefLogger.error(e.getTranslatedExceptionCodeMsg(), e);
					HttpServletErrHandler.handleKnownException(request, response, e);
				}
			} else {
				// Any other deeper path is one definition's resource and is forwarded to the
				// individual servlet by name. If no such servlet is registered, the answer is
				// not-found.
				RequestDispatcher rd = null;
				rd = this.getServletContext().getNamedDispatcher("reportdefinitionindividual");
				if (rd == null) {
					HttpServletErrHandler.notFound(request, response,
							ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
							ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
					return;
				}
				repDefLogger.trace(SGSMessages.getString("Redirect_message", new String[] { ("reportdefinitionindividual") }));
				rd.forward(request, response);
			}
		}// end if (path.length > 3)
	}// end doGet()

	/**
	 * Method: DELETE
	 * 
	 * On the list path, delegates to the REST handler; deeper paths are
	 * forwarded to the individual report definition servlet.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		repDefLogger.trace("doDelete"); //$NON-NLS-1$
		String uri = SR_Utils.urlWithoutExtension(request.getRequestURI());
		String[] path = uri.split("/");
		if (path.length == 3) {// .../query
			// DELETE on the whole list is accepted only as a REST request. Browser requests get
			// method-not-allowed with the URI in the logged message.
			if (RestActionHandler.isRestRequest(request)) {
				ReportDefinitonListRestHandler restHander = new ReportDefinitonListRestHandler(getServletContext(), request,
						response);
				restHander.doDeleteService();
			} else {
				String msg = ErrorMsgWithCode.getExceptionMsg("Delete_MedthodNotAllowed", new String[] { uri });
				repDefLogger.error(msg);
				HttpServletErrHandler.methodNotAllowed(request, response,
						ErrorMsgWithCode.getExceptionCode("Delete_MedthodNotAllowed"), msg, null);
			}
		} else if (path.length > 3) {
			// Deeper paths go to the individual servlet, handled the same way as in doGet.
			RequestDispatcher rd = null;
			rd = this.getServletContext().getNamedDispatcher("reportdefinitionindividual");
			if (rd == null) {
				HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
						ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
				return;
			}
			repDefLogger.trace(SGSMessages.getString("Redirect_message", new String[] { ("reportdefinitionindividual") }));
			rd.forward(request, response);
		}
	}

	/**
	 * On the list path, PUT only checks authentication and that the body is RDF/XML; a wrong type
	 * gets method-not-allowed. Deeper paths are forwarded to the individual servlet.
	 */
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		repDefLogger.trace("doPut"); //$NON-NLS-1$
		String uri = SR_Utils.urlWithoutExtension(request.getRequestURI());
		String[] path = uri.split("/");
		if (path.length == 3) {// .../query
			String content_type = request.getContentType();
			UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
			if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
				repDefLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed")); //$NON-NLS-1$
				HttpServletErrHandler.unauthorizedUser(request, response,
						ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
						ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
				return;
			}
			try {
				// Lower-casing with Locale.ENGLISH keeps the comparison independent of the
				// server's default locale, and contains() also accepts values with parameters such
				// as a charset suffix.
				if (!content_type.toLowerCase(Locale.ENGLISH).contains("application/rdf+xml")) {
					String msg = ErrorMsgWithCode.getExceptionMsg("ContentType_NotAcceptable",
							new String[] { (content_type) }); //$NON-NLS-1$
					repDefLogger.error(msg);
					HttpServletErrHandler.methodNotAllowed(request, response,
							ErrorMsgWithCode.getExceptionCode("ContentType_NotAcceptable"), msg, null);
				}
			} catch (Exception e) {
				String msg = "";
				String clientMsg = "";
				// Application exceptions go to the known-exception handler. Anything else is
				// logged with a generic message and answered as an internal error.
				if (e instanceof SGGeneralException) {
					msg = e.getMessage();
					repDefLogger.error(msg, e);
					HttpServletErrHandler.handleKnownException(request, response, e);
				} else {
					msg = ErrorMsgWithCode.getExceptionMsg("Query_UpdateQueryList_catchAnException");
					clientMsg = ErrorMsgWithCode.getClientExceptionMsg("Query_UpdateQueryList_catchAnException", request);
					repDefLogger.error(msg, e);
					HttpServletErrHandler.internalError(request, response, ErrorMsgWithCode.getExceptionCode("Query_UpdateQueryList_catchAnException"), clientMsg, e);
				}
			}
		} else if (path.length > 3) {// .../query/{queryIdex}
			RequestDispatcher rd = null;
			rd = this.getServletContext().getNamedDispatcher("reportdefinitionindividual");
			if (rd == null) {
				HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
						ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
				return;
			}
			repDefLogger.trace(SGSMessages.getString("Redirect_message", new String[] { ("reportdefinitionindividual") }));
			rd.forward(request, response);
		}
	}

	protected abstract void tagSelected(HttpServletRequest request, HttpServletResponse response) throws IOException;

	protected abstract void untagSelected(HttpServletRequest request, HttpServletResponse response) throws IOException;

	/**
	 * Reached from both doGet and doPost with action "deleteTagAllReports".
	 */
	protected abstract void deleteTagAllReports(HttpServletRequest request, HttpServletResponse response) throws IOException;

	/**
	 * Returns true when it handled the request. On false, doPost falls through to the REST and
	 * creation paths below.
	 */
	protected abstract boolean handleReportFolderAction(String ownerURL, HttpServletRequest request,
			HttpServletResponse response) throws IOException;

	// Deletes the report definitions selected in the "selections" parameter
	private void deleteSelected(HttpServletRequest request, HttpServletResponse response) throws IOException {
		repDefLogger.trace("deleteSelected");
		// The same authentication rule as the list handlers: a null account is refused only when
		// authentication is enabled.
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
			repDefLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed")); //$NON-NLS-1$
			HttpServletErrHandler.unauthorizedUser(request, response,
					ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
					ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
			return;
		}
		String userURL = HttpUtil.getUserURL(ownerAccount);
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");

		// multiple reports selection, as a comma-separated list of indices
		Map<String, String[]> parameters = request.getParameterMap();

		// Only the first "selections" value is used. For "3,7" the indices are "3" and "7". A
		// missing or empty parameter gives no indices and nothing is deleted.
		String[] selections = parameters.get("selections");
		String[] repdefIndices = new String[0];
		if ((selections != null) && (selections.length != 0))
			repdefIndices = (selections[0].split(","));

		// Get set of selected report definitions urls
		Set<String> repDefUrls = new HashSet<String>();
		// First pass: every selected definition must be modifiable by this user before anything is
		// deleted. The first refusal returns at once, so none of the selection is removed. Bad
		// indices or lookup failures are only logged and skipped.
		for (String ix : repdefIndices) {
			try {
				int repDefIndex = Integer.parseInt(ix);

				ReportDefinitionBean repdefBean = TDBReportDefinitionResourceOperations.getReportDefinition(model2,
						repDefIndex, "TURTLE");
				if (Utils.checkModifiableResource(userURL, repdefBean, request, response, true)) {
					repDefUrls.add(repdefBean.getReportDefinitionURL());
				} else {
					return;
				}
			} catch (Exception e) {
				repDefLogger.error(e);
			}
		}

		// Second pass: each index is deleted, with the whole set of approved URLs passed along. It
		// stops at the first exception that the known-exception handler reports as handled, and
		// only logs the others.
		for (String ix : repdefIndices) {
			try {
				int reportDefinitionIndex = Integer.parseInt(ix);
				TDBReportDefinitionResourceOperations.deleteReportDefinition(model2, request, reportDefinitionIndex,
						repDefUrls, userURL);
			} catch (Exception e) {
				repDefLogger.error(e);
				if (HttpServletErrHandler.handleKnownException(request, response, e)) {
					return;
				}
			}
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Fetched up front because the creation path at the end needs it.
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
		repDefLogger.trace("doPost"); //$NON-NLS-1$
		String uri = SR_Utils.urlWithoutExtension(request.getRequestURI());
		String[] path = uri.split("/");
		Map<String, String[]> parameters = request.getParameterMap();

		// import operation
		if (uri.endsWith("import")) {
			boolean isJtsAdmin = request.isUserInRole("JazzAdmins");
			if (!isJtsAdmin && !request.isUserInRole("ReportManager")) {
				HttpServletErrHandler.unauthorizedUser(request, response,
						ErrorMsgWithCode.getExceptionCode("MedthodForbidden"),
						ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", request), null);
				return;
			}
			ImportActionHandler importActionHandler = new ImportActionHandler(getServletContext(), request, response);
			// processRequest runs only when the REST CSRF check does not pass. If it throws, the
			// answer is bad-request and execute is skipped.
			if (!HttpUtil.isRestRequestPassCSRF(request)) {
				try {
					importActionHandler.processRequest();
				} catch (Exception e) {
					HttpServletErrHandler.badRequest(request, response,
							ErrorMsgWithCode.getExceptionCode("Setup_MissingOrInvalidImportRequest"),
							ErrorMsgWithCode.getClientExceptionMsg("Setup_MissingOrInvalidImportRequest", request), null);
					return;
				}
			}
			importActionHandler.execute();
			return;
		}

		if (path.length == 3) {// .../query
			String action = FileUtils.getParaValue(parameters, "action"); //$NON-NLS-1$
			UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
			String ownerURL = HttpUtil.getUserURL(ownerAccount);
			if (ownerAccount == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
				repDefLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed")); //$NON-NLS-1$
				HttpServletErrHandler.unauthorizedUser(request, response,
						ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
						ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request), null);
				return;
			}

			// Tag, untag, tag deletion and preexport always end the request here. A folder action
			// ends it only when the subclass reports it handled.
			if (action != null) {
				if ("tagSelected".equals(action)) {
					tagSelected(request, response);
					return;
				} else if ("untagSelected".equals(action)) {
					untagSelected(request, response);
					return;
				} else if ("deleteTagAllReports".equals(action)) {
					deleteTagAllReports(request, response);
					return;
				} else if (action.startsWith("folderAction_")) {
					if (handleReportFolderAction(ownerURL, request, response)) {
						return;
					}
				}
				// Get key for export/import
				else if (action.equals("preexport")) { //$NON-NLS-1$
					// Same key-parking step as the GET preexport, so either method can start an
					// export.
					String[] selected = parameters.get("selections");

					String currentKey = String.valueOf(UUID.randomUUID());
					synchronized (lock) {
						keyMap.put(currentKey, selected);
					}
					response.setStatus(HttpServletResponse.SC_OK);
					try {
						response.getWriter().write(currentKey);
						response.getWriter().flush();
					} finally {
						response.getWriter().close();
					}
					return;
				}
			}

			// REST requests are handed off before deleteSelected and creation, so a REST client's
			// "deleteSelected" action is handled by the REST handler, not by deleteSelected.
			if (RestActionHandler.isRestRequest(request)) {
				ReportDefintionRestHandler restHander = new ReportDefintionRestHandler(getServletContext(), request, response);
				restHander.doPostService();
				return;
			}
			if (action != null && action.equals("deleteSelected"))
			{
				deleteSelected(request, response);
				return;
			}

			// Creation is gated separately from authentication. The check writes its own response
			// when it refuses.
			if (!Utils.checkCanCreateResource(request, response)) {
				return;
			}

			String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
			ReportDefinitionBean repDefBean = null;
			int index = -1;
			try {
				// The bean is built from the form parameters with index -1, then stamped with
				// creator and locale before validation and storage.
				repDefBean = SR_Utils.paramToReportDefinitionBean(parameters, -1, ownerURL, model2, null, request);
				repDefBean.setCreatorProperties(ownerURL);
				repDefBean.setLocale(language);
				index = addReportDefinition(repDefBean);
			} catch (Exception e) {
				String msg = "";
				String clientMsg = "";
				// Parse and missing-information errors carry a client message meant for display.
				// Everything else is reported with a generic add/edit error.
				if (e instanceof ReportDefinitionParseException || e instanceof InfoInsufficientException) {
					msg = e.getMessage();
					clientMsg = ((SGGeneralException) e).getHtmlSafeClientMessage(request);
				} else { // otherwise, it is internal error
					msg = ErrorMsgWithCode.getExceptionMsg("AddEditReportDefinition_catchAnException");
					clientMsg = ErrorMsgWithCode.getClientExceptionMsg("AddEditReportDefinition_catchAnException", request);
				}
				repDefLogger.error(msg, e);
				repDefLogger.debug("Web UI request, print the error message in the JSP page"); //$NON-NLS-1$
				// The bean is kept on the request when it was built, so the form can be shown
				// again with the user's input.
				if (repDefBean != null) {
					request.setAttribute("reportDefinitionBean", repDefBean); //$NON-NLS-1$
				}
				// The character class matches tab, newline, carriage return and also "|", so
				// "a|b\nc" becomes "a b c". The message then fits one header line and is
				// URI-encoded.
				String text = clientMsg.replaceAll("[\\\t|\\\n|\\\r]", " ");
				response.setHeader("errMsg", Utils.encodeURIComponent(text));
				// A fresh CSRF nonce goes with both the error and the success response.
				response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // 400
				return;
			}
			request.setAttribute("succMsg", SGSMessages.getClientString("WebUI_SuccessfullyAddQuery", request)); //$NON-NLS-1$
			// On success the new definition's URL comes from its index and is sent in Location
			// with status 201.
			String url = SR_Utils.indexToReportDefinitionUrl(index);
			response.addHeader("Location", url);
			response.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
			response.setStatus(HttpServletResponse.SC_CREATED); // 201
		} else if (path.length > 3) {// .../query/{definitionIdex}
			RequestDispatcher rd = null;
			rd = this.getServletContext().getNamedDispatcher("reportdefinitionindividual");
			if (rd == null) {
				HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
						ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
				return;
			}
			repDefLogger.trace(SGSMessages.getString("Redirect_message", new String[] { ("reportdefinitionindividual") }));
			rd.forward(request, response);
		}
	}

	/**
	 * Get a copy of the report definition bean with the given index
	 * 
	 * @param copy
	 * @return
	 */
	private ReportDefinitionBean getCopiedBean(String copy) {
		// Any failure, such as a non-numeric index or a failed copy, is logged and yields an empty
		// bean, so the add page still opens.
		try {
			int copyIndex = Integer.parseInt(copy);
			ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
			String copiedTurtle = ReportDefinitionBean.getCopiedRDF(copyIndex, getServletContext(), model2,
					"TURTLE");

			return new ReportDefinitionBean(copiedTurtle, true);
		} catch (Exception e) {
			repDefLogger.error(e);
			return new ReportDefinitionBean();
		}
	}

	/**
	 * Add a new report definition into the model
	 * 
	 * @param repDefBean
	 * @return the report definition index
	 * @throws ReportDefinitionIOException
	 * @throws ReportDefinitionParseException
	 * @throws InfoInsufficientException
	 * @throws ModelHandleException
	 */
	private int addReportDefinition(ReportDefinitionBean repDefBean)
			throws ReportDefinitionIOException, ReportDefinitionParseException, InfoInsufficientException,
			ModelHandleException {
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");

		// Checks run in a fixed order: a stored parse error first, then model validation, and only
		// then is anything written to the store.
		if (repDefBean.getLastParseErrorException() != null) {
			repDefLogger.debug(repDefBean.getLastParseErrorMsg());
			ReportDefinitionParseException e = new ReportDefinitionParseException(
					"AddEditReportDefinition_CatchExceptionWhenReportDefinitionParseException",
					repDefBean.getLastParseErrorException(),
					repDefBean.getLastParseErrorException().getClass().getName(), repDefBean.getLastParseErrorMsg());
			throw e;
		}
		// When the model is invalid, the most specific non-blank detail wins: missing information,
		// then the query-name error, then the general validation info. Whitespace-only values
		// count as absent.
		if (!repDefBean.hasValidModel(true, model2)) {
			InfoInsufficientException e = null;
			if (repDefBean.getMissingInformation() != null && repDefBean.getMissingInformation().trim().length() > 0) {
				e = new InfoInsufficientException("AddEditReportDefinition_RequiredInformationMissing",
						repDefBean.getMissingInformation());
			} else if (repDefBean.getQueryNameError() != null && repDefBean.getQueryNameError().trim().length() > 0) {
				e = new InfoInsufficientException("QueryNameError", repDefBean.getQueryNameError());
			} else {
				e = new InfoInsufficientException("AddEditReportDefinition_ValidationErrorInfo",
						repDefBean.getValidationErrorInfo());
			}
			repDefLogger.debug(e.getMessage());
			throw e;
		}

		// The store creates the definition and returns its index, which doPost turns into the
		// Location URL.
		int index = TDBReportDefinitionResourceOperations.createReportDefinition(model2, getServletContext(), repDefBean);
		repDefLogger.trace("addReportDefinition: Added a Report Definition with index " + index); //$NON-NLS-1$
		return index;
	}

	protected abstract void showAddReportDefinitionPage(HttpServletRequest request, HttpServletResponse response,
			UserAccountBean ownerAccount) throws ServletException, IOException, ModelHandleException;

	protected abstract void switchMetamodel(HttpServletRequest request, HttpServletResponse response,
			UserAccountBean userAccount) throws ServletException, IOException, ModelHandleException;

	protected abstract String getMetamodelGroups(HttpServletRequest request, HttpServletResponse response,
			UserAccountBean userAccount) throws ServletException, IOException, ModelHandleException;

	protected abstract void listReportDefinitions(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException, ModelHandleException;

	protected abstract void getTableRows(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException, SGGeneralException;

	protected abstract void getTags(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException, ModelHandleException;

	protected abstract void addToDashboard(HttpServletRequest request, HttpServletResponse response,
			int reportDefinitionIndex) throws ServletException, IOException, ModelHandleException;

	private void returnWidgetCatalog(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException, ModelHandleException {
		// The catalog lists definitions for the header-authenticated user in the request language,
		// with the other filters left null.
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
		repDefLogger.trace("listReportDefinition: listing report definitions for RDF widget catalog");
		String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
		ServletContext servletContext = getServletContext();
		String userURL = HttpUtil.getAuthenticatedUserURLFromHeaders(request);

		ReportDefinitionListBean repDefList = TDBReportDefinitionResourceOperations.getReportDefinitionList(model2,
				servletContext, language, null, userURL, null);
		String responseContent;
		// The catalog is serialized to a string before its model is closed, so the content written
		// below does not depend on the closed model.
		responseContent = repDefList.getCLMWidgetCatalog(request);
		repDefList.closeWidgetCatalogModel();
		response.setContentType("application/rdf+xml;charset=UTF-8");
		response.getWriter().write(responseContent);
	}

}
