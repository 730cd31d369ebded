/*
 * Keeps one ILayeredCache per name in a process-wide registry. It creates a default cache through
 * CacheFactory on the first request for a name and lets callers remove a cache by name.
 */
package com.ibm.team.integration.reporting.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton pattern.
 * Central management class for cached items.
 * 
 */
public class CacheManager {
	
        /**
         * Created lazily by getManager on its first call.
         */
        private static CacheManager manager = null;

        /**
         * Cache containing configuration dependencies
         */
        public final static String CONFIGURATION_DEPENDENCY_CACHE = "com.ibm.jazz.cache.configurationDependencyCache";
        
        /**
         * Cache containing versioned objects
         */
        public final static String VERSIONED_OBJECT_CACHE = "com.ibm.jazz.cache.versionedObjectCache";
        
        /**
         * Cache containing metadata
         * 
         */
        public final static String METADATA_CACHE = "com.ibm.jazz.cache.metadataCache";

        
        /**
         * Keyed by cache name and backed by a ConcurrentHashMap.
         */
        protected final Map<String, ILayeredCache> cacheStore;

        private CacheManager() {
               this.cacheStore = new ConcurrentHashMap<String, ILayeredCache>();
        }       

        public ILayeredCache getCache(String cacheName) {
               return getCache(cacheName, true);
        }

        /**
         * With userDefaultCache false, an unknown name yields null. With true, the cache from
         * CacheFactory is stored for later calls; that is a local cache, or the null cache when
         * system properties disable it.
         */
        public ILayeredCache getCache(String cacheName, boolean userDefaultCache) {
               ILayeredCache cache = cacheStore.get(cacheName);
               
               if (cache == null && userDefaultCache) {
                   cache = CacheFactory.createDefaultCache(cacheName);
                   cacheStore.put(cacheName, cache);
               } 
               return cache;
        }

        public ILayeredCache removeCache(String cacheName) {
               ILayeredCache cache = cacheStore.get(cacheName);
               if (cache == null) {
                      return null;
               }

               // Locks on the cache object itself, the same monitor ExpirableCache holds while
               // reading, writing and cleaning, so removal waits for such an operation to finish.
               synchronized(cache) {
                      return cacheStore.remove(cacheName);
               }
        }

        public static CacheManager getManager(){
               if (manager == null ) manager = new CacheManager();
               return manager;
        }
}
