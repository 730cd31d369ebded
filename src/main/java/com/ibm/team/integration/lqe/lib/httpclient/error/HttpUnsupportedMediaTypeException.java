/*
 * Exception for status 415, mapped by default; the JSON handlers' own Content-Type mismatch raises
 * a plain ClientProtocolException, not this class.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

/**
 * Exception specifically for HTTP 415 response code
 */
public class HttpUnsupportedMediaTypeException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpUnsupportedMediaTypeException() {
		super(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, "Unsupported media type");
	}
	
	public HttpUnsupportedMediaTypeException(String message) {
		super(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, message);
	}

}
