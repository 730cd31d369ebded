package com.ibm.team.integration.lqe.lib.resourcegroups;

import org.apache.wink.json4j.JSONObject;

/**
 * A user identified by a non-null id, with its JSON form.
 */
public interface IUser {
	/**
	 * The ultimate ID of the user.
	 *
	 * @return Not <code>null</code>
	 */
	public abstract String getUserId();

	public abstract JSONObject getJSON();
}
