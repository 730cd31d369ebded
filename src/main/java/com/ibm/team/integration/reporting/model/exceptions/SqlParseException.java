package com.ibm.team.integration.reporting.model.exceptions;


/**
 * An SQL query that cannot be parsed or validated.
 */
public class SqlParseException extends SparqlParseException {

    private static final long serialVersionUID = 1L;

    public SqlParseException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public SqlParseException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public SqlParseException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public SqlParseException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
