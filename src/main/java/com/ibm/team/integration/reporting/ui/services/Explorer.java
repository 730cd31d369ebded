/*
 * Serves the Explorer UI: it forwards to the explorer page JSP, returns JSON arrays of rows for
 * the explorer tree and table, returns the sorted tag list, and carries out folder actions such as
 * add, delete, move, copy and rename. getTableRows reads the visibility, show, tag and folder
 * parameters and normalises them. It then filters queries and report definitions taken from the
 * "model2" store in the servlet context, or from the static ReportFolderHandler. Each resource row
 * is appended by outputJson and the finished array is written by sendResponse. outputJson leaves
 * out any report definition whose bean or query cannot be loaded. handleReportFolderAction uses a
 * handler of its own and reports each outcome through the HTTP status, body text and an errMsg
 * header.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.FolderBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionListBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionReferenceBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.utils.ReportFolderHandler;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.ui.messages.SGSMessages;
import com.ibm.team.integration.reporting.ui.utils.ViewQueryUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * ReportDefinition servlet for viewing, updating, editing and performing list
 * operations on many report definitions.
 * 
 */
public class Explorer extends com.ibm.team.integration.reporting.model.services.ReportDefinition {

	/** For serialization */
	private static final long serialVersionUID = -1956082098064320869L;

	/*
	 * JSP referenced by this class. This constant is the root directory from
	 * which all the JSPs in this project are stored.
	 */
	private static final String JSP_ROOT = "/WEB-INF/jsp";

	/* Explorer page JSP and Explorer partial JSP.
	 * Values are derived from the constant above.*/
	private static final String EXPLORER_LIST_JSP = JSP_ROOT + "/explorer-page.jsp";
	private static final String EXPLORER_PARTIAL_JSP = JSP_ROOT + "/explorer-partial.jsp";
	
	/**
	 * Visibility values that getTableRows recognises directly. Any other value is compared with
	 * the "endpoint"+editURL strings built from the endpoint list, and otherwise falls back to
	 * "all".
	 */
	private static final String PARAM_VISIBILITY = "visibility";
	private static final String VISIBILITY_MINE_GROUP = "mine-group";
	private static final String VISIBILITY_MINE = "mine";
	private static final String VISIBILITY_PUBLIC = "public";
	private static final String VISIBILITY_PUBLIC_MINE = "public-mine";
	private static final String VISIBILITY_PRIVATE = "private";
	private static final String VISIBILITY_PRIVATE_MINE = "private-mine";
	private static final String VISIBILITY_GROUP = "group";
	private static final String VISIBILITY_DATASOURCE = "datasource";
	private static final String VISIBILITY_ALL = "all";
	private static final String UNDEFINED = "undefined";
	static final String PARAM_SHOW = "show";
	private static final String SHOW_ALL = "all";
	private static final String SHOW_GROUP = "group";
	private static final String SHOW_QUERY = "query";
	private static final String SHOW_REPORT_DEFINITION = "reportdefinition";
	/**
	 * TAG_ALL and TAG_NONE both remove the tag filter sent to the store. Only TAG_ALL also groups
	 * the listing into one row per tag, while TAG_NONE lists every item flat.
	 */
	static final String PARAM_TAG = "tag";
	private static final String TAG_ALL = "__all__";
	private static final String TAG_NONE = "__none__";
	static final String PARAM_FOLDER = "folder";
	
	private static final String EXPLORER_PATH = "/explore"; 
	private static final String REPDEF_ADD_EDIT_JSP = JSP_ROOT + "/reportdefinition-page.jsp";

	/**
	 * Logs folder-action errors; the other logging in this class goes through the inherited
	 * repDefLogger.
	 */
	private static Logger explorerLogger = Logger.getLogger(Explorer.class
			.getName());
	/**
	 * One instance is shared by every request this servlet handles. getTableRows calls setRequest
	 * on it before using it, so the handler holds whichever request set it last.
	 */
	private static final ReportFolderHandler folderHandler = new ReportFolderHandler();

	/**
	 * 
	 * @param content
	 * @param contentType
	 * @param response
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	private static void sendResponse(String content, String contentType,
			HttpServletResponse response) throws UnsupportedEncodingException,
			IOException {
		// Always answers with status 200 and UTF-8. Content-Length counts UTF-8 bytes, not
		// characters, so "é" counts as 2, not 1.
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType(contentType);
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-Length", String.valueOf(content.getBytes("UTF-8").length));

		// The writer must use the same charset that was used to compute Content-Length, or the
		// declared length would not match the body.
		Writer writer = new OutputStreamWriter(response.getOutputStream(),
				"UTF-8");
		try {
			writer.write(content);
		} finally {
			// Closing flushes the writer. An IOException from close is swallowed, so an exception
			// thrown by write is the one that reaches the caller.
			try {
				writer.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
	}
	
	/**
	 * Decides whether a resource is listed. If resourceVisibility is null, admins see everything
	 * and other users see public items, items they created and items they contribute to. If
	 * resourceVisibility is "private" or "public", only items with exactly that visibility pass.
	 * The "mine" value then also requires the user to be contributor or creator, so an admin
	 * asking for "mine" sees only their own items.
	 */
	private boolean isVisible(
			String visibility, 
			String resourceVisibility, 
			IndividualResourceBean individualReportBean, 
			String userURL, 
			boolean userIsAdmin){
		boolean showResource = false;
		if (resourceVisibility == null) {
			showResource = userIsAdmin || individualReportBean.getVisibility().equals("public") || userURL.equals(individualReportBean.getCreator()) || individualReportBean.getContributors().contains(userURL);
		} else {
			showResource = individualReportBean.getVisibility().equals(resourceVisibility);
		}
		showResource = showResource && (!"mine".equals(visibility) || individualReportBean.isContributorOrCreator(userURL));
		return showResource;
	}
	/**
	 * Builds the JSON array that fills the explorer. There are four modes, and each one writes
	 * exactly one response: expanding a numbered folder, the two visibility groups, one row per
	 * datasource, and a flat or tag-grouped list of queries and report definitions.
	 */
	protected void getTableRows(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SGGeneralException {
		ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");
		// This must be set before any folderHandler call for this request, because the handler is
		// shared.
		folderHandler.setRequest(request);
		// get the language settings from the request
		String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
		ServletContext servletContext = getServletContext();

		// A fresh CSRF nonce is generated for each call and stored as a request attribute.
		request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce());

		/*
		 * The part of the request which points to this servlet path is
		 * determined as the position after the index of this servlet's path.
		 */
		String contextPath = request.getContextPath();
		int index = contextPath.length() + Explorer.EXPLORER_PATH.length() + 1;
		if (index > request.getRequestURI().length())
			index = request.getRequestURI().length();
		
		UserAccountBean userAccount = HttpUtil.getUserAccountFromRequest(request);
		String userURL = HttpUtil.getUserURL(userAccount);
		// Either role is enough to see resources of every visibility when no exact visibility is
		// requested.
		boolean userIsAdmin = request.isUserInRole("ReportManager") 
				|| request.isUserInRole("JazzAdmins");
		String ownerURL = null;
		String visibility = request.getParameter(PARAM_VISIBILITY);
		boolean isSubDatasource = false;
		String endpointIdentifier = null;
		
		// The endpoint titles and the "endpoint"+editURL strings are filled in the same order, so
		// one index pairs a datasource name with its visibility value.
		ListBean gListBean  = model.getEndpointList(null);
		EndpointBean[] endponitList = (EndpointBean[]) gListBean.getMembers();
			
		List<String> datasourceNameList = new ArrayList<String>(endponitList.length);
		List<String> endpointUrlList = new ArrayList<String>(endponitList.length);
		for(EndpointBean bean : endponitList){
			datasourceNameList.add(bean.getTitle());
			endpointUrlList.add("endpoint"+bean.getEditURL());
		}
		
		// A "-mine" suffix on an endpoint value restricts the listing to the current user. For
		// example, "endpoint/abc-mine" sets ownerURL to the user and leaves visibility as
		// "endpoint/abc", since the 5 characters of "-mine" are cut off.
		if(visibility != null && visibility.startsWith("endpoint/") && visibility.endsWith("-mine")){
			ownerURL = userURL;
			visibility = visibility.substring(0, visibility.length()-5);	
		}
		
		// Unknown values are matched against the endpoint entries. A match marks a sub-datasource,
		// whose identifier is the value without its first "endpoint", so "endpoint/abc" gives
		// "/abc". Reaching the last entry without a match sets "all". With no endpoints the loop
		// does not run and the value is left unchanged, so null, empty or "undefined" reach the
		// default just below.
		if(!(VISIBILITY_MINE_GROUP.equals(visibility) || 
				VISIBILITY_MINE.equals(visibility) || 
				VISIBILITY_PUBLIC.equals(visibility) || 
				VISIBILITY_PUBLIC_MINE.equals(visibility) || 
				VISIBILITY_PRIVATE.equals(visibility) || 
				VISIBILITY_PRIVATE_MINE.equals(visibility) || 
				VISIBILITY_GROUP.equals(visibility) || 
				VISIBILITY_DATASOURCE.equals(visibility))){
			for(String url : endpointUrlList){
				if(url.equals(visibility)){
					isSubDatasource = true;
					endpointIdentifier = visibility.replaceFirst("endpoint", "");
					break;
				}else if (endpointUrlList.indexOf(url)==endpointUrlList.size()-1) {
					visibility = VISIBILITY_ALL;
				}
			}
		}
		
		// && binds tighter than ||, so "private" restricts to the user's own items only for
		// non-admins. "mine", "private-mine" and "public-mine" always pass the current user as
		// owner to the store queries.
		if (VISIBILITY_PRIVATE.equals(visibility) && !userIsAdmin || VISIBILITY_MINE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility) || VISIBILITY_PUBLIC_MINE.equals(visibility)) {
			ownerURL = userURL;			
		} else {
			if (visibility == null || visibility.equals(UNDEFINED) || visibility.isEmpty()) {
				visibility = VISIBILITY_ALL;
			}
		}
		
		// Only the private and public variants fix an exact visibility. Every other mode leaves
		// this null, so the role, creator and public checks decide instead.
		String resourceVisibility = null;
		if(VISIBILITY_PRIVATE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility)) {			
			resourceVisibility = "private";
		} else {
			if (VISIBILITY_PUBLIC.equals(visibility) || VISIBILITY_PUBLIC_MINE.equals(visibility))
				resourceVisibility = "public";
		}

		// Missing, empty or "undefined" parameters default to show "all" and tag "__all__".
		String show = request.getParameter(PARAM_SHOW);
		if (show == null || show.equals(UNDEFINED) || show.isEmpty()) {
			show = SHOW_ALL;
		}
		String tag = request.getParameter(PARAM_TAG);
		if (tag == null || tag.equals(UNDEFINED) || tag.isEmpty()) {
			tag = TAG_ALL;
		}

		/*
		 * User is expanding a folder in the 3-pane Explorer UI.
		 */
		String folderParam = request.getParameter(PARAM_FOLDER);
		// A non-numeric or negative folder value skips folder expansion, and the request is then
		// handled by the visibility and show modes below.
		if (folderParam != null) {
			int folderId = -1;
			try {
				folderId = Integer.parseInt(folderParam);
			} catch (Exception e) {
				folderId = -1;
			}
			if (folderId >= 0) {
				// A null query tag means the store applies no tag filter.
				String queryTag = tag;
				if ((TAG_ALL.equals(tag)) || (TAG_NONE.equals(tag))) {
					queryTag = null;
				}
				// The draft tag is a localised message string, so it is compared in the server's
				// message language.
				final String DRAFT_TAG =  SGSMessages.getString("QueryReport_DraftTag");
				
				/*
				 * We show folders first, when the user expands a folder. Folders
				 * can either be in the virtual top-level folder, or in custom
				 * folders that are a subdirectory in other folders.
				 */
				List<FolderBean> subFolders = folderHandler.getSubFolders(
						userURL, folderId);
				// Subfolders are ordered by title without regard to case.
				Collections.sort(subFolders, new Comparator<FolderBean>() {
					public int compare(FolderBean f1, FolderBean f2) {
						return f1.getTitle().compareToIgnoreCase(f2.getTitle());
					}
				});

				// At the top-level folder 0, folder index 1 is moved to the end of the list. It is
				// dropped entirely when a tag filter other than the draft tag is active.
				if (folderId == 0) {
					FolderBean draftFolder = null;
					for (FolderBean f : subFolders) {
						// folder index 1 is the draft folder
						if (f.getIndex() == 1) {
							draftFolder = f;
							break;
						}
					}
					if (draftFolder != null) {
						subFolders.remove(draftFolder);
						if (queryTag == null
								|| queryTag
										.equals(SGSMessages
												.getString("QueryReport_DraftTag"))) {
							// add the draft folder at the end if no filtering
							// or filtered on draft tag
							subFolders.add(draftFolder);
						}
					}
				}
				// itemCount decides whether a folder row needs a leading comma. outputJson places
				// its own commas by looking at the last character of the buffer.
				StringBuffer rowBuffer = new StringBuffer();
				rowBuffer.append("[");
				int itemCount = 0;
				
				List<IndividualResourceBean> memberReports = new ArrayList<IndividualResourceBean>();
				// Folder 1 does not list its stored contents. Instead it shows every visible
				// draft-tagged report from the full report definition list, and it has no
				// subfolder rows.
				if (folderId != 1) {
					for (FolderBean folder : subFolders) {
						boolean readOnly = false;
						// Only folders 1 and 2 are flagged read-only, and the readonly key is
						// present only for them.
						if (folder.getIndex() == 1
								|| folder.getIndex() == 2) {
							readOnly = true;
						}
						if (itemCount++ > 0)
							rowBuffer.append(",");
						String desc = folder.getDescription();
						// Folder title, tag and description are URI-encoded, while visibility and
						// show are JSON-escaped, so the client must decode the first three.
						rowBuffer.append("{\"title\":\""
								+ Utils.encodeURIComponent(folder.getTitle())
								+ "\",");
						rowBuffer.append("\"type\":\"Folder\",");
						rowBuffer.append("\"visibility\":\"" + Utils.forJSON(visibility)
								+ "\",");
						rowBuffer.append("\"tag\":\""
								+ Utils.encodeURIComponent(tag) + "\",");
						rowBuffer.append("\"folder\":\"" + folder.getIndex()
								+ "\",");
						if (desc != null && desc.length() > 0) {
							rowBuffer.append("\"description\":\""
									+ Utils.encodeURIComponent(desc) + "\",");
						}
						if (readOnly) {
							rowBuffer.append("\"readonly\":\"" + readOnly
									+ "\",");
						}
						rowBuffer.append("\"show\":\"" + Utils.forJSON(show) + "\"}");
					}
					
					List<ResourceBean> repDefList = folderHandler.getFolderReports(userURL, folderId, language);
					// Every bean returned for the folder must be an IndividualResourceBean;
					// otherwise toArray throws an ArrayStoreException.
					IndividualResourceBean[] listMemberReports = repDefList.toArray(new IndividualResourceBean[repDefList.size()]);
					for (ResourceBean memberReport : listMemberReports) {
						IndividualResourceBean individualReportBean = (IndividualResourceBean) memberReport;
						boolean showResource = isVisible(visibility, resourceVisibility, individualReportBean, userURL, userIsAdmin);
						if (showResource) {
							List<String> tags = individualReportBean.getTags();
							if (tags == null || !tags.contains(DRAFT_TAG)) {//exclude DRAFT_TAG for other viewing than Draft folder
								memberReports.add(individualReportBean);
							}
						}
					}									
				}else{
					// The draft view asks the store with the owner and tag filter, then keeps the
					// items that carry the draft tag and pass isVisible.
					ReportDefinitionListBean repDefList = TDBReportDefinitionResourceOperations.getReportDefinitionList(model, servletContext, language, ownerURL, userURL, queryTag);
					for (ResourceBean res : repDefList.getMembers()) {
						IndividualResourceBean r = (IndividualResourceBean) res;
						List<String> tags = r.getTags();
						//	include DRAFT_TAG report for Draft folder
						boolean showResource = isVisible(visibility, resourceVisibility, r, userURL, userIsAdmin);
						if (tags != null 
								&& tags.contains(DRAFT_TAG)&& showResource )
							memberReports.add(r);
					}
				}
				// Reports are sorted by title and appended after all folder rows, so folders
				// always come first in a folder listing.
				Collections.sort(memberReports,
						new Comparator<IndividualResourceBean>() {
							public int compare(IndividualResourceBean b1,
									IndividualResourceBean b2) {
								return b1.getTitle().compareToIgnoreCase(
										b2.getTitle());
							}
						});
				for (IndividualResourceBean report : memberReports) {
					if (outputJson(report, rowBuffer, request)) {
						++itemCount;
					}
				}
				
				rowBuffer.append("]");
				sendResponse(rowBuffer.toString(), "application/json", response);
				// Returning here keeps the other modes from writing a second response.
				return;
			}
		}

		/*
		 * When not listing folders in the Explorer, there are two default
		 * modes:
		 * 
		 * 1. List all visibility groups (ie, Private, Public). 2. List all
		 * reports within the responder by visibility (if
		 * visibility=Private|Public)
		 */
		if (VISIBILITY_GROUP.equals(visibility) || VISIBILITY_MINE_GROUP.equals(visibility)) {
			// "mine-group" yields the private-mine and public-mine folders, and "group" yields the
			// plain private and public ones. The localised titles are inserted without escaping.
			String prvFolderVisibility = VISIBILITY_MINE_GROUP.equals(visibility) ? VISIBILITY_PRIVATE_MINE : VISIBILITY_PRIVATE;
			String pubFolderNameKey = VISIBILITY_MINE_GROUP.equals(visibility) ? "WebUI_Visibility_Public_Mine" : "WebUI_Visibility_Public";
			String pubFolderVisibility = VISIBILITY_MINE_GROUP.equals(visibility) ? VISIBILITY_PUBLIC_MINE : VISIBILITY_PUBLIC;
			StringBuffer rowBuffer = new StringBuffer();
			rowBuffer.append("[{\"title\":\""
					+ SGSMessages.getClientString("WebUI_Visibility_Private", request) + "\",");
			rowBuffer.append("\"visibility\":\"" + prvFolderVisibility + "\",");
			rowBuffer.append("\"type\":\"Folder\",");
			rowBuffer.append("\"tag\":\"" + Utils.forJSON(tag) + "\",");
			rowBuffer.append("\"show\":\"" + Utils.forJSON(show) + "\"},");
			rowBuffer.append("{\"title\":\""
					+ SGSMessages.getClientString(pubFolderNameKey, request) + "\",");
			rowBuffer.append("\"visibility\":\"" + pubFolderVisibility + "\",");
			rowBuffer.append("\"type\":\"Folder\",");
			rowBuffer.append("\"tag\":\"" + Utils.forJSON(tag) + "\",");
			rowBuffer.append("\"show\":\"" + Utils.forJSON(show) + "\"}]");
			sendResponse(rowBuffer.toString(), "application/json", response);
		} else if (VISIBILITY_DATASOURCE.equals(visibility)) {
				// Each endpoint becomes one Group row carrying its "endpoint"+editURL value. The
				// last row is found by comparing the title's first index with the end of the list,
				// and gets no trailing comma.
				StringBuffer rowBuffer = new StringBuffer();
				rowBuffer.append("[");
				for (String folderName : datasourceNameList) {
					rowBuffer.append("{\"title\":\"" + Utils.forJSON(folderName) + "\",");
					rowBuffer.append("\"visibility\":\"" + Utils.forJSON(visibility) + "\",");
					rowBuffer.append("\"type\":\"Group\",");
					rowBuffer.append("\"endpointURL\":\"" + Utils.forJSON(endpointUrlList.get(datasourceNameList.indexOf(folderName))) + "\",");
					rowBuffer.append("\"tag\":\"" + Utils.forJSON(tag) + "\",");
					if(datasourceNameList.indexOf(folderName)==datasourceNameList.size()-1)
						rowBuffer.append("\"show\":\"" + Utils.forJSON(show) +"\"}");
					else
						rowBuffer.append("\"show\":\"" + Utils.forJSON(show) +"\"}, ");
				}
				rowBuffer.append("]");
				sendResponse(rowBuffer.toString(), "application/json", response);			
		} else if (SHOW_GROUP.equals(show)) {
			StringBuffer rowBuffer = new StringBuffer();
			rowBuffer.append("[{\"title\":\""
					+ SGSMessages.getClientString("WebUI_Queries", request) + "\",");
			rowBuffer.append("\"type\":\"Folder\",");
			rowBuffer.append("\"visibility\":\"" + Utils.forJSON(visibility) + "\",");
			rowBuffer.append("\"tag\":\"" + Utils.forJSON(tag) + "\",");
			rowBuffer.append("\"show\":\"" + SHOW_QUERY + "\"},");
			rowBuffer.append("{\"title\":\""
					+ SGSMessages.getClientString("WebUI_ReportDefinitions", request) + "\",");
			rowBuffer.append("\"type\":\"Folder\",");
			rowBuffer.append("\"visibility\":\"" + Utils.forJSON(visibility) + "\",");
			rowBuffer.append("\"tag\":\"" + Utils.forJSON(tag) + "\",");
			rowBuffer.append("\"show\":\"" + SHOW_REPORT_DEFINITION + "\"}]");
			sendResponse(rowBuffer.toString(), "application/json", response);
		} else {
			String queryTag = tag;
			if ((TAG_ALL.equals(tag)) || (TAG_NONE.equals(tag))) {
				queryTag = null;
			}

			List<IndividualResourceBean> members = new ArrayList<IndividualResourceBean>();
			List<IndividualResourceBean> unTaggedmembers = new ArrayList<IndividualResourceBean>();
			Set<String> usedTags = new HashSet<String>();

			// Queries use the same visibility test as isVisible, except that there is no
			// contributor check and no "mine" restriction.
			if (SHOW_ALL.equals(show) || SHOW_GROUP.equals(show) || SHOW_QUERY.equals(show)) {
				ResourceBean[] listMembers = model.getQueryList(ownerURL, queryTag).getMembers();
				for (ResourceBean member : listMembers) {
					IndividualResourceBean individualResourceBean = (IndividualResourceBean) member;
					boolean showResource = false;
					if (resourceVisibility == null) {
						showResource = userIsAdmin || individualResourceBean.getVisibility().equals("public") || userURL.equals(individualResourceBean.getCreator());
					} else {
						showResource = individualResourceBean.getVisibility().equals(resourceVisibility);
					}
					if (showResource) {
						List<String> resourceTags = individualResourceBean.getTags();
						// Every visible item goes into members. Untagged items are also collected
						// separately, while the tags of tagged items are merged into usedTags.
						if (resourceTags.isEmpty()) {
							unTaggedmembers.add(individualResourceBean);
						} else {
							usedTags.addAll(resourceTags);
						}
						members.add(individualResourceBean);
					}
				}
			}
			
			// Report definitions for an endpoint sub-datasource are not fetched here; they come
			// only from the endpoint-filtered call below, and only when show is
			// "reportdefinition".
			if ((SHOW_ALL.equals(show) || SHOW_GROUP.equals(show) || SHOW_REPORT_DEFINITION.equals(show)) && !isSubDatasource) {
				ReportDefinitionListBean repDefList = TDBReportDefinitionResourceOperations.getReportDefinitionList(model, servletContext, language, ownerURL, userURL, queryTag);
				ResourceBean[] listMembers = repDefList.getMembers();
				for (ResourceBean member : listMembers) {
					IndividualResourceBean individualResourceBean = (IndividualResourceBean) member;
					boolean showResource = false;
					if (resourceVisibility == null) {
						showResource = userIsAdmin || individualResourceBean.getVisibility().equals("public") || userURL.equals(individualResourceBean.getCreator()) || individualResourceBean.getContributors().contains(userURL);
					} else {
						showResource = individualResourceBean.getVisibility().equals(resourceVisibility);
					}
					if (showResource) {
						List<String> resourceTags = individualResourceBean.getTags();
						if (resourceTags.isEmpty()) {
							unTaggedmembers.add(individualResourceBean);
						} else {
							usedTags.addAll(resourceTags);
						}
						members.add(individualResourceBean);
					}
				}
			} else if(isSubDatasource && SHOW_REPORT_DEFINITION.equals(show) && endpointIdentifier != null){
				ReportDefinitionListBean repDefList = TDBReportDefinitionResourceOperations.getReportDefinitionList(model, servletContext, language, ownerURL, userURL, queryTag, null, endpointIdentifier);
				ResourceBean[] listMembers = repDefList.getMembers();
				for (ResourceBean member : listMembers) {
					IndividualResourceBean individualResourceBean = (IndividualResourceBean) member;
					boolean showResource = false;
					if (resourceVisibility == null) {
						showResource = userIsAdmin || individualResourceBean.getVisibility().equals("public") || userURL.equals(individualResourceBean.getCreator()) || individualResourceBean.getContributors().contains(userURL);
					} else {
						showResource = individualResourceBean.getVisibility().equals(resourceVisibility);
					}
					if (showResource) {
						List<String> resourceTags = individualResourceBean.getTags();
						if (resourceTags.isEmpty()) {
							unTaggedmembers.add(individualResourceBean);
						} else {
							usedTags.addAll(resourceTags);
						}
						members.add(individualResourceBean);
					}

				}
			}
			
			
			// i counts tag-group rows so that commas go only between them.
			int i = 0;

			StringBuffer rowBuffer = new StringBuffer();
			rowBuffer.append("[");

			/*
			 * If we are asked to return a set of "tags", then return only the
			 * untagged items, or a set of visibility groups containing tags,
			 * depending on tagging semantics. Each tag will return a set of
			 * reports and queries with that matching tag.
			 */
			if (TAG_ALL.equals(tag)) {
				// Tag groups are sorted by lower-cased text, so {"b","A"} gives the rows A then b.
				// After the groups come only the untagged items; tagged items appear only by
				// opening their group.
				List<String> sortTags = new ArrayList<String>();
				sortTags.addAll(usedTags);
				Comparator<String> compareLower = new Comparator<String>() {
					public int compare(String o1, String o2) {
						return o1.toLowerCase().compareTo(o2.toLowerCase());
					}
				};
				Collections.sort(sortTags, compareLower);	
				for (String group : sortTags) {
					// The tag is JSON-escaped once and the escaped form is used for both title and
					// tag.
					group = Utils.forJSON(group);
					if (i != 0)
						rowBuffer.append(",");
					i++;
					rowBuffer.append("{\"title\":\"" + group + "\",");
					rowBuffer.append("\"type\":\"Group\",");
					rowBuffer.append("\"visibility\":\"" + Utils.forJSON(visibility) + "\",");
					rowBuffer.append("\"tag\":\"" + group + "\",");
					rowBuffer.append("\"show\":\"" + Utils.forJSON(show) + "\"}");
				}
				// With no untagged items the response holds only the tag-group rows.
				if (unTaggedmembers.isEmpty()) {
					rowBuffer.append("]");
					sendResponse(rowBuffer.toString(), "application/json",
							response);
					return;
				}
				members = unTaggedmembers;
			}
			// With a specific tag or "__none__" every collected item is listed; under "__all__"
			// only the untagged ones are.
			Collections.sort(members, new Comparator<IndividualResourceBean>() {
				public int compare(IndividualResourceBean b1,
						IndividualResourceBean b2) {
					return b1.getTitle().compareToIgnoreCase(b2.getTitle());
				}
			});
			Iterator<IndividualResourceBean> iter = members.iterator();
			while (iter.hasNext()) {
				IndividualResourceBean individualResourceBean = iter
						.next();
				// Items that outputJson refuses are silently left out, and outputJson adds the
				// comma whenever the buffer ends in '}'.
				outputJson(individualResourceBean, rowBuffer, request);
			}
			rowBuffer.append("]");
			sendResponse(rowBuffer.toString(), "application/json", response);
		}
	}

	/**
	 * Appends one JSON object for a query or report definition and returns true. It returns false,
	 * appending nothing, when the report definition cannot be loaded or its query is missing.
	 * Report definitions get extra fields: thumbnail URL, permissions, visibility, draft and guest
	 * flags.
	 */
	private boolean outputJson(
			IndividualResourceBean individualResourceBean,
			StringBuffer rowBuffer, HttpServletRequest request)
			throws ServletException, IOException, SGGeneralException {
		// Beans that are neither a QueryBean nor a ReportDefinitionReferenceBean get -1.
		int resourceID = getIndex(individualResourceBean);
		ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");
		final String DRAFT_TAG = SGSMessages.getString("QueryReport_DraftTag");

		ReportDefinitionBean repDefBean = null;
		// Only report-definition references are loaded in full, so queries produce only the basic
		// fields and owner fields.
		if (individualResourceBean.getType().equals(
				ReportDefinitionReferenceBean.class.getSimpleName())) {
			try {
				repDefBean = TDBReportDefinitionResourceOperations.getReportDefinition(
						model, resourceID, "TURTLE");
				if (repDefBean == null) {
					return false;
				}
			} catch (Exception e) {
				// log on server and do not add to list on UI
				repDefLogger
						.error(SGSMessages
								.getString("Explorer_loadReportDef_catch_exception",
										new String[] { individualResourceBean
												.getTitle4UI(), resourceID+"" }), e);
				return false;
			}
		}
		QueryBean queryBean = null;
		if (repDefBean != null) {
			String queryURL = repDefBean.getReportQueryURL();
			// The query index is the text after the last '/'; for example ".../42" gives 42. A
			// non-numeric tail throws NumberFormatException out of this method.
			int queryIndex = Integer.parseInt(queryURL.substring(queryURL
					.lastIndexOf("/") + 1));
			queryBean = model.getQuery(queryIndex);
			if (queryBean == null) { // skip report referencing missing query
				repDefLogger
						.debug(SGSMessages
								.getString("Explorer_loadReportDef_missing_query",
										new String[] { individualResourceBean
												.getTitle4UI(),
										repDefBean
												.getReportDefinitionURL()+"", queryURL }));
				return false;
			}
		}

		// A comma is added only after a previous object, so this works both right after '[' and
		// after tag or folder rows.
		if (rowBuffer.length() > 0 && rowBuffer.charAt(rowBuffer.length() - 1) == '}')
			rowBuffer.append(",");
		
		rowBuffer.append("{");
		rowBuffer.append("\"title\":\""
						+ Utils.forJSON(individualResourceBean.getTitle4UI())
						+ "\",");
		rowBuffer.append("\"type\":\"" + individualResourceBean.getType()
				+ "\",");
		rowBuffer.append("\"index\":\"" + resourceID + "\",");
		rowBuffer.append("\"description\":\""
				+ Utils.forJSON(individualResourceBean.getDescription4UI())
				+ "\",");
		// The owner name comes from the creator's account. If no name is found, the last path
		// segment of the decoded creator URI is used, so ".../users/abc" gives "abc".
		String userURI = individualResourceBean.getCreator();
		String userName = null;
		UserAccountBean user = AuthenticationUtil.getUserAccount(
				userURI, request.getServletContext());
		if (user!=null){
			userName = user.getName();
		}
		String decodedUserURI = URLDecoder.decode(userURI, "UTF-8");
		if (userName==null){
			//if cannot find the userAccount with the userURI, just try to get it from userURI
			userName = decodedUserURI.substring(decodedUserURI.lastIndexOf("/")+1);
		}
		// Functional users show a localised label and no owneruri, and this object ends without a
		// trailing comma.
		if (user!=null && user.isFunctionalUser()) {
			rowBuffer.append("\"owner\":\""
					+ Utils.encodeForHTML(SGSMessages.getClientString("FunctionalUser", request))
					+ "\"");
		} else {
			rowBuffer.append("\"owner\":\""
					+ Utils.forJSON(Utils.encodeForHTML(userName)) + "\",");
			// The owner fields end without a comma, so the report-definition fields below start
			// with one.
			rowBuffer.append("\"owneruri\":\""
					+ Utils.forJSON(Utils.encodeForHTML(userURI)) + "\"");
		}
		
		if (repDefBean != null) {
			ViewQueryUtil chartParams = new ViewQueryUtil(request, repDefBean);
			Map<String, Object> previewParams = chartParams.getPreviewImageParameters();
			boolean firstParam = true;
			// The thumbnail URL is the app URL plus "reports/thumb", with each non-null preview
			// parameter except "colors" URL-encoded. The first parameter takes "?" and the rest
			// take "&", for example "...reports/thumb?type=bar&width=100".
			String iconURL = AppConfiguration.getInstance().getAppURL()+ "reports"+ "/thumb";
			for (String parm : previewParams.keySet()) {
				Object obj = previewParams.get(parm);
				if(obj != null && (! "colors".equals(parm))){
					iconURL += (firstParam ? "?" : "&") + parm + "=" + URLEncoder.encode(obj.toString(), "UTF-8");
					firstParam = false;
				}
			}
			rowBuffer.append(",\"iconURL\":\"" + iconURL + "\",");

			UserAccountBean userAccount = HttpUtil.getUserAccountFromRequest(request);
			String userURL = HttpUtil.getUserURL(userAccount);
			boolean modifiable = com.ibm.team.integration.reporting.model.utils.Utils
					.checkModifiableResource(userURL, repDefBean,
							request, null);
			// The second check passes an extra true flag, and its result is reported as
			// deleteable.
			boolean deleteable = com.ibm.team.integration.reporting.model.utils.Utils
			.checkModifiableResource(userURL, repDefBean,
					request, null, true);
			rowBuffer.append("\"visibility\":\""
					+ repDefBean.getComputedVisibility() + "\",");
			// queryBean is set here, because a report definition with no query returned false
			// earlier.
			rowBuffer.append("\"usesQB\":\""
					+ queryBean.usesQueryBuilder() + "\",");
			rowBuffer.append("\"modifiable\":\"" + modifiable
					+ "\",");
			rowBuffer.append("\"deleteable\":\"" + deleteable
					+ "\",");
			
			if(repDefBean.getTags().contains(DRAFT_TAG))
				rowBuffer.append("\"isDraftReport\":\"" + "true" + "\",");
			else 
				rowBuffer.append("\"isDraftReport\":\"" + "false" + "\",");
			// With no account on the request, the guest flag is reported as false.
			if (userAccount!=null) {
				rowBuffer.append("\"isGuestUser\":\"" + userAccount.isGuestUser() + "\"");
			} else {
				rowBuffer.append("\"isGuestUser\":\"" + false + "\"");
			}
		}
		rowBuffer.append("}");
		return true;
	}
	/**
	 * Sends every tag for the request language as a JSON array of strings in natural order, which
	 * is case-sensitive, so "B" sorts before "a". Any exception is logged and leaves status 420
	 * with no body.
	 */
	public static void getTags(ITDBResourceStore model,
			HttpServletRequest request, HttpServletResponse response) {
		try {
		String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
			Set<String> tags = model.getAllTags(language);
			List<String> sortedTags = new ArrayList<String>();
			sortedTags.addAll(tags);
			Collections.sort(sortedTags);
			StringBuffer tagsBuffer = new StringBuffer();
			tagsBuffer.append("[");
			int i = 0;
			for (String tag : sortedTags) {
				if (i != 0)
					tagsBuffer.append(",");
				i++;
				tagsBuffer.append("\"" + Utils.forJSON(tag) + "\"");
			}
			tagsBuffer.append("]");
			sendResponse(tagsBuffer.toString(), "application/json", response);
		} catch (Exception e) {
			repDefLogger.error(e);
			response.setStatus(420);
		}
	}
	
	public void handleFolderAction(HttpServletRequest request, HttpServletResponse response) {
		try {
			StringUtils.getLanguage(request.getHeader("Accept-Language"));
			StringBuffer tagsBuffer = new StringBuffer();
			tagsBuffer.append("[test]");
			sendResponse(tagsBuffer.toString(), "application/json", response);
		} catch (Exception e) {
			repDefLogger.error(e);
			response.setStatus(420);
		}
	}
	
	/**
	 * Looks up the "model2" store and delegates to the static getTags.
	 */
	protected void getTags(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			ModelHandleException {
		ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");
		getTags(model, request, response);
	}

	protected void tagSelected(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		throw new UnsupportedOperationException();
	}

	protected void untagSelected(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		throw new UnsupportedOperationException();
	}

	protected void deleteTagAllReports(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads the index from the two bean types that carry one, and returns -1 for anything else.
	 */
	private int getIndex(ResourceBean bean) {
		int index = -1;
		if (bean instanceof QueryBean) {
			index = ((QueryBean) bean).getIndex();
		} else if (bean instanceof ReportDefinitionReferenceBean) {
			index = ((ReportDefinitionReferenceBean) bean).getIndex();
		}
		return index;
	}

	/**
	 * Shows the list pages of report definitions
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void listReportDefinitions(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			ModelHandleException {

		// When query editing is disabled, the explorer page is not shown and the browser is
		// redirected to the relative "setup" path.
		if (!AppConfiguration.getInstance().shouldAllowQueryEditing()) {
			response.sendRedirect("setup");
			return;
		}
		repDefLogger
				.trace("listReportDefinition: listing report definitions in HTML");

		/*
		 * The CSRF nonce is stored as a request attribute.
		 */
		request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce());

		ITDBResourceStore model = (ITDBResourceStore) getServletContext().getAttribute("model2");
		// The page receives the number of configured endpoints.
		request.setAttribute("numEndpoints", model.sizeEndpoint());

		// Determine the part of the request which directly points to
		// the report definition path
		String contextPath = request.getContextPath();
		int index = contextPath.length() + Explorer.EXPLORER_PATH.length() + 1;
		if (index > request.getRequestURI().length())
			index = request.getRequestURI().length();

		// The page gets show, visibility and tag only when they are present on the request, so it
		// can restore the same explorer state.
		String show = request.getParameter(PARAM_SHOW);
		if (show != null) {
			request.setAttribute(PARAM_SHOW, show);
		}
		String visibility = request.getParameter(PARAM_VISIBILITY);
		if (visibility != null) {
			request.setAttribute(PARAM_VISIBILITY, visibility);
		}
		String tag = request.getParameter(PARAM_TAG);
		if (tag != null) {
			request.setAttribute(PARAM_TAG, tag);
		}
		
		// Generating the nonce again replaces the attribute set above, so the JSP sees this second
		// value.
		request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce());
		// The page JSP includes the partial JSP named in this attribute.
		request.setAttribute("partial", EXPLORER_PARTIAL_JSP);
		request.setAttribute("supportQueryEditing", AppConfiguration.getInstance()
				.shouldAllowQueryEditing());

		request.getRequestDispatcher(EXPLORER_LIST_JSP).forward(request,
				response);
	}

	protected void addToDashboard(HttpServletRequest request,
			HttpServletResponse response, int reportDefinitionIndex)
			throws ServletException, IOException, ModelHandleException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Opens up the page for adding report definitions.
	 */
	protected void showAddReportDefinitionPage(HttpServletRequest request,
			HttpServletResponse response, UserAccountBean userAccount)
			throws ServletException, IOException, ModelHandleException {
		repDefLogger
				.trace("showAddQuery: Displaying the add/update query page");
		// Tells the shared add/edit JSP to render in add mode.
		request.setAttribute("isAddPage", "True");
		// add/edit Report Definition page
		RequestDispatcher rd = request
				.getRequestDispatcher(REPDEF_ADD_EDIT_JSP);
		repDefLogger.trace(SGSMessages.getString(
				"Redirect_message", new String[] { REPDEF_ADD_EDIT_JSP }));

		// Display the page
		rd.forward(request, response);
	}

	

	protected void switchMetamodel(HttpServletRequest request,
			HttpServletResponse response, UserAccountBean userAccount)
			throws ServletException, IOException, ModelHandleException {
		// Currently unsupported
	}

	protected String getMetamodelGroups(HttpServletRequest request,
			HttpServletResponse response, UserAccountBean userAccount)
			throws ServletException, IOException, ModelHandleException {
		// Currently unsupported
		return null;
	}

	/**
	 * 
	 * @param ownerURL
	 * @param request
	 * @param response
	 * @return
	 */
	protected boolean handleReportFolderAction(String ownerURL,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		// Returns false for an unknown action or a name of "/", and true otherwise. Each outcome
		// sets a status: 200 on success, 417 on checked failures and 420 with an errMsg header
		// when errorKey holds text at the common ending.
		Map<String, String[]> parameters = request.getParameterMap();
		String action = FileUtils.getParaValue(parameters, "action");

		// The id lists drop non-positive and non-numeric entries, so "3,x,0,5" becomes [3, 5] and
		// the root folder 0 can never be selected. The list is never null, only empty.
		List<Integer> selectedFolderIds = stringToListOfIds(FileUtils
				.getParaValue(parameters, "selectedFolderIds"));

		List<Integer> selectedReportIds = stringToListOfIds(FileUtils
				.getParaValue(parameters, "selectedReportIds"));
		String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
		// A missing or invalid folderId becomes 0.
		int targetFolderId = stringToInt(FileUtils.getParaValue(parameters,
				"folderId"));
		// Handler calls append their error text here. Whether it is empty decides the status at
		// the end.
		StringBuffer errorKey = new StringBuffer();

		boolean success = true;
		// a handler of its own, so the folder actions' checks read this request and no other
		ReportFolderHandler folderHandler = new ReportFolderHandler();
		folderHandler.setRequest(request);
		if ("folderAction_addNewFolder".equals(action)) {
			String name = FileUtils.getParaValue(parameters, "name");
			String description = FileUtils.getParaValue(parameters,
					"description");

			StringBuffer rowBuffer = new StringBuffer();
			// A folder named "/" is rejected with a JSON errMsg and status 417, and nothing is
			// created.
			if ("/".equals(name)) {
				rowBuffer.append("{\"errMsg\":\"").append(SGSMessages.getString("WebUI_CannotAddAfolderNamed_Root")).append("\"}");
				response.setContentType("application/json");
				response.getWriter().write(rowBuffer.toString());
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
				return false;
			}
			// The new folder goes under the first selected folder, or under folder 0 when none is
			// selected.
			int parentFolderId = 0;
			if (selectedFolderIds != null && selectedFolderIds.size() > 0) {
				parentFolderId = selectedFolderIds.get(0);
			}
			FolderBean folder = null;
			try {
				folder = folderHandler.addNewFolder(ownerURL, name,
						description, parentFolderId, errorKey);
				// On success the body is the new folder's index as JSON.
				rowBuffer.append("{\"folderId\":\"").append(folder.getIndex()).append("\"}");
				response.setContentType("application/json");
				response.getWriter().write(rowBuffer.toString());
			} catch (SGGeneralException ex) {
				explorerLogger.error(ex);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
			if (folder != null) {
				response.setStatus(HttpServletResponse.SC_OK);
				return true;
			}
		} else if ("folderAction_deleteFolders".equals(action)) {
			try {
				// On failure any error text becomes the body, with status 417. An exception also
				// sets 417 and then falls through to the common ending.
				success = folderHandler.deleteFolders(ownerURL,
						selectedFolderIds, language, errorKey);
				if (success) {
					response.setStatus(HttpServletResponse.SC_OK);
					return true;
				} else if (errorKey.length() != 0) {
					response.getWriter().write(errorKey.toString());
				}
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
				return true;
			} catch (SGGeneralException ex) {
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		} else if ("folderAction_moveToFolder".equals(action)) {
			try {
				// Reports are moved only after all selected folders move successfully. A failure
				// at either step writes any error text and returns 417.
				success = folderHandler.moveFoldersToFolder(ownerURL,
						selectedFolderIds, targetFolderId, language, errorKey);
				if (success) {
					success = folderHandler.moveReportsToFolder(ownerURL,
							selectedReportIds, targetFolderId, errorKey);
					if (success) {
						response.setStatus(HttpServletResponse.SC_OK);
						return true;
					} else if (errorKey.length() != 0) {
						response.getWriter().write(errorKey.toString());
					}
					response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
					return true;
				} else if (errorKey.length() != 0) {
					response.getWriter().write(errorKey.toString());
				}
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
				return true;
			} catch (SGGeneralException ex) {
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		} else if ("folderAction_copyToFolder".equals(action)) {
			try {
				// Copying follows the same two-step order as moving: folders first, and reports
				// only if that succeeded.
				success = folderHandler.copyFoldersToFolder(ownerURL,
						selectedFolderIds, targetFolderId, language, errorKey);
				if (success) {
					success = folderHandler.copyReportsToFolder(ownerURL,
							selectedReportIds, targetFolderId, language,
							errorKey);
					if (success) {
						response.setStatus(HttpServletResponse.SC_OK);
						return true;
					} else if (errorKey.length() != 0) {
						response.getWriter().write(errorKey.toString());
					}
					response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
					return true;
				} else if (errorKey.length() != 0) {
					response.getWriter().write(errorKey.toString());
				}
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
				return true;
			} catch (SGGeneralException ex) {
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		} else if ("folderAction_setFolderName".equals(action)) {
			String name = FileUtils.getParaValue(parameters, "name");
			StringBuffer rowBuffer = new StringBuffer();
			// Renaming to "/" is rejected the same way as adding a folder named "/".
			if ("/".equals(name)) {
				rowBuffer.append("{\"errMsg\":\"")
						.append(SGSMessages.getString("WebUI_CannotRenameTo_Root")).append("\"}");
				response.setContentType("application/json");
				response.getWriter().write(rowBuffer.toString());
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
				return false;
			}
			try {
				// A false result falls through to the common ending. An exception with no error
				// text returns 417 at once; with error text it also falls through to the ending,
				// which gives 420.
				success = folderHandler.setFolderName(ownerURL,
						targetFolderId, name, errorKey);
				if (success) {
					response.setStatus(HttpServletResponse.SC_OK);
					return true;
				}
			} catch (ModelHandleException e) {
				explorerLogger.error(e);
				if (errorKey.length() == 0) {
					response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
					return true;
				}
			}
		} else if ("folderAction_setFolderDescription".equals(action)) {
			String description = FileUtils.getParaValue(parameters,
					"description");
			try {
				// Both a false result and an exception fall through to the common ending.
				success = folderHandler.setFolderDescription(ownerURL,
						targetFolderId, description, errorKey);
				if (success) {
					response.setStatus(HttpServletResponse.SC_OK);
					return true;
				}
			} catch (ModelHandleException e) {
				explorerLogger.error(e);
			}
		} else {
			return false;
		}

		// The error text travels URI-encoded in the errMsg header together with status 420.
		if (errorKey.length() > 0) {
			response.setHeader("errMsg", Utils.encodeURIComponent(errorKey
					.toString()));
			response.setStatus(420);
		} else {
			response.setStatus(HttpServletResponse.SC_OK);
		}

		return true;
	}

	/**
	 * Splits the value on commas and keeps only the positive integers. Spaces are not trimmed, so
	 * "3, 5" gives [3].
	 */
	private List<Integer> stringToListOfIds(String valueString) {
		List<Integer> list = new ArrayList<Integer>();
		if (valueString != null) {
			String[] values = valueString.split(",");
			for (String valueText : values) {
				int value = stringToInt(valueText);
				if (value > 0) {
					list.add(Integer.valueOf(value));
				}
			}
		}
		return list;
	}

	/**
	 * Null, blank or non-numeric text returns 0, because parseInt throws NumberFormatException for
	 * each of them; " 5" also gives 0.
	 */
	private static int stringToInt(String numberString) {
		try {
			return Integer.parseInt(numberString);
		} catch (NumberFormatException e) {
			// not a number
		}
		return 0;
	}
}
