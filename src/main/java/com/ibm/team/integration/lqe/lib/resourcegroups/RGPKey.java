/*
 * Builds and parses the config store key for a resource group's permissions, using a single
 * groupId parameter and StorageKeyFactory. toString produces the key, fromKey reads the groupId
 * parameter back out, and FIND_ALL_KEY_LIKE supplies the wildcard form. Equality and hashing use
 * only groupId.
 */
package com.ibm.team.integration.lqe.lib.resourcegroups;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of the permissions of a resource group in the config store.
 */
public class RGPKey {

    public static final String TYPE = "rgp"; //$NON-NLS-1$

    /**
     * Matches the keys of the permissions of every resource group.
     */
    public static final RGPKey FIND_ALL_KEY_LIKE = new RGPKey("%"); //$NON-NLS-1$

    private final String groupId;

    public RGPKey(String groupId) {
        // This check also covers fromKey, which throws IllegalArgumentException when
        // getParamFromKey returns null.
        if (groupId == null)
            throw new IllegalArgumentException("groupId must not be null"); //$NON-NLS-1$
        this.groupId = groupId;
    }

    /**
     * Parses a key made by toString.
     */
    public static RGPKey fromKey(String key) {
        if (key == null)
            throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
        return new RGPKey(StorageKeyFactory.getParamFromKey(key, "groupId")); //$NON-NLS-1$
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * The storage key; with "%" as groupId it is a pattern that matches every key of this type.
     */
    @Override
    public String toString() {
        LinkedHashMap<String, String> keyParams = new LinkedHashMap<String, String>();
        // The map's insertion order is the parameter order handed to createStorageKey.
        keyParams.put("groupId", groupId); //$NON-NLS-1$
        return StorageKeyFactory.createStorageKey(TYPE, keyParams);
    }

    @Override
    public int hashCode() {
        return groupId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The exact class check keeps node or heartbeat keys from ever being equal to this key.
        if (obj == null || getClass() != obj.getClass())
            return false;
        return groupId.equals(((RGPKey) obj).groupId);
    }
}
