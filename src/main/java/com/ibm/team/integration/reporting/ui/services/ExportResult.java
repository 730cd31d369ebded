/*
 * Servlet handlers that add or remove tags on export results kept in the store found under the
 * servlet context attribute "model2". Each handler first rejects requests with no user account
 * when authentication is enabled. It then checks every targeted result with
 * Utils.checkModifiableResource. If every check passes, the handler answers with
 * ResultExplorer.getResultTags. Otherwise it answers status 420 with an errMsg header naming the
 * refused titles and a fresh CSRF_KEY header. tagSelected and untagSelected work on explicit
 * selections, deleteTagAllResults on a visibility-filtered query, and getTableRows and getTags
 * throw UnsupportedOperationException.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.NonceList24;
import com.ibm.team.integration.reporting.model.beans.ExportResultBean;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportResult extends com.ibm.team.integration.reporting.model.services.ExportResult {

	private static final long serialVersionUID = 1L;

	private static final String PARAM_TAG = "tag";
	/**
	 * Sentinel value of the tag parameter that makes deleteTagAllResults remove every tag the
	 * store knows instead of one named tag.
	 */
	private static final String TAG_ALL = "__all__";
	private static final String PARAM_VISIBILITY = "visibility";
	private static final String VISIBILITY_MINE = "mine";
	private static final String VISIBILITY_PUBLIC = "public";
	private static final String VISIBILITY_PUBLIC_MINE = "public-mine";
	private static final String VISIBILITY_PRIVATE = "private";
	private static final String VISIBILITY_PRIVATE_MINE = "private-mine";
	private static final String VISIBILITY_ALL = "all";
	private static final String UNDEFINED = "undefined";

	/**
	 * Adds the comma-separated tags to each selected result the caller may modify, writing each
	 * one back as soon as it passes its check.
	 */
	protected void tagSelected(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext()
				.getAttribute("model2");
		UserAccountBean owner = HttpUtil.getUserAccountFromRequest(req);

		if (owner == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
			String exceptionMsg = ErrorMsgWithCode.getExceptionMsg("Authenication_Failed");
			exportResultLogger.trace(exceptionMsg);
			HttpServletErrHandler.unauthorizedUser(req, resp,
					ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
					ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", req), null);
			return;
		}
		// Owner may be null here only when authentication is disabled, since the check above
		// returns otherwise.
		String creator = HttpUtil.getUserURL(owner);

		Map<String, String[]> parms = req.getParameterMap();
		// Requires a tag parameter; only its first value is used, split on commas, so "red,blue"
		// yields the two tags red and blue.
		String tagStr = parms.get(PARAM_TAG)[0];

		List<String> tags = new ArrayList<>();
		for (String tag : tagStr.split(",")) {
			tags.add(tag);
		}

		// The tags are registered with the store before any result is checked, so they are added
		// even when every selected result is refused.
		resourceStore.addExportResultTags(tags);

		// update the resource with the new tags
		StringBuffer noModifyList = new StringBuffer();
		try {
			// Selections arrive as one comma-separated id string in the first value, e.g. "3,7"; a
			// non-numeric id makes parseInt throw, which the catch below turns into status 420.
			String[] idStrs = parms.get("selections");
			if (idStrs != null && idStrs.length != 0) {
				for (String idStr : idStrs[0].split(",")) {
					int id = Integer.parseInt(idStr);
					ExportResultBean exportResult = resourceStore.getExportResult(id);

					boolean isModifiable = Utils.checkModifiableResource(creator, exportResult, req, resp);

					// A refused result does not stop the loop: results before and after it are
					// still updated, and only the refused titles reach the error message.
					if (isModifiable) {
						// The language argument is passed as null here, unlike the removal paths,
						// which pass the request language.
						exportResult.addAndUpdateTags(tags, null);
						resourceStore.replaceExportResult(exportResult);
					} else {

						if (noModifyList.length() > 0) {
							noModifyList.append(", ");
						}
						String title = exportResult.getTitle4UI();
						noModifyList.append(title);
					}
				}

			}

			// An empty list of refused titles covers both full success and a missing selections
			// parameter, and both return the current tag list.
			if (noModifyList.length() == 0) {
				ResultExplorer.getResultTags(resourceStore, req, resp);
			} else {
				String errMsg = SGSMessages.getClientString("WebUI_Resource_No_Permission", req,
						new Object[] { noModifyList.toString() });
				// Rejection responses carry a newly generated CSRF nonce alongside the URI-encoded
				// message, e.g. "Report A, Report B" for two refused results.
				resp.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
				resp.setHeader("errMsg", Utils.encodeURIComponent(errMsg));
				resp.setStatus(420);
			}
		} catch (Exception e) {
			exportResultLogger.error(e.getMessage(), e);
			resp.setStatus(420);
		}
	}

	/**
	 * Mirror of tagSelected that removes the given tags from each selected, modifiable result,
	 * using the client's Accept-Language for the update.
	 */
	protected void untagSelected(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext()
				.getAttribute("model2");
		UserAccountBean owner = HttpUtil.getUserAccountFromRequest(req);

		if (owner == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
			String exceptionMsg = ErrorMsgWithCode.getExceptionMsg("Authenication_Failed");
			exportResultLogger.trace(exceptionMsg);
			HttpServletErrHandler.unauthorizedUser(req, resp,
					ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
					ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", req), null);
			return;
		}
		String creator = HttpUtil.getUserURL(owner);
		
		
		Map<String, String[]> parms = req.getParameterMap();
		String tagStr = parms.get(PARAM_TAG)[0];

		List<String> tags = new ArrayList<>();
		for (String tag : tagStr.split(",")) {
			tags.add(tag);
		}
		String lang = StringUtils.getLanguage(req.getHeader("Accept-Language"));

		// The store's export-result tags are invalidated before any result changes, so this
		// happens even if every selection is later refused.
		resourceStore.invalidateExportResultTags();

		// remove the tags from the selected resources
		StringBuffer noModifyList = new StringBuffer();
		try {
			String[] idStrs = parms.get("selections");
			if (idStrs != null && idStrs.length != 0) {
				for (String idStr : idStrs[0].split(",")) {
					int id = Integer.parseInt(idStr);
					ExportResultBean exportResult = resourceStore.getExportResult(id);
					
					boolean isModifiable = Utils.checkModifiableResource(creator, exportResult, req, resp);

					if (isModifiable) {
						
						exportResult.removeAndUpdateTags(tags, lang);
						resourceStore.replaceExportResult(exportResult);
					} else {

						if (noModifyList.length() > 0) {
							noModifyList.append(", ");
						}
						String title = exportResult.getTitle4UI();
						noModifyList.append(title);
					}
				}
			}

			if (noModifyList.length() == 0) {
				ResultExplorer.getResultTags(resourceStore, req, resp);
			} else {
				String errMsg = SGSMessages.getClientString("WebUI_Resource_No_Permission", req,
						new Object[] { noModifyList.toString() });
				resp.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
				resp.setHeader("errMsg", Utils.encodeURIComponent(errMsg));
				resp.setStatus(420);
			}
		} catch (Exception e) {
			exportResultLogger.error(e.getMessage(), e);
			resp.setStatus(420);
		}
	}

	/**
	 * Removes one tag, or every known tag, from all results matching the visibility filter;
	 * changes are written only when no shown result is refused.
	 */
	protected void deleteTagAllResults(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		ITDBResourceStore resourceStore = (ITDBResourceStore) getServletContext()
				.getAttribute("model2");
		
		UserAccountBean owner = HttpUtil.getUserAccountFromRequest(req);
		if (owner == null && AppConfiguration.getInstance().isAuthenticationEnabled()) {
			String exceptionMsg = ErrorMsgWithCode.getExceptionMsg("Authenication_Failed");
			exportResultLogger.trace(exceptionMsg);
			HttpServletErrHandler.unauthorizedUser(req, resp,
					ErrorMsgWithCode.getExceptionCode("Authenication_Failed"),
					ErrorMsgWithCode.getClientExceptionMsg("Authenication_Failed", req), null);
			return;
		}
		String creator = HttpUtil.getUserURL(owner);

				// need the whole list that requires modification. See if any
        // of the resources cannot be modified
		StringBuffer noModifyList = new StringBuffer();
		// Holders of either role count as administrators, which widens both the private-visibility
		// scope and the default visibility rule below.
		boolean userIsAdmin = req.isUserInRole("ReportManager") || req.isUserInRole("JazzAdmins");

		String tableName = null;
		String visibility = req.getParameter(PARAM_VISIBILITY);
		// Personal scopes, and private for non-administrators, narrow the query to the caller by
		// passing the creator URL as the first argument of getExportResultList. An administrator
		// asking for private keeps it null, and a missing, empty or "undefined" value becomes
		// "all".
		if ((VISIBILITY_PRIVATE.equals(visibility) && !userIsAdmin) ||
				VISIBILITY_MINE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility)
				|| VISIBILITY_PUBLIC_MINE.equals(visibility)) {
			tableName = creator;
		} else if (visibility == null || visibility.equals(UNDEFINED) || visibility.isEmpty()) {
			visibility = VISIBILITY_ALL;
		}
		
		String requestedVisibility = null;
		// Maps the filter to an exact visibility to match, e.g. "public-mine" gives
		// tableName=creator and requestedVisibility "public". Values such as "mine" and "all"
		// leave it null, which selects the general rule below.
		if (VISIBILITY_PRIVATE.equals(visibility) || VISIBILITY_PRIVATE_MINE.equals(visibility)) {
			requestedVisibility = VISIBILITY_PRIVATE;
		} else if (VISIBILITY_PUBLIC.equals(visibility) || VISIBILITY_PUBLIC_MINE.equals(visibility)) {
			requestedVisibility = VISIBILITY_PUBLIC;
		}

		try {
			Map<String, String[]> parms = req.getParameterMap();

			String tagStr = parms.get(PARAM_TAG)[0];
			List<String> tags;
			// For "__all__" the tag list is a copy of every stored tag and the query gets a null
			// tag. Any other value is taken as one tag and is not split on commas.
			if (tagStr.equals(TAG_ALL)) {
				tags = new ArrayList<>(resourceStore.getAllExportResultTags());
				tagStr = null;
			} else {
				tags = new ArrayList<>();
				tags.add(tagStr);
			}
			resourceStore.invalidateExportResultTags();

			String lang = StringUtils.getLanguage(req.getHeader("Accept-Language"));

			ListBean resultList = resourceStore.getExportResultList(tableName, tagStr);

			// need to modify the returned list to only include those entities
			// that are appropriate for the user to access
			ResourceBean[] list = resultList.getMembers();

			// the set of items that will be actually be modified if all the
			// resources can be updated. We'll do this check to see if we
			// can perform the action on all items if any one of them
			// would result in generating an exception.
			List<ExportResultBean> listMembersModifiable = new ArrayList<ExportResultBean>();

			for (ResourceBean member : list) {
				ExportResultBean r = (ExportResultBean) member;

				// Each list member is used only for its index; the full result is reloaded so
				// visibility and creator checks see the stored record.
				ExportResultBean fullResult = resourceStore.getExportResult(r.getIndex());
				boolean showResource = false;
				if (requestedVisibility == null) {
//        		  don't worry about unauthorized non-accessible resources
//        		  the algorithm is:
//        		  if the current user is a report manager, set show to true
//        		  (if anonymous, the user needs to be a report manager, so 
//        		   this check will work nicely for not authenticated users as well)
//        		  if the resource has visibility public, show it
//        		  if the authors match, show it
//        		  otherwise, show is false
					showResource = userIsAdmin || fullResult.getVisibility().equals(VISIBILITY_PUBLIC)
							|| creator.equals(fullResult.getCreator());
				} else {
					// With an explicit visibility, only results whose visibility equals it exactly
					// are considered, regardless of role or creator.
					showResource = fullResult.getVisibility().equals(requestedVisibility);
				}
				if (showResource) {
					// validate each resource that will be returned, make sure
					// the user
					// has permission to modify it.
					boolean isModifiable = Utils.checkModifiableResource(creator, fullResult, req, resp);

					// After the first refusal, later modifiable results are no longer collected,
					// since the collected list is discarded in that case anyway.
					if (isModifiable) {
						if (noModifyList.length() == 0) {
							listMembersModifiable.add(fullResult);
						}

					} else {
						if (noModifyList.length() > 0) {
							noModifyList.append(", ");
						}
						String title = fullResult.getTitle4UI();
						noModifyList.append(title);
					}

				}

			}

			// All-or-nothing: with three shown results where the second is refused, none are
			// changed and the 420 response names only the second.
			if (noModifyList.length() == 0) {
				for (ExportResultBean modifiableMember : listMembersModifiable) {
					modifiableMember.removeAndUpdateTags(tags, lang);
					resourceStore.replaceExportResult(modifiableMember);
				}
				ResultExplorer.getResultTags(resourceStore, req, resp);
				return;
			} else {
				String errMsg = SGSMessages.getClientString("WebUI_Resource_No_Permission", req,
						new Object[] { noModifyList.toString() });
				resp.addHeader("CSRF_KEY", NonceList24.generateCSRFNonce());
				resp.setHeader("errMsg", Utils.encodeURIComponent(errMsg));
				resp.setStatus(420);
				return;

			}

		} catch (Exception e) {
			exportResultLogger.error(e.getMessage(), e);
			resp.setStatus(420);
		}
	}
	
	protected void getTableRows(HttpServletRequest req, HttpServletResponse resp)
			throws UnsupportedEncodingException, IOException, SGGeneralException {

		// Always throws; these two operations are not served by this subclass.
		throw new UnsupportedOperationException();
	}
	
	protected void getTags(HttpServletRequest req, HttpServletResponse resp) {
		throw new UnsupportedOperationException();
	}
}
