package com.ibm.team.integration.reporting.common.cache;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.configs.BaseContextBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Caches user account data, keyed by user URL. Entries expire after the configured user account cache timeout.
 */
public class UserAccountCache {

    /**
     * An internal entry class, which holds a timestamp in addition to the user account bean.
     */
    private static class UserAccountCacheEntry {
        private UserAccountBean userData;

        private Date             timeStamp;

        public UserAccountCacheEntry(UserAccountBean userData) {
            this.userData = userData;
            this.timeStamp = Calendar.getInstance().getTime();
        }
    }

    // background thread that periodically removes stale entries
    private final Thread cacheCleanupThread;

    // interval (msec) between cache cleanups
    private final long   cacheCleanupInterval;

    // cache timeout (msec)
    private final long   userCacheTimeout;

    private UserAccountCache() {
        // The timeout is configured in minutes and converted to milliseconds, e.g. 30 minutes
        // gives 1,800,000 ms. The long literals make the product long.
        userCacheTimeout = AppConfiguration.getInstance().getUserAccountCacheTimeout() * 60L * 1000L; // Timeout is in minutes

        // Cleanup runs every half timeout, e.g. every 15 minutes for a 30 minute timeout. An
        // unread stale entry therefore stays in the map for at most about 1.5 timeouts. Reads
        // evict stale entries themselves.
        cacheCleanupInterval = userCacheTimeout / 2;
        // Set up Cache clean up thread
        cacheCleanupThread = new Thread("JRS User Account Cache cleanup") {
            @Override
            public void run() {
                boolean running = true;
                // The loop ends only when the thread is interrupted while sleeping.
                while (running) {
                    try {
                        sleep(cacheCleanupInterval);

                        performCacheCleanup();

                    }
                    catch (InterruptedException e) {
                        running = false;
                    }
                }
            }
        };

        BaseContextBuilder.startBackgroundJob(cacheCleanupThread);

    }

    // the backing cache - map of userUrl to cache entry
    private final Map<String, UserAccountCacheEntry> cache          = new HashMap<String, UserAccountCacheEntry>();

    // Set of active cache keys - used for fast iteration
    private final Set<String>                        activeCacheKeys       = new HashSet<String>();

    // the singleton
    public static UserAccountCache                      INSTANCE       = new UserAccountCache();

    /**
     * Clears the cache contents
     */
    public void clear() {
        // Invariant: activeCacheKeys holds exactly the keys of cache. Every change to either
        // happens under the lock on cache, so both are changed together.
        synchronized (cache) {
            cache.clear();
            activeCacheKeys.clear();
        }
    }

    /**
     * For the data source, clears all cached user data about what projects the users have access to, for the
     * specified endpoint
     * 
     * @param endpointIndex
     */
    public void clearProjectsForDataSource(int endpointIndex) {
        synchronized (cache) {
            for (String cacheKey : activeCacheKeys) {
                UserAccountCacheEntry cacheEntry = cache.get(cacheKey);
                if (cacheEntry != null) {
                    UserAccountBean user = cacheEntry.userData;
                    // The cached beans are changed in place. Entries stay in the cache and their
                    // timestamps are not refreshed; only this endpoint's projects and access
                    // digest are cleared.
                    user.setUserEndpointProjects(endpointIndex, null, false);
                    user.setUserEndpointAccessContextDigest(endpointIndex, null, false);
                }
            }
        }
    }

    /**
     * Checks the cache for user account data, given the user URL.
     * 
     * @param userURL
     *            The user URL.
     * @return The cached user account data, null if no data was cached.
     */
    public UserAccountBean getCachedUserData(String userURL) {
        long currentTime = System.currentTimeMillis();
        UserAccountBean userData = null;

        synchronized (cache) {
            UserAccountCacheEntry cacheEntry = cache.get(userURL);

            if (cacheEntry != null) {
                // The comparison is strict, so an entry exactly userCacheTimeout old is still
                // returned. A stale entry is removed here and reported as a miss (null).
                if ((currentTime - cacheEntry.timeStamp.getTime()) > userCacheTimeout) {
                    // Entry has gone stale
                    activeCacheKeys.remove(userURL);
                    cache.remove(userURL);
                }
                else {
                    userData = cacheEntry.userData;
                }
            }
        }
        return userData;
    }

    public void removeCachedUserData(String userURL) {
        synchronized (cache) {
            // Removing an unknown URL does nothing.
            UserAccountCacheEntry cacheEntry = cache.get(userURL);

            if (cacheEntry != null) {
                activeCacheKeys.remove(userURL);
                cache.remove(userURL);
            }
        }
    }
    /**
     * Adds user account information to the cache. The user account information is encapsulated into a
     * UserAccountCacheEntry, which also records the timestamp. The cache entry is then put into the backing cache. If
     * there was an entry for the same userURL, it is discarded.
     * 
     * @param userData
     *            The user account data to cache.
     */
    public void cacheUserData(UserAccountBean userData) {
        UserAccountCacheEntry userDataToCache = null;

        // A null bean is ignored.
        if (userData != null) {
            // Build up items for cache
            String userURL = userData.getUserURL();
            // The timestamp is taken now, so caching a user again restarts its expiry.
            userDataToCache = new UserAccountCacheEntry(userData);

            synchronized (cache) {
                // This replaces any earlier entry for the URL. Adding a key that is already in the
                // set has no effect.
                cache.put(userURL, userDataToCache);
                activeCacheKeys.add(userURL);
            }

        }
    }

    /**
     * Iterates through the cache to remove items which are stale.
     */
    private void performCacheCleanup() {
        long currentTime = System.currentTimeMillis();

        synchronized (cache) {
            // Copy the keys so that entries can be removed while iterating
            Set<String> cacheKeys = new HashSet<String>(activeCacheKeys);

            for (String cacheKey : cacheKeys) {
                UserAccountCacheEntry cacheEntry = cache.get(cacheKey);
                if (cacheEntry != null) {
                    if ((currentTime - cacheEntry.timeStamp.getTime()) > userCacheTimeout) {
                        // Entry has gone stale
                        activeCacheKeys.remove(cacheKey);
                        cache.remove(cacheKey);
                    }
                }
            }
        }
    }
}
