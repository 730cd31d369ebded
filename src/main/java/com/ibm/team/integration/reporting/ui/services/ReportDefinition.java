/*
 * Handles the browser-facing report-definition actions: adding and removing tags on selected
 * reports, removing a tag or all tags from a filtered report list, forwarding to JSP pages, and
 * building the metamodel explorer JSON. The tag actions share one pattern. Each authenticates the
 * caller, reads the resource store from the servlet context attribute model2, loads each report by
 * index and checks it with Utils.checkModifiableResource. It then replaces the reports it may
 * change and either hands off to Explorer.getTags or reports the titles it could not change. The
 * metamodel path runs from switchMetamodel through getMetamodelGroups and getJSONArrayOfGroups,
 * then alternates between processJSONForTypes and createJSONNodeForMetaType for nested subtypes.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IUIGroup;
import com.ibm.team.integration.reporting.common.metamodel.MetricTrends;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionListBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionReferenceBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.utils.EndpointUtil;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extends the model-layer ReportDefinition servlet with UI actions; all logging goes through the
 * inherited repDefLogger.
 */
public class ReportDefinition extends com.ibm.team.integration.reporting.model.services.ReportDefinition {

	private static final long serialVersionUID = -1956082098064320869L;

	/**
	 * Every forwarded page lives under this root; the three page paths below are built from it.
	 */
	private static final String JSP_ROOT = "/WEB-INF/jsp";
	private static final String REPDEF_ADD_EDIT_JSP = JSP_ROOT + "/reportdefinition-page.jsp";
	private static final String ADD_TO_DASHBOARD_JSP = JSP_ROOT + "/explorer-add-to-dashboard-page.jsp";
	private static final String BUILD_QUERY_METAMODEL_JSP = JSP_ROOT + "/report-builder/metamodel-explorer-page.jsp";

	/**
	 * Holds a comma-separated tag list for tagSelected and untagSelected, but a single tag or
	 * TAG_ALL for deleteTagAllReports.
	 */
	private static final String PARAM_TAG = "tag";
	/**
	 * Sentinel tag value for deleteTagAllReports meaning every tag known to the store.
	 */
	private static final String TAG_ALL = "__all__";
	/**
	 * Visibility filter values read by deleteTagAllReports; the -mine variants restrict results to
	 * the caller's own reports.
	 */
	private static final String PARAM_VISIBILITY ="visibility";
	private static final String VISIBILITY_MINE = "mine";
	private static final String VISIBILITY_PUBLIC = "public";
	private static final String VISIBILITY_PUBLIC_MINE = "public-mine";
	private static final String VISIBILITY_PRIVATE = "private";
	private static final String VISIBILITY_PRIVATE_MINE = "private-mine";
	private static final String VISIBILITY_ALL = "all";
	private static final String UNDEFINED = "undefined";
	

	/**
	 * Listing is done by the explorer page, so this action only redirects the browser to its
	 * reports section.
	 */
	protected void listReportDefinitions(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException, ModelHandleException {

		response.sendRedirect("explore#reports");
	}

	/**
	 * Not supported in this UI layer; every call fails with UnsupportedOperationException.
	 */
	protected void getTableRows(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ModelHandleException {
		throw new UnsupportedOperationException();
	}

    protected void getTags(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ModelHandleException
	{
		throw new UnsupportedOperationException();
	}

    /**
     * Adds the tags from the tag parameter to each report whose index appears in the
     * comma-separated selections parameter. Each report is checked, updated and replaced when
     * modifiable, while titles of the others are collected. With no rejections the tag list goes
     * back through Explorer.getTags; otherwise an alert naming the rejected titles is added.
     * Modifiable reports in the same selection are still updated when others are rejected.
     */
    protected void tagSelected(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Every action in this class reads the shared resource store from this same servlet
        // context attribute.
        ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext().getAttribute("model2");
        UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
       	// A missing account is rejected only when authentication is enabled; with authentication
       	// off the request continues without one.
       	if (ownerAccount ==null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
            //The user didn’t present a valid authentication token nor did not login through an authentication mechanism, so cannot add a tag to a new resource
            repDefLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
            HttpServletErrHandler.unauthorizedUser(request, response,ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request),null);
            return;
        }

       	String userURL = HttpUtil.getUserURL(ownerAccount);

		Map<String, String[]> parameters = request.getParameterMap();
		// Get tags, split them by building a list and add missing tags
        String tags = parameters.get(PARAM_TAG)[0];
        List<String> tagList = new ArrayList<String>();
        for (String tag : tags.split(",")) tagList.add(tag);

        String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
        // Tags are registered in the store before any report is checked, so they are added even if
        // no selected report can be modified.
        resourceStore.addTags(tagList, language);

        List<String> noModifyList = new ArrayList<String>();

		try {
            // selections is optional; without it only the store tags change and the tag list is
            // returned.
            String[] selections = parameters.get("selections");
			if (selections != null && selections.length != 0) {
				//Set Tags
	            for (String selectionText : selections[0].split(",")) {

                    // A non-numeric entry throws NumberFormatException, which the catch below
                    // turns into status 420; reports replaced earlier in the loop are not rolled
                    // back here.
                    int reportDefinitionIndex = Integer.parseInt(selectionText);

                    ReportDefinitionBean repDefBean = TDBReportDefinitionResourceOperations.getReportDefinition(resourceStore,
							reportDefinitionIndex, "TURTLE");
                    String title = null;
                    if (Utils.checkModifiableResource(userURL, repDefBean, request, response)) {
                    	repDefBean.addAndUpdateTags(tagList, null);
                    	TDBReportDefinitionResourceOperations.replaceReportDefinition(resourceStore, getServletContext(), repDefBean, userURL);
                    } else {
						// The title is taken in the request locale's language so the alert shows
						// it to the user in that language.
						repDefBean.setLocale(request.getLocale().getLanguage());
						title = repDefBean.getTitle4UI();
						noModifyList.add(title);
                    }

	            }
			}
            // The tag list is only sent when every selected report could be modified; otherwise
            // the response carries the alert instead.
            if (noModifyList.size() == 0) {
				//Get Tags
				Explorer.getTags(resourceStore,request,response);
			} else {
				StringBuilder modifyListArray = new StringBuilder();
				String clientMsg = "";
				// Several titles are rendered as list items under the plural message key, e.g.
				// titles A and B give "<li>A<li>B"; one title uses the _Single key as plain text.
				if (noModifyList.size() > 1) {
					for (String title : noModifyList) {
						modifyListArray.append("<li>");
						modifyListArray.append(title);
					}
					clientMsg = SGSMessages.getString("RemoveAddTag_OOTBReport", new String[] { modifyListArray.toString() });
					HttpServletErrHandler.addErrorForAlertSection(request, response, clientMsg, "RemoveAddTag_OOTBReport");
				} else {
					modifyListArray.append(noModifyList.get(0));
					clientMsg = SGSMessages.getString("RemoveAddTag_OOTBReport_Single", new String[] { modifyListArray.toString() });
					HttpServletErrHandler.addErrorForAlertSection(request, response, clientMsg, "RemoveAddTag_OOTBReport_Single");
				}
			}
		} catch (Exception e) {
	        // Any failure, including a parse error, is logged and answered with status 420 alone;
	        // no message is set here.
	        repDefLogger.error(e.getMessage(), e);
			response.setStatus(420);
		}

	}

    /**
     * Mirrors tagSelected but removes tags: each tag is HTML-decoded before matching, and the
     * store tags are invalidated instead of added. Rejected titles go back in the errMsg header
     * with a new CSRF nonce and status 420, not as an alert section.
     */
    protected void untagSelected(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Get resource store model
        ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext().getAttribute("model2");

        UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);

        if (ownerAccount ==null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
            //The user didn’t present a valid authentication token nor did not login through an authentication mechanism, so cannot add a tag to a new resource
            repDefLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
            HttpServletErrHandler.unauthorizedUser(request, response,ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request),null);
            return;
        }

        String userURL = HttpUtil.getUserURL(ownerAccount);

		Map<String, String[]> parameters = request.getParameterMap();
		// Get tags, split them into a list and remove unnecessary tags
        String tags = parameters.get(PARAM_TAG)[0];
        List<String> tagList = new ArrayList<String>();
        for (String tag : tags.split(",")) {
            String decodedTag = Utils.decodeForHTML(tag);
            tagList.add(decodedTag);
        }

        String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
        // Runs before any report changes, whereas tagSelected calls addTags at this point.
        resourceStore.invalidateTags();

        StringBuffer noModifyList = new StringBuffer();

		try {
            String[] selections = parameters.get("selections");
			if (selections != null && selections.length != 0) {
				//Set Tags
	            for (String selectionText : selections[0].split(",")) {

                    int reportDefinitionIndex = Integer.parseInt(selectionText);

                    ReportDefinitionBean repDefBean = TDBReportDefinitionResourceOperations
							.getReportDefinition(resourceStore, reportDefinitionIndex,	"TURTLE");
                    String title = null;
                    if (Utils.checkModifiableResource(userURL, repDefBean, request, response)) {
                    	// Unlike tagSelected, which passes null, the request language is passed
                    	// when tags are removed.
                    	repDefBean.removeAndUpdateTags(tagList, language);
                    	TDBReportDefinitionResourceOperations.replaceReportDefinition(resourceStore, getServletContext(), repDefBean, userURL);
                    } else {
						// Titles are joined with ", ", e.g. A then B gives "A, B", and fill the
						// WebUI_Resource_No_Permission message.
						if (noModifyList.length() > 0) {
							noModifyList.append(", ");
						}
						repDefBean.setLocale(request.getLocale().getLanguage());
						title = repDefBean.getTitle4UI();
						noModifyList.append(title);
                    }
	            }
			}
            if (noModifyList.length() == 0) {
				//Get Tags
				Explorer.getTags(resourceStore,request,response);
			} else {
				String clientMsg = SGSMessages.getClientString("WebUI_Resource_No_Permission", request, new Object[] { noModifyList.toString() });
				response.addHeader("CSRF_KEY", com.ibm.team.integration.reporting.common.utils.NonceList24.generateCSRFNonce());
				// The message is URI-encoded so it can travel as a header value; the client reads
				// it from errMsg.
				response.setHeader("errMsg", Utils.encodeURIComponent(clientMsg));
				response.setStatus(420);// set this to some status that client code knows unauth
			}
		} catch (Exception e) {
	        repDefLogger.error(e.getMessage(), e);
			response.setStatus(420);
		}

	}

    /**
     * Removes one tag, or every store tag for TAG_ALL, from all reports in a list filtered by tag,
     * owner and visibility. Unlike the selection actions it is all-or-nothing. Reports are
     * replaced only when every shown report is modifiable; otherwise only the titles of the
     * rejected ones are reported.
     */
    protected void deleteTagAllReports(HttpServletRequest request, HttpServletResponse response) throws IOException {
       // Get resource store model
        ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext().getAttribute("model2");
        UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);

        if (ownerAccount ==null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
            //The user didn’t present a valid authentication token nor did not login through an authentication mechanism, so cannot add a tag to a new resource
            repDefLogger.trace(ErrorMsgWithCode.getExceptionMsg("Authenication_Failed"));
            HttpServletErrHandler.unauthorizedUser(request, response,ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", request),null);
            return;
        }
        String userURL = HttpUtil.getUserURL(ownerAccount);

        List<String> noModifyList = new ArrayList<String>();

        // ReportManager and JazzAdmins count as admins here; they may see other users' private and
        // non-public reports.
        boolean userIsAdmin = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
        //if the query visibility parameter is set to a particular owner, get those
        String ownerURL = null;
        String visibility = request.getParameter(PARAM_VISIBILITY);
        // The mine variants always restrict results to the caller, while plain private does so
        // only for non-admins. E.g. a non-admin asking for private sees only their own private
        // reports, whereas an admin sees everyone's.
        if ((VISIBILITY_PRIVATE.equals(visibility) && !userIsAdmin) || VISIBILITY_MINE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility) || VISIBILITY_PUBLIC_MINE.equals(visibility)) {
            ownerURL = userURL;
        // add a final filter by the visibility property
        } else if (visibility == null || visibility.equals(UNDEFINED) || visibility.isEmpty()) {
            visibility = VISIBILITY_ALL;
        }

        // resourceVisibility is the exact visibility a report must have; when it is null, the
        // access rule in the loop applies instead.
        String resourceVisibility = null;
        if (VISIBILITY_PRIVATE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility)) {
            resourceVisibility = "private";
        }else if (VISIBILITY_PUBLIC.equals(visibility) || VISIBILITY_PUBLIC_MINE.equals(visibility)) {
            resourceVisibility = "public";
        }

		try {
			Map<String, String[]> parameters = request.getParameterMap();
			String tag = parameters.get(PARAM_TAG)[0];
            String decodedTag = Utils.decodeForHTML(tag);
            List<String> tagList;

			// For TAG_ALL the whole store tag list is removed, and getReportDefinitionList
			// receives a null tag filter.
			if (tag.equals(TAG_ALL)) {
				tagList = new ArrayList<String>(resourceStore.getAllTags());
				tag = null;
				decodedTag = null;
			} else {
                tagList = new ArrayList<String>();
                tagList.add(decodedTag);
			}

            resourceStore.invalidateTags();

            String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));

			ReportDefinitionListBean repDefList = TDBReportDefinitionResourceOperations.getReportDefinitionList(resourceStore,
					getServletContext(), language,
					ownerURL, userURL, decodedTag);

            ResourceBean[] listMembers = repDefList.getMembers();
            List<ReportDefinitionBean> listMembersModifiable = new ArrayList<ReportDefinitionBean>();
            ReportDefinitionBean repDefBean;
    		for (ResourceBean member : listMembers) {
				boolean showResource = false;
   				// List members are references, so each full report is loaded by index to read its
   				// visibility and creator.
   				ReportDefinitionReferenceBean repdef = (ReportDefinitionReferenceBean) member;
				repDefBean = TDBReportDefinitionResourceOperations.getReportDefinition(resourceStore,
						repdef.getIndex(), "TURTLE");

				// With no exact filter, a report is shown to admins, to everyone when public, and
				// to its creator; otherwise only visibility must match. E.g. another user's
				// private report under visibility all, for a non-admin, is skipped and left
				// untouched.
				if(resourceVisibility == null){
					showResource = userIsAdmin || repDefBean.getVisibility().equals("public") || userURL.equals(repDefBean.getCreator());
				}else{
					showResource = repDefBean.getVisibility().equals(resourceVisibility);
				}
				if (showResource) {
					if (Utils.checkModifiableResource(userURL, repDefBean, request, response)) {
						// Once any report is rejected, later modifiable ones are no longer
						// collected, because nothing will be replaced.
						if (noModifyList.size() == 0) {
							listMembersModifiable.add(repDefBean);
						}
					} else {
						repDefBean.setLocale(request.getLocale().getLanguage());
						String title = repDefBean.getTitle4UI();
						noModifyList.add(title);
					}
				}
			}
    		// Replacement waits until the whole list has passed the check, so a single rejection
    		// leaves every report unchanged.
    		if (noModifyList.size() == 0) {
    			for (ReportDefinitionBean repDef : listMembersModifiable) {
    				repDef.removeAndUpdateTags(tagList,  language);
    				TDBReportDefinitionResourceOperations.replaceReportDefinition(resourceStore, getServletContext(), repDef, userURL);
    			}
    			//Get Tags
				Explorer.getTags(resourceStore,request,response);
				// Returning here keeps the alert code below from running after the tag list was
				// produced.
				return;
    		}
    		// At this point, at least one report could not be modified, so report those titles to the client ui
    		StringBuilder modifyListArray = new StringBuilder(); 
			String clientMsg = "";
			if (noModifyList.size() > 1) {
				for (String title : noModifyList) {
					modifyListArray.append("<li>");
					modifyListArray.append(title);
				}
				clientMsg = SGSMessages.getString("RemoveAddTag_OOTBReport", new String[] { modifyListArray.toString() });
				HttpServletErrHandler.addErrorForAlertSection(request, response,clientMsg,"RemoveAddTag_OOTBReport");
			} else {
				modifyListArray.append(noModifyList.get(0));
				clientMsg = SGSMessages.getString("RemoveAddTag_OOTBReport_Single", new String[] { modifyListArray.toString() });
				HttpServletErrHandler.addErrorForAlertSection(request, response,clientMsg,"RemoveAddTag_OOTBReport_Single");
			}
		} catch (Exception e) {
	        repDefLogger.error(e.getMessage(), e);
			response.setStatus(420);
		}

    }

	/**
	 * ReportDefinition action to add a dashboard from a report
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void addToDashboard(HttpServletRequest request, HttpServletResponse response, int reportDefinitionIndex)
			throws ServletException, IOException, ModelHandleException {

        // The add-to-dashboard page reads the server base URL and report index from these
        // attributes; the forward needs an uncommitted response.
        request.setAttribute("serverPath", AppConfiguration.getInstance().getAppURL());
		request.setAttribute("reportIndex", reportDefinitionIndex);

        RequestDispatcher rd = request.getRequestDispatcher(ADD_TO_DASHBOARD_JSP);
		rd.forward(request, response);
	}

	/**
	 * Add and edit share one JSP; the string True in isAddPage selects add mode, and
	 * supportQueryEditing comes from configuration.
	 */
	protected void showAddReportDefinitionPage(HttpServletRequest request, HttpServletResponse response, UserAccountBean ownerAccount)
			throws ServletException, IOException, ModelHandleException
	{
		repDefLogger.trace("showAddQuery: Displaying the add/update query page");

		request.setAttribute("isAddPage", "True");
        request.setAttribute("supportQueryEditing", AppConfiguration.getInstance().shouldAllowQueryEditing());

		RequestDispatcher rd = request.getRequestDispatcher(REPDEF_ADD_EDIT_JSP);
		repDefLogger.trace(SGSMessages.getString("Redirect_message", new String[] {REPDEF_ADD_EDIT_JSP}));
		rd.forward(request, response);
	}

	protected void switchMetamodel(HttpServletRequest request, HttpServletResponse response, UserAccountBean userAccount)
			throws ServletException, IOException, ModelHandleException
	{
		String groupJSON = getMetamodelGroups(request, response, userAccount);
		// null means either no endpoint URL was given or the metamodel could not be loaded, in
		// which case a 400 status was already set, so nothing is forwarded.
		if (groupJSON == null) return;

		request.setAttribute("groupsJSON", groupJSON);

		RequestDispatcher rd = request.getRequestDispatcher(BUILD_QUERY_METAMODEL_JSP);
		rd.forward(request, response);
	}

	/**
	 * Resolves the endpoint from the endpointURL parameter and rejects archived endpoints with
	 * ModelHandleException. It then sets the request attributes the explorer page reads and
	 * returns the groups as a JSON string. Groups and metamodels come from the MetaModelManager
	 * singleton, keyed by the endpoint's stored URL.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected String getMetamodelGroups(HttpServletRequest request, HttpServletResponse response, UserAccountBean userAccount)
			throws ServletException, IOException, ModelHandleException
	{
		Map<String, String[]> parameters = request.getParameterMap();
		String givenEndpointURL = parameters.get("endpointURL")[0];
		if (givenEndpointURL == null) return null;

        ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext().getAttribute("model2");

		repDefLogger.trace("showBuildQuery: Refreshing metamodel explorer");

		EndpointBean eb = resourceStore.getEndpoint(Utils.urlToIndex(givenEndpointURL));
		if (eb.isArchived()) throw new ModelHandleException(SGSMessages.WebUI_DataSourceForReportIsArchived, new String[] {eb.getTitle()});

		boolean userIsAdmin = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
		// Advanced editing is open to everyone unless the endpoint restricts query editing; then
		// only admins get it.
		request.setAttribute("canEditAdvanced", (eb.isQueryEditRestricted()) ? userIsAdmin : true);

        request.setAttribute("isSqlDwDataSource", DataSourceTypeRegistry.isSqlDwDataSource(eb));
        request.setAttribute("isSparqlLqeDataSource", DataSourceTypeRegistry.isSparqlLqeDataSource(eb));
        request.setAttribute("isGremlinLqeDataSource", DataSourceTypeRegistry.isGremlinLqeDataSource(eb));
        request.setAttribute("hasProjects", true);

		// Metamodel lookups use the URL stored on the endpoint rather than the raw request
		// parameter.
		String endpointURL = eb.getEndpointURL();

        IMetaModelManager metaModelManager = MetaModelManager.getInstance();
		List<IUIGroup> groups = (List) metaModelManager.getEndpointGroups().get(endpointURL);
		Map<String, IMetaModel> metaModels = metaModelManager.getMetaModelsForEndpointURL(endpointURL);

		if (groups == null || groups.size() == 0 || metaModels == null || metaModels.size() == 0) // groups need an update
		{
			// One update of the endpoint metamodel is attempted before both lookups are read
			// again; if either is still empty, the request fails with 400 below.
			EndpointUtil.updateEndpointMetaModel(eb, request, null, EndpointUtil.EndpointUpdateAction.Update, null);
			groups = (List) metaModelManager.getEndpointGroups().get(endpointURL);
			metaModels = metaModelManager.getMetaModelsForEndpointURL(endpointURL);
		}

		if (groups == null || groups.size() == 0 || metaModels == null || metaModels.size() == 0)
		{
			String msg = SGSMessages.getClientString("WebUI_RefreshDataSourceFailed", request);
			response.setHeader("errMsg", Utils.encodeURIComponent(msg));
			response.addHeader("CSRF_KEY", com.ibm.team.integration.reporting.common.utils.NonceList24.generateCSRFNonce());
			response.setStatus(400); // Bad Request
			return null;
		}

		// Partial loading errors do not fail the request; their count becomes a warning message
		// for the page.
		int loadingErrorCount = metaModelManager.getEndpointLoadingErrors(endpointURL);
		if (loadingErrorCount > 0)
		{
			String msg = SGSMessages.getClientString("WebUI_LoadingDataSourceErrors", request, new Object[] {loadingErrorCount});
			request.setAttribute("loadingWarningMessage", msg);
		}

		return getJSONArrayOfGroups(groups, metaModels, request.getLocale(), eb);
	}

	/**
	 * Generates a JSON array of all non-hidden artifact groups that contain at least one non-hidden type.
	 * @param groups the artifact groups from the metamodel to be displayed in the metamodel explorer.
	 * @param metaModels the map of metamodels used for display purposes.
	 * @param locale the locale in which the metamodel should be displayed.
	 * @param ep the data source endpoint.
	 * @return a string containing the artifact group information from the metamodel as a JSON array.
	 */
	@SuppressWarnings("unchecked")
	protected String getJSONArrayOfGroups(List<IUIGroup> groups, Map<String, IMetaModel> metaModels, Locale locale, EndpointBean ep)
	{
		JSONArray jsonGroups = new JSONArray();
		for (IUIGroup group : groups)
		{
			if (!group.isHidden())
			{
				JSONObject jsonGroup = new JSONObject();
				String name = group.getName();
				jsonGroup.put("name", name);
				// The id is the group name with spaces removed, e.g. "Work Items" becomes
				// "WorkItems".
				jsonGroup.put("id", name.replace(" ", ""));
				jsonGroup.put("label", group.getDisplayName(locale));
				// Group nodes are marked abstract; type nodes from createJSONNodeForMetaType carry
				// no isAbstract key.
				jsonGroup.put("isAbstract", true);
				List<IMetaType> types = group.getSortedTypes(metaModels, locale);
				if (types != null && !types.isEmpty())
				{
					boolean allHidden = true;
					// One visible type is enough to keep the group, and then all of its types,
					// hidden ones included, are passed on with their isHidden flag.
					for (IMetaType type : types) if (!type.isHidden()) { allHidden = false; break; }
					if (!allHidden)
					{
						JSONArray jsonChildren = processJSONForTypes(types, locale, ep);
						if (jsonChildren != null) jsonGroup.put("children", jsonChildren);
						jsonGroups.add(jsonGroup);
					}
				}
			}
		}
		return jsonGroups.toString();
	}

	/**
	 * Generate a JSON array of the primary types in a list of meta types. Types with metric trends are grouped
	 * under an aggregate node per related artifact group; sub types are processed recursively.
	 * @param types the list of meta types to process.
	 * @param locale the locale in which the output should be generated.
	 * @param ep the data source endpoint.
	 * @return the JSON array of nodes for the provided meta types.
	 */
	@SuppressWarnings("unchecked")
	protected JSONArray processJSONForTypes(List<IMetaType> types, Locale locale, EndpointBean ep)
	{
		// Holds one aggregate node per metrics group label within this call, so metric types with
		// the same related artifacts merge under a single node.
		JSONArray jsonChildren = new JSONArray();
		Map<String, JSONObject> mapTypeGroupToJSON = new HashMap<String, JSONObject>();

		for (IMetaType metaType : types)
		{
			// Non-primary types are left out at this level and at every recursive level.
			if (!metaType.isPrimary()) continue;
			List<IMetaType> relatedTypes = metaType.getRelatedMetaTypes();

			// Plain nodes are forced to allowMultiple false, overriding the true set for a type
			// that has a metrics date property but no related types.
			if (relatedTypes == null || relatedTypes.isEmpty() || metaType.getMetricsDateProperty() == null)
			{
				JSONObject jsonType = createJSONNodeForMetaType(metaType, locale, ep, null);
				if (jsonType != null) jsonChildren.add(jsonType);
				jsonType.put("allowMultiple", false);
				continue;
			}

			// If there are metrics and related date fields, we create aggregate nodes
			List<MetricTrends.Trend> trends = metaType.getMetricTrends();
			String metricsGroupName = null;
			// The label is the single related type's name, or else the WebUI_MultipleArtifacts
			// text built from only the first two related types, e.g. related A, B and C name just
			// A and B.
			if(relatedTypes.size() == 1)
				metricsGroupName = relatedTypes.get(0).getDisplayName(locale);
			else
				metricsGroupName = SGSMessages.getClientString("WebUI_MultipleArtifacts", locale, new Object[] { relatedTypes.get(0).getDisplayName(locale), relatedTypes.get(1).getDisplayName(locale) });
			JSONObject jsonType = mapTypeGroupToJSON.get(metricsGroupName);
			if (jsonType == null)
			{
				jsonType = new JSONObject();
				mapTypeGroupToJSON.put(metricsGroupName, jsonType);
				jsonChildren.add(jsonType);
			}
			String relatedShortIds = metaType.getRelatedShortIds();
			// These keys are rewritten by each type merged into the node, so the last type's
			// values win; the id swaps ", " for "_", e.g. "a, b" becomes "a_b".
			jsonType.put("name", relatedShortIds);
			jsonType.put("label", metricsGroupName);
			jsonType.put("id", relatedShortIds.replace(", ", "_"));
			jsonType.put("metricsDateDomain", metaType.getMetricsDateProperty().getOwner().getShortID());
			jsonType.put("isAbstract", true);

			// Trend children accumulate across all merged types, one child per trend of each type.
			JSONArray trendChildren = (JSONArray) jsonType.get("children");
			if (trendChildren == null)
			{
				trendChildren = new JSONArray();
				jsonType.put("children", trendChildren);
			}
			for (MetricTrends.Trend trend : trends)
			{
				JSONObject jsonTrend = createJSONNodeForMetaType(metaType, locale, ep, trend);
				if (jsonTrend != null) trendChildren.add(jsonTrend);
			}
		}
		return jsonChildren;
	}

	@SuppressWarnings("unchecked")
	private JSONObject createJSONNodeForMetaType(IMetaType metaType, Locale locale, EndpointBean ep, MetricTrends.Trend trend)
	{
		JSONObject jsonType = new JSONObject();
		jsonType.put("name", metaType.getName());
		jsonType.put("id", metaType.getShortID());

		if (metaType.getDescription(locale) != null)
			jsonType.put("description", metaType.getDescription(locale));

		if (trend != null)
		{
			String localizedTrend = MetricTrends.getLocalizedTrend(trend, locale);
			jsonType.put("label", localizedTrend);
			jsonType.put("fullLabel", metaType.getDisplayName(locale));
		}
		else
		{
			jsonType.put("label", metaType.getDisplayName(locale));
		}

		jsonType.put("relatedId", metaType.getRelatedShortIds());

		if (metaType.getTypeProperty() != null)
			jsonType.put("typeAttributeID", metaType.getTypeProperty().getShortID());

		jsonType.put("hasRelationships", metaType.hasRelationships(null));
		jsonType.put("isHidden", metaType.isHidden());

		// refID prefers the reference-ID property and urlID prefers the URL property, each falling
		// back to the other, so a type with only one of them uses it for both.
		if (metaType.getReferenceIDProperty() != null)
			jsonType.put("refID", metaType.getReferenceIDProperty().getShortID());
		else if (metaType.getURLProperty() != null)
			jsonType.put("refID", metaType.getURLProperty().getShortID());

		if (metaType.getURLProperty() != null)
			jsonType.put("urlID", metaType.getURLProperty().getShortID());
		else if (metaType.getReferenceIDProperty() != null)
			jsonType.put("urlID", metaType.getReferenceIDProperty().getShortID());

		StringBuilder requiredProjectTypes = new StringBuilder();

        // required project types as a comma delimited list
		Set<String> projectTypes = metaType.getRequiredProjectTypes();
        // Joined with bare commas in set iteration order, e.g. {a, b} gives "a,b"; an empty set
        // gives an empty string.
        for (String projectType : projectTypes) {
            if (requiredProjectTypes.length() > 0) {
                requiredProjectTypes.append(',');
            }
            requiredProjectTypes.append(projectType);
        }
        jsonType.put("requiredProjectTypes", requiredProjectTypes.toString());

        Set<String> projectAreaUris = metaType.getProjectAreaUris();
        IMetaModel metaModel = (IMetaModel) metaType.getOwner();
        // Projects are listed only when URIs exist and the owner is non-null; a URI with no known
        // name is shown as its own name.
        if (!projectAreaUris.isEmpty() && metaModel != null) {
            JSONArray projectArray = new JSONArray();
            for (String projectAreaUri : projectAreaUris) {
                JSONObject projectIdName = new JSONObject();
                String projectAreaName = metaModel.getProjectAreaName(projectAreaUri);
                if (projectAreaName == null) {
                    projectAreaName = projectAreaUri;
                }
                projectIdName.put("projectId", projectAreaUri);
                projectIdName.put("projectName", projectAreaName);
                projectArray.add(projectIdName);
            }
            jsonType.put("projectidname", projectArray);
        }

		if (metaType.getMetricsDateProperty() != null) 
		{
			// metricsDateSrc is read from the metrics date property's owner type, whereas Trg and
			// Domain come from the type's own property.
			jsonType.put("metricsDateSrc", ((IMetaType) metaType.getMetricsDateProperty().getOwner()).getMetricsDateProperty().getShortID());
			jsonType.put("metricsDateTrg", metaType.getMetricsDateProperty().getShortID());
			jsonType.put("metricsDateDomain", metaType.getMetricsDateProperty().getOwner().getShortID());
			jsonType.put("allowMultiple", true);
		}

		// Hidden types never get children; subtypes recurse through processJSONForTypes, which
		// again keeps only primary ones.
		List<IMetaType> subTypes = (metaType.isHidden())
				? null : metaType.getSubTypes();
		if (subTypes != null && subTypes.size() > 0)
		{
			JSONArray jsonSubTypes = processJSONForTypes(subTypes, locale, ep);
			if (jsonSubTypes != null)
				jsonType.put("children", jsonSubTypes);
		}
		return jsonType;
	}

	/**
	 * Always returns false without touching the request or response.
	 */
	protected boolean handleReportFolderAction(String ownerURL, HttpServletRequest request, HttpServletResponse response) throws IOException {
		return false;
	}
}
