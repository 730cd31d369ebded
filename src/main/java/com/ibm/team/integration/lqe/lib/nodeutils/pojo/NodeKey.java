/*
 * Builds and parses the config store key for a node description, using a single nodeId parameter
 * and StorageKeyFactory. toString produces the key and fromKey reads the nodeId parameter back out
 * of it. Equality and hashing use only nodeId, so instances for the same node are interchangeable
 * as map keys.
 */
package com.ibm.team.integration.lqe.lib.nodeutils.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of the description of a node in the config store.
 */
public class NodeKey {

    public static final String TYPE = "node"; //$NON-NLS-1$

    private final String nodeId;

    public NodeKey(String nodeId) {
        // This check also covers fromKey, which throws IllegalArgumentException when
        // getParamFromKey returns null.
        if (nodeId == null)
            throw new IllegalArgumentException("nodeId must not be null"); //$NON-NLS-1$
        this.nodeId = nodeId;
    }

    /**
     * Parses a key made by toString.
     */
    public static NodeKey fromKey(String key) {
        if (key == null)
            throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
        return new NodeKey(StorageKeyFactory.getParamFromKey(key, "nodeId")); //$NON-NLS-1$
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * The storage key; with "%" as nodeId it is a pattern that matches every key of this type.
     */
    @Override
    public String toString() {
        // The map's insertion order is the parameter order handed to createStorageKey.
        LinkedHashMap<String, String> keyParams = new LinkedHashMap<String, String>();
        keyParams.put("nodeId", nodeId); //$NON-NLS-1$
        return StorageKeyFactory.createStorageKey(TYPE, keyParams);
    }

    @Override
    public int hashCode() {
        return nodeId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The exact class check keeps a HeartbeatKey with the same nodeId from ever being equal to
        // this key.
        if (obj == null || getClass() != obj.getClass())
            return false;
        return nodeId.equals(((NodeKey) obj).nodeId);
    }
}
