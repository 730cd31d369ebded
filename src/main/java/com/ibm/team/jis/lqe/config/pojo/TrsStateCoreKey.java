package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * The storage key used to find stored "core" TRS state.
 */
public class TrsStateCoreKey {

    public static final String TYPE  = "trsState";

    private final String nodeId;
    private final String trsUrl;

    /**
     * Construct a storage key for a nodeId and trsUrl string
     */
    public TrsStateCoreKey(String nodeId, String trsUrl) {
        
        // Both parts are required because the stored state is kept separately for each node and
        // each TRS URL.
        if(nodeId == null) {
            throw new IllegalArgumentException("nodeId must not be null");
        }
        
        if(trsUrl == null) {
            throw new IllegalArgumentException("trsUrl must not be null");
        }
        this.nodeId = nodeId;
        this.trsUrl = trsUrl;
    }

    /**
     * Unmarshal nodeId and trsUrl request parameters from a key string
     */
    public static TrsStateCoreKey fromKey(String key) {

        if (key == null)
            throw new IllegalArgumentException("key can not be null");

        // The constructor rejects null for either parameter, so a key missing nodeId or trsUrl
        // throws IllegalArgumentException.
        return new TrsStateCoreKey(StorageKeyFactory.getParamFromKey(key, "nodeId"), StorageKeyFactory.getParamFromKey(key, "trsUrl"));
    }

    /**
     * Marshal parameters to a string representation to be used as storage key
     */
    @Override
    public String toString() {
        // Insertion order fixes the layout of the stored key, nodeId before trsUrl; changing it
        // would stop existing stored keys from matching newly built ones.
        LinkedHashMap<String, String> keyParams = new LinkedHashMap<String, String>();
        keyParams.put("nodeId", nodeId);
        keyParams.put("trsUrl", trsUrl);
        return StorageKeyFactory.createStorageKey(TYPE, keyParams);
    }

    /**
     * @return the URL of the requested TRS
     */
    public String getTrsUrl() {
        return trsUrl;
    }
    
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Both fields are never null after construction.
        result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
        result = prime * result + ((trsUrl == null) ? 0 : trsUrl.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals a TrsStateCoreKey.
        if (getClass() != obj.getClass())
            return false;
        TrsStateCoreKey other = (TrsStateCoreKey) obj;
        if (nodeId == null) {
            if (other.nodeId != null)
                return false;
        } else if (!nodeId.equals(other.nodeId))
            return false;
        if (trsUrl == null) {
            if (other.trsUrl != null)
                return false;
        } else if (!trsUrl.equals(other.trsUrl))
            return false;
        return true;
    }
}
