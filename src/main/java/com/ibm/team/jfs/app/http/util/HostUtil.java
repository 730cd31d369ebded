/*
 * Turns a URI string into the scheme, host and port that an Apache HttpClient HttpHost holds.
 */
package com.ibm.team.jfs.app.http.util;

import java.net.URI;

import org.apache.http.HttpHost;

/**
 * Helpers for host names.
 */
public final class HostUtil {

	private HostUtil() {
	}

	/**
	 * @return the scheme, host and port of the URI; the port is -1 when the URI names none
	 * @throws IllegalArgumentException if the string is not a URI with a host
	 */
	public static HttpHost uriToHost(String uri) {
		// URI.create throws IllegalArgumentException on malformed text. A relative URI such as
		// "/path" has no host and is refused below.
		URI parsed = URI.create(uri.trim());
		if (parsed.getHost() == null) {
			throw new IllegalArgumentException("No host in URI: " + uri); //$NON-NLS-1$
		}
		return new HttpHost(parsed.getHost(), parsed.getPort(), parsed.getScheme());
	}
}
