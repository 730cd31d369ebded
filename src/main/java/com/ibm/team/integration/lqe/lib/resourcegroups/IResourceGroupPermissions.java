package com.ibm.team.integration.lqe.lib.resourcegroups;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Access rights of one resource group: allowed users and user groups, whether rights are
 * inherited, and a version stamp.
 */
public interface IResourceGroupPermissions {
	
	/**
	 * Return a version stamp for the resource permissions.
	 */
	public long getVersion(); 
	
	/**
	 * If <code>true</code> then permissions can be inherited 
	 */
	public boolean getInheritPermissions();

	/**
	 * 
	 * @return the users, keyed by id, that are authorized to access the resource group
	 */
	public Map<String, IUser>  getAuthorizedUsers();

	/**
	 * 
	 * @return the set of ids of user groups that are authorized to access the resource group
	 */
	public Set<String> getAuthorizedUserGroupIDs();

	/**
	 * The JSON form depends on the given locale.
	 */
	public JSONObject toJSON(Locale locale) throws JSONException;

}
