/*
 * Builds and parses the cache-store key of one access context group. toString renders the TYPE
 * plus a single groupId parameter through StorageKeyFactory, and fromKey reads that parameter
 * back, so the two round-trip. With the id "%", the rendered key serves as a find pattern over all
 * access context groups. Equality and hash use the group id alone.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of an access context resource group in the cache store.
 */
public class AccessContextRGKey {

    /**
     * Key type written into every rendered key.
     */
    public static final String TYPE = "acrg"; //$NON-NLS-1$

    private final String groupId;

    /**
     * @param groupId the group id, or "%" for a pattern that matches every access context group
     */
    public AccessContextRGKey(String groupId) {
        if (groupId == null) {
            throw new IllegalArgumentException("groupId must not be null"); //$NON-NLS-1$
        }
        this.groupId = groupId;
    }

    /**
     * Reads the groupId parameter of a rendered key. If StorageKeyFactory yields null for it, the
     * constructor throws IllegalArgumentException.
     */
    public static AccessContextRGKey fromKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
        }
        return new AccessContextRGKey(StorageKeyFactory.getParamFromKey(key, "groupId")); //$NON-NLS-1$
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("groupId", groupId); //$NON-NLS-1$
        // LinkedHashMap keeps the parameter order fixed, so the same id always renders the same
        // key string.
        return StorageKeyFactory.createStorageKey(TYPE, params);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: both depend only on groupId, which the constructor guarantees is
        // non-null.
        return groupId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AccessContextRGKey && groupId.equals(((AccessContextRGKey) obj).groupId);
    }
}
