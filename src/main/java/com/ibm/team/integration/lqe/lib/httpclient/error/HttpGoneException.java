/*
 * Exception for status 410, mapped by default in HttpErrorHandler, which passes the reason phrase
 * and any non-empty response body as the message.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 410 response code
 *
 */
public class HttpGoneException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpGoneException() {
		super(HttpStatus.SC_GONE, "Gone");
	}
	
	public HttpGoneException(String message) {
		super(HttpStatus.SC_GONE, message);
	}
	
	public HttpGoneException(String message, Throwable t) {
	    super(HttpStatus.SC_GONE, message);
	    initCause(t);
	}

}
