/*
 * Keeps session state strings in process memory, keyed by session cookie value, each stored with
 * an expiry time. Setting, reading and removing state each lock on the current cache object, so
 * those calls do not interleave on it. A null cookie value makes the cache's get and remove throw
 * IllegalArgumentException. Clearing swaps in a new empty cache rather than emptying the old one.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.ISessionStateProvider;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;

import java.util.Date;

/**
 * Implementation of interface that holds session state in local memory.
 */
public class LocalSessionStateProvider implements ISessionStateProvider{
	
	private static final ILog _logger = Log.getLogger(LocalSessionStateProvider.class);
	
	/**
	 * Reassigned by clearCache and close, so each locked method locks whichever instance the field
	 * holds on entry.
	 */
	private StringForStringCache localMemoryCache = new StringForStringCache();

	public void setSessionState(String sessionCookieValue, String sessionState, Date expiryTime) {
		synchronized(localMemoryCache) {
			_logger.debug("Setting session state %s for session cookie %s with expiry time %s", new Object[]{sessionState, sessionCookieValue, expiryTime});
			localMemoryCache.put(sessionCookieValue, sessionState, expiryTime);
		}		
	}

	public String removeSessionState(String sessionCookieValue) {
		synchronized(localMemoryCache) {
			StringCacheEntry stringCacheEntry = localMemoryCache.remove(sessionCookieValue);
			// A null entry means the cache held nothing for this cookie, so null is returned.
			if (stringCacheEntry != null) {
				String sessionState = stringCacheEntry.getString();
				_logger.debug("Removing session state %s for cookie value %s", new Object[]{sessionState, sessionCookieValue});
				return sessionState;
			}
			_logger.debug("Removing no session state for cookie %s", new Object[]{sessionCookieValue});
			return null;
		}
	}

	public String getSessionState(String sessionCookieValue) {
		synchronized(localMemoryCache) {
			StringCacheEntry stringCacheEntry = localMemoryCache.get(sessionCookieValue);
			if (stringCacheEntry != null) {
				return stringCacheEntry.getString();
			}
			return null;
		}
	}


	public void clearCache() {
		// Get rid of them by creating a new one. 
		localMemoryCache = new StringForStringCache();
	}

	public void close() {
		// After this the field is null.
		localMemoryCache = null;
	}
}
