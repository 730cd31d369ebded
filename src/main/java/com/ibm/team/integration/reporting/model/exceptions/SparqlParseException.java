package com.ibm.team.integration.reporting.model.exceptions;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;

/**
 * A SPARQL query that cannot be parsed or validated.
 */
public class SparqlParseException extends ModelHandleException {

    private static final long serialVersionUID = 1L;

    public SparqlParseException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public SparqlParseException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public SparqlParseException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public SparqlParseException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
