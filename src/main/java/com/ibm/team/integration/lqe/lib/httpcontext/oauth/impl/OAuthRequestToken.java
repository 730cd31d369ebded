/*
 * Immutable input to the access token exchange. The token and secret sign the request, and a null
 * verifier leaves oauth_verifier out of it.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl;

/**
 * An authorized OAuth 1.0a request token: the token, its secret and the verifier the provider
 * returned with the user's authorization.
 */
public class OAuthRequestToken {

	public final String token;
	public final String secret;
	public final String verifier;

	public OAuthRequestToken(String token, String secret, String verifier) {
		this.token = token;
		this.secret = secret;
		this.verifier = verifier;
	}
}
