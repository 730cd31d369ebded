/*
 * Exception carrying status 202 (Accepted); it is absent from HttpErrorHandler's default map, so
 * it arises only where a caller maps or throws it.
 */
package com.ibm.team.integration.lqe.lib.httpclient.error;

import org.apache.http.HttpStatus;

public class HttpAcceptedException extends AbstractHttpResponseException {
    private static final long serialVersionUID = -1926774511703304956L;

    public HttpAcceptedException(String message) {
        super(HttpStatus.SC_ACCEPTED, message);
    }
    public HttpAcceptedException(String message, Throwable cause) {
        super(HttpStatus.SC_ACCEPTED, message);
        initCause(cause);
    }

}
