/*
 * Holds one cached identity with its expiry and an optional sign-out callback. Callers treat an
 * entry with no time left as gone.
 */
package com.ibm.team.integration.auth.sdk.internal;

import java.util.Date;

import com.ibm.team.integration.auth.sdk.ISignoutAction;
import com.ibm.team.integration.core.common.cache.ICacheEntry;

/**
 * A cached signed-in identity, with the action that signs it out when it leaves the cache.
 */
public class IdentityCacheEntry implements ICacheEntry {

	private final JsaPrincipal identity;
	private final Date expiration;
	private final ISignoutAction signoutAction;

	public IdentityCacheEntry(JsaPrincipal identity, Date expiration, ISignoutAction signoutAction) {
		this.identity = identity;
		this.expiration = expiration;
		this.signoutAction = signoutAction;
	}

	public JsaPrincipal getIdentity() {
		return identity;
	}

	@Override
	public Date getExpiration() {
		return expiration;
	}

	@Override
	public long millisToExpiration() {
		// The result never goes below zero; expiration must be non-null. Example: an expiry 3000
		// ms in the past gives max(0, -3000) = 0.
		return Math.max(0L, expiration.getTime() - System.currentTimeMillis());
	}

	/** Runs the sign-out action, if there is one. */
	public void performSignoutAction() {
		if (signoutAction != null) {
			signoutAction.signout();
		}
	}
}
