/*
 * Reads and writes resource group permissions in a key value store, with each group id mapped to
 * the string form of an RGPKey. Reads can go through the cached reader or directly to the store.
 * Writes always go to the store and use expected versions for optimistic concurrency, so stale
 * writes fail as version conflicts. The bulk removals first load every permission entry without
 * the cache, then build new JSON for each changed entry and submit it in one setAll call, checked
 * against the versions that were read. Each public operation reaches ensureState, either directly
 * or through getAllPermissions, and fails once the reader has shut down.
 */
package com.ibm.team.integration.lqe.lib.resourcegroups;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Implementation of IResourceGroupPermissionsStore backed by the key value store.
 * 
 *
 */
public class ResourceGroupPermissionsStore implements IResourceGroupPermissionsStore {

    private static final Log log = LogFactory.getLog(ResourceGroupPermissionsStore.class);

    /**
     * Taken from the reader, so direct reads and all writes go to the same store that the cached
     * reader reads from.
     */
    private final IKeyValueStore<ConfigStoreId> kvStore;
    private final IKVStoreReader<ConfigStoreId> kvStoreReader;

    public ResourceGroupPermissionsStore(IKVStoreReader<ConfigStoreId> kvStoreReader) {
        if (kvStoreReader == null) {
            throw new IllegalArgumentException("kvStoreReader must not be null");
        }
        this.kvStore = kvStoreReader.getKeyValueStore();
        this.kvStoreReader = kvStoreReader;
    }
    
    protected Log getLog() {
        return log;
    }
    
    /**
     * Called before any store access, so operations fail fast with IllegalStateException once the
     * reader has been shut down.
     */
    protected void ensureState() {
        if (this.kvStoreReader.isShutdown()) {
            throw new IllegalStateException("KVStore Reader Terminated");
        }        
    }
    
    @Override
    public IResourceGroupPermissions getPermissions(String resourceGroupId, boolean allowCache) throws ResourceNotFoundException, ResourceGroupException {
        if (resourceGroupId == null) {
            throw new IllegalArgumentException("resourceGroupId must not be null");
        }
        ensureState();
        
        IResourceGroupPermissions rgp = null;
        RGPKey rgpKey = new RGPKey(resourceGroupId);
        try {
            // When allowCache is true the entry is read through the reader. When it is false the
            // store is read directly, giving a version that is current enough for a following
            // write.
            KeyValuePair kvp = allowCache ? this.kvStoreReader.get(rgpKey.toString()) : this.kvStore.get(rgpKey.toString());
            rgp = new ResourceGroupPermissions(kvp.value, kvp.version);
        } catch (KeyValueStoreException e) {
            throw new ResourceGroupException(e);
        } catch (KeyNotFoundException e) {
            throw new ResourceNotFoundException(e);
        } catch (JSONException e) {
            throw new ResourceGroupException(e);
        }
        return rgp;
    }
    
    @Override
    public IResourceGroupPermissions setPermissions(String resourceGroupId, boolean inheritPermissions, Map<String, IUser> users, Set<String> groupIDs, long expectedVersion) throws ResourceVersionConflictException, ResourceGroupException {
        if (resourceGroupId == null) {
            throw new IllegalArgumentException("resourceGroupId must not be null");
        }
        ensureState();
        
        RGPKey rgpKey = new RGPKey(resourceGroupId);
        try {
            // The version 0 here is only used to build the object. It is replaced at the end with
            // whatever version the store returns.
            ResourceGroupPermissions rgp = new ResourceGroupPermissions(inheritPermissions, users, groupIDs, 0L);
            // The users are serialized without sorting because no locale is passed.
            byte[] value = rgp.toJSON(null).toString(false).getBytes();
            long version;
            // An expected version of 0 means the caller believes no entry exists, so the entry is
            // created with add. If one already exists, KeyAlreadyExistsException is reported as a
            // version conflict.
            if (expectedVersion == 0) {
                version = this.kvStore.add(rgpKey.toString(), value);
            } else {
                // If the new settings equal the defaults for this group id, the stored entry is
                // deleted instead of written, and the result carries version 0. For example,
                // setting an ordinary group back to DEFAULT_RESOURCE_GROUP_PERMISSIONS removes its
                // key, and the next write with version 0 adds it again. Readers such as
                // RGUtil.getDefaultedPermissions fill in the same defaults for groups that have no
                // entry.
                if (RGUtil.matchesDefaultPermissions(resourceGroupId, rgp)) {
                    this.kvStore.delete(rgpKey.toString(), expectedVersion);
                    version = 0;
                } else {
                    version = this.kvStore.set(rgpKey.toString(), value, expectedVersion);
                }
            }
            rgp.setVersion(version);
            return rgp;
        } catch (JSONException e) {
            throw new ResourceGroupException(e);
        } catch (KeyAlreadyExistsException e) {
            throw new ResourceVersionConflictException(e);
        } catch (KeyNotFoundException e) {
            throw new ResourceVersionConflictException(e);
        } catch (VersionMismatchException e) {
            throw new ResourceVersionConflictException(e);
        } catch (KeyValueStoreException e) {
            throw new ResourceGroupException(e);
        } 
    }
    
    @Override
    public void deletePermissions(String resourceGroupId, Long expectedVersion) throws ResourceNotFoundException, ResourceVersionConflictException, ResourceGroupException {
        if (resourceGroupId == null) {
            throw new IllegalArgumentException("resourceGroupId must not be null");
        }
        ensureState();
        
        RGPKey rgpKey = new RGPKey(resourceGroupId);
        try {
            // A null expected version skips the version check and force-deletes the entry. A
            // numeric version must match the stored one, or the delete fails as a conflict.
            if (expectedVersion == null) {
                // Allow the caller to force delete
                this.kvStore.forceDelete(rgpKey.toString());
            } else {
                this.kvStore.delete(rgpKey.toString(), expectedVersion);
            }
        } catch (KeyNotFoundException e) {
            throw new ResourceNotFoundException(e);
        } catch (VersionMismatchException e) {
            throw new ResourceVersionConflictException(e);
        } catch (KeyValueStoreException e) {
            throw new ResourceGroupException(e);
        } 
    }

    @Override
    public Map<String, IResourceGroupPermissions> getAllPermissions(boolean allowCached) throws ResourceGroupException {
        ensureState();

        List<KeyValuePair> kvps;
        try {
           // Finds every key that matches the RGPKey pattern for all groups. The uncached find
           // passes null for its two further arguments.
           kvps = allowCached ? this.kvStoreReader.find(RGPKey.FIND_ALL_KEY_LIKE.toString()) : this.kvStore.find(RGPKey.FIND_ALL_KEY_LIKE.toString(), null, null);
        } catch (KeyValueStoreException e) {
            throw new ResourceGroupException(e);
        }

        Map<String, IResourceGroupPermissions> result = new HashMap<String, IResourceGroupPermissions>(kvps.size());
        for (KeyValuePair kvp : kvps) {
            IResourceGroupPermissions rgp;
            try {
                rgp = new ResourceGroupPermissions(kvp.value, kvp.version);
            } catch (JSONException e) {
                throw new ResourceGroupException(e);
            }
            // The store key is turned back into a group id, so the result is keyed by group id,
            // just like getPermissions' argument.
            result.put(RGPKey.fromKey(kvp.key).getGroupId(), rgp);
        }
        // Put the default permissions for the "Default" index group if none are stored.
        if (!result.containsKey(RGConstants.DEFAULT_INDEX_GROUP_ID)) {
            // The result therefore always has an entry for the default index group. When nothing
            // is stored at all, the map holds only this shared constant, which
            // RGUtil.isDefaultConfig recognizes by identity.
            result.put(RGConstants.DEFAULT_INDEX_GROUP_ID, RGConstants.DEFAULT_INDEX_PERMISSIONS);
        }
        return result;
    }
  
    @Override
    public void removeUserGroupFromPermissions(String userGroupId)
            throws ResourceVersionConflictException, ResourceGroupException { 
        // Reads without the cache so that the versions recorded below reflect the store's current
        // state.
        Map<String, IResourceGroupPermissions> existingRGPs = findPermissionsByUserGroup(userGroupId, false);
        
        Map<String, byte[]> dataToSet = new HashMap<String, byte[]>();
        Map<String, Long> originalVersions = new HashMap<String, Long>();
        
        try {
            for (String groupId : existingRGPs.keySet()) {
                IResourceGroupPermissions existingRGP = existingRGPs.get(groupId);
                Set<String> updatedGroupIds = new HashSet<String>(existingRGP.getAuthorizedUserGroupIDs());
                updatedGroupIds.remove(userGroupId);
                RGPKey rgpKey = new RGPKey(groupId);
                // Rebuilds each matching entry with its inherit flag and users unchanged, minus
                // the removed user group id.
                IResourceGroupPermissions rgp = new ResourceGroupPermissions(existingRGP.getInheritPermissions(), 
                        existingRGP.getAuthorizedUsers(), 
                        updatedGroupIds, 
                        existingRGP.getVersion());
                dataToSet.put(rgpKey.toString(), rgp.toJSON(null).toString(false).getBytes());
                originalVersions.put(rgpKey.toString(), existingRGP.getVersion());
            }
            // Each key is written against the version read above. A concurrent change to any of
            // them makes the store throw VersionMismatchException, which is reported as a version
            // conflict.
            this.kvStore.setAll(dataToSet, originalVersions);
        } catch (JSONException e) {
            throw new ResourceGroupException(e);
        } catch (KeyValueStoreException e) {
            throw new ResourceGroupException(e);
        } catch (KeyNotFoundException e) {
            throw new ResourceNotFoundException(e);
        } catch (VersionMismatchException e) {
            throw new ResourceVersionConflictException(e);
        }
    }       
    
    @Override
    public void removeUsersFromPermissions(String key, Object value)
            throws ResourceVersionConflictException, ResourceGroupException {    
        // Reads without the cache, so the versions used for the conditional writes below are
        // current.
        Map<String, IResourceGroupPermissions> existingRGPs = getAllPermissions(false);
        
        Map<String, byte[]> dataToSet = new HashMap<String, byte[]>();
        Map<String, Long> originalVersions = new HashMap<String, Long>();
        
        try {
            for (String groupId : existingRGPs.keySet()) {
                IResourceGroupPermissions existingRGP = existingRGPs.get(groupId);
                Map<String, IUser> updatedUsers = new HashMap<String, IUser>(existingRGP.getAuthorizedUsers());
                boolean modified = false;
                for (IUser rgpUser : existingRGP.getAuthorizedUsers().values()) {
                    JSONObject userJNode = rgpUser.getJSON();

                    // A user matches when its JSON has the given key and that value equals the
                    // given value. For example, key "userId" with a given id removes every user
                    // carrying that id.
                    if (userJNode.containsKey(key) && value.equals(userJNode.get(key))) {
                        modified = true;
                        // Removes from the copy, not from the map being iterated, which avoids a
                        // ConcurrentModificationException.
                        updatedUsers.remove(rgpUser.getUserId());
                    }
                }
                
                // Only groups that actually lost a user are rewritten, so unchanged entries keep
                // their versions and are not checked.
                if (modified) {
                    RGPKey rgpKey = new RGPKey(groupId);
                    IResourceGroupPermissions rgp = new ResourceGroupPermissions(existingRGP.getInheritPermissions(), 
                            updatedUsers, 
                            existingRGP.getAuthorizedUserGroupIDs(), 
                            existingRGP.getVersion());
                    dataToSet.put(rgpKey.toString(), rgp.toJSON(null).toString(false).getBytes());
                    originalVersions.put(rgpKey.toString(), existingRGP.getVersion());
                }
            }
            this.kvStore.setAll(dataToSet, originalVersions);
        } catch (JSONException e) {
            throw new ResourceGroupException(e);
        } catch (KeyValueStoreException e) {
            throw new ResourceGroupException(e);
        } catch (KeyNotFoundException e) {
            throw new ResourceNotFoundException(e);
        } catch (VersionMismatchException e) {
            throw new ResourceVersionConflictException(e);
        }
    }       
    
    @Override
    public Map<String, IResourceGroupPermissions> findPermissionsByUserGroup(
            String userGroupId, boolean allowCache) throws ResourceNotFoundException, ResourceGroupException {
        
        // Passes allowCache straight through, so callers that plan to write, such as
        // removeUserGroupFromPermissions, pass false to get current versions.
        Map<String, IResourceGroupPermissions> allPermissions = getAllPermissions(allowCache);
        Map<String, IResourceGroupPermissions> permissionsContainingUserGroup = new HashMap<String, IResourceGroupPermissions>(allPermissions.size());
        
        for (String groupId : allPermissions.keySet()) {
            IResourceGroupPermissions permissions = allPermissions.get(groupId);
            // The membership test is exact and case-sensitive on the group id. The default index
            // entry added by getAllPermissions can also match.
            if (permissions.getAuthorizedUserGroupIDs().contains(userGroupId)) {
                permissionsContainingUserGroup.put(groupId, permissions);
            }
        }
        
        return permissionsContainingUserGroup;
    }   


}
