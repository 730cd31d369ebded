package com.ibm.team.integration.auth.sdk;

/**
 * Supplies the bearer token to send with requests made for one user.
 */
public interface IBearerTokenProvider {

	/**
	 * @param forceRefresh true to get a new token even if the current one is still valid
	 * @param requestUri the absolute URI the token is sent to
	 * @return the token
	 */
	String provideBearerToken(boolean forceRefresh, String requestUri) throws AuthenticatorException;
}
