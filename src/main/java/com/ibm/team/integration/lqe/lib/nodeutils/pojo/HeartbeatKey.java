/*
 * Builds and parses the config store key for a node's heartbeat, using a single nodeId parameter
 * and StorageKeyFactory. toString produces the key and fromKey reads the nodeId parameter back out
 * of such a key. Equality and hashing use only nodeId, so two instances built for the same node
 * are interchangeable as map keys.
 */
package com.ibm.team.integration.lqe.lib.nodeutils.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of the heartbeat of a node in the config store; the change time of the entry is the time of the last heartbeat.
 */
public class HeartbeatKey {

    public static final String TYPE = "heartbeat"; //$NON-NLS-1$

    private final String nodeId;

    public HeartbeatKey(String nodeId) {
        // This check also covers fromKey, which throws the same IllegalArgumentException whenever
        // getParamFromKey returns null.
        if (nodeId == null)
            throw new IllegalArgumentException("nodeId must not be null"); //$NON-NLS-1$
        this.nodeId = nodeId;
    }

    /**
     * Parses a key made by toString.
     */
    public static HeartbeatKey fromKey(String key) {
        if (key == null)
            throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
        return new HeartbeatKey(StorageKeyFactory.getParamFromKey(key, "nodeId")); //$NON-NLS-1$
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * The storage key; with "%" as nodeId it is a pattern that matches every key of this type.
     */
    @Override
    public String toString() {
        // The map's insertion order is the parameter order that createStorageKey receives.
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
        // The exact class check means a NodeKey with the same nodeId is never equal to this key.
        if (obj == null || getClass() != obj.getClass())
            return false;
        return nodeId.equals(((HeartbeatKey) obj).nodeId);
    }
}
