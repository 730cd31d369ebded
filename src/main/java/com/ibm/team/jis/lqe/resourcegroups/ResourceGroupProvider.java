package com.ibm.team.jis.lqe.resourcegroups;

import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupProviderException;

import java.util.HashMap;
import java.util.Map;

/**
 * This {@link IResourceGroupProvider} supports querying of the existing Admin UI resource information residing 
 * in LQE per the definition of the {@link IResourceGroupProvider} interface.
 * <p>
 * This particular provider is just a composite for the two individual resource group providers shipped with LQE.
 */
public class ResourceGroupProvider implements IResourceGroupProvider {
	// The group provider that provides groups from datasources
	private final DataSourceRGProvider dataSourceRGProvider;
	// The group provider that provides AccessContext groups
	private final AccessContextRGProvider accessContextRGProvider;
	
	/**
	 * Creates a new composite provider with the specified providers
	 * @param dataSourceRGProvider the DataSourceRGProvider
	 * @param accessContextRGProvider the AccessContextRGProvider
	 */
	public ResourceGroupProvider(DataSourceRGProvider dataSourceRGProvider, AccessContextRGProvider accessContextRGProvider) {
		// Neither provider is checked for null. A null provider fails on the first lookup, not
		// here.
		this.dataSourceRGProvider = dataSourceRGProvider;
		this.accessContextRGProvider = accessContextRGProvider;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider#getResourceGroups(boolean)
	 */
	@Override
	public Map<String, IResourceGroup> getResourceGroups(boolean allowCached) throws ResourceGroupProviderException {
		// Each call returns a new map. Access-context groups are added last, so when both
		// providers return the same id, the access-context group wins.
		Map<String, IResourceGroup> groups = new HashMap<String, IResourceGroup>();
		groups.putAll(dataSourceRGProvider.getResourceGroups(allowCached));
		groups.putAll(accessContextRGProvider.getResourceGroups(allowCached));
		return groups;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider#getChildGroups(java.lang.String, boolean)
	 */
	@Override
	public Map<String, IResourceGroup> getChildGroups(String parentId,
			boolean allowCached) throws ResourceGroupProviderException {
		Map<String, IResourceGroup> childGroups = new HashMap<String, IResourceGroup>();
		// Same merge order as getResourceGroups: on a duplicate id, the access-context group
		// replaces the datasource group.
		childGroups.putAll(dataSourceRGProvider.getChildGroups(parentId, allowCached));
		childGroups.putAll(accessContextRGProvider.getChildGroups(parentId, allowCached));
		return childGroups;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider#getAclGroups(java.lang.String, boolean)
	 */
	@Override
	public Map<String, IResourceGroup> getAclGroups(String aclId,
			boolean allowCached) throws ResourceGroupProviderException {
		// Same merge order: on a duplicate id, the access-context group replaces the datasource
		// group.
		Map<String, IResourceGroup> childGroups = new HashMap<String, IResourceGroup>();
		childGroups.putAll(dataSourceRGProvider.getAclGroups(aclId, allowCached));
		childGroups.putAll(accessContextRGProvider.getAclGroups(aclId, allowCached));
		return childGroups;
	}
}
