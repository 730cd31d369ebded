/*
 * Exception for status 406; HttpErrorHandler's default map selects it, and the message carries the
 * reason phrase, then a newline and the body when that is non-empty.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 406 response code
 *
 */
public class HttpNotAcceptableException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpNotAcceptableException() {
		super(HttpStatus.SC_NOT_ACCEPTABLE, "Not acceptable");
	}
	
	public HttpNotAcceptableException(String message) {
		super(HttpStatus.SC_NOT_ACCEPTABLE, message);
	}
	
	public HttpNotAcceptableException(String message, Throwable cause) {
	    super(HttpStatus.SC_NOT_ACCEPTABLE, message);
	    initCause(cause);
	}

}
