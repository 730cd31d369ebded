/*
 * Defines a cache of named groups addressed by group name and key, with Object and byte-array
 * variants of each read and write, optional expiry dates, a per-group affinity and per-group lock
 * objects. LayeredCache asks isDistributed to decide whether to put a local layer in front of an
 * implementation.
 */
package com.ibm.team.jfs.app.cache;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

/**
 * A cache holding named groups of entries. Each entry is found by the name of its group and its
 * key. The set methods store a value, the update methods replace only a value already there.
 * Entries without an expiry date expire after the cache's default time.
 */
public interface ICache {

	/** Where the entries of a named group are kept. */
	enum CacheAffinity {
		/** In this server only. */
		LOCAL,
		/** Shared by the servers of a cluster. */
		DISTRIBUTED
	}

	Object get(String cacheName, String keyString) throws TimeoutException;

	byte[] getBytes(String cacheName, String keyString) throws TimeoutException;

	/**
	 * CommonCache answers LOCAL for a group that was never set.
	 */
	CacheAffinity getCacheAffinity(String cacheName);

	/**
	 * CommonCache accepts only LOCAL and throws IllegalArgumentException otherwise.
	 */
	void setCacheAffinity(String cacheName, CacheAffinity affinity) throws IllegalStateException, IllegalArgumentException;

	void purgeAllItems();

	void purgeExpiredItems();

	Object remove(String cacheName, String keyString) throws TimeoutException;

	byte[] removeBytes(String cacheName, String keyString) throws TimeoutException;

	void set(String cacheName, String keyString, Object cached) throws TimeoutException;

	void setBytes(String cacheName, String keyString, byte[] cached) throws TimeoutException;

	/**
	 * Expiry dates here are java.sql.Date, a subclass of java.util.Date, so implementations pass
	 * them straight to ICacheProvider.
	 */
	void setBytesWithExpiration(String cacheName, String keyString, byte[] cached, Date expiryDate) throws TimeoutException;

	void setWithExpiration(String cacheName, String keyString, Object cached, Date expiryDate) throws TimeoutException;

	void update(String cacheName, String keyString, Object cached) throws TimeoutException;

	void updateBytes(String cacheName, String keyString, byte[] cached) throws TimeoutException;

	void updateBytesWithExpiration(String cacheName, String keyString, byte[] cached, Date expiryDate) throws TimeoutException;

	void updateWithExpiration(String cacheName, String keyString, Object cached, Date expiryDate) throws TimeoutException;

	/**
	 * True makes LayeredCache add its in-memory layer in front of this cache.
	 */
	boolean isDistributed();

	/** @return the object to synchronize on while changing several entries of the named group */
	Object getCacheLock(String name);
}
