/*
 * Checked exception for errors while parsing a query's subset text, placed under QueryAddException
 * so any handler for that type also catches it. Every constructor forwards its arguments unchanged
 * through QueryAddException to SGGeneralException, which performs the key lookup.
 */
package com.ibm.team.integration.reporting.common.exceptions;

/**
 * This class represents an exception if error occurs while parsing query's
 * subset text.
 */
public class STParseException extends QueryAddException {

    private static final long serialVersionUID = 1L;

    public STParseException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public STParseException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public STParseException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public STParseException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
