package com.ibm.team.integration.reporting.model.exceptions;

import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;

/**
 * Failure while removing a data source (endpoint).
 */
public class EndpointRemoveException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public EndpointRemoveException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public EndpointRemoveException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public EndpointRemoveException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public EndpointRemoveException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
