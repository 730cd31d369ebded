/*
 * Groups HTTP request method names for use by servlet code.
 */
package com.ibm.team.integration.core.common.http;

/**
 * HTTP names shared by the servlets.
 */
public final class HttpConstants {

	private HttpConstants() {
	}

	/** The HTTP request methods. */
	public enum HttpMethod {
		GET, HEAD, POST, PUT, DELETE
	}
}
