/*
 * Exception for status 500, mapped by default; it has no no-argument constructor, so
 * HttpErrorHandler can only build it through the String constructor.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

public class HttpInternalServerErrorException extends AbstractHttpResponseException {
    private static final long serialVersionUID = 1L;
    
    public HttpInternalServerErrorException(String message) {
        super(HttpStatus.SC_INTERNAL_SERVER_ERROR, message);
    }
    public HttpInternalServerErrorException(String message, Throwable throwable) {
        super(HttpStatus.SC_INTERNAL_SERVER_ERROR, message);
        initCause(throwable);
    }
}
