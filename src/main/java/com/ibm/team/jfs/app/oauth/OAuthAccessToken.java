/*
 * Holds an OAuth 1.0a access token and its secret as final public fields; a token read from an
 * Authorization header carries an empty secret.
 */
package com.ibm.team.jfs.app.oauth;

/**
 * An OAuth 1.0a access token and its secret. An empty token means requests are signed with the
 * consumer key alone (two-legged OAuth).
 */
public class OAuthAccessToken {

	public final String token;
	public final String secret;

	public OAuthAccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}
}
