/*
 * Issues and checks CSRF nonces held in one process-wide map from nonce to creation time.
 * generateCSRFNonce first drops entries older than two lifetimes, then stores and returns a fresh
 * random hex string. isNonceValid compares a stored nonce's age with the lifetime. Purging runs
 * only while nonces are being generated, so an old entry can stay past 48 hours until the next
 * generation.
 */
package com.ibm.team.integration.reporting.common.utils;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CSRF nonces. Pages and responses get a nonce (CSRF_KEY) that state-changing requests send back
 * as csrf_key. A nonce is valid for 24 hours after it was generated; an expired nonce is still
 * told apart from an unknown one for another 24 hours.
 */
public class NonceList24 {

	/** Lifetime of a nonce. */
	static final long NONCE_LIFETIME_MS = 24L * 60 * 60 * 1000;

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Nonce to the time it was generated. */
	private static final Map<String, Long> NONCES = new ConcurrentHashMap<String, Long>();

	private NonceList24() {
	}

	/**
	 * A new random nonce (32 hex digits), valid from now on.
	 */
	public static String generateCSRFNonce() {
		purge(System.currentTimeMillis());
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(32);
		for (byte b : bytes) {
			// Each byte gives two lowercase hex digits; masking with 0xF discards the sign
			// extension, so the byte -1 yields "ff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		String nonce = sb.toString();
		NONCES.put(nonce, Long.valueOf(System.currentTimeMillis()));
		return nonce;
	}

	/**
	 * @return 0 when the nonce is valid, a positive value when it has expired, a negative value
	 *         when it is unknown (never generated here, or long gone)
	 */
	public static int isNonceValid(String nonce) {
		if (nonce == null) {
			return -1;
		}
		Long created = NONCES.get(nonce);
		if (created == null) {
			return -1;
		}
		// The age check is inclusive: for a nonce generated at t, a check at exactly t plus 24
		// hours returns 0 and one millisecond later returns 1.
		return age(created.longValue(), System.currentTimeMillis()) <= NONCE_LIFETIME_MS ? 0 : 1;
	}

	private static long age(long created, long now) {
		return now - created;
	}

	/** Forgets the nonces that expired more than a lifetime ago. */
	private static void purge(long now) {
		// The values iterator of the ConcurrentHashMap allows removal while other threads read and
		// add nonces.
		for (Iterator<Long> it = NONCES.values().iterator(); it.hasNext();) {
			if (age(it.next().longValue(), now) > 2 * NONCE_LIFETIME_MS) {
				it.remove();
			}
		}
	}

}
