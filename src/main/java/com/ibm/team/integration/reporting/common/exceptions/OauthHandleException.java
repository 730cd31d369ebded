/*
 * Checked exception for OAuth handling failures with no fields beyond the serial version. Each
 * constructor forwards key, cause and substitutions unchanged to SGGeneralException, where
 * translation and code lookup happen.
 */
package com.ibm.team.integration.reporting.common.exceptions;

public class OauthHandleException extends SGGeneralException {

    private static final long serialVersionUID = 1L;

    public OauthHandleException(String exceptionCode_msgKey) {
        super(exceptionCode_msgKey);
    }

    public OauthHandleException(String exceptionCode_msgKey,
            String... substitutions) {
        super(exceptionCode_msgKey, substitutions);
    }

    public OauthHandleException(String exceptionCode_msgKey, Throwable cause) {
        super(exceptionCode_msgKey, cause);
    }

    public OauthHandleException(String exceptionCode_msgKey,
            Throwable cause, String... substitutions) {
        super(exceptionCode_msgKey, cause, substitutions);
    }
}
