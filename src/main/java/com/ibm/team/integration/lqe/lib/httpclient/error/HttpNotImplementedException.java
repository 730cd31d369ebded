/*
 * Exception for status 501, mapped by default in HttpErrorHandler; unlike several siblings it
 * offers no constructor taking a cause.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 501 response code
 */
public class HttpNotImplementedException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;
	

	public HttpNotImplementedException() {
		super(HttpStatus.SC_NOT_IMPLEMENTED, "Not implemented");
	}

	public HttpNotImplementedException(String msg) {
		super(HttpStatus.SC_NOT_IMPLEMENTED, msg);
	}

}
