/*
 * The providers fetch or renew tokens lazily, on each provideBearerToken call. The functional-user
 * provider keeps its tokens in a servlet context attribute under the context lock, so every
 * provider made for the same context shares one token. The user provider renews the tokens stored
 * on the JsaPrincipal itself, under that principal's lock.
 */
package com.ibm.team.integration.auth.sdk;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.integration.auth.sdk.internal.JsaPrincipal;
import com.ibm.team.integration.auth.sdk.internal.OidcClient;
import com.ibm.team.integration.auth.sdk.nls.Messages;

/**
 * Creates bearer token providers for signed-in users and for the functional user, from the
 * OpenID Connect authorization server of the servlet context attribute
 * <code>client_parameters</code>. The functional user's token is got with the client's
 * credentials (client-credentials grant) and shared by the web application until it is about
 * to expire; a user's token is the one granted when the user signed in, renewed with its
 * refresh token when it has expired or a refresh is asked for.
 */
public class BearerTokenProviderFactory {

	private static final String FUNCTIONAL_TOKEN_ATTRIBUTE = BearerTokenProviderFactory.class.getName() + ".functional"; //$NON-NLS-1$

	/** A token this close to its expiry is renewed before it is handed out. */
	private static final long EXPIRY_MARGIN = 60000L;

	private final ServletContext servletContext;

	public BearerTokenProviderFactory(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/** @return a provider of tokens for the application's functional user */
	public IBearerTokenProvider createBearerTokenProvider() throws AuthenticatorException {
		OidcClient.parameters(servletContext); // the server is first asked for a token, not here
		return new IBearerTokenProvider() {
			@Override
			public String provideBearerToken(boolean forceRefresh, String requestUri) throws AuthenticatorException {
				synchronized (servletContext) {
					OidcClient.Tokens tokens = (OidcClient.Tokens) servletContext.getAttribute(FUNCTIONAL_TOKEN_ATTRIBUTE);
					// forceRefresh always fetches a new token, and the new token replaces the
					// shared one for every other caller too.
					if (forceRefresh || tokens == null || expiring(tokens.expiry)) {
						tokens = OidcClient.get(servletContext).clientCredentials();
						servletContext.setAttribute(FUNCTIONAL_TOKEN_ATTRIBUTE, tokens);
					}
					return tokens.accessToken;
				}
			}
		};
	}

	/** @return a provider of tokens for the given user */
	public IBearerTokenProvider createBearerTokenProvider(IJsaPrincipal principal) throws AuthenticatorException {
		// Only JsaPrincipal carries tokens. Any other Principal, a null principal, or a
		// JsaPrincipal without an access token is refused with 401.
		if (!(principal instanceof JsaPrincipal) || ((JsaPrincipal) principal).getAccessToken() == null) {
			throw new AuthenticatorException(Messages.bundle.message("SSOSDK.MissingBearerToken", //$NON-NLS-1$
					principal == null ? null : principal.getName()), HttpServletResponse.SC_UNAUTHORIZED, "_missing_bearer_token"); //$NON-NLS-1$
		}
		final JsaPrincipal user = (JsaPrincipal) principal;
		final OidcClient client = OidcClient.get(servletContext);
		return new IBearerTokenProvider() {
			@Override
			public String provideBearerToken(boolean forceRefresh, String requestUri) throws AuthenticatorException {
				// The principal is the lock, so two threads cannot refresh the same user's tokens
				// at once or read them halfway through an update.
				synchronized (user) {
					// Without a refresh token, an expired access token is handed out unchanged.
					if ((forceRefresh || expiring(user.getAccessTokenExpiry())) && user.getRefreshToken() != null) {
						OidcClient.Tokens tokens = client.refresh(user.getRefreshToken());
						// If the response has no new refresh token, setTokens keeps the old one.
						user.setTokens(tokens.accessToken, tokens.refreshToken, tokens.expiry);
					}
					return user.getAccessToken();
				}
			}
		};
	}

	private static boolean expiring(Date expiry) {
		// A null expiry counts as expiring. Example: an expiry 45000 ms away gives 45000 < 60000,
		// so the token is renewed; one 120000 ms away is kept.
		return expiry == null || expiry.getTime() - System.currentTimeMillis() < EXPIRY_MARGIN;
	}
}
