package com.ibm.team.integration.reporting.model.exceptions;


/**
 * A data source (endpoint) whose settings are invalid or cannot be reached.
 */
public class InvalidEndpointException extends EndpointAddException {

    private static final long serialVersionUID = 1L;

    public InvalidEndpointException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public InvalidEndpointException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public InvalidEndpointException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public InvalidEndpointException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
