/*
 * Signals that content negotiation found no acceptable type. It is a checked exception, so callers
 * must decide what response to send.
 */
package com.ibm.team.integration.core.common.http.error;

/**
 * Thrown when a request accepts none of the content types a resource can produce (HTTP 406).
 */
public class HttpNotAcceptableException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpNotAcceptableException(String message) {
		super(message);
	}
}
