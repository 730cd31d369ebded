package com.ibm.team.integration.reporting.model.exceptions;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;

/**
 * Query variables that do not match the variables of the stored query.
 */
public class IncongruentVariableException extends ModelHandleException {

    private static final long serialVersionUID = 1L;

    public IncongruentVariableException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public IncongruentVariableException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public IncongruentVariableException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public IncongruentVariableException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
