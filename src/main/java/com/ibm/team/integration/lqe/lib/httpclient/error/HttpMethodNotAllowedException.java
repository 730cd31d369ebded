/*
 * Exception for status 405, mapped by default in HttpErrorHandler.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 405 response code
 */
public class HttpMethodNotAllowedException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpMethodNotAllowedException() {
		super(HttpStatus.SC_METHOD_NOT_ALLOWED, "Method not allowed");
	}

	public HttpMethodNotAllowedException(String message) {
		super(HttpStatus.SC_METHOD_NOT_ALLOWED, message);
	}
	
	/**
	 * Chains a cause through initCause, since the status-and-reason superclass constructor has no
	 * cause parameter.
	 */
	public HttpMethodNotAllowedException(String message, Throwable t) {
        super(HttpStatus.SC_METHOD_NOT_ALLOWED, message);
        initCause(t);
    }


}
