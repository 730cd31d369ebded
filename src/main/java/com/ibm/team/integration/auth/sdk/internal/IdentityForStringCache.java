package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.ISignoutAction;
import com.ibm.team.integration.core.common.cache.ExpiringHardValueCache;
import com.ibm.team.integration.serviceability.common.logging.ILog;

import java.util.Date;

/**
 * Caches identities under string keys. Entries dropped by the base cache run their sign-out
 * action.
 */
public final class IdentityForStringCache extends ExpiringHardValueCache<String,IdentityCacheEntry> {

	/**
	 * Creates a cache with no logging.
	 */
	public IdentityForStringCache() {
		super();
	}

	/**
	 * Creates a logging cache
	 * @param logger
	 */
	public IdentityForStringCache(ILog logger) {
		super(logger);
	}
 
	/**
	 * Attempts to retrieve the identity for the string
	 * @param key
	 * @return the cached identity, or <code>null</code> if none is found
	 */
	public IdentityCacheEntry get(String key) {
		// A null key is rejected here instead of being passed to the base cache.
		if(key == null) {
			throw new IllegalArgumentException("key must not be null");
		}

		return super.getEntry(key);
	}

	/**
	 * Attempts to retrieve (and remove) the identity for the string
	 * @param key
	 * @return the cached identity, or <code>null</code> if none is found
	 */
	@SuppressWarnings("unused")
	protected IdentityCacheEntry remove(String key) {
		if(key == null) {
			throw new IllegalArgumentException("key must not be null");
		}

		return super.removeEntry(key);
	}

	@Override
	protected boolean shouldRemoveFromCache(IdentityCacheEntry existingEntry) {
		// The sign-out action runs whenever the base cache decides to drop the entry, before the
		// entry leaves the cache.
		boolean shouldRemove = super.shouldRemoveFromCache(existingEntry);
		if(shouldRemove) {
			existingEntry.performSignoutAction();
		}
		return shouldRemove;
	}


	/**
	 * Adds the specified identity to the cache for the specified key
	 * @param stringKey
	 * @param identity
	 * @return		a new {@link IdentityCacheEntry} with the specified identity
	 *              and expiry
	 */
	public IdentityCacheEntry put(String stringKey, JsaPrincipal identity, Date expiryTime, ISignoutAction signoutAction) {
		// Every call builds a new entry, and the returned object is the same instance that was
		// cached.
		IdentityCacheEntry entry = new IdentityCacheEntry(identity,expiryTime,signoutAction);
		super.cacheEntry(stringKey, entry);
		return entry;
	}
	
}
