/*
 * Wraps one named group of an ICache. If the cache is distributed, Object values read or written
 * also go into a LocalMemcacheProvider of up to 100 entries by default, each kept 60 seconds
 * unless given its own expiry date, and reads try that layer first. Updates drop the local copy
 * instead, and byte-array methods always go straight to the cache.
 */
package com.ibm.team.jfs.app.cache;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

import com.ibm.team.jfs.app.cache.provider.local.LocalMemcacheProvider;

/**
 * The entries of one named group of an {@link ICache}. In front of a distributed cache, the
 * values read and written are also kept in a small local layer, so repeated reads stay in this
 * server; the local layer is never used in front of a local cache.
 */
public class LayeredCache {

	private static final int DEFAULT_LOCAL_MAX_ITEMS = 100;
	/**
	 * 60 * 1000 = 60000 milliseconds, one minute.
	 */
	private static final long LOCAL_TIMEOUT_MILLIS = 60 * 1000L;

	private final ICache cache;
	private final String cacheName;
	private final ICacheProvider local;

	public LayeredCache(ICache cache, String cacheName) {
		this(cache, cacheName, DEFAULT_LOCAL_MAX_ITEMS);
	}

	/**
	 * @param localMaxItems the most entries kept in the local layer
	 */
	public LayeredCache(ICache cache, String cacheName, int localMaxItems) {
		this.cache = cache;
		this.cacheName = cacheName;
		// Decided once at construction; a null local layer turns remember and forget into no-ops.
		this.local = cache.isDistributed() ? new LocalMemcacheProvider(localMaxItems, LOCAL_TIMEOUT_MILLIS) : null;
	}

	public ICache getCache() {
		return cache;
	}

	public Object get(String key) throws TimeoutException {
		if (local != null) {
			Object value = local.get(key);
			// A null from the local layer is a miss, since null values are never stored there.
			if (value != null) {
				return value;
			}
		}
		Object value = cache.get(cacheName, key);
		// A value read from a distributed cache is copied locally; another server's later change
		// is seen only once that local entry expires.
		remember(key, value, null);
		return value;
	}

	public byte[] getBytes(String key) throws TimeoutException {
		return cache.getBytes(cacheName, key);
	}

	public void purgeAllItems() {
		// The local layer is cleared first, then the whole underlying cache is purged.
		forgetAll();
		cache.purgeAllItems();
	}

	public void purgeExpiredItems() {
		if (local != null) {
			local.purgeExpiredItems();
		}
		cache.purgeExpiredItems();
	}

	public Object remove(String key) throws TimeoutException {
		forget(key);
		return cache.remove(cacheName, key);
	}

	public byte[] removeBytes(String key) throws TimeoutException {
		return cache.removeBytes(cacheName, key);
	}

	public void set(String key, Object value) throws TimeoutException {
		cache.set(cacheName, key, value);
		// Remembered only after the cache write returns, so a TimeoutException leaves the local
		// layer as it was.
		remember(key, value, null);
	}

	public void setBytes(String key, byte[] value) throws TimeoutException {
		cache.setBytes(cacheName, key, value);
	}

	public void setBytesWithExpiration(String key, byte[] value, Date expiryDate) throws TimeoutException {
		cache.setBytesWithExpiration(cacheName, key, value, expiryDate);
	}

	public void setWithExpiration(String key, Object value, Date expiryDate) throws TimeoutException {
		cache.setWithExpiration(cacheName, key, value, expiryDate);
		remember(key, value, expiryDate);
	}

	public void update(String key, Object value) throws TimeoutException {
		// update only replaces an existing value, so the local copy is dropped rather than set;
		// the next get reads whatever the cache holds.
		forget(key);
		cache.update(cacheName, key, value);
	}

	public void updateBytes(String key, byte[] value) throws TimeoutException {
		cache.updateBytes(cacheName, key, value);
	}

	public void updateBytesWithExpiration(String key, byte[] value, Date expiryDate) throws TimeoutException {
		cache.updateBytesWithExpiration(cacheName, key, value, expiryDate);
	}

	public void updateWithExpiration(String key, Object value, Date expiryDate) throws TimeoutException {
		forget(key);
		cache.updateWithExpiration(cacheName, key, value, expiryDate);
	}

	private void remember(String key, Object value, Date expiryDate) {
		if (local != null && value != null) {
			local.set(key, value, expiryDate);
		}
	}

	private void forget(String key) {
		if (local != null) {
			local.remove(key);
		}
	}

	private void forgetAll() {
		if (local != null) {
			local.purgeAllItems();
		}
	}
}
