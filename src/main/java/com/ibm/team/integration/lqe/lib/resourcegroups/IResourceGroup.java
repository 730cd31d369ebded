package com.ibm.team.integration.lqe.lib.resourcegroups;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Read view of a resource group. The permission parent drives access computation, and the UI
 * parent drives the tree shown to users.
 */
public interface IResourceGroup {
	
	/**
	 * Unique identifier for this Resource Group
	 */
	public String getGroupId();

	/**
	 * Permission parent Id
	 * This Id is only used for computing permissions
	 * @return the permission parent Id, may be <code>null</code>
	 */
	public String getPermissionParentId();

	/**
	 * UI parent Id
	 * This is to used for building up tree representation in the UI
	 * @return the UI parent Id, may be <code>null</code>
	 */
	public String getParentId();
	
	/**
	 * An optional reference to an ACL group to use when retrieving data.
	 */
	public String getAclId();
	
	/**
	 * This is the display label for the Resource Group.
	 */
	public String getLabel();
	
	/**
	 * This a description for the Resource Group.
	 * 
	 * @return the Resource Group description; may be <code>null</code>
	 */
	public String getDescription();
	
	/**
	 * This is the group's type
	 */
	public ResourceGroupType getGroupType();
	
	/**
	 * Serialises the group. BasicResourceGroup writes optional fields only when they are non-null.
	 */
	public JSONObject toJSON() throws JSONException, ResourceGroupException;

}
