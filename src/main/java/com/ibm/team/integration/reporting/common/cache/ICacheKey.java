package com.ibm.team.integration.reporting.common.cache;

/**
 * Interface that defines cacheable objects so they can be identified in the ExpirableCache store.
 */
public interface ICacheKey {
    /**
     * Must be non-null and identify the object within its cache. Two objects with the same key
     * overwrite each other.
     */
    public String getCacheKey();
}
