/*
 * Contract for merging a group of key-value pairs into one pair, along with the time bucket size
 * and the key parameters that define a group; the defaults are hour buckets grouped by nodeId.
 */
package com.ibm.team.integration.lqe.lib.kvstore.utils;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;

import java.util.Collection;

public interface IKVPCondenser {
    
    public static enum Granularity {
        HOUR,
        MINUTE
    }
    
    public static final Granularity DEFAULT_GRANULARITY = Granularity.HOUR;
    public static final String[] DEFAULT_CONDENSING_KEYS = new String[] { "nodeId" };

    KeyValuePair condense(Collection<KeyValuePair> list) throws Exception;
    
    Granularity getGranularity();
    void setGranularity(Granularity granularity);
    
    String[] getCondensingKeys();
    void setCondensingKeys(String[] condensingKeys);
}
