/*
 * Serves the JSON rows for a schedule explorer tree and the list of schedule tags. getTableRows
 * reads the visibility, show and tag request parameters. It then either answers with fixed folder
 * entries, or loads schedules from the resource store kept in the servlet context under "model2",
 * filters them by the caller's access and writes one JSON object per tag group or schedule.
 * getTags and the static getScheduleTags use the same store, and every answer goes through
 * sendResponse. The client walks the tree by sending back the visibility, show and tag values
 * carried in each folder or group entry.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.ScheduleUtils;
import com.ibm.team.integration.reporting.ui.messages.SGSMessages;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ScheduleExplorer extends com.ibm.team.integration.reporting.model.services.Schedule {

	private static final long serialVersionUID = 1L;


	/**
	 * Visibility values the client may send; any other value, including a missing parameter, is
	 * read as "all" by the check below.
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
	/**
	 * Literal the client sends for an unset value; show and tag treat it the same as a missing or
	 * empty parameter.
	 */
	private static final String UNDEFINED = "undefined";
	 static final String PARAM_SHOW = "show";
	private static final String SHOW_ALL = "all";
	private static final String SHOW_GROUP = "group";
	private static final String SHOW_SCHEDULE = "schedule";

	static final String PARAM_TAG = "tag";
	/**
	 * TAG_ALL lists tag groups followed by untagged schedules, while TAG_NONE loads schedules
	 * without a tag filter and lists every one that passes the access check.
	 */
	private static final String TAG_ALL = "__all__";
	private static final String TAG_NONE = "__none__";
	private static final String EXPLORER_PATH = "/scheduleExplore";

	/**
	 * Builds the JSON array for one explorer node in a fixed order. The folder views (group,
	 * mine-group) return first, then show=group returns a single folder, and only after that are
	 * schedules loaded, filtered, sorted and serialized.
	 */
	protected void getTableRows(HttpServletRequest request,
			HttpServletResponse response) throws UnsupportedEncodingException,
			IOException, SGGeneralException, ParseException {

		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext()
				.getAttribute("model2");
		request.setAttribute("CSRF_KEY", NonceList24.generateCSRFNonce());

		String contextPath = request.getContextPath();
		int index = contextPath.length() + EXPLORER_PATH.length() + 1;

		if (index > request.getRequestURI().length()) {
			index = request.getRequestURI().length();
		}
		UserAccountBean userAccount= HttpUtil.getUserAccountFromRequest(request);
		String userURL = HttpUtil.getUserURL(userAccount);

		// Either role makes the caller an administrator, who passes the access check for every
		// schedule and is given no owner filter for "private".
		boolean userIsAdmin = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");

		/**
		 * Owner : null means this operation will get all visibility
		 */
		String ownerURL = null;
		String visibility = request.getParameter(PARAM_VISIBILITY);
		if ((! VISIBILITY_MINE_GROUP.equals(visibility))	&&
			(! VISIBILITY_MINE.equals(visibility)) 			&&
			(! VISIBILITY_PUBLIC.equals(visibility)) 		&&
			(! VISIBILITY_PUBLIC_MINE.equals(visibility)) 	&&
			(! VISIBILITY_PRIVATE.equals(visibility)) 		&&
			(! VISIBILITY_PRIVATE_MINE.equals(visibility)) 	&&
			(! VISIBILITY_GROUP.equals(visibility)) ) {
			visibility = VISIBILITY_ALL;
		}
		
		// An owner filter is set for the "mine" variants, and for "private" when the caller is not
		// an administrator. For example, a non-administrator asking for "private" gets ownerURL =
		// userURL and resourceVisibility = "private", so only their own private schedules are
		// listed.
		if ((VISIBILITY_PRIVATE.equals(visibility) && !userIsAdmin)
				|| VISIBILITY_MINE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility) || VISIBILITY_PUBLIC_MINE.equals(visibility)) {
			ownerURL = userURL;
		} else if (visibility == null || visibility.equals(UNDEFINED)
				|| visibility.isEmpty()) {
			visibility = VISIBILITY_ALL;
		}
		/**
		 * resourceVisibility is private, public or null.
		 * when it is null, resources are not filtered by their visibility
		 * but by the user's access to them.
		 */
		String resourceVisibility = null;
		// The private and public variants add an exact visibility match on each schedule; "all"
		// and "mine" leave it null, so the access check below applies instead.
		if (VISIBILITY_PRIVATE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility)) {
			resourceVisibility = VISIBILITY_PRIVATE;
		} else if (VISIBILITY_PUBLIC.equals(visibility) || VISIBILITY_PUBLIC_MINE.equals(visibility)) {
			resourceVisibility = VISIBILITY_PUBLIC;
		}
		String show = request.getParameter(PARAM_SHOW);
		if (show == null || show.equals(UNDEFINED) || show.isEmpty()) {
			show = SHOW_ALL;
		}

		String tag = request.getParameter(PARAM_TAG);
		if (tag == null || tag.equals(UNDEFINED) || tag.isEmpty()) {
			tag = TAG_ALL;
		}

		// Both group views stop here with two folder entries, private then public. For
		// "mine-group" these carry "private-mine" and "public-mine", so opening either folder
		// lists only the caller's schedules.
		if (VISIBILITY_GROUP.equals(visibility)
				|| VISIBILITY_MINE_GROUP.equals(visibility)) {
			String prvFolderVisibility = VISIBILITY_MINE_GROUP
					.equals(visibility) ? VISIBILITY_PRIVATE_MINE
					: VISIBILITY_PRIVATE;
			String pubFolderNameKey = VISIBILITY_MINE_GROUP
					.equals(visibility) ? "WebUI_Visibility_Public_Mine"
					: "WebUI_Visibility_Public";
			String pubFolderVisibility = VISIBILITY_MINE_GROUP
					.equals(visibility) ? VISIBILITY_PUBLIC_MINE
					: VISIBILITY_PUBLIC;

			/*
			 * private and public folder entries
			 */
			StringBuffer rowBuffer = new StringBuffer();

			rowBuffer
					.append("["
							+ "{\"title\":\""
							+ SGSMessages.getClientString(
									"WebUI_Visibility_Private", request)
							+ "\",");
			rowBuffer
					.append("\"visibility\":\"" + prvFolderVisibility + "\",");
			rowBuffer.append("\"type\":\"Folder\",");
			// Tag and show come from the request and are escaped for JSON; the folder visibility
			// values are constants.
			rowBuffer.append("\"tag\":\"" + Utils.forJSON(tag) + "\",");
			rowBuffer.append("\"show\":\"" + Utils.forJSON(show) + "\"},");

			rowBuffer
					.append("{\"title\":\""
							+ SGSMessages.getClientString(pubFolderNameKey,
									request) + "\",");
			rowBuffer
					.append("\"visibility\":\"" + pubFolderVisibility + "\",");
			rowBuffer.append("\"type\":\"Folder\",");
			rowBuffer.append("\"tag\":\"" + Utils.forJSON(tag) + "\",");
			rowBuffer.append("\"show\":\"" + Utils.forJSON(show) + "\"}]");

			sendResponse(rowBuffer.toString(), "application/json", response);

			return;

		}

		// show=group answers with one localized folder whose show is "schedule", so expanding it
		// requests the schedule list with the same visibility and tag.
		if (SHOW_GROUP.equals(show) ) {
			StringBuffer rowBuffer = new StringBuffer();

			rowBuffer
					.append("["
							+ "{\"title\":\""
							+ SGSMessages.getClientString(
									"WebUI_Schedules", request)
							+ "\",");
			rowBuffer.append("\"type\":\"Folder\",");
			rowBuffer.append("\"visibility\":\"" + visibility + "\",");
			rowBuffer.append("\"tag\":\"" + Utils.forJSON(tag) + "\",");
			rowBuffer.append("\"show\":\"" + SHOW_SCHEDULE + "\"}]");
			sendResponse(rowBuffer.toString(), "application/json", response);
			return;
		}

		List<IndividualResourceBean> members = new ArrayList<IndividualResourceBean>();
		List<IndividualResourceBean> unTaggedmembers = new ArrayList<IndividualResourceBean>();
		Set<String> usedTags = new HashSet<String>();
		// Any other show value leaves all three collections empty, so the response ends up as an
		// empty array.
		if (SHOW_ALL.equals(show) || SHOW_GROUP.equals(show)
				|| SHOW_SCHEDULE.equals(show)) {

			 ListBean scheduleList = null;
			 // A real tag is filtered by the store; both sentinel tags fetch the full list for the
			 // owner filter.
			 if (!TAG_ALL.equals(tag) && !TAG_NONE.equals(tag)) {
				 scheduleList = model2.getScheduleList(ownerURL, tag);
			 } else {
				 scheduleList = model2.getScheduleList(ownerURL);
			 }
			 for (ResourceBean member : scheduleList.getMembers()) {
			 IndividualResourceBean individualResourceBean =
			 (IndividualResourceBean) member;
			 boolean showResource = false;
			 // Without a visibility filter, a schedule is shown if the caller is an administrator,
			 // if it is public, or if the caller created it or is among its contributors. With a
			 // filter, only its visibility has to match.
			 if (resourceVisibility == null) {
				 //if user is not admins, check the resource visibility
				 showResource = userIsAdmin
						 || individualResourceBean.getVisibility().equals(VISIBILITY_PUBLIC)
						 || userURL.equals(individualResourceBean.getCreator())
						 || individualResourceBean.getContributors().contains(userURL);
			 } else {
				 showResource = individualResourceBean.getVisibility().equals(
						 resourceVisibility);
			}

			if (showResource) {
				// Every shown schedule goes into members. Untagged ones also go into
				// unTaggedmembers, and the tags of tagged ones are collected once each in
				// usedTags.
				List<String> resourceTags = individualResourceBean.getTags();
				if (resourceTags
						.isEmpty()) {
					unTaggedmembers.add(individualResourceBean);
				} else {
					usedTags.addAll(resourceTags);
			}
				members.add(individualResourceBean);
			}
		}

		}

		// i counts the rows written so far across tag groups and schedules, so a comma precedes
		// every row except the first; for example, after two groups the first schedule row starts
		// with a comma.
		int i = 0;
		StringBuffer rowBuffer = new StringBuffer();
		rowBuffer.append("[");

		// In the all-tags view, each used tag becomes a Group row, sorted case-insensitively (for
		// example "alpha", "Beta", "gamma"), and only untagged schedules follow. Tagged schedules
		// are reached by opening their group.
		if (TAG_ALL.equals(tag)) {
			/*
			 * get all tag from resource schedule map, and as children of
			 * folders
			 */
			List<String> sortTags = new ArrayList<String>();
			sortTags.addAll(usedTags);
			Comparator<String> compareLower = new Comparator<String>() {

				@Override
				public int compare(String o1, String o2) {
					return o1.toLowerCase().compareTo(o2.toLowerCase());
				}

			};
			Collections.sort(sortTags, compareLower);

			for (String group : sortTags) {
				group = Utils.forJSON(group);
				if ((i != 0)) {
					rowBuffer.append(",");
				}
				i++;
				rowBuffer.append("{\"title\":\"" + group + "\",");
				rowBuffer.append("\"type\":\"Group\",");
				rowBuffer.append("\"visibility\":\"" + visibility + "\",");
				rowBuffer.append("\"tag\":\"" + group + "\",");
				rowBuffer.append("\"show\":\"" + Utils.forJSON(show) + "\"}");
			}

			// With no untagged schedules, the array closes right after the group rows.
			if (unTaggedmembers.isEmpty()) {
				rowBuffer.append("]");
				sendResponse(rowBuffer.toString(), "application/json", response);
				return;
			}
			members = unTaggedmembers;
		}
		//
		// sort bean
		//
		Collections.sort(members, new Comparator<IndividualResourceBean>() {

			@Override
			public int compare(IndividualResourceBean b1,
					IndividualResourceBean b2) {

				// Rows are ordered by the raw title ignoring case, while the row text shows
				// getTitle4UI.
				return b1.getTitle().compareToIgnoreCase(
						b2.getTitle());
			}

		});

		Iterator<IndividualResourceBean> iter = members.iterator();

		while (iter.hasNext()) {
			IndividualResourceBean individualResourceBean = iter.next();

			int resourceID = individualResourceBean.getIndex();
			ScheduleBean scheduleBean = null;
			// A schedule that fails to load is logged and skipped before any comma or counter
			// change, so the separators still line up.
			try {
				scheduleBean = model2.getSchedule(resourceID);
			} catch (Exception e) {
				scheduleLogger.error(SGSMessages.getString(
						"Explorer_loadReportDef_catch_exception",
						new String[] {individualResourceBean.getTitle4UI(),
								resourceID + "" }), e);
				continue;
			}

			if ((i != 0)) {
				rowBuffer.append(",");
			}
			i++;

			rowBuffer.append("{");
			rowBuffer.append("\"title\":\""
					+ Utils.forJSON(individualResourceBean.getTitle4UI()) + "\",");
			rowBuffer.append("\"type\":\""
					+ individualResourceBean.getType() + "\",");
			rowBuffer.append("\"index\":\"" + resourceID + "\",");
			rowBuffer.append("\"description\":\""
					+ Utils.forJSON(individualResourceBean.getDescription4UI())
					+ "\",");

			String userURI = individualResourceBean.getCreator();
			String userName = null;
			// A found account supplies the display name; otherwise the URI fallback below is used.
			UserAccountBean user = AuthenticationUtil.getUserAccount(
					userURI, request.getServletContext());
			if (user != null) {
				userName = user.getName();
			}

			/**
			 * For special URI, get last string as its owner name. For ex: get
			 * "ACCESS" from http://xxx/all_users/ACCESS
			 */
			String decodedUserURI = URLDecoder.decode(userURI, "UTF-8");//$NON-NLS-1$
			if (userName == null) {
				userName = decodedUserURI.substring(decodedUserURI
						.lastIndexOf("/") + 1);
			}
			// Functional users are shown under a localized label and get no owneruri field.
			// Everyone else gets both name and URI, HTML-encoded and then JSON-escaped.
			if (user != null && user.isFunctionalUser()) {
				rowBuffer
						.append("\"owner\":\""
								+ Utils.encodeForHTML(SGSMessages
										.getClientString("FunctionalUser",
												request)) + "\",");
			} else {
				rowBuffer.append("\"owner\":\""
						+ Utils.forJSON(Utils.encodeForHTML(userName))
						+ "\",");
				rowBuffer.append("\"owneruri\":\""
						+ Utils.forJSON(Utils.encodeForHTML(userURI))
						+ "\",");
			}

			// Schedule details are added only when the store returned a schedule.
			if (scheduleBean != null) {
				boolean modifiable = com.ibm.team.integration.reporting.model.utils.Utils
						.checkModifiableResource(userURL, scheduleBean, request,
								null);
				boolean deleteable = com.ibm.team.integration.reporting.model.utils.Utils
						.checkModifiableResource(userURL, scheduleBean,
								request, null, true);

				// The report shown as referrer is the one named by the first export entry; its
				// title is localized to the request locale before use.
				ReportDefinitionBean reportBean = getReportDefinition(scheduleBean
						.getExportDatas().get(0).getReportIdentifier());
				String reportName = null;
				if (reportBean != null) {
					reportBean.setLocale(request.getLocale().toLanguageTag());
					reportName = Utils.forJSON(reportBean.getTitle4UI());
				}
				String nextRun = null;
				// A next run date is shown only for an active schedule whose report was found; in
				// every other case the localized expired label is used.
				if (ScheduleBean.SCHEDULE_STATUS.ACTIVE.toString().equals(
						scheduleBean.getStatus()) && reportBean != null) {
					nextRun = getDateForUI(scheduleBean.getNextRun());
				} else {
					nextRun = SGSMessages.getClientString(
							"WebUI_Schedule_Status_Expired", request.getLocale());
				}

				// The frequency selects a message key with all whitespace removed, for example
				// "Every Week" gives "WebUI_Schedule_Frequency_EveryWeek".
				rowBuffer.append("\"frequency\":\"" + SGSMessages.getClientString(
						"WebUI_Schedule_Frequency_" + scheduleBean.getFrequency().replaceAll("\\s+","")
						, request.getLocale()) + "\",");

				rowBuffer.append("\"nextRun\":\"" + nextRun + "\",");
				rowBuffer.append("\"visibility\":\"" + scheduleBean.getComputedVisibility() + "\",");
				rowBuffer.append("\"modifiable\":\"" + modifiable + "\",");

				rowBuffer.append("\"referrer\":\"" + ((reportName != null) ? reportName : "") + "\",");
				rowBuffer.append("\"deleteable\":\"" + deleteable + "\",");
				// isGuestUser falls back to "false" when the request carries no account; it is the
				// last field, so it has no trailing comma.
				if(userAccount != null) {
					rowBuffer.append("\"isGuestUser\":\"" + userAccount.isGuestUser() + "\"");
				} else {
					rowBuffer.append("\"isGuestUser\":\"false\"");
				}
			}
			rowBuffer.append("}");

		}
		rowBuffer.append("]");

		sendResponse(rowBuffer.toString(), "application/json", response);
	}

	/**
	 * Writes every schedule tag as a JSON string array in natural String order, which is
	 * case-sensitive, so "Zeta" comes before "alpha". Any failure is logged and only status 420 is
	 * set, with no body written.
	 */
	public static void getScheduleTags(ITDBResourceStore model2,
			HttpServletRequest request, HttpServletResponse response) {
		Set<String> tags = null;
		try {
			tags = model2.getAllScheduleTags();
			List<String> sortedTags = new ArrayList<String>();
			sortedTags.addAll(tags);
			Collections.sort(sortedTags);

			StringBuffer tagsBuffer = new StringBuffer();
			tagsBuffer.append("[");
			int i = 0;
			for (String tag : sortedTags) {
				if ((i != 0))
					tagsBuffer.append(",");
				i++;
				tagsBuffer.append("\"" + Utils.forJSON(tag) + "\"");
			}
			tagsBuffer.append("]");
			sendResponse(tagsBuffer.toString(), "application/json", response);
		} catch (Exception e) {
			scheduleLogger.error(e);
			response.setStatus(420);
		}
	}

	/**
	 * Takes the same "model2" store attribute as getTableRows and hands it to the static writer.
	 */
	protected void getTags(HttpServletRequest request,
			HttpServletResponse response) {
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext()
				.getAttribute("model2");
		getScheduleTags(model2, request, response);
	}

	/**
	 * Content-Length is the UTF-8 byte count, not the character count (for example "é" counts as
	 * 2), so the body must be written in the same encoding to match it.
	 */
	private static void sendResponse(String content, String contentType,
			HttpServletResponse response) throws UnsupportedEncodingException,
			IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType(contentType);
		response.setCharacterEncoding("UTF-8");//$NON-NLS-1$
		response.setHeader("Content-Length",//$NON-NLS-1$
				String.valueOf(content.getBytes("UTF-8").length));//$NON-NLS-1$

		Writer writer = new OutputStreamWriter(response.getOutputStream(),
				"UTF-8");//$NON-NLS-1$
		try {
			writer.write(content);
		} finally {
			try {
				// Closing flushes the writer; a failure on close is ignored.
				writer.close();
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * These tree actions are not offered by this servlet; each of them throws
	 * UnsupportedOperationException.
	 */
	protected void tagSelected(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		throw new UnsupportedOperationException();
	}

	protected void untagSelected(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		throw new UnsupportedOperationException();
	}

	protected void deleteTagAllSchedules(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		throw new UnsupportedOperationException();
	}

	protected void showAddSchedule(HttpServletRequest request,
			HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Parses a date in the format parseMSTZFormattedDate reads and reformats it as ISO 8601; a bad
	 * value throws ParseException out of getTableRows.
	 */
	private String getDateForUI(String date) throws ParseException {
		return ScheduleUtils.getSDFISO8601().format(
				ScheduleUtils.parseMSTZFormattedDate(date));
	}
}
