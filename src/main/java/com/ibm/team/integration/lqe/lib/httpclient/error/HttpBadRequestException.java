/*
 * Exception for status 400; HttpErrorHandler maps 400 here by default and builds it through the
 * single-String constructor, passing the reason phrase plus any body.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

public class HttpBadRequestException extends AbstractHttpResponseException {

	private static final long serialVersionUID = 1L;


	public HttpBadRequestException(String message) {
		super(HttpStatus.SC_BAD_REQUEST, message);
	}
	
	public HttpBadRequestException(String message, Throwable cause) {
		super(HttpStatus.SC_BAD_REQUEST, message);
		initCause(cause);
	}
}
