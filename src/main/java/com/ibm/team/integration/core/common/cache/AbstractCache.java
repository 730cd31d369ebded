/*
 * Keeps key/value pairs in one ConcurrentHashMap and gives subclasses protected operations to add,
 * look up, replace and remove them. Each operation is built on the map's atomic putIfAbsent,
 * conditional replace and conditional remove, so concurrent callers do not lose updates. Policy
 * comes from two hooks: getEntry asks shouldRemoveFromCache and drops stale entries lazily on
 * read, while cacheEntry asks shouldReplaceEntry when a key is already present. An optional ILog
 * receives debug traces. After writes, _checkEntry re-reads the map and reports a key that is
 * present or absent contrary to what the operation just did, which can happen when another thread
 * writes the same key in between.
 */
package com.ibm.team.integration.core.common.cache;

import com.ibm.team.integration.serviceability.common.logging.ILog;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Base class for caches.
 * Subclasses are responsible for implementing the hook methods to define when
 * items should be removed from the cache and when entries in the cache should
 * be replaced.
 * 
 * @param <K> key type
 * @param <V> value type
 * @see #shouldRemoveFromCache(Object)
 * @see #shouldReplaceEntry(Object, Object)
 */
public abstract class AbstractCache<K, V> {
	
	/**
	 * A key matcher is used to determine if a key in the cache should be
	 * removed from the cache. 
	 * @see AbstractCache#invalidateMatchingKeys(IKeyMatcher)
	 *
	 * @param <K> key type
	 */
	protected interface IKeyMatcher<K> {
		/**
		 * @param key the key to test
		 * @return true if the key matches; false otherwise
		 */
		boolean doesKeyMatch(K key);
	}

	/**
	 * Backing store shared by every operation. Being a ConcurrentHashMap, it rejects null keys and
	 * values with a NullPointerException, so callers must pass non-null ones.
	 */
	private final ConcurrentMap<K, V> cache = new ConcurrentHashMap<K, V>();
	/**
	 * May stay null when the no-argument constructor is used; every logging path checks for null
	 * first, so a cache without a logger simply skips tracing.
	 */
	private ILog _logger;
	
	public AbstractCache() {
	}

	public AbstractCache(ILog logger) {
		_logger = logger;
	}

	/**
	 * Remove the cache entry for the specified key.
	 * 
	 * @param key the key to remove from the cache
	 * @return the value for the key
	 */
	protected V removeEntry(K key) {
		_debug("removeEntry: removing key \"%s\"", key);
		// Unconditional removal; returns null when the key had no entry.
		V oldValue = cache.remove(key);
		_checkEntry(key, false, "removeEntry");
		return oldValue;
	}

	/**
	 * Remove the cache entry that matches the specified key and value
	 * if the key and value are present in the cache.
	 * 
	 * @param key the key to match on
	 * @param value the value to match on
	 * @return true if an entry was removed; false otherwise
	 */
	protected boolean removeIfPresent(K key, V value) {
		// Removes only if the key is still mapped to an equal value, so an entry replaced by
		// another thread in the meantime survives.
		boolean removed = cache.remove(key, value);
		_debug("removeIfPresent: key \"%s\", removed=%b", key, removed);
		return removed;
	}

	/**
	 * Replace the cache entry that matches the specified key and oldValue
	 * with the specified value if the key and oldValue are present.
	 * 
	 * @param key the key to match on
	 * @param oldValue the old value to match on
	 * @param newValue the new value replace the old value with
	 * @return true if the value was replaced; false otherwise
	 */
	protected boolean replaceIfPresent(K key, V oldValue, V newValue) {
		// Atomic compare-and-set: it fails and returns false if the current value is no longer
		// equal to oldValue or the key is gone.
		boolean replaced = cache.replace(key, oldValue, newValue);
		_debug("replaceIfPresent: key \"%s\", replaced=%b", key, replaced);
		return replaced;
	}
	
	/**
	 * Subclasses must override shouldRemoveFromCache to identify values that
	 * should be removed from the cache. Typically this is invoked for values
	 * that are expired, but the implementation can be more sophisticated.
	 * 
	 * @return true if the entry should be removed; false otherwise
	 */
	protected abstract boolean shouldRemoveFromCache(V existingEntry);
	
	/**
	 * Subclasses must override shouldReplaceEntry in order to determine when
	 * an existing cache entry should be replaced.
	 * 
	 * @param oldValue the existing value in the cache
	 * @param newValue the new value that is a candidate for replacement
	 * @return true if the new value should replace the old value; false otherwise
	 */
	protected abstract boolean shouldReplaceEntry(V oldValue, V newValue);
	
	/**
	 * Add an entry to the cache for the specified key and value.
	 * 
	 * @param key the key to add to the cache
	 * @param value the corresponding value for the key
	 * @return true if the key, value pair was added to the cache; false otherwise
	 */
	protected boolean cacheEntry(K key, V value) {
		_debug("cacheEntry: adding \"%s\" in cache instance %d", key, System.identityHashCode(this));
		// putIfAbsent returns null when the new value was stored; otherwise it returns the value
		// already there, which is left untouched at this point.
		V existingValue = cache.putIfAbsent(key, value);
		_checkEntry(key, true, "cacheEntry:putIfAbsent");
		
		if (existingValue != null) {
			// An unequal value always replaces the existing one, and an equal value replaces it
			// only if the hook agrees. Example: with existing A and new B where A.equals(B) is
			// false, the replace happens without consulting shouldReplaceEntry.
			if (!existingValue.equals(value) || shouldReplaceEntry(existingValue, value)) {
				_debug("cacheEntry: replacing existing value for \"%s\"", key);
				// The conditional replace returns false, and so does this method, if another
				// thread changed or removed the entry after putIfAbsent read it; no retry is made.
				boolean replaced = cache.replace(key, existingValue, value);
				_checkEntry(key, true, "cacheEntry:replace");
				return replaced;
			} else {
				_debug("cacheEntry: not replacing existing value for \"%s\"", key);
				// the value was not updated in the cache
				return false;
			}
		}
		// the value was newly updated in the cache
		return true;
	}

	/**
	 * Get the value for the specified key if present in the cache. 
	 * Returns null if the value is not present, or if it was present, but it
	 * has expired. 
	 * 
	 * @param lookupKey the key to lookup in the cache to find the corresponding value
	 * @return the cached value for the key if present, null otherwise
	 */
	protected V getEntry(K lookupKey) {
		_debug("getEntry: looking up \"%s\" in cache instance %d",  lookupKey, System.identityHashCode(this));
		// Loops only when a stale entry could not be removed because another thread swapped it;
		// the next pass re-reads the key and judges the new value.
		while(true) {
			V cacheEntry = cache.get(lookupKey);
			if (cacheEntry == null) {
				_debug("getEntry: no entry found for \"%s\"", lookupKey);
				return null;
			}
			
			if (shouldRemoveFromCache(cacheEntry)) {
				_debug("getEntry: entry found for \"%s\", but it should be removed", lookupKey);
				// Removing by both key and value keeps a fresh value stored concurrently under the
				// same key. Example: thread 1 reads expired E, thread 2 stores F, remove(key, E)
				// fails, and the loop then reads F and returns it if it is still valid.
				boolean removed = cache.remove(lookupKey, cacheEntry);
				if (removed) {
					_debug("getEntry: successfully removed entry for \"%s\"", lookupKey);
					return null;
				} else {
					_debug("getEntry: retrying remove for \"%s\" since value was changed before it was removed", lookupKey);
				}
			} else {
				// the entry was found and not removed
				_debug("getEntry: found value for \"%s\"", lookupKey);
				return cacheEntry;
			}
		}
	}

	/**
	 * @return a live view of the key set in the cache
	 */
	protected Set<K> keySet() {
		// Changes to the map show through this set, and removing from the set removes the entry;
		// ExpiringHardValueCache iterates it to sweep expired entries.
		return cache.keySet();
	}
	
	/**
	 * Invalidates the set of matching keys currently in the cache.
	 * 
	 * @param matcher a non-null matcher to determine which keys should be invalidated
	 */
	protected void invalidateMatchingKeys(IKeyMatcher<K> matcher) {
		if (matcher == null) {
			throw new IllegalArgumentException("The matcher must not be null");
		}
		_debug("invalidateMatchingKeys:");
		
		Set<Map.Entry<K, V>> entrySet = cache.entrySet();
		Iterator<Map.Entry<K,V>> iterator = entrySet.iterator();
		
		// The ConcurrentHashMap iterator does not throw on concurrent changes and may or may not
		// see entries added during the loop. iterator.remove deletes the current key whatever
		// value it holds by then.
		while(iterator.hasNext()) {
			Map.Entry<K, V> entry = iterator.next();
			K lookupKey = entry.getKey();
			if (matcher.doesKeyMatch(lookupKey)) {
				_debug("invalidateMatchingKeys: removing value for \"%s\"", lookupKey);
				iterator.remove();
			}
		}
	}
	
	/**
	 * Debug-only consistency probe that costs an extra containsKey lookup and is skipped unless
	 * debug logging is on. A mismatch is only reported, with the key set dumped; nothing in the
	 * map is changed.
	 */
	private void _checkEntry(K key, boolean shouldExist, String operation) {
		if(_logger == null || !_logger.isDebugEnabled()) {
			return;
		}
		
		boolean exists = cache.containsKey(key);
		
		if (shouldExist && !exists) {
			_logger.debug("!!!! key \"%s\" not found after %s, but should be !!!!", key, operation);
			_dumpKeys();
		} else if (!shouldExist && exists) {
			_logger.debug("!!!! key \"%s\" found after %s, but should not be !!!!", key, operation);
			_dumpKeys();			
		}
	}
	
	private void _dumpKeys() {
		if(_logger == null || !_logger.isDebugEnabled()) {
			return;
		}
		_debug("Currently cached keys: %s", cache.keySet().toString());
	}
	
	/**
	 * With no logger the call does nothing, but callers still evaluate their arguments, such as
	 * System.identityHashCode, before the call.
	 */
	protected void _debug(String message, Object... args) {
		if(_logger == null) {
			return;
		}
		_logger.debug(message, args);
	}
	
}
