package com.ibm.team.integration.lqe.lib.resourcegroups;

import java.util.Map;

/**
 * An Resource Group Provider encapsulates the ability to query for resource groups based on 
 * various criteria :
 * 	> group identifier
 *  > parent identifier
 *  > ACL identifier
 */
public interface IResourceGroupProvider {

	/**
	 * 
	 * @param refresh - if set to <code>true</code> then refresh collection of resource groups
	 * @return a map of resource group Uris to IResourceGroup
	 * @throws ResourceGroupProviderException
	 */
	public Map<String, IResourceGroup> getResourceGroups(boolean refresh) throws ResourceGroupProviderException;

	/**
	 * 
	 * @return a map of resource group Uris to IResourceGroup  
	 * @throws ResourceGroupProviderException
	 */
	public Map<String, IResourceGroup> getChildGroups(String parentId, boolean refresh) throws ResourceGroupProviderException;

	/**
	 * 
	 * @return a map of resource group Uris to IResourceGroup  
	 * @throws ResourceGroupProviderException
	 */
	public Map<String, IResourceGroup> getAclGroups(String aclId, boolean refresh)  throws ResourceGroupProviderException;


}
