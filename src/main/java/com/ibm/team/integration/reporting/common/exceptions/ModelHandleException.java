/*
 * Checked exception for model handling failures that holds no state of its own. Every constructor
 * passes its arguments straight to the matching SGGeneralException constructor, which looks up the
 * code and the translated text.
 */
package com.ibm.team.integration.reporting.common.exceptions;

public class ModelHandleException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    /**
     * With isKey false the string is used as the finished message and the code becomes NO_CODE;
     * with true it is resolved as a message key.
     */
    public ModelHandleException(String exceptionCode_msgKeyOrMessage, boolean isKey) {
        super(exceptionCode_msgKeyOrMessage, isKey);
    }

	public ModelHandleException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public ModelHandleException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public ModelHandleException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public ModelHandleException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
