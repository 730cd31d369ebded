/*
 * Checked exception for failures while adding a query, and the parent of STParseException, so
 * handlers for this type also catch subset-text parse errors. All four constructors forward their
 * arguments unchanged to SGGeneralException.
 */
package com.ibm.team.integration.reporting.common.exceptions;

public class QueryAddException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public QueryAddException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public QueryAddException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public QueryAddException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public QueryAddException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }
    
}
