/*
 * Exception for status 503, mapped by default; the no-argument constructor's fixed text is what
 * getMessage returns, being a non-blank reason phrase.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 503 response code
 *
 */
public class HttpServiceUnavailableException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpServiceUnavailableException() {
		super(HttpStatus.SC_SERVICE_UNAVAILABLE, "Service unavailable");
	}
	
	public HttpServiceUnavailableException(String message) {
		super(HttpStatus.SC_SERVICE_UNAVAILABLE, message);
	}

}
