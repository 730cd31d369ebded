package com.ibm.team.integration.reporting.model.exceptions;

import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;

/**
 * A resource that cannot be changed or removed because other resources refer to it.
 */
public class ReferentialIntegrityException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public ReferentialIntegrityException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public ReferentialIntegrityException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public ReferentialIntegrityException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public ReferentialIntegrityException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
