/*
 * Holds a request token and its secret from getRequestToken until
 * exchangeRequestTokenForAccessToken signs with them.
 */
package com.ibm.team.jfs.app.oauth;

/**
 * An OAuth 1.0a request token and its secret, held while the user authorizes it.
 */
public class OAuthRequestToken {

	public final String token;
	public final String secret;

	public OAuthRequestToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}
}
