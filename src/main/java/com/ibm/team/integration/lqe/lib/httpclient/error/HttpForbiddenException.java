/*
 * Exception for status 403, mapped by default in HttpErrorHandler; getMessage falls back from a
 * blank reason phrase to the superclass message.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 403 response code
 */
public class HttpForbiddenException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed text used as the reason phrase when built with no arguments.
	 */
	public HttpForbiddenException() {
		super(HttpStatus.SC_FORBIDDEN, "Forbidden");
	}
	public HttpForbiddenException(String message) {
		super(HttpStatus.SC_FORBIDDEN, message);
	}
	
	public HttpForbiddenException(String message, Throwable t) {
        super(HttpStatus.SC_FORBIDDEN, message);
        initCause(t);
    }

}
