/*
 * Narrows OAuthUnauthorizedException to a bad or stale token. Both constructors pass only a
 * message to the parent, which fixes the status at 401.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth.error;

/**
 * The OAuth token is invalid or has expired. (HTTP 401, a kind of {@link OAuthUnauthorizedException})
 */
public class OAuthInvalidOrExpiredTokenException extends OAuthUnauthorizedException {

	private static final long serialVersionUID = 1L;

	public OAuthInvalidOrExpiredTokenException() {
		super("The OAuth token is invalid or has expired."); //$NON-NLS-1$
	}

	public OAuthInvalidOrExpiredTokenException(String message) {
		super(message);
	}
}
