package com.ibm.team.integration.reporting.model.exceptions;

import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;

/**
 * Failure while reading or writing a report definition.
 */
public class ReportDefinitionIOException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public ReportDefinitionIOException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public ReportDefinitionIOException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public ReportDefinitionIOException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public ReportDefinitionIOException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
