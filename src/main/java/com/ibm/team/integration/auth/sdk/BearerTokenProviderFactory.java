package com.ibm.team.integration.auth.sdk;

// Plain stand-in: the client of the external authorization server (a sign-in service) is not rebuilt.

import javax.servlet.ServletContext;

import com.ibm.team.integration.auth.sdk.nls.Messages;

/**
 * Creates bearer token providers for signed-in users and for the functional user. This build has
 * no client for the authorization server, so every request for a provider is refused.
 */
public class BearerTokenProviderFactory {

	private final ServletContext servletContext;

	public BearerTokenProviderFactory(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/** @return a provider of tokens for the application's functional user */
	public IBearerTokenProvider createBearerTokenProvider() throws AuthenticatorException {
		throw unavailable();
	}

	/** @return a provider of tokens for the given user */
	public IBearerTokenProvider createBearerTokenProvider(IJsaPrincipal principal) throws AuthenticatorException {
		throw unavailable();
	}

	private AuthenticatorException unavailable() {
		servletContext.log("Bearer token requested, but single sign-on is not available"); //$NON-NLS-1$
		return new AuthenticatorException(Messages.bundle.message("SSOSDK.SingleSignOnUnavailable"), 503, "SingleSignOnUnavailable"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
