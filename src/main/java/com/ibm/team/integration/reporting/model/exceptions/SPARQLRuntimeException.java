package com.ibm.team.integration.reporting.model.exceptions;

import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;

/**
 * Failure while preparing a query for a run, such as an invalid template value.
 */
public class SPARQLRuntimeException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public SPARQLRuntimeException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public SPARQLRuntimeException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public SPARQLRuntimeException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public SPARQLRuntimeException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
