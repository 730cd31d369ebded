/*
 * Signals that a server refused an access token as invalid or expired. As an
 * OAuthUnauthorizedException it carries status 401.
 */
package com.ibm.team.jfs.app.oauth;

/**
 * A server refused the access token a request was signed with, because it is invalid or has
 * expired; the user has to authorize again.
 */
public class OAuthInvalidOrExpiredTokenException extends OAuthUnauthorizedException {

	private static final long serialVersionUID = 1L;

	public OAuthInvalidOrExpiredTokenException(String message) {
		super(message);
	}
}
