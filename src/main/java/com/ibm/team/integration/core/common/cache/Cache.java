/*
 * Wraps every cached value in a SoftReference that also carries its key, so the garbage collector
 * can clear values under memory pressure. Cleared references land on a shared ReferenceQueue.
 * cache and getCacheEntry first drain that queue and delete the map entries those references
 * belonged to. Each hit swaps in a fresh reference to the same value.
 */
package com.ibm.team.integration.core.common.cache;

import com.ibm.team.integration.serviceability.common.logging.ILog;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * Used to cache values through soft references, so that cached values
 * can be reclaimed by the garbage collector.
 * 
 * @param <K> key type
 * @param <V> value type
 */
public class Cache<K, V> extends AbstractCache<K, Reference<? extends V>>  {

	/**
	 * Every reference built by createReference is registered with this queue; pruneEmptyReferences
	 * is its only reader.
	 */
	private final ReferenceQueue<V> dereferencedKeys = new ReferenceQueue<V>();
	
	public Cache() {
	}	

	public Cache(ILog logger) {
		super(logger);
	}
	/**
	 * Remove any entries for keys that have been removed from the underlying
	 * queue when the softly referenced object is garbage collected.
	 */
	private void pruneEmptyReferences() {
		Reference<? extends V> ref;
		while((ref = dereferencedKeys.poll()) != null) {
			@SuppressWarnings("unchecked")
			KeyedReference<K> cRef = (KeyedReference<K>)ref;
			// Removes by key and by that exact reference, so a newer reference cached under the
			// same key after this one was cleared is kept.
			super.removeIfPresent(cRef.getKey(), ref);
		}
	}
	
	/**
	 * Remove the cache entry for the specified key.
	 * 
	 * @param key the key to remove from the cache
	 * @return the value for the key
	 */
	protected V remove(K key) {
		Reference<? extends V> reference = super.removeEntry(key);
		if (reference != null) {
			// Can still be null if the collector cleared the value before the entry was removed.
			return reference.get();
		} else {
			return null;
		}
	}
	
	
	@Override
	protected boolean shouldRemoveFromCache(Reference<? extends V> existingEntry) {
		// entries are removed when the soft reference is cleared from overloading the system
		return false;
	}

	/**
	 * Each call to cache wraps the value in a new reference, and references compare by identity.
	 * cacheEntry therefore sees unequal values and replaces the stored reference without
	 * consulting this hook.
	 */
	@Override
	protected boolean shouldReplaceEntry(Reference<? extends V> oldValue,
			Reference<? extends V> newValue) {
		// entries are replaced when newly cached
		return false;
	}

	protected boolean cache(K key, V value) {
		pruneEmptyReferences();
		Reference<V> ref = createReference(key, value, dereferencedKeys);
		return super.cacheEntry(key, ref);
	}

	protected V getCacheEntry(K lookupKey) {
		pruneEmptyReferences();
		Reference<? extends V> cachedRef = super.getEntry(lookupKey);
		V cacheEntry = null;
		if (cachedRef != null) {
			// entries obtained from the cache get a new reference
			cacheEntry = cachedRef.get();
			Reference<V> newRef = createReference(lookupKey, cacheEntry, dereferencedKeys);
			// Swaps only if cachedRef is still the mapped reference, so a value cached
			// concurrently by another thread is not overwritten.
			super.replaceIfPresent(lookupKey, cachedRef, newRef);
		}
		return cacheEntry;
	}

	/**
	 * Interface that holds the key, which is necessary so pruning can be done.
	 * 
	 * This is necessary since when the primary reference is garbage
	 * collected, it must notify the key map so the key map can
	 * remove the key from the map if it is still the best match for
	 * the value.
	 * 
	 * If all we have is the reference object, it is too late, we won't be able to get the key, so 
	 * the key map won't be able tell if the key should be removed.
	 * 
	 * @param <K> key type
	 */
	protected interface KeyedReference<K> {
		K getKey();
	}
	
	private static class CustomReference<K, V> extends SoftReference<V> implements KeyedReference<K> {
		
		private final K key;
		
		CustomReference(K key, V entry, ReferenceQueue<V> queue) {
			super(entry, queue);
			this.key = key;
		}
		
		public K getKey() {
			return key;
		}
	}
	
	protected Reference<V> createReference(K key, V value, ReferenceQueue<V> queue) {
		return new CustomReference<K, V>(key, value, queue);
	}	
}
