/*
 * Two-level cache from a URL to an array of vertex ids. Each thread stages its puts in its own
 * map; commit publishes them to a shared synchronized map, and rollback discards them. get checks
 * the thread's staged entries before the shared ones, and both maps evict the oldest insertions
 * beyond maxSize. When enabled is false, every method does nothing and get returns null.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class VertexCache {

	private final boolean enabled;
	private final int maxSize;
	private final Map<String, Object[]> cache = Collections.synchronizedMap(new LinkedHashMap<>());
	private final ThreadLocal<Map<String, Object[]>> temp;

	public VertexCache(int maxSize, boolean enabled) {
		this.maxSize =  maxSize;
		this.enabled = enabled;
		temp = new ThreadLocal<Map<String, Object[]>>() {
			@Override
	        protected Map<String, Object[]> initialValue() {
	            return new LinkedHashMap<>();
	        }
		};
	}

	@SuppressWarnings("boxing")
	public void put(String url, Object[] ids) {
		if (enabled == false) {
			return;
		}
		// Drops the shared entry at once, so other threads stop seeing the old ids even before
		// this thread commits.
		cache.remove(url);
		Map<String, Object[]> map = temp.get();
		// clean is true only when the URL was not already staged; replacing a staged URL leaves
		// the size unchanged, so trimming is skipped.
		boolean clean = map.remove(url) == null;
		map.put(url, ids);
		// on misses, test the size to trim the cache
		if (clean) {
			// LinkedHashMap iterates in insertion order, so the first key is the oldest; with
			// maxSize 2 and a, b and c staged in turn, a is evicted.
			while (map.size() > maxSize) {
				Iterator<String> i = map.keySet().iterator();
				if (i.hasNext()) {
					i.next();
					i.remove();
				}
			}
		}
	}

	public Object[] get(String url) {
		if (enabled == false) {
			return null;
		}
		Object[] ids = temp.get().get(url);
		if (ids == null) {
			ids = cache.get(url);
		}
		return ids;
	}
	
	public void clear(String url) {
		if (enabled == false) {
			return;
		}
		temp.get().remove(url);
		cache.remove(url);
	}
	
	@SuppressWarnings("boxing")
	public void commit() {
		if (enabled == false) {
			return;
		}
		Map<String, Object[]> map = temp.get();
		for (Map.Entry<String, Object[]> e: map.entrySet()) {
			String url = e.getKey();
			Object[] ids = e.getValue();
			cache.put(url, ids);
		}
		map.clear();
		// Each pass removes one oldest shared entry while holding the map's own monitor, as
		// iterating a synchronizedMap requires.
		while (cache.size() > maxSize) {
			synchronized (cache) {
				Iterator<String> i = cache.keySet().iterator();
				if (i.hasNext()) {
					i.next();
					i.remove();
				}
			}
		}
	}

	public void rollback() {
		if (enabled == false) {
			return;
		}
		temp.get().clear();
	}

}
