/*
 * Builds and parses the string storage keys for a running query: node id, uuid and the inherited
 * query id, context id, isFTS flag and gcScope, all marshalled through StorageKeyFactory under the
 * type "runningquery". toString writes a full key and ofKey reads one back. The two static
 * builders emit shortened keys ending in "%" for prefix matching. Equality and hashing extend the
 * base key with the uuid.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.dataset.query.QueryResultCacheEntryKey;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * The storage key used to find a running query
 */
public class RunningQueryKey extends QueryResultCacheEntryKey {

    /**
     * Type tag shared by full keys and by both pattern builders, so the patterns can match keys
     * written by toString.
     */
    private static final String TYPE = "runningquery";
    private final String uuid;

    /**
     * @return A key prefix pattern to match all keys of cached running query operations
     */
    public static String keyLikePatternForAll(String nodeId) {
        if (nodeId == null)
            throw new IllegalArgumentException("key can not be null");

        // LinkedHashMap keeps insertion order, and nodeId goes first here as in toString, so this
        // short key lists its parameters in the same sequence as a full key. The trailing "%"
        // makes it a LIKE-style prefix pattern.
        LinkedHashMap<String, String> keyParams = new LinkedHashMap<String, String>();
        keyParams.put("nodeId", nodeId);
        return StorageKeyFactory.createStorageKey(TYPE, keyParams) + "%";
    }

    /**
     * @return A key prefix pattern to match all keys of cached running query operations with certain uuid
     */
    public static String keyLikePatternForUuid(String nodeId, String uuid) {
        if (nodeId == null)
            throw new IllegalArgumentException("key can not be null");
        if (uuid == null)
            throw new IllegalArgumentException("uuid can not be null");

        LinkedHashMap<String, String> keyParams = new LinkedHashMap<String, String>();
        keyParams.put("nodeId", nodeId);
        // uuid follows nodeId, again as in toString, so the prefix narrows to one node and one
        // uuid.
        keyParams.put("uuid", uuid);

        return StorageKeyFactory.createStorageKey(TYPE, keyParams) + "%";
    }

    /**
     * Un-marshal a key string and extract needed parameters.
     */
    public static RunningQueryKey ofKey(String key) {
        if (key == null)
            throw new IllegalArgumentException("key can not be null");

        // Each parameter is looked up under the name toString writes. isFTS arrives as text and is
        // parsed in the constructor, and a null uuid result makes the constructor throw.
        return new RunningQueryKey(
                StorageKeyFactory.getParamFromKey(key, "nodeId"), 
                StorageKeyFactory.getParamFromKey(key, "uuid"),
                StorageKeyFactory.getParamFromKey(key, "queryId"), 
                StorageKeyFactory.getParamFromKey(key, "contextId"), 
                StorageKeyFactory.getParamFromKey(key, "isFTS"),
                StorageKeyFactory.getParamFromKey(key, "gcScope"));
    }

    public RunningQueryKey(String nodeId, String uuid, String query, String contextId, String isFTS, String gcScope) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so null or other
        // text becomes false. The node id is stored as the base class's name, which getNodeId
        // reads back.
        super(nodeId, query, contextId, Boolean.parseBoolean(isFTS), gcScope);

        if (uuid == null)
            throw new IllegalArgumentException("uuid can not be null");
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
    
    public String getNodeId() {
        return getName();
    }

    /**
     * Marshal parameters to a string representation to be used as storage key.
     * 
     * @return A storage key.
     */
    @Override
    public String toString() {
        LinkedHashMap<String, String> keyParams = new LinkedHashMap<String, String>();
        keyParams.put("nodeId", getName());
        keyParams.put("uuid", uuid);
        keyParams.put("queryId", getQueryId());
        keyParams.put("contextId", getContextId());
        keyParams.put("isFTS", Boolean.toString(isFTS()));
        keyParams.put("gcScope", getGCScope());
        return StorageKeyFactory.createStorageKey(TYPE, keyParams);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the base key's hash and folds in the uuid with the usual 31 multiplier.
        int result = super.hashCode();
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Besides the base-class comparison, requires the exact same runtime class before the
        // uuids are compared.
        if (getClass() != obj.getClass())
            return false;
        RunningQueryKey other = (RunningQueryKey) obj;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        return true;
    }

    /**
     * Same parsing as ofKey, with the result typed as the base key class.
     */
    public static QueryResultCacheEntryKey fromKey(String key) {
        return RunningQueryKey.ofKey(key);
    }

}
