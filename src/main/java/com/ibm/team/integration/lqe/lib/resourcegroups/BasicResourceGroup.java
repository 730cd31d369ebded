/*
 * Mutable holder of the fields every resource group exposes, with conversion to and from JSON
 * using the RGConstants keys. toJSON writes only non-null fields, and writes the type by its enum
 * name, which is the form the JSON constructor parses, so a group survives a round trip. Equality
 * is checked against any IResourceGroup through its getters, so a subclass that overrides a getter
 * is compared by the overridden value.
 */
package com.ibm.team.integration.lqe.lib.resourcegroups;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class BasicResourceGroup implements IResourceGroup {

	private String groupId = null;
	private String permissionParentId = null;
	private String parentId = null;
	private String aclId = null;
	private String label = null;
	private String description = null;
	private ResourceGroupType type = null;

	/**
	 * A single parent id fills both the permission parent and the UI parent; callers can set them
	 * apart afterwards with the setters.
	 */
	public BasicResourceGroup( String groupId, String parentId, String aclGroupId, String label, String description, ResourceGroupType type ) {
		this.setGroupId( groupId );
		this.setPermissionParentId(parentId);
		this.setParentId(parentId);
		this.setAclId( aclGroupId );
		this.setLabel(label);
		this.setDescription( description );
		this.setGroupType(type);
	}

	public BasicResourceGroup( JSONObject json ) throws JSONException {
		if( json == null )
			throw new IllegalArgumentException("json must not be null");
		// The group id is read unconditionally, while every other field stays null when its key is
		// missing.
		this.setGroupId( json.getString( RGConstants.JSON_KEY_RESOURCE_GROUP_ID ) );
		if( json.containsKey( RGConstants.JSON_KEY_PERMISSION_PARENT_GROUP_ID ) )
			this.setPermissionParentId( json.getString( RGConstants.JSON_KEY_PERMISSION_PARENT_GROUP_ID ) );
		if( json.containsKey( RGConstants.JSON_KEY_PARENT_GROUP_ID ) )
			this.setParentId( json.getString( RGConstants.JSON_KEY_PARENT_GROUP_ID ) );
		if( json.containsKey( RGConstants.JSON_KEY_ACL_ID ) )
			this.setAclId( json.getString( RGConstants.JSON_KEY_ACL_ID ) );
		if( json.containsKey( RGConstants.JSON_KEY_LABEL ) )
			this.setLabel( json.getString( RGConstants.JSON_KEY_LABEL ) );
		if( json.containsKey( RGConstants.JSON_KEY_DESCRIPTION ) )
			this.setDescription( json.getString( RGConstants.JSON_KEY_DESCRIPTION ) );
		// The stored name must match a ResourceGroupType constant exactly, since Enum.valueOf
		// throws IllegalArgumentException otherwise.
		if( json.containsKey( RGConstants.JSON_KEY_TYPE ) )
			this.setGroupType( ResourceGroupType.valueOf(json.getString( RGConstants.JSON_KEY_TYPE ) ) );
	}
	
	@Override
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public String getPermissionParentId() {
		return permissionParentId;
	}

	@Override
	public String getParentId() {
		return parentId;
	}

	public void setPermissionParentId(String parentId) {
		this.permissionParentId = parentId;
	}

	public void setParentId(String uiParentId) {
		this.parentId = uiParentId;
	}

	@Override
	public String getAclId() {
		return aclId;
	}

	public void setAclId(String aclGroupId) {
		this.aclId = aclGroupId;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public ResourceGroupType getGroupType() {
		return type;
	}

	public void setGroupType(ResourceGroupType type) {
		this.type = type;
	}

	@Override
	public JSONObject toJSON() throws JSONException, ResourceGroupException {
		// Null fields are left out instead of being written as JSON null, so the missing keys map
		// back to null on reading.
		final JSONObject json = new JSONObject();
		json.put( RGConstants.JSON_KEY_RESOURCE_GROUP_ID, this.getGroupId() );
		if( this.getPermissionParentId() != null )
			json.put( RGConstants.JSON_KEY_PERMISSION_PARENT_GROUP_ID, this.getPermissionParentId() );
		if( this.getParentId() != null )
			json.put( RGConstants.JSON_KEY_PARENT_GROUP_ID, this.getParentId() );
		if( this.getAclId() != null )
			json.put( RGConstants.JSON_KEY_ACL_ID, this.getAclId() );
		if( this.getLabel() != null )
			json.put( RGConstants.JSON_KEY_LABEL, this.getLabel() );
		if( this.getDescription() != null )
			json.put( RGConstants.JSON_KEY_DESCRIPTION, this.getDescription() );
		if( this.getGroupType() != null )
			json.put( RGConstants.JSON_KEY_TYPE, this.getGroupType().name() );
		
		return json;
	}
	
	/**
	 * Hashes the group id, permission parent, label, description and type, and leaves out the UI
	 * parent and ACL id. This stays consistent with equals, since groups that equals accepts still
	 * agree on every hashed field. Assumes a non-null group id.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ this.getGroupId().hashCode();
		result = prime
				* result
				+ ((this.getPermissionParentId() == null) ? 0 : this.getPermissionParentId().hashCode());
		result = prime * result
				+ ((this.getLabel() == null) ? 0 : this.getLabel().hashCode());
		result = prime
				* result
				+ ((this.getDescription() == null) ? 0 : this.getDescription().hashCode());
		result = prime
				* result
				+ ((this.getGroupType() == null) ? 0 : this.getGroupType().hashCode());
		return result;
	}
	
	/**
	 * Compares group id, permission parent, UI parent, label, description and type, treating two
	 * nulls as equal; the ACL id is not compared. For example, two groups that differ only in ACL
	 * id are equal. Subclass fields such as a context id are not compared either.
	 */
	@Override
	public boolean equals(Object obj) {
		if( this == obj )
            return true;
		if( obj == null )
			return false;
		if( !( obj instanceof IResourceGroup ) )
			return false;
		IResourceGroup other = (IResourceGroup) obj;	
		if( !this.getGroupId().equals( other.getGroupId() ) )
			return false;
		if( this.getPermissionParentId() == null && other.getPermissionParentId() != null )
			return false;
		if( this.getPermissionParentId() != null && other.getPermissionParentId() == null )
			return false;
		if( this.getPermissionParentId() != null && !this.getPermissionParentId().equals(other.getPermissionParentId()) )
			return false;
		if( this.getParentId() == null && other.getParentId() != null )
			return false;
		if( this.getParentId() != null && other.getParentId() == null )
			return false;
		if( this.getParentId() != null && !this.getParentId().equals(other.getParentId()) )
			return false;
		if( this.getLabel() == null && other.getLabel() != null )
			return false;
		if( this.getLabel() != null && other.getLabel() == null )
			return false;
		if( this.getLabel() != null && !this.getLabel().equals(other.getLabel()) )
			return false;
		if( this.getDescription() == null && other.getDescription() != null )
			return false;
		if( this.getDescription() != null && other.getDescription() == null )
			return false;
		if( this.getDescription() != null && !this.getDescription().equals(other.getDescription()) )
			return false;
		if( this.getGroupType() == null && other.getGroupType() != null )
			return false;
		if( this.getGroupType() != null && other.getGroupType() == null )
			return false;
		if( this.getGroupType() != null && !this.getGroupType().equals(other.getGroupType()) )
			return false;
		return true;
	}

}
