/*
 * Exception for status 404, mapped by default in HttpErrorHandler.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 404 response code
 *
 */
public class HttpNotFoundException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpNotFoundException () {
		super(HttpStatus.SC_NOT_FOUND, "Not found");
	}
	
	/**
	 * Found by HttpErrorHandler through reflection; without it the handler would fall back to the
	 * no-argument constructor and lose the response text.
	 */
	public HttpNotFoundException(String message) {
		super(HttpStatus.SC_NOT_FOUND, message);
	}
	
	public HttpNotFoundException(String message, Throwable t) {
	    super(HttpStatus.SC_NOT_FOUND, message);
	    initCause(t);
	}

}
