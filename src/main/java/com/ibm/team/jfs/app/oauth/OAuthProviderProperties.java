/*
 * Holds the three provider endpoints: getRequestToken posts to the first,
 * buildAuthorizationRedirectURL starts from the second, and the token exchange posts to the third.
 */
package com.ibm.team.jfs.app.oauth;

/**
 * The OAuth 1.0a endpoints of a provider.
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
