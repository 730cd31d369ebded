/*
 * Checked exception for failures while a query runs. It carries no extra state. Each constructor
 * hands key, cause and substitutions unchanged to SGGeneralException, which builds the translated
 * message and exception code.
 */
package com.ibm.team.integration.reporting.common.exceptions;

public class QueryRunningException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public QueryRunningException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public QueryRunningException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public QueryRunningException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public QueryRunningException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
