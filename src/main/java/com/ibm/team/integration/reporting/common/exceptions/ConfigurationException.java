/*
 * Checked exception for configuration failures that adds no state of its own. Each constructor
 * forwards the message key, optional cause and optional substitution values unchanged to the
 * matching SGGeneralException constructor, which resolves the code and translated message.
 */
package com.ibm.team.integration.reporting.common.exceptions;

public class ConfigurationException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public ConfigurationException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public ConfigurationException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public ConfigurationException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }

}
