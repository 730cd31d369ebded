/*
 * Narrows OAuthUnauthorizedException to an unknown consumer key. Both constructors go through the
 * parent's message constructor, so the status is always 401.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth.error;

/**
 * The provider does not know the OAuth consumer key. (HTTP 401, a kind of {@link OAuthUnauthorizedException})
 */
public class OAuthInvalidConsumerKeyException extends OAuthUnauthorizedException {

	private static final long serialVersionUID = 1L;

	public OAuthInvalidConsumerKeyException() {
		super("The provider does not know the OAuth consumer key."); //$NON-NLS-1$
	}

	public OAuthInvalidConsumerKeyException(String message) {
		super(message);
	}
}
