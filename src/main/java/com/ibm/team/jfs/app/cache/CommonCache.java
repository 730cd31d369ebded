/*
 * Implements ICache on one ICacheProvider that must be set before any other call: every group's
 * entries go into that provider under a key joined from group name and key, byte-array methods
 * copy in both directions, and per-group affinities and locks live in concurrent maps. It always
 * reports itself as not distributed.
 */
package com.ibm.team.jfs.app.cache;

import java.sql.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A cache of this server, kept by a local cache provider. Byte arrays are copied in and out, so
 * callers never share a stored array.
 */
public class CommonCache implements ICache {

	private static final char SEPARATOR = '/';

	/**
	 * Set through setLocalCacheProvider; provider() fails with IllegalStateException until then.
	 */
	private ICacheProvider localProvider;
	private final ConcurrentMap<String, CacheAffinity> affinities = new ConcurrentHashMap<String, CacheAffinity>();
	/**
	 * Lock objects per name; entries are never removed, so one name always yields the same lock.
	 */
	private final ConcurrentMap<String, Object> locks = new ConcurrentHashMap<String, Object>();

	public void setLocalCacheProvider(ICacheProvider provider) {
		this.localProvider = provider;
	}

	private ICacheProvider provider() {
		if (localProvider == null) {
			throw new IllegalStateException("No cache provider has been set"); //$NON-NLS-1$
		}
		return localProvider;
	}

	private static String key(String cacheName, String keyString) {
		// For example group users and key 42 give provider key users/42.
		return cacheName + SEPARATOR + keyString;
	}

	private static byte[] copy(Object bytes) {
		// A stored value that is not a byte array fails this cast with ClassCastException.
		return bytes == null ? null : ((byte[]) bytes).clone();
	}

	@Override
	public Object get(String cacheName, String keyString) {
		return provider().get(key(cacheName, keyString));
	}

	@Override
	public byte[] getBytes(String cacheName, String keyString) {
		return copy(provider().get(key(cacheName, keyString)));
	}

	@Override
	public CacheAffinity getCacheAffinity(String cacheName) {
		CacheAffinity affinity = affinities.get(cacheName);
		// Groups never given an affinity read as LOCAL.
		return affinity == null ? CacheAffinity.LOCAL : affinity;
	}

	/**
	 * Only local groups can be held here.
	 */
	@Override
	public void setCacheAffinity(String cacheName, CacheAffinity affinity) {
		// Only LOCAL passes; DISTRIBUTED and null are both rejected.
		if (affinity != CacheAffinity.LOCAL) {
			throw new IllegalArgumentException("A local cache cannot hold " + affinity + " entries"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		affinities.put(cacheName, affinity);
	}

	@Override
	public void purgeAllItems() {
		// Clears the whole provider, so every group is emptied, not one.
		provider().purgeAllItems();
	}

	@Override
	public void purgeExpiredItems() {
		provider().purgeExpiredItems();
	}

	@Override
	public Object remove(String cacheName, String keyString) {
		return provider().remove(key(cacheName, keyString));
	}

	@Override
	public byte[] removeBytes(String cacheName, String keyString) {
		return copy(provider().remove(key(cacheName, keyString)));
	}

	@Override
	public void set(String cacheName, String keyString, Object cached) {
		// A null expiry date leaves the expiry to the provider's default time.
		provider().set(key(cacheName, keyString), cached, null);
	}

	@Override
	public void setBytes(String cacheName, String keyString, byte[] cached) {
		provider().set(key(cacheName, keyString), copy(cached), null);
	}

	@Override
	public void setBytesWithExpiration(String cacheName, String keyString, byte[] cached, Date expiryDate) {
		provider().set(key(cacheName, keyString), copy(cached), expiryDate);
	}

	@Override
	public void setWithExpiration(String cacheName, String keyString, Object cached, Date expiryDate) {
		provider().set(key(cacheName, keyString), cached, expiryDate);
	}

	@Override
	public void update(String cacheName, String keyString, Object cached) {
		// The provider's boolean is dropped, so callers cannot tell whether a value was there to
		// replace.
		provider().replace(key(cacheName, keyString), cached, null);
	}

	@Override
	public void updateBytes(String cacheName, String keyString, byte[] cached) {
		provider().replace(key(cacheName, keyString), copy(cached), null);
	}

	@Override
	public void updateBytesWithExpiration(String cacheName, String keyString, byte[] cached, Date expiryDate) {
		provider().replace(key(cacheName, keyString), copy(cached), expiryDate);
	}

	@Override
	public void updateWithExpiration(String cacheName, String keyString, Object cached, Date expiryDate) {
		provider().replace(key(cacheName, keyString), cached, expiryDate);
	}

	@Override
	public boolean isDistributed() {
		return false;
	}

	@Override
	public Object getCacheLock(String name) {
		Object lock = new Object();
		// putIfAbsent makes racing callers agree: the first lock stored wins and the other new
		// object is discarded.
		Object existing = locks.putIfAbsent(name, lock);
		return existing == null ? lock : existing;
	}
}
