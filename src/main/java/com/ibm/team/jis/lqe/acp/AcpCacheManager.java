package com.ibm.team.jis.lqe.acp;

import com.ibm.team.integration.lqe.lib.utils.LRUMap;

import java.security.Principal;

/**
 * This class is used as a static factory to create instances of AcpCache.  It should be used to
 * manage creating, retrieving, and caching AcpCache instances.  This class functions as a singleton,
 * but without requiring getInstance().
 */
public class AcpCacheManager
{

    /**
     * This is a cache that maps principal.getName() to AcpCache instances.  It is expected that
     * each unique user performing queries will have their own AcpCache instance.  The AcpCache class
     * itself is thread safe. 
     */
    private static LRUMap<String, AcpCache> userAcpCacheCache = new LRUMap<String, AcpCache>(250);
    /**
     * Guards both the map contents and the reassignment of userAcpCacheCache itself.
     */
    private static final Object userAcpCacheCacheLock = new Object();
    
    /**
     * Resizes the userAcpCacheCache by creating a new cache of the same type but with size maxUserCache.  
     * All elements in any prior cache are thrown out.
     * @param maxUserCache
     */
    public static void setMaxUserCacheSize(int maxUserCache)
    {
        // Callers already holding an AcpCache from the old map keep using it. Only later lookups
        // see the new, empty map.
        synchronized(userAcpCacheCacheLock)
        {
            if (userAcpCacheCache != null)
            {
                userAcpCacheCache.clear();
            }
            userAcpCacheCache = new LRUMap<String, AcpCache>(maxUserCache);
        }
    }
    
    /**
     * Gets an AcpCache instance for the specified user, creating one with the specified TTL settings
     * if none is cached yet.
     */
    public static AcpCache getUserAcpCache(long acpCacheTTL, long acpCacheErrorTTL, Principal userPrincipal)
    {
        if (userPrincipal == null)
            throw new IllegalArgumentException("userPrincipal must not be null");
        
        AcpCache userAcpCache = null;
        synchronized (userAcpCacheCacheLock)
        {
            // Lookup and insert happen under one lock, so concurrent first requests for a name
            // receive the same instance.
            userAcpCache = userAcpCacheCache.get(userPrincipal.getName());
            if (userAcpCache == null)
            {
                // The TTL arguments apply only when the instance is created. Later calls with
                // other values get the existing cache unchanged. Because the key is the name,
                // principals with equal names share one cache.
                userAcpCache = new AcpCache(acpCacheTTL, acpCacheErrorTTL, userPrincipal.getName());
                userAcpCacheCache.put(userPrincipal.getName(), userAcpCache);
            }
        }
        return userAcpCache;
    }
    
    /**
     * Clears all AcpCache instances out of the cache manager.  So all subsequent calls to getUserAcpCache
     * will cause a new AcpCache instance to be created.
     */
    public static void clearUserAcpCacheCache()
    {
        synchronized(userAcpCacheCacheLock)
        {
            userAcpCacheCache.clear();
        }
    }
}
