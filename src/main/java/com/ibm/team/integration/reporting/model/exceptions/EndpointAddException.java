package com.ibm.team.integration.reporting.model.exceptions;

import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;

/**
 * Failure while adding or updating a data source (endpoint).
 */
public class EndpointAddException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public EndpointAddException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public EndpointAddException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public EndpointAddException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public EndpointAddException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
