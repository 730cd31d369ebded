package com.ibm.team.integration.lqe.lib.resourcegroups;

import java.util.Map;
import java.util.Set;

/**
 * Permissions keyed by resource group id. Writes and deletes can throw
 * ResourceVersionConflictException. The delete version is a Long, described as optional, while
 * setPermissions requires a long. The useCache flags choose between cached and fresh reads.
 */
public interface IResourceGroupPermissionsStore {
	
	/**
	 * Obtain the permissions associated with a given a resource id.
	 * 
	 * @param resourceId    the id of the resource
	 * @return              the permissions associated with the resource id
	 * @throws ResourceNotFoundException
	 */
	public abstract IResourceGroupPermissions getPermissions(String resourceId,
			boolean useCache) throws ResourceNotFoundException, ResourceGroupException;

	/**
	 * Updates the current permissions associated with a given a resource group.
	 * 
	 * @param resourceGroupId the id of the resource group
	 * @return                the permissions associated with the resource group
	 */
	public abstract IResourceGroupPermissions setPermissions(String resourceGroupId,
			boolean inheritPermissions, Map<String, IUser> authorizedUsers, Set<String> authorizedUserGroupIDs, long version)
			throws ResourceVersionConflictException, ResourceGroupException;

	/**
	 * Deletes permissions for the resource id.
	 * @param resourceGroupId the id of the resource group
	 * @param version         an optional expected version of the permissions
	 */
	public abstract void deletePermissions(String resourceGroupId, Long version) 
			throws ResourceNotFoundException, ResourceVersionConflictException, ResourceGroupException;

	/**
	 * Removes a deleted user group from any permissions that it could have been used in.
	 * @param userGroupId the deleted user group id
	 */
	public abstract void removeUserGroupFromPermissions(String userGroupId) 
			throws ResourceVersionConflictException, ResourceGroupException;
	
	/**
	 * Removes deleted users from any permissions that they could have been used in.
	 * @param userId the deleted user id
	 */
	public abstract void removeUsersFromPermissions(String userId, Object amount) 
			throws ResourceVersionConflictException, ResourceGroupException;

	/**
	 * Obtain all permissions
	 * 
	 * @throws ResourceGroupException 
	 */
	public abstract Map<String, IResourceGroupPermissions> getAllPermissions( boolean useCache ) throws ResourceGroupException ;
	
	/**
	 * Obtain all permissions containing a given userGroupId
	 * 
	 * @param userGroupId
	 * @throws ResourceGroupException 
	 */
	public Map<String, IResourceGroupPermissions> findPermissionsByUserGroup(String userGroupId, boolean useCache) throws ResourceGroupException;

}
