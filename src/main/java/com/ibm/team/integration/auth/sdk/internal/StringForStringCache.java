package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.core.common.cache.ExpiringValueCache;
import com.ibm.team.integration.serviceability.common.logging.ILog;

import java.util.Date;

/**
 * Each entry carries its own expiry time, which put passes in with the string.
 */
public final class StringForStringCache extends ExpiringValueCache<String, StringCacheEntry> {

    /**
     * Constructor.
     */
	public StringForStringCache() {
		super();
	}

    /**
     * Constructor.
     * @param logger logger to which this cache will write its messages
     */
	public StringForStringCache(ILog logger) {
        super(logger);
    }
    /**
     * Retrieves a cache entry that exists in the cache with the specified key
     * and returns it.  If none exists, null is returned.
     *
     * @param key a key
     * @return the entry or null
     * @throws IllegalArgumentException if key is null
     */
	public StringCacheEntry get(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        return super.getCacheEntry(key);
    }
    /**
     * Removes a cache entry, if one exists in the cache that has the specified
     * key, and returns it.  If none exists, null is returned.
     *
     * @param key a key
     * @return the entry or null if an entry could not be found for the given key.
     * @throws IllegalArgumentException if key is null
     */
	public StringCacheEntry remove(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        return super.remove(key);
    }
	
	/**
	 * Unlike remove, this has no null check and discards the removed entry.
	 */
	public void internalRemove(String key) {
		super.remove(key);
	}
	
	/**
	 * Unlike get and remove, this does not check for a null key. The entry it returns is the same
	 * object that is stored in the cache.
	 */
	public StringCacheEntry put(String stringKey, String str, Date expiryTime) {
		StringCacheEntry entry = new StringCacheEntry(str, expiryTime);
    	super.cache(stringKey, entry);
    	return entry;
	}
	
}
