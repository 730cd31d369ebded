package com.ibm.team.integration.auth.sdk;

// Plain stand-in: sign-in through the external authorization server is not rebuilt.

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.integration.auth.sdk.internal.AuthenticatorResponseWriter;
import com.ibm.team.integration.auth.sdk.nls.Messages;

/**
 * Hands out the authenticator of a web application. This build cannot sign users in through the
 * authorization server: a request the application server has already authenticated is accepted,
 * any other is refused with 401.
 */
public final class AuthenticatorFactory {

	private static final String AUTHENTICATOR_ATTRIBUTE = AuthenticatorFactory.class.getName();

	private AuthenticatorFactory() {
	}

	/** @return the authenticator of the web application, created on first use */
	public static IAuthenticator getAuthenticator(ServletContext servletContext) {
		synchronized (servletContext) {
			IAuthenticator authenticator = (IAuthenticator) servletContext.getAttribute(AUTHENTICATOR_ATTRIBUTE);
			if (authenticator == null) {
				authenticator = new ContainerAuthenticator();
				servletContext.setAttribute(AUTHENTICATOR_ATTRIBUTE, authenticator);
			}
			return authenticator;
		}
	}

	private static final class ContainerAuthenticator implements IAuthenticator {

		private final AuthenticatorResponseWriter writer = new AuthenticatorResponseWriter();

		@Override
		public HttpServletRequest authenticate(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration configuration) throws IOException, AuthenticatorException {
			if (request.getUserPrincipal() != null) {
				return request;
			}
			if (configuration == null || configuration.produceResponseOnAuthorizationChallenge()) {
				writer.sendError(request, response, Messages.bundle.message("SSOSDK.SingleSignOnUnavailable"), //$NON-NLS-1$
						HttpServletResponse.SC_UNAUTHORIZED, "SingleSignOnUnavailable"); //$NON-NLS-1$
			}
			return null;
		}
	}

	/**
	 * Builds an authentication configuration. The stand-in authenticator uses only the challenge
	 * setting; the other settings are accepted and have no effect.
	 */
	public static class AuthenticatorConfigurationBuilder {

		private boolean produceResponse;

		public AuthenticatorConfigurationBuilder protectWeb(boolean value) {
			return this;
		}

		public AuthenticatorConfigurationBuilder protectBasic(boolean value) {
			return this;
		}

		public AuthenticatorConfigurationBuilder protectBearer(boolean value) {
			return this;
		}

		public AuthenticatorConfigurationBuilder protectLtpa(String[] cookieNames) {
			return this;
		}

		public AuthenticatorConfigurationBuilder produceResponseOnAuthorizationChallenge(boolean value) {
			produceResponse = value;
			return this;
		}

		public AuthenticatorConfigurationBuilder setupUserId(String userId) {
			return this;
		}

		public AuthenticatorConfigurationBuilder setScopes(String[] value) {
			return this;
		}

		public AuthenticatorConfigurationBuilder jsaServiceName(String name) {
			return this;
		}

		public AuthenticatorConfigurationBuilder permitImpersonation(boolean value) {
			return this;
		}

		public IAuthenticator.IAuthenticationConfiguration build() {
			final boolean produce = produceResponse;
			return new IAuthenticator.IAuthenticationConfiguration() {
				@Override
				public boolean produceResponseOnAuthorizationChallenge() {
					return produce;
				}
			};
		}
	}
}
