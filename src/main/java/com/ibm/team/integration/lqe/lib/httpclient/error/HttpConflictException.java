/*
 * Exception for status 409, chosen by HttpErrorHandler's default map.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 409 response code
 *
 */
public class HttpConflictException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpConflictException() {
		super(HttpStatus.SC_CONFLICT, "Conflict");
	}
	public HttpConflictException(String message) {
		super(HttpStatus.SC_CONFLICT, message);
	}
	
	/**
	 * The superclass constructor takes no cause, so it is attached with initCause, which Throwable
	 * permits only once per instance.
	 */
	public HttpConflictException (String message, Throwable t){
	    super(HttpStatus.SC_CONFLICT, message);
	    initCause(t);
	}
}
