package com.ibm.team.integration.auth.sdk;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates incoming requests.
 */
public interface IAuthenticator {

	/** How requests are to be authenticated; built by {@link AuthenticatorFactory.AuthenticatorConfigurationBuilder}. */
	interface IAuthenticationConfiguration {

		/** @return true if the authenticator answers a request it cannot authenticate itself */
		boolean produceResponseOnAuthorizationChallenge();
	}

	/**
	 * @return the request, carrying the authenticated user, or null if the request could not be
	 *         authenticated (the response then holds the challenge when the configuration asks
	 *         for one)
	 */
	HttpServletRequest authenticate(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration configuration) throws IOException, AuthenticatorException;
}
