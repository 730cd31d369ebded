/*
 * Base for condensers that keeps granularity and condensing keys in mutable fields and leaves only
 * condense to subclasses; new instances start with HOUR and the shared default key array.
 */
package com.ibm.team.integration.lqe.lib.kvstore.utils;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;

import java.util.Collection;

public abstract class KVPCondenser implements IKVPCondenser {

    private Granularity granularity = DEFAULT_GRANULARITY;
    private String[] condensingKeys = DEFAULT_CONDENSING_KEYS;
    
    public abstract KeyValuePair condense(Collection<KeyValuePair> list) throws Exception;

    @Override
    public Granularity getGranularity() {
        return granularity;
    }

    @Override
    public void setGranularity(Granularity granularity) {
        this.granularity  = granularity;
    }

    @Override
    public String[] getCondensingKeys() {
        // Returns the stored array itself, not a copy.
        return condensingKeys;
    }

    @Override
    public void setCondensingKeys(String[] condensingKeys) {
        this.condensingKeys = condensingKeys;
    }
}
