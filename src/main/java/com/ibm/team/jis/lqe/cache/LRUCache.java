package com.ibm.team.jis.lqe.cache;

import com.ibm.team.integration.lqe.lib.utils.LRUMap;

/**
 * A MapCache backed by an LRUMap.
 *
 * @param <K> type of cache keys
 * @param <V> type of cache values
 */
public class LRUCache<K,V> extends MapCache<K,V> {
	/**
	 * @param name the name of the new cache
	 * @param maxItems maximum number of items in this map
	 */
	public LRUCache(String name, int maxItems) {
		// 0.75 is the same default load factor as HashMap.
		this(name, maxItems, 0.75f);
	}
	/**
	 * @param name the name of the new cache
	 * @param maxItems maximum number of items in this map
	 * @param loadFactor how full internal map will get before rehashing
	 */
	public LRUCache(String name, int maxItems, float loadFactor) {
		// Size limiting and eviction come from LRUMap. MapCache adds only the locking.
		super(name, new LRUMap<K,V>(maxItems, loadFactor));
	}
}
