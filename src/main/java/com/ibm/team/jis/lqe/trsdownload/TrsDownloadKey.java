/*
 * Identifies one download record by node id and TRS URL, and converts it to and from the store key
 * string through StorageKeyFactory with type "trsdownload". Instances are immutable, and equality
 * and hashing use both fields.
 */
package com.ibm.team.jis.lqe.trsdownload;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

public class TrsDownloadKey {
    public static final String TYPE = "trsdownload";
    /**
     * Status values stored under "status" in the record's JSON: IN_PROGRESS is written when a
     * download is queued and COMPLETED when its zip is ready.
     */
    public static final String COMPLETED = "COMPLETED";
    public static final String IN_PROGRESS = "IN_PROGRESS"; 
    private final String trsUrl;
    private final String nodeId;

    public static TrsDownloadKey fromKey(final String key) {
        if (key == null)
            throw new IllegalArgumentException("key can not be null");

        // Reads the two parameters back out of a key made by toString; if either comes back null,
        // the constructor throws IllegalArgumentException.
        return new TrsDownloadKey(StorageKeyFactory.getParamFromKey(key, "nodeId"), StorageKeyFactory.getParamFromKey(key, "trsUrl"));
    }

    public TrsDownloadKey(final String nodeId, final String trsUrl) {
        if (nodeId == null)
            throw new IllegalArgumentException("nodeId must not be null");
        if (trsUrl == null)
            throw new IllegalArgumentException("trsUrl must not be null");

        this.nodeId = nodeId;
        this.trsUrl = trsUrl;
    }

    public String getTrsUrl() {
        return this.trsUrl;
    }
    
    public String getNodeId() {
        return this.nodeId;
    }

    @Override
    public String toString() {
        // LinkedHashMap keeps nodeId before trsUrl in insertion order, so the parameters reach
        // createStorageKey in the same order each time.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        params.put("nodeId", this.nodeId);
        params.put("trsUrl", this.trsUrl);

        return StorageKeyFactory.createStorageKey(TYPE, params);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For example, result ends up as 31 * (31 + nodeId.hashCode()) + trsUrl.hashCode(), with
        // int overflow wrapping.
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
        if (getClass() != obj.getClass())
            return false;
        TrsDownloadKey other = (TrsDownloadKey) obj;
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
