/*
 * Immutable holder of the provider URLs. Of these, the access token exchange uses accessTokenURL
 * both as the URL of the signed message and as the POST target.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl;

/**
 * The three endpoints of an OAuth 1.0a provider.
 */
public class OAuthProviderProperties {

	public final String requestTokenURL;
	public final String userAuthorizationURL;
	public final String accessTokenURL;

	public OAuthProviderProperties(String requestTokenURL, String userAuthorizationURL, String accessTokenURL) {
		this.requestTokenURL = requestTokenURL;
		this.userAuthorizationURL = userAuthorizationURL;
		this.accessTokenURL = accessTokenURL;
	}
}
