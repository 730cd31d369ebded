/*
 * Read access to an access token and its secret, as returned by the exchange in
 * AbstractOAuthConsumer.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl;

/**
 * An OAuth 1.0a access token and its secret.
 */
public interface IAccessToken {

	String getToken();

	String getSecret();
}
