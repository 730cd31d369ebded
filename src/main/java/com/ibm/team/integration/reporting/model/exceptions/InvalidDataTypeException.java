package com.ibm.team.integration.reporting.model.exceptions;

import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;

/**
 * A value that does not fit the data type declared for it.
 */
public class InvalidDataTypeException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public InvalidDataTypeException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public InvalidDataTypeException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public InvalidDataTypeException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public InvalidDataTypeException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
