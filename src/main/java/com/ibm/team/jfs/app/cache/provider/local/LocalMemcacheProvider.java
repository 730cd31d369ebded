/*
 * Keeps entries in an access-ordered LinkedHashMap capped at maxItems, each with an absolute
 * expiry time in milliseconds; every method synchronizes on the provider. Expired entries stay in
 * memory until read, removed, replaced or purged.
 */
package com.ibm.team.jfs.app.cache.provider.local;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.jfs.app.cache.ICacheProvider;

/**
 * Keeps cache entries in memory. When full, the entry used least recently is dropped.
 */
public class LocalMemcacheProvider implements ICacheProvider {

	private static final class Entry {
		final Object value;
		final long expiresAt;

		Entry(Object value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}

		boolean isExpired(long now) {
			return now >= expiresAt;
		}
	}

	private final long timeoutMillis;
	private final Map<String, Entry> entries;

	/**
	 * @param maxItems the most entries kept
	 * @param timeoutMillis how long an entry without its own expiry date is kept
	 */
	public LocalMemcacheProvider(final int maxItems, long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
		// Access order makes get and put move an entry to the end, so the eldest is the least
		// recently used: with maxItems 2, put a, put b, get a, put c drops b.
		this.entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
				return size() > maxItems;
			}
		};
	}

	private long expiry(Date expiryDate) {
		// With no date, an entry set at time t expires at t + timeoutMillis; a date in the past
		// gives an entry already expired.
		return expiryDate != null ? expiryDate.getTime() : System.currentTimeMillis() + timeoutMillis;
	}

	@Override
	public synchronized Object get(String key) {
		Entry entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.isExpired(System.currentTimeMillis())) {
			entries.remove(key);
			return null;
		}
		return entry.value;
	}

	@Override
	public synchronized void set(String key, Object value, Date expiryDate) {
		entries.put(key, new Entry(value, expiry(expiryDate)));
	}

	@Override
	public synchronized boolean replace(String key, Object value, Date expiryDate) {
		// Reuses get, which also drops an expired entry, so an expired key is not replaced.
		if (get(key) == null) {
			return false;
		}
		entries.put(key, new Entry(value, expiry(expiryDate)));
		return true;
	}

	@Override
	public synchronized Object remove(String key) {
		Entry entry = entries.remove(key);
		// The entry is removed even when expired, but then null is returned as if it were absent.
		return entry == null || entry.isExpired(System.currentTimeMillis()) ? null : entry.value;
	}

	@Override
	public synchronized void purgeAllItems() {
		entries.clear();
	}

	@Override
	public synchronized void purgeExpiredItems() {
		long now = System.currentTimeMillis();
		for (Iterator<Entry> it = entries.values().iterator(); it.hasNext();) {
			if (it.next().isExpired(now)) {
				it.remove();
			}
		}
	}
}
