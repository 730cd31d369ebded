/*
 * Supplies access context groups to the resource group machinery by reading them from the cache
 * store. getResourceGroups finds every key matching the "%" pattern of AccessContextRGKey, parses
 * each UTF-8 JSON value into an AccessContextRG and indexes it by group id. getChildGroups and
 * getAclGroups both reload that full map and filter it on parent id or ACL id, so each call costs
 * a full store scan.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.resourcegroups.AccessContextRG;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupProviderException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Provides the access context groups that the {@link AccessContextListFetcher} keeps in the cache
 * store, each stored as JSON under its {@link AccessContextRGKey}.
 */
public class AccessContextRGProvider implements IResourceGroupProvider {

    private final IKVStoreReader<CacheStoreId> cacheReader;

    public AccessContextRGProvider(IKVStoreReader<CacheStoreId> cacheReader) {
        if (cacheReader == null) {
            throw new IllegalArgumentException("cacheReader must not be null"); //$NON-NLS-1$
        }
        this.cacheReader = cacheReader;
    }

    /**
     * @param allowCached true to read through the reader's cache, false to read the store itself
     */
    @Override
    public Map<String, IResourceGroup> getResourceGroups(boolean allowCached) throws ResourceGroupProviderException {
        // "%" renders the key of every access context group rather than one group.
        String pattern = new AccessContextRGKey("%").toString(); //$NON-NLS-1$
        List<KeyValuePair> kvps;
        try {
            // The cached path goes through the reader; the uncached path asks the reader's
            // underlying store directly with no further find arguments.
            kvps = allowCached ? cacheReader.find(pattern) : cacheReader.getKeyValueStore().find(pattern, null, null);
        } catch (KeyValueStoreException e) {
            throw new ResourceGroupProviderException(e);
        }
        Map<String, IResourceGroup> groups = new HashMap<String, IResourceGroup>();
        for (KeyValuePair kvp : kvps) {
            try {
                // One value that fails to parse aborts the whole call with
                // ResourceGroupProviderException instead of skipping that group.
                IResourceGroup group = new AccessContextRG(new JSONObject(new String(kvp.value, Consts.UTF_8)));
                // Groups are keyed by their own id from the JSON, not by the storage key, and a
                // later group with the same id replaces an earlier one.
                groups.put(group.getGroupId(), group);
            } catch (JSONException e) {
                throw new ResourceGroupProviderException(e);
            }
        }
        return groups;
    }

    @Override
    public Map<String, IResourceGroup> getChildGroups(String parentId, boolean allowCached) throws ResourceGroupProviderException {
        Map<String, IResourceGroup> children = new HashMap<String, IResourceGroup>();
        for (IResourceGroup g : getResourceGroups(allowCached).values()) {
            // A null parentId never matches, so it returns an empty map rather than the top-level
            // groups.
            if (parentId != null && parentId.equals(g.getParentId())) {
                children.put(g.getGroupId(), g);
            }
        }
        return children;
    }

    @Override
    public Map<String, IResourceGroup> getAclGroups(String aclId, boolean allowCached) throws ResourceGroupProviderException {
        Map<String, IResourceGroup> result = new HashMap<String, IResourceGroup>();
        for (IResourceGroup g : getResourceGroups(allowCached).values()) {
            // As with parents, a null aclId yields an empty map.
            if (aclId != null && aclId.equals(g.getAclId())) {
                result.put(g.getGroupId(), g);
            }
        }
        return result;
    }
}
