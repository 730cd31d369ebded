/*
 * Holds values strongly and drops them once they report expiry. Lookups discard an expired entry
 * on read, and a new value replaces an existing one only when its expiration is later. Unused keys
 * would otherwise stay forever, so cacheEntry and getEntry both first call pruneExpiredEntries. At
 * most once every five minutes, that method walks all keys and re-reads each one so that expired
 * entries are removed.
 */
package com.ibm.team.integration.core.common.cache;

import com.ibm.team.integration.serviceability.common.logging.ILog;

import java.util.Date;

/**
 * Used to cache values that expire based on either server side token expiration
 * or the system clock.
 * 
 * This cache will return the value if found, and if the value has exired, the
 * cached entry will be removed.
 * 
 * Elements that exist in the cache and have not expired are not removed, no 
 * matter how long they sit around.
 * 
 * Elements are replaced in the cache atomically.
 * 
 * To avoid accumulating too many expired entries, the cache is periodically
 * scanned for elements that need removal. This prevents situations where
 * a large number of items are created that are only used for a short period
 * of time, then never deleted, adding to the memory usage.
 * 
 * @param <K> key type
 * @param <V> value type
 */
public class ExpiringHardValueCache<K, V extends ICacheEntry>
		extends AbstractCache<K, V> {
	
	/**
	 * How often to scan the cache looking for expired elements.
	 * In milliseconds. Note, this is not a precision timer.
	 * 
	 * 5 minutes
	 */
	private static final long PRUNE_INTERVAL_MS = 5 * 60 * 1000;
	
	/**
	 * The System.currentTimeMillis() at which the cache was last
	 * checked for expired entries.
	 */
	private volatile long lastPruneTime = 0;
	
	/**
	 * Lock object that is used for ensuring that the thread that
	 * prunes the cache isn't thrashing against another thread.
	 */
	private Object pruneLock = new Object();
	
	public ExpiringHardValueCache() {
	}

	public ExpiringHardValueCache(ILog logger) {
		super(logger);
	}

	@Override
	protected boolean shouldRemoveFromCache(V existingEntry) {
		// Only a result of exactly zero counts as expired here.
		if (existingEntry.millisToExpiration() == 0) {
			return true;
		} else {
			// the item is still good
			return false;
		}
	}

	@Override
	protected boolean shouldReplaceEntry(V oldValue, V newValue) {
		final Date oldExpiration = oldValue.getExpiration();
		Date newExpiration = newValue.getExpiration();
		// A strictly later expiration wins; an equal expiration keeps the old value.
		return newExpiration.after(oldExpiration);
	}
	
	@Override
	protected boolean cacheEntry(K key, V value) {
		pruneExpiredEntries();
		return super.cacheEntry(key, value);
	}
	
	@Override
	protected V getEntry(K lookupKey) {
		pruneExpiredEntries();
		return super.getEntry(lookupKey);
	}

	private void pruneExpiredEntries() {
		
		final long currentTime = System.currentTimeMillis();
		
		// The first call only starts the clock, so the first sweep happens no sooner than one
		// interval later.
		if (this.lastPruneTime == 0) {
			this.lastPruneTime = currentTime;
			return;
		}
		
		long timeSinceLastPrune = currentTime - lastPruneTime;
		// Example: with the last sweep at 1,000,000 ms and now at 1,200,000, the difference of
		// 200,000 is below 300,000, so the method returns. At 1,300,000 the difference equals the
		// interval and a sweep is due.
		if (timeSinceLastPrune < PRUNE_INTERVAL_MS) {
			return;
		}
		
		synchronized (this.pruneLock) {
			
			// Rechecked under the lock because another thread may have swept while this one
			// waited. Against that thread's later lastPruneTime, the difference is small or even
			// negative, so this thread returns.
			timeSinceLastPrune = currentTime - lastPruneTime;
			if (timeSinceLastPrune < PRUNE_INTERVAL_MS) {
				return;
			}
			
			this.lastPruneTime = currentTime;
			_debug("Pruning expired entries at %1$tD %1$tT for cache instance %d", currentTime, System.identityHashCode(this));
			// Calls super.getEntry rather than this.getEntry so the sweep does not re-enter
			// pruneExpiredEntries; each lookup removes its entry when shouldRemoveFromCache says
			// so.
			for (K key : keySet()) {
				// The following call is a side effect of removing expired items
				@SuppressWarnings("unused")
				V value = super.getEntry(key);
			}
		}
	}
}
