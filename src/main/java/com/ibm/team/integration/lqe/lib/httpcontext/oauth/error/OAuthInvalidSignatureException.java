/*
 * Narrows OAuthUnauthorizedException to a rejected signature. Both constructors pass only a
 * message to the parent, so the status stays 401.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth.error;

/**
 * The provider rejected the OAuth signature. (HTTP 401, a kind of {@link OAuthUnauthorizedException})
 */
public class OAuthInvalidSignatureException extends OAuthUnauthorizedException {

	private static final long serialVersionUID = 1L;

	public OAuthInvalidSignatureException() {
		super("The provider rejected the OAuth signature."); //$NON-NLS-1$
	}

	public OAuthInvalidSignatureException(String message) {
		super(message);
	}
}
