/*
 * Percent-encodes strings as UTF-8 for URI query values and path segments.
 */
package com.ibm.team.jfs.app.http.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes text for URIs.
 */
public final class UriUtil {

	private UriUtil() {
	}

	/**
	 * Encodes a string for use as a query parameter value or path segment: UTF-8, with every
	 * character other than letters, digits and {@code -_.~} percent-encoded (a space becomes
	 * {@code %20}).
	 */
	public static String encode(String value) {
		try {
			// URLEncoder produces form encoding: a space as '+', '*' left as it is and '~' as %7E.
			// The replacements turn that into percent-encoding, so "a b*~" becomes "a%20b%2A~". A
			// literal '+' is already %2B and is left alone.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
