/*
 * Adds expiry to the soft-reference Cache: an entry is dropped on lookup when the collector has
 * cleared its value or when the value reports that it has expired.
 */
package com.ibm.team.integration.core.common.cache;

import com.ibm.team.integration.serviceability.common.logging.ILog;

import java.lang.ref.Reference;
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
 * 
 * @param <K> key type
 * @param <V> value type
 */
public class ExpiringValueCache<K, V extends ICacheEntry> extends Cache<K, V> {
	
	public ExpiringValueCache() {
	}

	public ExpiringValueCache(ILog logger) {
		super(logger);
	}

	@Override
	protected boolean shouldRemoveFromCache(Reference<? extends V> existingEntry) {
		// getEntry calls this on every hit, so a cleared reference is removed from the map instead
		// of being returned as a null value.
		ICacheEntry cachedValue = existingEntry.get();
		// the soft reference has been cleared, so the entry is of no use
		if (cachedValue == null) {
			return true;
		}
		// Only exactly zero counts as expired.
		if (cachedValue.millisToExpiration() == 0) {
			return true;
		} else {
			// the item is still good
			return false;
		}
	}

	@Override
	protected boolean shouldReplaceEntry(Reference<? extends V> oldValue,
			Reference<? extends V> newValue) {
		final Date oldExpiration= oldValue.get().getExpiration();
		Date newExpiration = newValue.get().getExpiration();
		// A strictly later expiration wins; equal dates keep the old entry.
		return newExpiration.after(oldExpiration);
	}
}
