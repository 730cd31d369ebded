/*
 * Gives each web application one shared authenticator, stored as a servlet context attribute. It
 * also builds the configurations that tell the authenticator which kinds of requests to check. A
 * builder starts from defaults and is changed through chained setters. build copies the values set
 * so far into a Configuration, which the authenticator reads on every authenticate call.
 */
package com.ibm.team.integration.auth.sdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;

import com.ibm.team.integration.auth.sdk.internal.OidcAuthenticator;

/**
 * Hands out the authenticator of a web application: it signs users in through the OpenID
 * Connect authorization server named by the servlet context attribute
 * <code>client_parameters</code> (see {@link com.ibm.team.integration.auth.sdk.internal.OidcClient}).
 */
public final class AuthenticatorFactory {

	/**
	 * The class's own name is the attribute key, which keeps it apart from attributes named by
	 * other code in the context.
	 */
	private static final String AUTHENTICATOR_ATTRIBUTE = AuthenticatorFactory.class.getName();

	private AuthenticatorFactory() {
	}

	/** @return the authenticator of the web application, created on first use */
	public static IAuthenticator getAuthenticator(ServletContext servletContext) {
		// Locking on the context makes the check and the set one step, so concurrent first
		// requests still share a single authenticator. This holds only while every caller locks
		// the same context object.
		synchronized (servletContext) {
			IAuthenticator authenticator = (IAuthenticator) servletContext.getAttribute(AUTHENTICATOR_ATTRIBUTE);
			if (authenticator == null) {
				// Each OidcAuthenticator holds its own identity cache and pending sign-ins, so a
				// second instance would not know the sessions of the first.
				authenticator = new OidcAuthenticator();
				servletContext.setAttribute(AUTHENTICATOR_ATTRIBUTE, authenticator);
			}
			return authenticator;
		}
	}

	/**
	 * How requests are authenticated. Web: a browser without a session is sent to sign in.
	 * Basic: a user name and password are checked with the authorization server. Bearer: an
	 * access token is checked with its userinfo endpoint. The LTPA cookie names are kept but not
	 * used: no LTPA token is accepted.
	 */
	public static final class Configuration implements IAuthenticator.IAuthenticationConfiguration {
		private final boolean web;
		private final boolean basic;
		private final boolean bearer;
		private final List<String> ltpaCookieNames;
		private final boolean produceResponse;
		private final String setupUserId;
		private final List<String> scopes;
		private final String jsaServiceName;
		private final boolean impersonation;

		/**
		 * The lists are shared with the builder, not copied. The builder's setters replace its
		 * lists rather than changing them, so later builder calls do not alter a configuration
		 * already built.
		 */
		Configuration(AuthenticatorConfigurationBuilder b) {
			web = b.web;
			basic = b.basic;
			bearer = b.bearer;
			ltpaCookieNames = b.ltpaCookieNames;
			produceResponse = b.produceResponse;
			setupUserId = b.setupUserId;
			scopes = b.scopes;
			jsaServiceName = b.jsaServiceName;
			impersonation = b.impersonation;
		}

		public boolean protectsWeb() {
			return web;
		}

		public boolean protectsBasic() {
			return basic;
		}

		public boolean protectsBearer() {
			return bearer;
		}

		public List<String> getLtpaCookieNames() {
			return ltpaCookieNames;
		}

		@Override
		public boolean produceResponseOnAuthorizationChallenge() {
			return produceResponse;
		}

		/** @return the id of the user that is the setup user, or null */
		public String getSetupUserId() {
			return setupUserId;
		}

		/**
		 * The authenticator always puts openid first when it builds the scope parameter, so an
		 * empty list still asks for openid.
		 */
		public List<String> getScopes() {
			return scopes;
		}

		/** @return the name of the sign-in endpoint of the application, <code>/&lt;name&gt;</code> */
		public String getJsaServiceName() {
			return jsaServiceName;
		}

		public boolean permitsImpersonation() {
			return impersonation;
		}
	}

	/**
	 * Builds an authentication configuration. Unless set otherwise it protects web, Basic and
	 * Bearer requests, answers the requests it cannot authenticate, asks for the scope
	 * <code>openid</code> and has its endpoint at <code>/jsa</code>.
	 */
	public static class AuthenticatorConfigurationBuilder {

		private boolean web = true;
		private boolean basic = true;
		private boolean bearer = true;
		private List<String> ltpaCookieNames = Collections.emptyList();
		/**
		 * When false, a request that cannot be authenticated gets no redirect or challenge;
		 * authenticate just returns null.
		 */
		private boolean produceResponse = true;
		/**
		 * Null by default, so no user is marked as the setup user.
		 */
		private String setupUserId;
		private List<String> scopes = Collections.singletonList("openid"); //$NON-NLS-1$
		private String jsaServiceName = "jsa"; //$NON-NLS-1$
		private boolean impersonation;

		public AuthenticatorConfigurationBuilder protectWeb(boolean value) {
			web = value;
			return this;
		}

		public AuthenticatorConfigurationBuilder protectBasic(boolean value) {
			basic = value;
			return this;
		}

		public AuthenticatorConfigurationBuilder protectBearer(boolean value) {
			bearer = value;
			return this;
		}

		public AuthenticatorConfigurationBuilder protectLtpa(String[] cookieNames) {
			// The array is cloned, so later changes to the caller's array are not seen; null gives
			// an empty list.
			ltpaCookieNames = cookieNames == null ? Collections.<String>emptyList() : Arrays.asList(cookieNames.clone());
			return this;
		}

		public AuthenticatorConfigurationBuilder produceResponseOnAuthorizationChallenge(boolean value) {
			produceResponse = value;
			return this;
		}

		public AuthenticatorConfigurationBuilder setupUserId(String userId) {
			setupUserId = userId;
			return this;
		}

		public AuthenticatorConfigurationBuilder setScopes(String[] value) {
			// Null gives an empty list, and openid is still requested because the authenticator
			// always adds it.
			scopes = value == null ? Collections.<String>emptyList() : Arrays.asList(value.clone());
			return this;
		}

		public AuthenticatorConfigurationBuilder jsaServiceName(String name) {
			jsaServiceName = name;
			return this;
		}

		public AuthenticatorConfigurationBuilder permitImpersonation(boolean value) {
			impersonation = value;
			return this;
		}

		/**
		 * Each call makes a new configuration from the current values, so one builder can produce
		 * several variants.
		 */
		public IAuthenticator.IAuthenticationConfiguration build() {
			return new Configuration(this);
		}
	}
}
