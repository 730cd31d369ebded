/*
 * Shared string keys and fixed objects for resource groups: JSON property names used by
 * serialization, key-value store type and parameter names, ids of built-in groups, and default
 * permission objects. Everything is static and final, and the group and permission objects are
 * created once when the class loads.
 */
package com.ibm.team.integration.lqe.lib.resourcegroups;

public class RGConstants {

	public static final String JSON_KEY_RESOURCE_GROUP_ID = "resourceGroupID"; //$NON-NLS-1$	
	public static final String JSON_KEY_INHERIT_PERMISSIONS = "inheritPermissions"; //$NON-NLS-1$
	public static final String JSON_KEY_AUTHORIZED_USERS = "authorizedUsers"; //$NON-NLS-1$		
	public static final String JSON_KEY_AUTHORIZED_USER_GROUP_IDS = "authorizedUserGroupIDs"; //$NON-NLS-1$
	public static final String JSON_KEY_PERMISSIONS = "permissions"; //$NON-NLS-1$
	public static final String JSON_KEY_LABEL = "label";
	public static final String JSON_KEY_DESCRIPTION = "description";
	public static final String JSON_KEY_TYPE = "type";
	/**
	 * The permission parent is stored under "parentGroupID" and the UI parent under the separate
	 * "uiParentGroupID". BasicResourceGroup reads and writes both keys, so swapping the constants
	 * would exchange the two parents in stored data.
	 */
	public static final String JSON_KEY_PERMISSION_PARENT_GROUP_ID = "parentGroupID"; //$NON-NLS-1$
	public static final String JSON_KEY_ACL_ID = "aclID"; //$NON-NLS-1$
	public static final String JSON_KEY_GROUP_HREF = "group-href";
	public static final String JSON_KEY_PARENT_GROUP_ID = "uiParentGroupID"; //$NON-NLS-1$
	public static final String JSON_KEY_PERM_HREF = "permissions-href"; //$NON-NLS-1$
	public static final String JSON_KEY_PERM_ETAG = "permissions-etag"; //$NON-NLS-1$
	public static final String JSON_KEY_CHILDREN = "children"; //$NON-NLS-1$
	public static final String JSON_KEY_IDENTIFIER = "identifier"; //$NON-NLS-1$
	public static final String JSON_KEY_ITEMS = "items"; //$NON-NLS-1$
	public static final String JSON_KEY_PROVIDER_GROUPS = "providerGroups"; //$NON-NLS-1$
	public static final String JSON_KEY_PROVIDER_TYPE = "providerType"; //$NON-NLS-1$

	/**
	 * Names used for resource groups and for their permissions as record types and parameters in
	 * the key-value store.
	 */
	public static final String KVSTORE_PARAM_RG_ID = "resource_group_id";
	public static final String KVSTORE_TYPE_RG = "resource_group";
	public static final String KVSTORE_TYPE_RGP = "resource_group_permissions";

	public static final String ROOT_GROUP_ID = "x-lqe:root-resource-group".intern(); //$NON-NLS-1$
	public static final String DEFAULT_INDEX_GROUP_ID = "x-lqe:default-index-resource-group".intern(); //$NON-NLS-1$
	public static final String DEFAULT_INDEX_GROUP_LABEL = "LQE Index"; //$NON-NLS-1$
	public static final String VOCABULARIES_GROUP_ID = "http://jazz.net/ns/lqe#Vocabulary"; //$NON-NLS-1$
	/**
	 * A built-in group whose permission parent and UI parent are both the default index group,
	 * with no ACL, an empty label and description, and the DATASOURCE type.
	 * AUTHENTICATED_USERS_GROUP below is built the same way.
	 */
	public static final IResourceGroup VOCABULARIES_GROUP = new BasicResourceGroup( VOCABULARIES_GROUP_ID, DEFAULT_INDEX_GROUP_ID, null, "", "", ResourceGroupType.DATASOURCE ); //$NON-NLS-1$
	public static final String AUTHENTICATED_USERS_GROUP_ID = "http://jazz.net/ns/jrs#AuthenticatedUsers"; //$NON-NLS-1$
	public static final IResourceGroup AUTHENTICATED_USERS_GROUP = new BasicResourceGroup( AUTHENTICATED_USERS_GROUP_ID, DEFAULT_INDEX_GROUP_ID, null, "", "", ResourceGroupType.DATASOURCE ); //$NON-NLS-1$

	/**
	 * The three defaults differ only in the first constructor argument: root and index pass false,
	 * and plain resource groups pass true. All three pass null for both collections and 0 for the
	 * version.
	 */
	public static final IResourceGroupPermissions DEFAULT_ROOT_PERMISSIONS = new ResourceGroupPermissions( false, null, null, 0 );
	public static final IResourceGroupPermissions DEFAULT_INDEX_PERMISSIONS = new ResourceGroupPermissions( false, null, null, 0 );
	public static final IResourceGroupPermissions DEFAULT_RESOURCE_GROUP_PERMISSIONS = new ResourceGroupPermissions( true, null, null, 0 );

}
