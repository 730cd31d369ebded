/*
 * Holds, as an enum, the HTTP request methods the framework names.
 */
package com.ibm.team.jfs.app.http.util;

/**
 * HTTP names used by the framework.
 */
public final class HttpConstants {

	private HttpConstants() {
	}

	/** The HTTP request methods. */
	public enum HttpMethod {
		GET, HEAD, POST, PUT, DELETE
	}
}
