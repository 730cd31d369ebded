/*
 * Stores flat string keys with values and optional expiry dates; CommonCache maps group and key
 * onto one such key, and LocalMemcacheProvider keeps entries in memory with a size limit.
 */
package com.ibm.team.jfs.app.cache;

import java.util.Date;

/**
 * Stores the entries of a cache.
 */
public interface ICacheProvider {

	/** @return the value, or null if there is none or it has expired */
	Object get(String key);

	/**
	 * Stores a value.
	 *
	 * @param expiryDate when the value expires, or null for the provider's default time
	 */
	void set(String key, Object value, Date expiryDate);

	/**
	 * Replaces a value that is there and has not expired.
	 *
	 * @return true if a value was replaced
	 */
	boolean replace(String key, Object value, Date expiryDate);

	/** @return the value removed, or null if there was none or it had expired */
	Object remove(String key);

	/**
	 * Removes every entry, expired or not.
	 */
	void purgeAllItems();

	void purgeExpiredItems();
}
