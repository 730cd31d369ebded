/*
 * Immutable holder returned by the access token exchange. The constructor stores both values as
 * given, nulls included, and the getters return them unchanged.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl;

/**
 * An OAuth 1.0a access token and its secret.
 */
public class OAuthAccessToken implements IAccessToken {

	private final String token;
	private final String secret;

	public OAuthAccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public String getSecret() {
		return secret;
	}
}
