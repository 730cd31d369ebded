package com.ibm.team.integration.reporting.common.cache;

import com.ibm.team.integration.reporting.common.configs.BaseContextBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains methods to implement a cache of data that each have an expiry date.
 */
public class ExpirableCache<T extends ICacheKey>{

    /**
     * Contains data and the date at which it is no longer valid to use.
     */
    protected class ExpirableCacheEntry {
        private T data;
        private Date expiry;

        public ExpirableCacheEntry(T data, Date expiry) {
            this.data = data;
            this.expiry = expiry;
        }

        /**
         * Checks whether this cache entry has expired.
         * @return    True if this cache entry has expired, in which case it should not be used, but rather refreshed in some manner.
         */
        private boolean hasExpired() {
            // Uses a strict "after" comparison, so an entry is still valid at exactly its expiry
            // instant.
            return Calendar.getInstance().getTime().after(expiry);
        }
    }
    
    /**
     * The background thread used to clean up this cache.
     */
    protected final Thread cacheCleanupThread;
    
    /**
     * The interval (in milliseconds) between cache cleanups.
     */
    protected final long cacheCleanupInterval;
    
    /**
     * The underlying cache holding the entries.
     */
    protected final ILayeredCache cache;
    
    /**
     * Set used to keep track of all the keys that have been stored in the cache, so the cleanup can visit them.
     */
    protected final Set<String> activeCacheKeys;
    
    public ExpirableCache(String cacheName, Class<T> classDefinition) {
		// The underlying cache name comes from this class and the data class, not from cacheName.
		// Instances of the same class for the same data type therefore share one underlying cache.
		// cacheName only names the cleanup thread.
		String completedCacheName = this.getClass().getName() + classDefinition.getName();
		this.cache = CacheManager.getManager().getCache(completedCacheName);
		this.activeCacheKeys = new HashSet<String>();
		// 1000 * 60 * 5 = 300,000 ms.
		this.cacheCleanupInterval = 1000 * 60 * 5; // five minutes
        this.cacheCleanupThread = new Thread(cacheName) {
            @Override
            public void run() {
                boolean running = true;
                while(running) {
                    try {
                        // Cleanup runs after the first sleep, not at construction. An interrupt
                        // during sleep ends the loop, and nothing else stops it.
                        sleep(cacheCleanupInterval);
                        performCacheCleanup();
                    } catch(InterruptedException ex) {
                        running = false;
                    }
                }
            }
        };

        BaseContextBuilder.startBackgroundJob(this.cacheCleanupThread);
	}
	
	/**
	 * Clears the current cache of all values in the cache.
	 */
	public void clear() {
		this.cache.purgeAllItems();
	}
    
    /**
     * Gets any cached data that has been stored with the specified key, if it exists.
     * 
     * @param cacheKey    The key of the cached data.
     * @return            The cached data, or null if it does not currently exist in the cache or has expired.
     */
    @SuppressWarnings("unchecked")
    public T getCachedData(String cacheKey) {
        T cachedData = null;
        
        // Holds the cache lock so the expiry check and the removal cannot interleave with a store
        // or a cleanup of the same key.
        synchronized(this.cache) {
	        // Determine if the cached data exists
	        ExpirableCacheEntry cachedEntry = (ExpirableCacheEntry)cache.get(cacheKey);
	        if(cachedEntry != null) {
	            // Check whether the cached data has expired
	            boolean hasExpired = cachedEntry.hasExpired();
	            
	            if(hasExpired) {
	                // The data container is still in cache, but the data has expired
	            	
	            	// Remove the key and then remove the entry from the cache
	            	this.activeCacheKeys.remove(cacheKey);
	            	
	                this.cache.remove(cacheKey);
	            } else {
	                // The data can still be used
	                cachedData = cachedEntry.data;
	            }
	        }
        }
        
        return cachedData;
    }
    
    /**
     * Caches the specified data for a certain period of time.
     * 
     * @param cachedData            The data to cache.
     * @param milliSecondsToExpiry    The number of milliseconds from now that the data should be considered expired.
     */
    public void cacheData(T cachedData, long milliSecondsToExpiry) {
        Date expiry = new Date(System.currentTimeMillis() + milliSecondsToExpiry);
        cacheData(cachedData, expiry);
    }
    
    /**
     * Caches the specified data until the given date, keyed by the data's cache key.
     * 
     * @param cachedData        The data to cache.
     * @param expiryDate        The date at which the data will no longer be considered valid.
     */
    public void cacheData(T cachedData, Date expiryDate) {
        // Null data is ignored; nothing is stored and no key is recorded.
        ExpirableCacheEntry dataToCache = null;
        String cacheKey;
        if (cachedData != null) {
        	cacheKey = cachedData.getCacheKey();
            dataToCache = new ExpirableCacheEntry(cachedData, expiryDate);        		

            synchronized(this.cache) { // Need to lock the cache during updates
            	// Storing under an existing key replaces the previous entry and its expiry.
            	this.cache.set(cacheKey, dataToCache);
            	
            	// Make sure to set the key, if it isn't set yet
        		this.activeCacheKeys.add(cacheKey);
            }	
        }
    }
    
    /**
     * Iterates through all current cached objects and removes any that are expired.
     */
    private void performCacheCleanup() {
    	// activeCacheKeys is a plain HashSet. It is only touched while holding this lock.
    	synchronized(this.cache) { // Need to lock the cache during updates
	    	// Copy the keys so entries can be removed while iterating
	        Set<String> cacheKeys = new HashSet<String>(this.activeCacheKeys);
	        
	        // Loop through all the stored keys
	        for(String currentKey : cacheKeys) {
	        	ExpirableCacheEntry cachedEntry = (ExpirableCacheEntry)this.cache.get(currentKey);
	            // An entry the underlying cache has already dropped is skipped, and its key stays
	            // in activeCacheKeys.
	            if(cachedEntry != null) {
	                boolean hasExpired = cachedEntry.hasExpired();
	                if(hasExpired) {
	                	// Remove the entry from the list and the cache
	                	this.activeCacheKeys.remove(currentKey);
	                	this.cache.remove(currentKey);
	                }
	            } 
	        }
    	}
    }

}
