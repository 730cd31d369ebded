package com.ibm.team.integration.reporting.model.exceptions;

import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;

/**
 * Information missing from a request or a bean, such as a title or a query.
 */
public class InfoInsufficientException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public InfoInsufficientException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public InfoInsufficientException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public InfoInsufficientException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public InfoInsufficientException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
