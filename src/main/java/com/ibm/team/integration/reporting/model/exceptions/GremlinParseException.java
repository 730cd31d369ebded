package com.ibm.team.integration.reporting.model.exceptions;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;

/**
 * A Gremlin query that cannot be parsed or validated.
 */
public class GremlinParseException extends ModelHandleException {

    private static final long serialVersionUID = 1L;

    public GremlinParseException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public GremlinParseException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public GremlinParseException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public GremlinParseException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
