/*
 * Answers GET requests addressed to a single folder, taking the folder index from the fourth path
 * segment and the operation from the action parameter. After turning away callers with no account
 * (when authentication is on) and guest accounts, doGet dispatches to deletion, to HTML renderings
 * of the folder's contents, or to JSON replies. These replies carry sub-folders, folder metadata,
 * the folder's path or its ancestor indices. Lookups go through one static ReportFolderHandler
 * whose request is set at the start of each GET. The path and ancestor builders walk parent links
 * through that handler until they reach a folder whose parent is the root.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.beans.FolderBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionReferenceBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.ReportFolderHandler;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class FolderIndividual extends HttpServlet {

	// Constants
	private static final long serialVersionUID = 1L;

	private static Logger folderIndividualLogger = Logger.getLogger(FolderIndividual.class
			.getName());
	/**
	 * All requests share this handler, and doGet resets its request on every call; delete uses a
	 * separate instance.
	 */
	private static final ReportFolderHandler folderHandler = new ReportFolderHandler();

	private static final String FOLDER_SUBFOLDERS_PROP = "subFolders";
	private static final String FOLDER_INFO_ID_PROP = "id";
	private static final String FOLDER_INFO_URI_PROP = "uri";
	private static final String FOLDER_INFO_DISPNAME_PROP = "displayName";
	private static final String FOLDER_INFO_PARENT_ID_PROP = "parentFolderID";
	private static final String FOLDER_INFO_PATH_PROP = "folderPath";
	private static final String FOLDER_INFO_ANSECTORS = "ancestors";

	/**
	 * Indices 1 and 2 are left out of the sub-folder JSON. Index 0 is the root: it ends the parent
	 * walks and gets a synthetic bean in showFolderContents.
	 */
	private static final int DEFAULT_FOLDER_ID = 1;
	private static final int IMPORTED_FOLDER_ID = 2;
	private static final int ROOT_FOLDER_ID = 0;

	/**
	 * Sent as the 404 message, and also returned as the path text when a lookup fails during the
	 * path walk.
	 */
	private static final String Bad_Request_404 = "folder detail is not available";

	// Handles the GET requests. Will divert the request to the folder list,
	// report list of the requested folder.
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		folderIndividualLogger.trace("FolderIndividual doGet");

		String uri = request.getRequestURI();
		// For "/ctx/folder/5" this gives ["", "ctx", "folder", "5"], so path[3] holds the folder
		// index.
		String[] path = uri.split("/");
		
		String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		boolean isJSONRequest = false;
		String reqAcceptHeader = request.getHeader("Accept");
		folderHandler.setRequest(request);
		if (reqAcceptHeader != null) {
			// Only the start of the header is checked: "application/json, text/html" counts as
			// JSON, but "text/html, application/json" does not.
			if (reqAcceptHeader.startsWith("application/json")
					|| reqAcceptHeader.startsWith("json"))
				isJSONRequest = true;
		
		}
		// With authentication disabled, a missing account is let through and the handlers below
		// run with that null account.
		if (ownerAccount == null) {
			if (AppConfiguration.getInstance().isAuthenticationEnabled()) {
				folderIndividualLogger.trace(ErrorMsgWithCode
						.getExceptionMsg("Authenication_Failed"));
				HttpServletErrHandler.unauthorizedUser(
						request,
						response,
						ErrorMsgWithCode
								.getExceptionCode("Authenication_Failed"),
						ErrorMsgWithCode.getClientExceptionMsg(
								"Authenication_Failed", request), null);
				return;
			}
		} else {
			/** Guest Users are not allowed to access the report folders */
			UserAccountBean jtsAccount = HttpUtil.getUserAccountFromRequest(request);
			// A guest account is refused with an unauthorized reply whose message names the
			// requested URI.
			if (jtsAccount != null && jtsAccount.isGuestUser()) {
				folderIndividualLogger.trace(ErrorMsgWithCode
						.getExceptionMsg("Service_Unauthorize", new String[] { uri }));
				HttpServletErrHandler.unauthorizedUser(
						request,
						response,
						ErrorMsgWithCode
								.getExceptionCode("Service_Unauthorize"),
						ErrorMsgWithCode.getExceptionMsg(
								"Service_Unauthorize",
								new String[] { uri }), null);
				return;
			}
		}
		try {
			// A non-numeric or missing fourth segment throws here, before any action runs.
			int folderIndex = Integer.parseInt(path[3]);
			String userURL = HttpUtil.getUserURL(ownerAccount);
			Map<String, String[]> parameters = request.getParameterMap();
			String action = null;

			if (parameters != null && parameters.get("action") != null)
				action = parameters.get("action")[0];

			if (action != null) {

				if (action.equals("delete")) {
					StringBuffer errorKey = new StringBuffer();
					List<Integer> folders = new ArrayList<Integer>();
					folders.add(Integer.valueOf(folderIndex));
					// a handler of its own, so the delete's checks read this request and no other
					ReportFolderHandler handler = new ReportFolderHandler();
					handler.setRequest(request);
					handler.deleteFolders(userURL, folders, language, errorKey);
					// The handler reports failure by filling errorKey; an empty buffer means
					// success, in which case no body is written.
					if (errorKey.length() > 0) {
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorKey.toString());
						return;
					}
				}else if (action.equals("listall")) {
					// listall descends into every sub-folder, while list prints only the direct
					// children.
					showFolderContentsAll(folderIndex, request, response, true, 0);
				} else if(action.equals("list")) {
					showFolderContentsAll(folderIndex, request, response, false, 0);
				}else if (action.equals("list-folders")) {
					// A list-folders request without a JSON Accept header gets no body.
					if (isJSONRequest)
						sendSubFoldersJSON(folderIndex, request, response);
				} else if (action.equals("info")) {
					sendFolderInfoJSON(folderIndex, request, response);
				}else if (action.equals("path-folder")) {
					sendFolderPathInfoJSON(folderIndex, request, response);
				} else if (action.equals("get-ancestors")) {
					sendFolderAnsectorsInfoJSON(folderIndex, request, response);
				}
			} else {
				showFolderContents(folderIndex, request, response);
			}
		} catch (JSONException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
			return;
		} catch (ModelHandleException e) {
			HttpServletErrHandler.handleKnownException(request, response, e);
			return;
		} catch (SGGeneralException e) {
			e.printStackTrace();
			// sendError would throw IllegalStateException on a committed response, so a reply that
			// has already started is left as it is.
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Renders the folder contents for the requested folder index. If index = 0,
	 * it will show all the folders
	 * 
	 **/
	private FolderBean showFolderContents(int folderIndex, HttpServletRequest request,
			HttpServletResponse response) throws IOException, SGGeneralException {
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		String userURL = HttpUtil.getUserURL(ownerAccount);
		List<String> subFolders = new ArrayList<String>();
		List<String> reports = new ArrayList<String>();
		String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
		StringBuffer errorKey = new StringBuffer();
		// Details are looked up even for the root; for index 0 the result is then replaced by a
		// bean titled "root".
		FolderBean folder = folderHandler.getFolderDetails(userURL, folderIndex, errorKey);

		if (folderIndex == ROOT_FOLDER_ID) {
			folder = new FolderBean();
			folder.setTitle("root");
			folder.setIndex(ROOT_FOLDER_ID);
		}

		List<FolderBean> subFolderBeans = folderHandler.getSubFolders(null, folderIndex);
		for (FolderBean subFolder : subFolderBeans) {
			// Each entry has the form "title::url", the same form Folder splits when listing all
			// folders.
			subFolders.add(subFolder.getTitle()+ "::" + Utils.indexToFolderUrl(subFolder.getIndex()));
		}
		// An unknown index other than 0 leaves folder null; sub-folders and reports are still
		// fetched but not stored, and the page prints "null".
		if (folder != null)
			folder.setSubFolders(subFolders);

		List<ResourceBean> reportIds = folderHandler.getFolderReports(null, folderIndex, language);
		for (ResourceBean report : reportIds) {
			// Each report is cast to ReportDefinitionReferenceBean, so any other ResourceBean
			// subtype would throw ClassCastException here.
			reports.add(((ReportDefinitionReferenceBean) report).getTitle() + "::"
					+ SR_Utils.indexToReportDefinitionUrl(((ReportDefinitionReferenceBean) report)
							.getIdentifier()));
		}
		if (folder != null)
			folder.setReports(reports);

		response.setContentType("text/html");
		response.getOutputStream().println(
				"Showing the folder contents : <br><br><br>" + escapeHtml(String.valueOf(folder)));

		return folder;
	}
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String padd(int length){
		// Each level adds one "&emsp;" entity, so level 2 gives "&emsp;&emsp;"; the constructor
		// argument is only an initial capacity.
		StringBuffer outputBuffer = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			outputBuffer.append("&emsp;");
		}
		return outputBuffer.toString();
	}

	/**
	 * Renders the folder contents for the requested folder index, descending
	 * into the sub folders when listall is set.
	 * 
	 **/
	private FolderBean showFolderContentsAll(int folderIndex, HttpServletRequest request,
			HttpServletResponse response,boolean listall , int level) throws IOException, SGGeneralException {
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		String userURL = HttpUtil.getUserURL(ownerAccount);
		List<String> subFolders = new ArrayList<String>();
		List<String> reports = new ArrayList<String>();
		String language = StringUtils.getLanguage(request.getHeader("Accept-Language"));
		response.setContentType("text/html");
		StringBuffer errorKey = new StringBuffer();
		FolderBean folder = folderHandler.getFolderDetails(userURL, folderIndex, errorKey);
		// Output is written line by line as the tree is walked. For example, at level 0, folder A
		// with report r and sub-folder B prints "F:A", then "+&emsp;R:r". Under listall, the
		// recursive call then prints "&emsp;F:B", followed by B's own items one level deeper.
		String padding = padd(level);
		String op = "";
		// When the folder cannot be found, its own line is skipped, but its reports and
		// sub-folders are still listed.
		if (folder != null){
			op =padding+"F:"+"<a href=\""+escapeHtml(Utils.indexToFolderUrl(folder.getIndex()))+"\">"+escapeHtml(folder.getTitle())+"</a><br>";
			response.getOutputStream().println(op);
		}
		padding+= "+&emsp;";

		List<ResourceBean> reportIds = folderHandler.getFolderReports(null, folderIndex, language);
		for (ResourceBean report : reportIds) {
			op =padding+"R:"+"<a href=\""+escapeHtml(((ReportDefinitionReferenceBean) report).getUrl())+"\">"+escapeHtml(report.getTitle())+"</a><br>";
			response.getOutputStream().println(op);
		}
		if (folder != null)
			folder.setReports(reports);
		
		List<FolderBean> subFolderBeans = folderHandler.getSubFolders(null, folderIndex);
		for (FolderBean subFolder : subFolderBeans) {
			// With listall, each sub-folder is rendered by a recursive call that prints its own F:
			// line at level+1, and recursion stops at folders without sub-folders. Without
			// listall, each sub-folder gets a single link line.
			if(listall){
				showFolderContentsAll(subFolder.getIndex(), request, response,listall,level+1);
				continue;
			}
			op =padding+"F:"+"<a href=\""+escapeHtml(Utils.indexToFolderUrl(subFolder.getIndex()))+"\">"+escapeHtml(subFolder.getTitle())+"</a><br>";
			response.getOutputStream().println(op);
		}
		if (folder != null)
			folder.setSubFolders(subFolders);

		return folder;
	}

	/**
	 * Sends the JSON containing the list of sub-folders. Each sub-folder of type
	 * folderBean.
	 * 
	 * @throws JSONException
	 * @throws SGGeneralException 
	 */
	private void sendSubFoldersJSON(int folderId, HttpServletRequest request,
			HttpServletResponse response) throws IOException, JSONException, SGGeneralException {
		JSONObject subFoldersRootJson = new JSONObject();
		JSONArray subFoldersArray = new JSONArray();
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		String userURL = HttpUtil.getUserURL(ownerAccount);

		List<FolderBean> subFolders = folderHandler.getSubFolders(userURL, folderId);
		// Sorts the handler's list in place by title, ignoring case, with null titles first:
		// "beta", null, "Alpha" becomes null, "Alpha", "beta".
		Collections.sort(subFolders, new Comparator<FolderBean>() {

			@Override
			public int compare(FolderBean f1, FolderBean f2) {
				if (f1.getTitle() == null)
					return (f2.getTitle()) == null ? 0 : -1;
				if (f2.getTitle() == null)
					return 1;

				return f1.getTitle().compareToIgnoreCase(f2.getTitle());
			}
		});
		for (FolderBean iFoldeBean : subFolders) {
			JSONObject iFolderJSON = new JSONObject();
			// A failure while building one entry is printed and that entry is skipped, so the rest
			// of the list is still sent.
			try {
				/**
				 * Hide the default and imported folder from the folder list JSON
				 */
				if (iFoldeBean.getIndex() != DEFAULT_FOLDER_ID
						&& iFoldeBean.getIndex() != IMPORTED_FOLDER_ID) {
					iFolderJSON.put(FOLDER_INFO_ID_PROP, iFoldeBean.getIndex());
					iFolderJSON.put(FOLDER_INFO_URI_PROP, iFoldeBean.getFolderURL());
					iFolderJSON.put(FOLDER_INFO_DISPNAME_PROP,
							URLEncoder.encode(iFoldeBean.getTitle(), "UTF-8").replace("+", "%20"));
					subFoldersArray.add(iFolderJSON);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		subFoldersRootJson.put(FOLDER_SUBFOLDERS_PROP, subFoldersArray);
		String strResponse = subFoldersRootJson.toString();
		response.setContentType("application/json");
		response.getOutputStream().println(strResponse);
	}

	/**
	 * Returns the meta details about the folder. Sends
	 * {"id":"*","uri":"folderURL","displayName":"Folder Name","parentFolderID":"*","folderPath":"path"}.
	 * id = index corresponding to the folder. uri = the complete URL of the
	 * folder displayName = name of the folder
	 * 
	 * @throws IOException
	 * @throws SGGeneralException 
	 * @throws JSONException
	 */
	private void sendFolderInfoJSON(int folderId, HttpServletRequest request,
			HttpServletResponse response) throws JSONException, IOException, SGGeneralException {
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		String userURL = HttpUtil.getUserURL(ownerAccount);
		StringBuffer errorMsg = new StringBuffer();
		FolderBean folderBean = folderHandler.getFolderDetails(userURL, folderId, errorMsg);
		// An unknown index gets a 404 before any JSON is built.
		if (folderBean == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, Bad_Request_404);
			return;
		}
		JSONObject folderInfo = new JSONObject();
		String path = getCompletePath(folderBean, folderId, userURL, errorMsg);
		folderInfo.put(FOLDER_INFO_ID_PROP, folderBean.getIndex());
		folderInfo.put(FOLDER_INFO_URI_PROP, folderBean.getFolderURL());
		folderInfo.put(FOLDER_INFO_DISPNAME_PROP,
				URLEncoder.encode(folderBean.getTitle(), "UTF-8").replace("+", "%20"));
		folderInfo.put(FOLDER_INFO_PARENT_ID_PROP,
				Utils.urlToIndex(folderBean.getParentFolder()));
		folderInfo.put(FOLDER_INFO_PATH_PROP, path);
		String strResponse = folderInfo.toString();
		response.setContentType("application/json");
		response.getOutputStream().println(strResponse);
	}

	/**
	 * Sends the folder complete path. The folder path will not have any spaces
	 * 
	 * @throws IOException
	 * @throws SGGeneralException 
	 * @throws JSONException
	 */
	private void sendFolderPathInfoJSON(int folderId, HttpServletRequest request,
			HttpServletResponse response) throws JSONException, IOException, SGGeneralException {
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		String userURL = HttpUtil.getUserURL(ownerAccount);
		StringBuffer errorMsg = new StringBuffer();
		FolderBean folderBean = folderHandler.getFolderDetails(userURL, folderId, errorMsg);
		if (folderBean == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, Bad_Request_404);
			return;
		}
		// Builds the same fields as the info action, folderPath included.
		JSONObject folderInfo = new JSONObject();
		String path = getCompletePath(folderBean, folderId, userURL, errorMsg);
		folderInfo.put(FOLDER_INFO_ID_PROP, folderBean.getIndex());
		folderInfo.put(FOLDER_INFO_URI_PROP, folderBean.getFolderURL());
		folderInfo.put(FOLDER_INFO_DISPNAME_PROP,
				URLEncoder.encode(folderBean.getTitle(), "UTF-8").replace("+", "%20"));
		folderInfo.put(FOLDER_INFO_PARENT_ID_PROP,
				Utils.urlToIndex(folderBean.getParentFolder()));
		folderInfo.put(FOLDER_INFO_PATH_PROP, path);
		String strResponse = folderInfo.toString();
		response.setContentType("application/json");
		response.getOutputStream().println(strResponse);
	}

	private String getCompletePath(FolderBean folderBean, int folderId, String userURL,
			StringBuffer errorMsg) throws JSONException, IOException, SGGeneralException {

		// Walk example: folder 7 "Q1 Data" has parent 4 "Sales", whose parent is 0. Pass one gives
		// "Q1%20Data/". Pass two sees the root parent, sets done and gives "Sales/Q1%20Data/". The
		// final slash is then cut, returning "/Sales/Q1%20Data".
		String checkPath = "";
		int tempId = folderId;
		boolean done = false;
		while (!done) {
			if (folderBean == null) {
				done = true;
				// A missing folder anywhere in the chain, including the starting one, ends the
				// walk and returns the 404 message text as the path.
				return Bad_Request_404;
			}
			if (Utils.urlToIndex(folderBean.getParentFolder()) == ROOT_FOLDER_ID)
				done = true;
			// Each title is prepended, so the path grows from the leaf towards the root.
			checkPath = URLEncoder.encode(folderBean.getTitle(), "UTF-8").replace("+", "%20")
					+ "/" + checkPath;
			tempId = Utils.urlToIndex(folderBean.getParentFolder());
			// This lookup runs even after done is set, so one extra lookup is made for the root id
			// before the loop exits.
			folderBean = folderHandler.getFolderDetails(userURL, tempId, errorMsg);
		}
		return "/" + checkPath.substring(0, checkPath.length() - 1);
	}

	private void sendFolderAnsectorsInfoJSON(int folderId, HttpServletRequest request,
			HttpServletResponse response) throws JSONException, IOException, SGGeneralException {
		UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(request);
		String userURL = HttpUtil.getUserURL(ownerAccount);
		StringBuffer errorMsg = new StringBuffer();
		FolderBean folderBean = folderHandler.getFolderDetails(userURL, folderId, errorMsg);
		JSONObject folderInfo = new JSONObject();
		// Ancestors are computed before the null check, so an unknown id still gets a reply
		// holding only the ancestors list, with no 404.
		ArrayList<Integer> anscestors = getAncestors(folderBean, folderId, userURL, errorMsg);
		if (folderBean != null) {
			folderInfo.put(FOLDER_INFO_ID_PROP, folderBean.getIndex());
			folderInfo.put(FOLDER_INFO_URI_PROP, folderBean.getFolderURL());
			folderInfo.put(FOLDER_INFO_DISPNAME_PROP,
					URLEncoder.encode(folderBean.getTitle(), "UTF-8").replace("+", "%20"));
			folderInfo.put(FOLDER_INFO_PARENT_ID_PROP,
					Utils.urlToIndex(folderBean.getParentFolder()));
		}
		folderInfo.put(FOLDER_INFO_ANSECTORS, anscestors);
		String strResponse = folderInfo.toString();
		response.setContentType("application/json");
		response.getOutputStream().println(strResponse);
	}

	private ArrayList<Integer> getAncestors(FolderBean folderBean, int folderId, String userURL,
			StringBuffer errorMsg) throws JSONException, IOException, SGGeneralException {
		ArrayList<Integer> ancestors = new ArrayList<Integer>();
		int tempId = folderId;
		boolean done = false;
		while (!done) {
			if (folderBean == null) {
				// The id whose lookup failed is added before returning: an unknown folder 9 gives
				// [9], and if folder 7's parent 4 is missing the result is [7, 4].
				ancestors.add(tempId);
				done = true;
				return ancestors;
			}
			if (Utils.urlToIndex(folderBean.getParentFolder()) == ROOT_FOLDER_ID)
				done = true;
			// Indices are added leaf first, so folder 7 under 4 under the root gives [7, 4].
			ancestors.add(folderBean.getIndex());
			tempId = Utils.urlToIndex(folderBean.getParentFolder());
			folderBean = folderHandler.getFolderDetails(userURL, tempId, errorMsg);
		}
		return ancestors;
	}

	/*
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

	}

	protected void doPut(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

	}

	protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

	}

	private FolderBean intParsableAndExists(String[] path) throws ModelHandleException {
		if (intParsable(path)) {
			return intExists(path);
		}
		return null;
	}

	private FolderBean intExists(String[] path) throws ModelHandleException {
		int index = Integer.parseInt(path[3]);
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
		FolderBean folderBean = model2.getFolder(index);
		folderIndividualLogger
				.trace("intExists: Checking for existance of index, returning: "
						+ (folderBean != null));
		return folderBean;
	}

	private boolean intParsable(String[] path) {
		boolean response;

		try {
			Integer.parseInt(path[3]);
			response = true;
		} catch (NumberFormatException e) {
			response = false;
		} catch (ArrayIndexOutOfBoundsException e) {
			response = false;
		}
		folderIndividualLogger
				.trace("intParsable: Checking parsability of index, returning: " + response);
		return response;
	}
}
