package com.ibm.team.integration.reporting.model.exceptions;

import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;

/**
 * A report definition that cannot be parsed.
 */
public class ReportDefinitionParseException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public ReportDefinitionParseException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public ReportDefinitionParseException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public ReportDefinitionParseException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public ReportDefinitionParseException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
