/*
 * Describes one recorded access error: its URL, context name, description, timestamp, and a JSON
 * form.
 */
package com.ibm.team.integration.lqe.lib.acsync.accesscontext;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public interface IAccessError {

	String getUrl();

	String getContextName();

	String getDescription();

	Long getTimestamp();

	JSONObject toJson() throws JSONException;

}
