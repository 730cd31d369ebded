/*
 * Exception for status 304, which HttpErrorHandler maps by default, so a JSON handler given a 304
 * response throws this instead of parsing.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 304 Not Modified response code
 *
 */
public class HttpNotModifiedException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpNotModifiedException() {
		super(HttpStatus.SC_NOT_MODIFIED, "Not modified");
	}

	public HttpNotModifiedException(String msg) {
		super(HttpStatus.SC_NOT_MODIFIED, msg);
	}

}
