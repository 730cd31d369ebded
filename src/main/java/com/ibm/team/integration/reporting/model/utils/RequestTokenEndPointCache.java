package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.common.cache.CacheManager;
import com.ibm.team.integration.reporting.common.cache.ILayeredCache;
import com.ibm.team.integration.reporting.common.configs.BaseContextBuilder;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.sql.Date;
import java.text.DateFormat;

import org.apache.log4j.Logger;

/**
 * Cache of endpoints for OAuth request tokens.
 * 
 */
public class RequestTokenEndPointCache {
	/**
	 * Only INSTANCE exists, so this one cache holds every request-token endpoint.
	 */
	private final ILayeredCache cache = CacheManager.getManager().getCache("RequestTokenEndPointCache");
	private static Logger logger = Logger.getLogger(RequestTokenEndPointCache.class.getName());

	private static final int CACHE_CLEANUP_THREAD_INTERVAL = 600000; // 10 minutes
	private static final int CACHE_EXPIRATION_TIME_IN_MILLI = 2 * 1000 * 3600; // 7200s = 2 hours
	
	/**
	 * Building INSTANCE runs the constructor, which starts the cleanup thread when the class
	 * loads. The private constructor keeps it the only instance.
	 */
	public static RequestTokenEndPointCache INSTANCE = new RequestTokenEndPointCache();
	
	private RequestTokenEndPointCache() {
		//Create a Cache Cleanup thread to clear out expired cache entries on a regular basis
		Thread cacheCleanupThread = new Thread("RequestTokenEndPointCache Cleanup") {
			@Override
			public void run() {
				boolean running = true;
				// The loop ends only when the thread is interrupted. Otherwise it purges once per
				// interval for the life of the process.
				while (running) {
					try {
						sleep(CACHE_CLEANUP_THREAD_INTERVAL);
						performCacheCleanup();
					} catch (InterruptedException e) {
						running = false;
					}
				}
			}
		};
		BaseContextBuilder.startBackgroundJob(cacheCleanupThread);
	}
	
	/**
	 * Utility method that returns cached entries
	 * 
	 * @param token Request token we wish to check
	 * @return EndpointBean
	 */
	public EndpointBean getCachedToken(OAuthRequestToken token) {
		logger.trace("Looking for endpoint of request token " + token.token);
		return (EndpointBean)cache.get(createCacheKey(token));
	}

	/**
	 * Utility method adds a request token to cache
	 * 
	 * @param token Request token we wish to add an endpoint
	 * @param bean EndpointBean object matching the token
	 */
	public void cacheToken(OAuthRequestToken token, EndpointBean bean) {
		// Each entry expires two hours after the moment it is cached.
		Date expirationDate = getExpirationDate();
		// The guard skips formatting the date when tracing is off.
		if (logger.isTraceEnabled()) {
			logger.trace("Caching endpoint for token " + token.token + " with an expiration time of " + DateFormat.getDateTimeInstance().format(expirationDate));
		}
		cache.setWithExpiration(createCacheKey(token), bean, expirationDate);
	}
	
	/**
	 * Utility method removes a request token from cache
	 * 
	 * @param token Request token we wish to remove
	 * @return whether a cached entry was removed
	 */
	public boolean removeToken(OAuthRequestToken token) {
		logger.trace("Removing cached endpoint for request token " + token.token);
		// Returns true only when an entry existed for this secret and token pair.
		if (cache.remove(createCacheKey(token)) != null) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * Convenience method for smoking out expired tokens from the cache.
	 */
	private void performCacheCleanup() {
		logger.trace("Removing expired items from RequestTokenEndPointCache.");
		cache.purgeExpiredItems();
		logger.trace("Removd expired items from RequestTokenEndPointCache.");
	}
	
	/**
	 * Convenience method to retrieve the default expiration date for the cached entries.
	 * 
	 * @return Default expiration date for cached entries
	 */
	private static Date getExpirationDate() {
		return new Date(System.currentTimeMillis()+ CACHE_EXPIRATION_TIME_IN_MILLI);
	}

	private static String createCacheKey(OAuthRequestToken token) {
		// Joins secret and token with ":", so secret "s1" and token "t1" give "s1:t1". A lookup
		// hits only when both match.
		return token.secret +":"+token.token;
	}
}
