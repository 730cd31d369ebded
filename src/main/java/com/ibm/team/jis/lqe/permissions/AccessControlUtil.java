package com.ibm.team.jis.lqe.permissions;

import com.ibm.team.integration.lqe.lib.acsync.accesscontext.ITrsAccessState;
import com.ibm.team.integration.lqe.lib.httpclient.util.UriUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class AccessControlUtil {
	public static final String STATUS = "status";
	public static final String DETAILS = "details";

	/**
	 * Create the ACL status for a data source.
	 *
	 * @param trsUrl
	 * 			  The data source URL.
	 * @param nodeId
	 * 			  The id of the node the access contexts were synchronized on.
	 * @param rootUrl
	 *            The URL of the Lifecycle Query Engine root context.
	 * @param trsState
	 * 			  The TRS state object.
	 * @param locale
	 *            Locale to use when generating client strings in the returned
	 *            message.
	 * @throws JSONException
	 */
	public static JSONObject getAccessControlStatus(String trsUrl, String nodeId, String rootUrl,
			ITrsAccessState trsState, Locale locale) throws JSONException {

		JSONObject json = new JSONObject();

		// Without a TRS state the status is "unknown" and no DETAILS key is written.
		if (trsState == null) {
			json.put(STATUS, "unknown"); //$NON-NLS-1$
		} else if (trsState.getAccessContextListError() != null) {
			json.put(STATUS, "failed"); //$NON-NLS-1$

			String details =
					Messages.getClientString(
							"AccessControlUtil.aclError", //$NON-NLS-1$
							locale);
			json.put(DETAILS, details);
		} else {
			long errorCount = trsState.getAccessErrorsCount();
			// A successful status carries no DETAILS key.
			if (errorCount == 0) {
				json.put(STATUS, "success"); //$NON-NLS-1$
			} else {
				json.put(STATUS, "failed"); //$NON-NLS-1$

				// The singular message applies only to a count of exactly one.
				String detailsText =
						MessageFormat.format(
							Messages.getClientString(
								errorCount == 1 ?
									"AccessControlUtil.contextError.single" : //$NON-NLS-1$
														"AccessControlUtil.contextError", //$NON-NLS-1$
														locale),
										Long.valueOf(errorCount));

				// Details become an HTML link to the data source details page under rootUrl for
				// this TRS and node, with the count message as the link text.
				String detailsHtml =
						new StringBuilder("<a class='important-link' href='") //$NON-NLS-1$
						.append(rootUrl)
						.append("/web/admin/data-source-details?url=").append(UriUtil.encode(trsUrl)) //$NON-NLS-1$
						.append("&nodeId=").append(nodeId) //$NON-NLS-1$
						.append("'>").append(detailsText).append("</a>") //$NON-NLS-1$ //$NON-NLS-2$
							.toString();
				json.put(DETAILS, detailsHtml);
			}
		}

		return json;
	}

}
