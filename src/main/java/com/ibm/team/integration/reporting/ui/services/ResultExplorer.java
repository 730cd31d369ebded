/*
 * Builds the JSON rows for the result explorer tree. getTableRows first reads the visibility, show
 * and tag request parameters and normalises them. It then returns two fixed visibility folders, a
 * single schedules folder, or tag group rows and/or export result rows read from the resource
 * store kept in the servlet context under "model2". Result rows are filtered by visibility and by
 * the caller's access, sorted by title ignoring case, and given owner, schedule, report title,
 * date and permission fields. JSON payloads go out through sendResponse as UTF-8, tag listing goes
 * through getResultTags, and the inherited tag-editing operations throw
 * UnsupportedOperationException.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.model.beans.ExportResultBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.ui.messages.SGSMessages;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Narrows the inherited export result handler to listing: it overrides the row and tag queries and
 * turns off tag editing.
 */
public class ResultExplorer extends com.ibm.team.integration.reporting.model.services.ExportResult {

	private static final long serialVersionUID = 1L;
	/**
	 * Only the visibility values declared here are accepted; getTableRows turns any other value,
	 * including a missing parameter, into "all".
	 */
	private static final String PARAM_VISIBILITY = "visibility";
	private static final String VISIBILITY_MINE_GROUP = "mine-group";
	private static final String VISIBILITY_MINE = "mine";
	private static final String VISIBILITY_PUBLIC = "public";
	private static final String VISIBILITY_PUBLIC_MINE = "public-mine";
	private static final String VISIBILITY_PRIVATE = "private";
	private static final String VISIBILITY_PRIVATE_MINE = "private-mine";
	private static final String VISIBILITY_GROUP = "group";
	private static final String VISIBILITY_ALL = "all";
	private static final String UNDEFINED = "undefined";
	/**
	 * A show value of "group" yields a single folder whose own show value is "result", so the
	 * follow-up request for that folder lists results.
	 */
	static final String PARAM_SHOW = "show";
	private static final String SHOW_ALL = "all";
	private static final String SHOW_GROUP = "group";
	private static final String SHOW_RESULT = "result";
	static final String PARAM_TAG = "tag";
	/**
	 * With "__all__" the rows are tag groups followed by untagged results only. With "__none__"
	 * the store is queried without a tag and every visible result is listed, tagged or not.
	 */
	private static final String TAG_ALL = "__all__";
	private static final String TAG_NONE = "__none__";
	private static final String EXPLORER_PATH = "/resultExplore";

	/**
	 * Answers one tree expansion request with a JSON array; the parameter combination decides
	 * which of the three response shapes is written, and each branch ends in sendResponse.
	 */
	protected void getTableRows(HttpServletRequest request, HttpServletResponse response)
			throws UnsupportedEncodingException, IOException, SGGeneralException, ParseException {

		// The store is looked up from the servlet context on every request rather than held in a
		// field.
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");

		// 生成随机CSRF Token
		request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce());

		String contextPath = request.getContextPath();
		int index = contextPath.length() + EXPLORER_PATH.length() + 1;
		if (index > request.getRequestURI().length()) {
			index = request.getRequestURI().length();
		}

		UserAccountBean userAccount = HttpUtil.getUserAccountFromRequest(request);
		String userURL = HttpUtil.getUserURL(userAccount);

		// Either role counts as admin, which widens both the private filter below and the
		// per-result access test.
		boolean userIsAdmin = request.isUserInRole("ReportManager")
				|| request.isUserInRole("JazzAdmins");
		String ownerURL = null;

		String visibility = request.getParameter(PARAM_VISIBILITY);
		if (!(VISIBILITY_MINE_GROUP.equals(visibility) || VISIBILITY_MINE.equals(visibility)
				|| VISIBILITY_PUBLIC.equals(visibility) || VISIBILITY_PUBLIC_MINE.equals(visibility)
				|| VISIBILITY_PRIVATE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility)
				|| VISIBILITY_GROUP.equals(visibility)))
			visibility = VISIBILITY_ALL;
		// A non-null ownerURL limits the store query to the caller's results. For "private" only
		// non-admins are limited, so an admin sees every private result while any other user sees
		// only their own.
		if ((VISIBILITY_PRIVATE.equals(visibility) && !userIsAdmin)
				|| VISIBILITY_MINE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility)
				|| VISIBILITY_PUBLIC_MINE.equals(visibility)) {
			ownerURL = userURL;
		} else if (visibility == null || visibility.equals(UNDEFINED) || visibility.isEmpty()) {
			visibility = VISIBILITY_ALL;
		}

		String resourceVisibility = null;
		// resourceVisibility is compared with each result's own visibility. It stays null for
		// "all", "group" and "mine", and in that case the per-result access test is used instead.
		if (VISIBILITY_PRIVATE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility)) {
			resourceVisibility = "private";
		} else if (VISIBILITY_PUBLIC.equals(visibility) || VISIBILITY_PUBLIC_MINE.equals(visibility)) {
			resourceVisibility = "public";
		}

		String show = request.getParameter(PARAM_SHOW);
		if (show == null || show.equals(UNDEFINED) || show.isEmpty()) {
			show = SHOW_ALL;
		}

		String tag = request.getParameter(PARAM_TAG);
		if (tag == null || tag.equals(UNDEFINED) || tag.isEmpty()) {
			tag = TAG_ALL;
		}

		// visibility = group or mine-group: return the private and public folders
		if (VISIBILITY_GROUP.equals(visibility) || VISIBILITY_MINE_GROUP.equals(visibility)) {

			// Each folder's visibility becomes the parameter of the next request. For example,
			// "mine-group" yields folders with "private-mine" and "public-mine", which restrict to
			// the caller's own results.
			String prvFolderVisibility;
			if (VISIBILITY_MINE_GROUP.equals(visibility)) {
				prvFolderVisibility = VISIBILITY_PRIVATE_MINE;
			} else {
				prvFolderVisibility = VISIBILITY_PRIVATE;
			}

			String pubFolderNameKey;
			if (VISIBILITY_MINE_GROUP.equals(visibility)) {
				pubFolderNameKey = "WebUI_Visibility_Public_Mine";
			} else {
				pubFolderNameKey = "WebUI_Visibility_Public";
			}

			String pubFolderVisibility;
			if (VISIBILITY_MINE_GROUP.equals(visibility)) {
				pubFolderVisibility = VISIBILITY_PUBLIC_MINE;
			} else {
				pubFolderVisibility = VISIBILITY_PUBLIC;
			}

			// The JSON is written by hand: tag and show go through forJSON, while visibility needs
			// no escaping because it is always one of the whitelisted constants.
			StringBuffer rowBuffer = new StringBuffer();
			rowBuffer.append("[{\"title\":\""
					+ SGSMessages.getClientString("WebUI_Visibility_Private", request) + "\",");
			rowBuffer.append("\"visibility\":\"" + prvFolderVisibility + "\",");
			rowBuffer.append("\"type\":\"Folder\",");
			rowBuffer.append("\"tag\":\"" + Utils.forJSON(tag) + "\",");
			rowBuffer.append("\"show\":\"" + Utils.forJSON(show) + "\"},");
			rowBuffer.append("{\"title\":\"" + SGSMessages.getClientString(pubFolderNameKey, request) + "\",");
			rowBuffer.append("\"visibility\":\"" + pubFolderVisibility + "\",");
			rowBuffer.append("\"type\":\"Folder\",");
			rowBuffer.append("\"tag\":\"" + Utils.forJSON(tag) + "\",");
			rowBuffer.append("\"show\":\"" + Utils.forJSON(show) + "\"}]");
			sendResponse(rowBuffer.toString(), "application/json", response);
			return;
		} 
		// No filtering by groups
		else if (SHOW_GROUP.equals(show)) {
			StringBuffer rowBuffer = new StringBuffer();
			rowBuffer.append("[{\"title\":\""
					+ SGSMessages.getClientString("WebUI_Schedules", request) + "\",");
			rowBuffer.append("\"type\":\"Folder\",");
			rowBuffer.append("\"visibility\":\"" + visibility + "\",");
			rowBuffer.append("\"tag\":\"" + Utils.forJSON(tag) + "\",");
			rowBuffer.append("\"show\":\"" + SHOW_RESULT + "\"}]");
			sendResponse(rowBuffer.toString(), "application/json", response);
			return;
		}

		// members holds every result that passes the filter. unTaggedmembers holds only those
		// without tags, and usedTags collects the union of the tags on the shown results.
		List<IndividualResourceBean> members = new ArrayList<IndividualResourceBean>();
		List<IndividualResourceBean> unTaggedmembers = new ArrayList<IndividualResourceBean>();
		Set<String> usedTags = new HashSet<String>();
		// If show holds any other value, nothing is loaded. With the default tag the response is
		// then "[]", and with a specific tag it is also an empty array.
		if (SHOW_ALL.equals(show) || SHOW_GROUP.equals(show) || SHOW_RESULT.equals(show)) {
			ListBean exportResultList = null;
			if (TAG_ALL.equals(tag) || TAG_NONE.equals(tag)) {
				exportResultList = model2.getExportResultList(ownerURL);
			} else {
				exportResultList = model2.getExportResultList(ownerURL, tag);
			}
			for (ResourceBean member : exportResultList.getMembers()) {
				IndividualResourceBean individualResourceBean = (IndividualResourceBean) member;
				boolean showResource = false;
				// With no fixed visibility, a result is shown to admins, when it is public, when
				// the caller created it, or when the caller is listed as a contributor.
				if (resourceVisibility == null) {
					showResource = userIsAdmin || individualResourceBean.getVisibility().equals("public") || userURL.equals(individualResourceBean.getCreator())
							|| individualResourceBean.getContributors().contains(userURL);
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

		// One counter is shared by group rows and result rows, so a comma goes before every
		// element except the first across both kinds.
		int i = 0;
		StringBuffer rowBuffer = new StringBuffer();
		rowBuffer.append("[");

		// In the default tag view, each tag in use becomes a Group row. Only untagged results are
		// then listed beside them, because tagged ones are reached by opening their group.
		if (TAG_ALL.equals(tag)) {
			List<String> sortTags = new ArrayList<String>();
			sortTags.addAll(usedTags);
			Comparator<String> compareLower = new Comparator<String>() {
				public int compare(String o1, String o2) {
					return o1.toLowerCase().compareTo(o2.toLowerCase());
				}
			};
			// Tags are sorted case-insensitively, so "alpha", "Beta", "gamma" keep that order
			// instead of "Beta" coming first.
			Collections.sort(sortTags, compareLower);
			for (String group : sortTags) {
				group = Utils.forJSON(group);
				if (i != 0)
					rowBuffer.append(",");
				i++;
				rowBuffer.append("{\"title\":\"" + group + "\",");
				rowBuffer.append("\"type\":\"Group\",");
				rowBuffer.append("\"visibility\":\"" + visibility + "\",");
				rowBuffer.append("\"tag\":\"" + group + "\",");
				rowBuffer.append("\"show\":\"" + Utils.forJSON(show) + "\"}");
			}
			// When every visible result carries a tag, the response holds only the group rows.
			if (unTaggedmembers.isEmpty()) {
				rowBuffer.append("]");
				sendResponse(rowBuffer.toString(), "application/json", response);
				return;
			} else {
				members = unTaggedmembers;
			}
		}

		Collections.sort(members, new Comparator<IndividualResourceBean>() {
			@Override
			public int compare(IndividualResourceBean b1, IndividualResourceBean b2) {
				return b1.getTitle().compareToIgnoreCase(b2.getTitle());
			}
		});
		Iterator<IndividualResourceBean> iter = members.iterator();
		while (iter.hasNext()) {

			IndividualResourceBean individualResourceBean = iter.next();
			int resourceID = individualResourceBean.getIndex();

			ExportResultBean exportResultBean = null;
			try {
				// A result whose details fail to load is logged and skipped. The comma counter has
				// not been advanced yet, so the array stays well formed.
				exportResultBean = model2.getExportResult(resourceID);
			} catch (Exception e) {
				exportResultLogger.error(SGSMessages.getString("Explorer_loadReportDef_catch_exception",
						new String[] { individualResourceBean.getTitle4UI(), resourceID + "" }), e);
				continue;
			}

			if (i != 0)
				rowBuffer.append(",");
			i++;

			String resultName = Utils.forJSON(individualResourceBean.getTitle4UI());
			// For scheduled results, the row title becomes the title of the report definition
			// named by the schedule's first export data entry. The result's own title is kept when
			// the schedule or the definition cannot be found.
			if (exportResultBean.getSchedule() != null) {
				ScheduleBean scheduleBean = model2.getSchedule(exportResultBean.getSchedule().getIndex());
				if (scheduleBean != null) {
					ReportDefinitionBean reportBean = getReportDefinition(scheduleBean.getExportDatas().get(0).getReportIdentifier());
					if (reportBean != null) {
						// The request's language tag is set on the definition before its UI title
						// is read.
						reportBean.setLocale(request.getLocale().toLanguageTag());
						resultName = Utils.forJSON(reportBean.getTitle4UI());
					}
				}
			}

			rowBuffer.append("{");

			rowBuffer.append("\"title\":\"" + resultName + "\",");
			rowBuffer.append("\"type\":\"" + individualResourceBean.getType() + "\",");
			rowBuffer.append("\"index\":\"" + resourceID + "\",");
			rowBuffer.append("\"description\":\"" + Utils.forJSON(individualResourceBean.getDescription4UI()) + "\",");

			String userURI = individualResourceBean.getCreator();
			String userName = null;
			{
				// The owner name comes from the user account when one is found. Otherwise it is
				// the last path segment of the URL-decoded creator URI, for example
				// ".../users/u123" gives "u123".
				UserAccountBean user = AuthenticationUtil.getUserAccount(userURI, request.getServletContext());
				if (user != null)
					userName = user.getName();

				String decodedUserURI = URLDecoder.decode(userURI, "UTF-8");
				if (userName == null)
					userName = decodedUserURI.substring(decodedUserURI.lastIndexOf("/") + 1);
				// Functional users are shown under a localised label, and no owneruri field is
				// written for them.
				if (user != null && user.isFunctionalUser()){
					rowBuffer.append("\"owner\":\"" + Utils.encodeForHTML(SGSMessages.getClientString("FunctionalUser", request)) + "\",");
				}
				else {
					// Names and URIs are HTML-encoded first and then JSON-escaped, so they can be
					// placed in the page as well as in the JSON string.
					rowBuffer.append("\"owner\":\"" + Utils.forJSON(Utils.encodeForHTML(userName)) + "\"," );
					rowBuffer.append("\"owneruri\":\"" + Utils.forJSON(Utils.encodeForHTML(userURI)) + "\"," );
				}
			}

			if (exportResultBean != null) {
				// Both flags use the same check; the extra true argument asks for delete rather
				// than modify permission.
				boolean modifiable = com.ibm.team.integration.reporting.model.utils.Utils.checkModifiableResource(userURL, exportResultBean, request, null);
				boolean deleteable = com.ibm.team.integration.reporting.model.utils.Utils.checkModifiableResource(userURL, exportResultBean, request, null, true);
				String scheduleName = null;
				if (exportResultBean.getSchedule() != null) {
					scheduleName = exportResultBean.getSchedule().getTitle4UI();
				}
				
				// Every value, booleans included, is written as a quoted string. isGuestUser is
				// the last field and has no trailing comma.
				rowBuffer.append("\"visibility\":\"" + exportResultBean.getComputedVisibility() + "\",");
				rowBuffer.append("\"modifiable\":\"" + modifiable + "\",");
				rowBuffer.append("\"referrer\":\"" + (scheduleName != null ? Utils.forJSON(scheduleName) : "") + "\",");
				rowBuffer.append("\"createdon\":\"" + getDateForUI(exportResultBean.getCreated()) + "\",");
				rowBuffer.append("\"modifiedon\":\"" + getDateForUI(exportResultBean.getModified()) + "\",");
				rowBuffer.append("\"status\":\"" + exportResultBean.getStatus() + "\",");
				// A missing summary is written as the string "null", not as JSON null.
				rowBuffer.append("\"summary\":\"" + (exportResultBean.getSummary() != null ? Utils.forJSON(exportResultBean.getSummary()) : null) + "\",");
				rowBuffer.append("\"deleteable\":\"" + deleteable + "\",");
				// Without a user account on the request, isGuestUser is reported as false.
				if (userAccount != null) {
					rowBuffer.append("\"isGuestUser\":\"" + userAccount.isGuestUser() + "\"");
				} else {
					rowBuffer.append("\"isGuestUser\":\"" + false + "\"");
				}
			}

			rowBuffer.append("}");
		}
		rowBuffer.append("]");
		sendResponse(rowBuffer.toString(), "application/json", response);
	}

	/**
	 * Writes the whole payload with status 200. Content-Length counts UTF-8 bytes, not characters,
	 * so a two-character string such as "é1" is sent as length 3. Any error while closing the
	 * writer is ignored.
	 */
	private static void sendResponse(String content, String contentType, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType(contentType);
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-Length", String.valueOf(content.getBytes("UTF-8").length));
		Writer writer = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		try {
			writer.write(content);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Tag editing is not offered from this explorer, so calling it fails with
	 * UnsupportedOperationException.
	 */
	@Override
	protected void tagSelected(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Disabled in Result Explorer
		throw new UnsupportedOperationException();
	}

	@Override
	protected void untagSelected(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Disabled in Result Explorer
		throw new UnsupportedOperationException();
	}

	@Override
	protected void deleteTagAllResults(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Disabled in Result Explorer
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns every tag used by export results as a JSON string array, in plain case-sensitive
	 * order, unlike the case-insensitive group order in getTableRows. Any failure is logged and
	 * answered with status 420 and no body.
	 */
	public static void getResultTags(ITDBResourceStore model2, HttpServletRequest request, HttpServletResponse response) {
		try {
			Set<String> tags = model2.getAllExportResultTags();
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
			exportResultLogger.error(e);
			response.setStatus(420);
		}
	}

	/**
	 * Uses the same store lookup as getTableRows and hands off to the static tag listing.
	 */
	@Override
	protected void getTags(HttpServletRequest request, HttpServletResponse response) {
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
		getResultTags(model2, request, response);
	}
	
	/**
	 * Parses a timestamp with milliseconds and a zone offset, then reformats it without either, in
	 * the server's default time zone. An unparsable value throws ParseException out through
	 * getTableRows.
	 */
	private String getDateForUI(String date) throws ParseException {
		SimpleDateFormat dateFormatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		SimpleDateFormat dateFormatOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return dateFormatOut.format(dateFormatIn.parse(date)).toString();
	}
	
	/**
	 * Returns null for a negative identifier or when the store raises ModelHandleException, so
	 * callers only need a null check. The definition is loaded with the "TURTLE" argument.
	 */
	protected ReportDefinitionBean getReportDefinition(int repDefId) {
		if (repDefId >= 0) {
			try {
				ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
				return TDBReportDefinitionResourceOperations.getReportDefinition(model2, repDefId, "TURTLE");
			} catch (ModelHandleException e) {
				return null;
			}
		} else {
			return null;
		}
	}

}
