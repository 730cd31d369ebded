/*
 * Exception for status 401, mapped by default in HttpErrorHandler.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 401 response code
 * 
 */
public class HttpUnauthorizedException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpUnauthorizedException() {
		super(HttpStatus.SC_UNAUTHORIZED, "Unauthorized");
	}

	public HttpUnauthorizedException(String message) {
		super(HttpStatus.SC_UNAUTHORIZED, message);
	}

	/**
	 * Keeps the status and message, then attaches the cause with initCause, because the superclass
	 * constructor cannot take one.
	 */
	public HttpUnauthorizedException(String message, Throwable cause) {
        super(HttpStatus.SC_UNAUTHORIZED, message);
        initCause(cause);
    }
}
