/*
 * Builds a fixed three-level resource group tree on every call: a ROOT group with no parent, the
 * default INDEX group under it, and one DATASOURCE group per TRS description, each with the
 * default index group as its parent. The data sources are read from DataSources either through its
 * cache or straight from storage. Child lookups rebuild the whole tree and filter by parent id,
 * and ACL lookups always return an empty map.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.ibm.team.integration.lqe.lib.resourcegroups.BasicResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGConstants;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupProviderException;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupType;
import com.ibm.team.jis.lqe.indexer.DataSources;
import com.ibm.team.jis.lqe.indexer.TrsDescription;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides the root group, the default index group below it and one group per registered data
 * source (its id is the TRS URL) below the index group.
 */
public class DataSourceRGProvider implements IResourceGroupProvider {

    private final DataSources dataSources;

    public DataSourceRGProvider(DataSources dataSources) {
        if (dataSources == null) {
            throw new IllegalArgumentException("dataSources must not be null"); //$NON-NLS-1$
        }
        this.dataSources = dataSources;
    }

    /**
     * @param allowCached true to read the data sources through the reader's cache, false to read
     *            the store itself
     */
    @Override
    public Map<String, IResourceGroup> getResourceGroups(boolean allowCached) throws ResourceGroupProviderException {
        Map<String, IResourceGroup> groups = new HashMap<String, IResourceGroup>();
        // The root and index groups are added before any data source, so they are present even
        // when no data sources are registered or a read fails later.
        groups.put(RGConstants.ROOT_GROUP_ID, new BasicResourceGroup(RGConstants.ROOT_GROUP_ID, null, null, null, null,
                ResourceGroupType.ROOT));
        groups.put(RGConstants.DEFAULT_INDEX_GROUP_ID, new BasicResourceGroup(RGConstants.DEFAULT_INDEX_GROUP_ID,
                RGConstants.ROOT_GROUP_ID, null, RGConstants.DEFAULT_INDEX_GROUP_LABEL, null, ResourceGroupType.INDEX));
        Map<String, TrsDescription> descriptions;
        try {
            // An IOException from either source becomes ResourceGroupProviderException and no
            // partial map is returned.
            descriptions = allowCached ? dataSources.getTrsDescriptions() : dataSources.getTrsDescriptionsFromStorage();
        } catch (IOException e) {
            throw new ResourceGroupProviderException(e);
        }
        for (TrsDescription desc : descriptions.values()) {
            // The group id is the TRS URL, so two descriptions with the same URL leave only the
            // one visited last.
            groups.put(desc.getUrl(), new BasicResourceGroup(desc.getUrl(), RGConstants.DEFAULT_INDEX_GROUP_ID, null,
                    desc.getLabel(), desc.getDescription(), ResourceGroupType.DATASOURCE));
        }
        return groups;
    }

    @Override
    public Map<String, IResourceGroup> getChildGroups(String parentId, boolean allowCached) throws ResourceGroupProviderException {
        Map<String, IResourceGroup> children = new HashMap<String, IResourceGroup>();
        for (IResourceGroup g : getResourceGroups(allowCached).values()) {
            // For example, asking for ROOT_GROUP_ID's children returns just the index group, and
            // asking for DEFAULT_INDEX_GROUP_ID's children returns every data source group; a null
            // parentId returns nothing.
            if (parentId != null && parentId.equals(g.getParentId())) {
                children.put(g.getGroupId(), g);
            }
        }
        return children;
    }

    /**
     * Data source groups belong to no access context list, so this is always empty.
     */
    @Override
    public Map<String, IResourceGroup> getAclGroups(String aclId, boolean allowCached) throws ResourceGroupProviderException {
        // A new map is returned on each call, so callers may modify it.
        return new HashMap<String, IResourceGroup>();
    }
}
