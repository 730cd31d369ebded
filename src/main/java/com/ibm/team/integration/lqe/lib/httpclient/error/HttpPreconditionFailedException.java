/*
 * Exception for status 412, mapped by default in HttpErrorHandler, which prefers the String
 * constructor and uses the no-argument one only if that is missing.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 412 response code
 *
 */
public class HttpPreconditionFailedException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpPreconditionFailedException() {
		super(HttpStatus.SC_PRECONDITION_FAILED, "Precondition failed");
	}

	public HttpPreconditionFailedException(String msg) {
		super(HttpStatus.SC_PRECONDITION_FAILED, msg);
	}

}
