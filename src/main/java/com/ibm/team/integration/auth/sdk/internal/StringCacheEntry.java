/*
 * Holds a string with its expiry time and reports the time left, in the form a cache working with
 * ICacheEntry expects.
 */
package com.ibm.team.integration.auth.sdk.internal;

import java.util.Date;

import com.ibm.team.integration.core.common.cache.ICacheEntry;

/**
 * A cached string that expires at a given time.
 */
public class StringCacheEntry implements ICacheEntry {

	private final String string;
	private final Date expiration;

	public StringCacheEntry(String string, Date expiration) {
		this.string = string;
		this.expiration = expiration;
	}

	public String getString() {
		return string;
	}

	@Override
	public Date getExpiration() {
		return expiration;
	}

	@Override
	public long millisToExpiration() {
		// Clamped at zero, so an entry past its expiry reports 0 rather than a negative count; an
		// expiry 500 ms ago gives 0.
		return Math.max(0L, expiration.getTime() - System.currentTimeMillis());
	}
}
