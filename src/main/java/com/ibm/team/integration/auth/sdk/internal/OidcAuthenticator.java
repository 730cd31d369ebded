/*
 * Works out who the user of each request is, in a fixed order. First, the application's own
 * endpoint handles the sign-in callback or logout and always ends the request. Next come an
 * Authorization header of type Bearer or Basic, then the session cookie. Last, if the
 * configuration allows, a browser is redirected to sign in or the request gets a 401 challenge.
 * All identities share one cache keyed by a session id, "bearer:" plus the token, or "basic:" plus
 * the header, and a null return means the request carries no authenticated user.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorFactory;
import com.ibm.team.integration.auth.sdk.IAuthenticator;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.nimbusds.jwt.JWTClaimsSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs users in with the OpenID Connect authorization-code flow and accepts bearer tokens and
 * Basic credentials checked with the authorization server.
 * <ul>
 * <li>A browser (GET) without a session is sent to the server's authorization endpoint; the
 * server sends it back to the application's endpoint <code>/&lt;jsaServiceName&gt;</code> with a
 * code, which is exchanged for tokens. The ID token is checked (signature with the server's
 * JWKS, issuer, audience, expiry, nonce), the user's claims are read from the userinfo endpoint,
 * and the session cookie <code>jsa-sso-session</code> names the signed-in identity until the
 * access token expires.</li>
 * <li>The same endpoint with <code>logout=true</code> ends the session and sends the browser to
 * the server's end-session endpoint, which returns it to <code>landingPage</code>.</li>
 * <li><code>Authorization: Bearer</code>: the token's user is read from the userinfo endpoint.
 * <code>Authorization: Basic</code>: the name and password are exchanged for tokens (password
 * grant). Both are remembered for five minutes.</li>
 * </ul>
 * The user id is the <code>sub</code> claim; the roles are the <code>groups</code> claim, each
 * replaced by its roles where the servlet context attribute <code>group_roles_mapping</code>
 * (group name to roles) maps it; <code>functional_user</code> marks a client's own user.
 */
public final class OidcAuthenticator implements IAuthenticator {

	/**
	 * The same name is used to set the cookie on the callback and to expire it on logout.
	 */
	static final String SESSION_COOKIE = "jsa-sso-session"; //$NON-NLS-1$
	/**
	 * 5 × 60 × 1000 = 300000 ms. Bearer and Basic identities are served from the cache for this
	 * long without checking with the server again.
	 */
	private static final long HEADER_LIFETIME = 5L * 60L * 1000L;
	/**
	 * 10 × 60 × 1000 = 600000 ms. A pending sign-in is stored with an expiry this far ahead.
	 */
	private static final long LOGIN_LIFETIME = 10L * 60L * 1000L;
	/**
	 * Used when the caller passes null or a configuration of another class, because only
	 * AuthenticatorFactory.Configuration has the getters read here.
	 */
	private static final IAuthenticationConfiguration DEFAULT = new AuthenticatorFactory.AuthenticatorConfigurationBuilder().build();
	/**
	 * One shared generator for state, nonce and session ids.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Shared by all requests; sessions, bearer tokens and Basic credentials are told apart only by
	 * their key format.
	 */
	private final IdentityForStringCache identities = new IdentityForStringCache();
	/**
	 * Maps a state value to "nonce target" until the callback consumes it.
	 */
	private final LocalSessionStateProvider pendingLogins = new LocalSessionStateProvider();
	private final AuthenticatorResponseWriter writer = new AuthenticatorResponseWriter();

	@Override
	public HttpServletRequest authenticate(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration configuration)
			throws IOException, AuthenticatorException {
		AuthenticatorFactory.Configuration c = (AuthenticatorFactory.Configuration)
				(configuration instanceof AuthenticatorFactory.Configuration ? configuration : DEFAULT);
		String endpoint = "/" + c.getJsaServiceName(); //$NON-NLS-1$
		// Servlet path plus path info, so the endpoint matches whether the servlet is mapped to it
		// exactly or by prefix. The query string is not part of the path.
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo()); //$NON-NLS-1$
		// Only an exact match counts: /jsa/x or /jsax go through normal authentication.
		if (endpoint.equals(path)) {
			if ("true".equals(request.getParameter("logout"))) { //$NON-NLS-1$ //$NON-NLS-2$
				logout(request, response);
			} else {
				callback(request, response, c, endpoint);
			}
			// A normal return from callback or logout means a redirect was sent, so the caller
			// must not process the request further.
			return null;
		}
		OidcClient client = OidcClient.get(request.getServletContext());

		String auth = request.getHeader("Authorization"); //$NON-NLS-1$
		// The scheme is matched ignoring case. With Bearer protection off, a Bearer header is
		// skipped and the request goes on to the cookie check.
		if (auth != null && c.protectsBearer() && auth.regionMatches(true, 0, "Bearer ", 0, 7)) { //$NON-NLS-1$
			// The 7 characters of "Bearer " are cut off and the rest is trimmed to give the token.
			return wrap(request, bearer(request, client, c, auth.substring(7).trim()));
		}
		// A failed Basic check throws; it does not fall back to the session cookie.
		if (auth != null && c.protectsBasic() && auth.regionMatches(true, 0, "Basic ", 0, 6)) { //$NON-NLS-1$
			return wrap(request, basic(request, client, c, auth));
		}

		// A cookie with an unknown or expired id is ignored, and the request is treated like one
		// with no session.
		String session = cookie(request);
		if (session != null) {
			IdentityCacheEntry entry = identities.get(session);
			if (entry != null && entry.millisToExpiration() > 0) {
				return wrap(request, entry.getIdentity());
			}
		}

		if (c.produceResponseOnAuthorizationChallenge()) {
			// Only GET is redirected, because sign-in ends with a browser redirect back to the
			// saved URL, which is followed as a GET. Other methods, and configurations that do not
			// protect web requests, get a 401 with a Bearer challenge.
			if (c.protectsWeb() && "GET".equals(request.getMethod())) { //$NON-NLS-1$
				// state ties the callback to this redirect, and nonce ties the ID token to it;
				// each sign-in gets fresh random values.
				String state = random();
				String nonce = random();
				StringBuffer target = request.getRequestURL();
				// The query string is kept so the user returns to the exact URL first asked for.
				if (request.getQueryString() != null) {
					target.append('?').append(request.getQueryString());
				}
				pendingLogins.setSessionState(state, nonce + ' ' + target, new Date(System.currentTimeMillis() + LOGIN_LIFETIME));
				response.sendRedirect(client.authorizationUrl(appRoot(request) + endpoint, state, nonce, scope(c)));
			} else {
				// The realm is the application root URL.
				response.setHeader("WWW-Authenticate", "Bearer realm=\"" + appRoot(request) + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				writer.sendError(request, response, Messages.bundle.message("SSOSDK.AuthenticationRequired"), //$NON-NLS-1$
						HttpServletResponse.SC_UNAUTHORIZED, "_missing_bearer_token"); //$NON-NLS-1$
			}
		}
		return null;
	}

	/** The browser comes back from the authorization endpoint with a code (or an error). */
	private void callback(HttpServletRequest request, HttpServletResponse response, AuthenticatorFactory.Configuration c, String endpoint)
			throws IOException, AuthenticatorException {
		String state = request.getParameter("state"); //$NON-NLS-1$
		// Removing the state lets each state succeed only once; a replayed or unknown state finds
		// nothing.
		String pending = state == null ? null : pendingLogins.removeSessionState(state);
		// This also covers the server coming back with error=... instead of a code. That error
		// text is reported, otherwise "unknown state".
		if (pending == null || request.getParameter("code") == null) { //$NON-NLS-1$
			String why = request.getParameter("error") != null ? request.getParameter("error") : "unknown state"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw new AuthenticatorException(Messages.bundle.message("SSOSDK.SignInFailed", why), //$NON-NLS-1$
					HttpServletResponse.SC_UNAUTHORIZED, "_sign_in_failed"); //$NON-NLS-1$
		}
		// The nonce never contains a space (URL-safe base64), so the first space separates it from
		// the target.
		String nonce = pending.substring(0, pending.indexOf(' '));
		String target = pending.substring(pending.indexOf(' ') + 1);
		ServletContext sc = request.getServletContext();
		OidcClient client = OidcClient.get(sc);
		// OAuth requires the redirect URI to equal the one sent to the authorization endpoint, so
		// it is rebuilt the same way from this request.
		OidcClient.Tokens tokens = client.exchangeCode(request.getParameter("code"), appRoot(request) + endpoint); //$NON-NLS-1$
		// Without an ID token there is nothing to check the nonce against, so the sign-in fails.
		if (tokens.idToken == null) {
			throw new AuthenticatorException(Messages.bundle.message("SSOSDK.InvalidIdToken", "missing"), //$NON-NLS-1$ //$NON-NLS-2$
					HttpServletResponse.SC_UNAUTHORIZED, "_invalid_id_token"); //$NON-NLS-1$
		}
		JWTClaimsSet claims = client.verifyIdToken(tokens.idToken, nonce);
		Map<String, Object> info = client.userInfo(tokens.accessToken);
		// The identity is built from the userinfo claims, so they must belong to the same subject
		// as the verified ID token.
		if (!claims.getSubject().equals(info.get("sub"))) { //$NON-NLS-1$
			throw new AuthenticatorException(Messages.bundle.message("SSOSDK.InvalidIdToken", "subject"), //$NON-NLS-1$ //$NON-NLS-2$
					HttpServletResponse.SC_UNAUTHORIZED, "_invalid_id_token"); //$NON-NLS-1$
		}
		JsaPrincipal principal = principal(info, c, sc);
		principal.setTokens(tokens.accessToken, tokens.refreshToken, tokens.expiry);
		// The cookie holds a new random id, not a token; the identity and its tokens stay on the
		// server.
		String session = random();
		// The cache entry expires with the access token, so the session lasts as long as that
		// token.
		identities.put(session, principal, tokens.expiry, null);
		Cookie cookie = new Cookie(SESSION_COOKIE, session);
		// Scoped to the context path, or / for the root context, so the browser sends it only to
		// this application.
		cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath()); //$NON-NLS-1$
		cookie.setHttpOnly(true);
		// Marked Secure only over HTTPS, and never when the context attribute
		// disable_secure_cookies is Boolean.TRUE.
		cookie.setSecure(request.isSecure() && !Boolean.TRUE.equals(sc.getAttribute("disable_secure_cookies"))); //$NON-NLS-1$
		response.addCookie(cookie);
		// The URL first asked for, taken from the pending state rather than from any request
		// parameter.
		response.sendRedirect(target);
	}

	private void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String session = cookie(request);
		if (session != null) {
			// The server-side entry goes first, so the old id is refused even if the browser keeps
			// the cookie.
			identities.remove(session);
			// An empty value with max age 0 and the same path tells the browser to delete the
			// cookie.
			Cookie cookie = new Cookie(SESSION_COOKIE, ""); //$NON-NLS-1$
			cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath()); //$NON-NLS-1$
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		}
		String landingPage = request.getParameter("landingPage"); //$NON-NLS-1$
		if (landingPage == null) {
			landingPage = appRoot(request);
		}
		String endSession = null;
		// A failure while building the end-session URL is dropped so logout still redirects. That
		// case, like a null URL, falls back to the checked landing page.
		try {
			endSession = OidcClient.get(request.getServletContext()).endSessionUrl(landingPage);
		} catch (AuthenticatorException e) {
			// the local session is ended; the server's is left
		}
		response.sendRedirect(endSession != null ? endSession : local(landingPage, appRoot(request)));
	}

	private JsaPrincipal bearer(HttpServletRequest request, OidcClient client, AuthenticatorFactory.Configuration c, String token)
			throws AuthenticatorException {
		// The prefix keeps token keys apart from session ids and Basic keys.
		String key = "bearer:" + token; //$NON-NLS-1$
		IdentityCacheEntry entry = identities.get(key);
		// A cache hit skips the userinfo call for up to five minutes.
		if (entry != null && entry.millisToExpiration() > 0) {
			return entry.getIdentity();
		}
		JsaPrincipal principal = principal(client.userInfo(token), c, request.getServletContext());
		// The principal and the cache entry both get now plus five minutes. No refresh token is
		// stored, so a user token provider never renews this token.
		Date expiry = new Date(System.currentTimeMillis() + HEADER_LIFETIME);
		principal.setTokens(token, null, expiry);
		identities.put(key, principal, expiry, null);
		return principal;
	}

	private JsaPrincipal basic(HttpServletRequest request, OidcClient client, AuthenticatorFactory.Configuration c, String auth)
			throws AuthenticatorException {
		// The key is the whole header, so the same user with another password gets a separate
		// entry.
		String key = "basic:" + auth; //$NON-NLS-1$
		IdentityCacheEntry entry = identities.get(key);
		if (entry != null && entry.millisToExpiration() > 0) {
			return entry.getIdentity();
		}
		String pair;
		try {
			// Cuts off "Basic " (6 characters), base64-decodes the rest and reads it as UTF-8.
			pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			pair = ""; //$NON-NLS-1$
		}
		// Split at the first colon so the password may contain colons: "ann:a:b" gives user ann
		// and password a:b.
		int colon = pair.indexOf(':');
		if (colon < 0) {
			throw new AuthenticatorException(Messages.bundle.message("SSOSDK.TokenRefused", "Basic"), //$NON-NLS-1$ //$NON-NLS-2$
					HttpServletResponse.SC_UNAUTHORIZED, "_invalid_basic_credentials"); //$NON-NLS-1$
		}
		OidcClient.Tokens tokens = client.password(pair.substring(0, colon), pair.substring(colon + 1));
		JsaPrincipal principal = principal(client.userInfo(tokens.accessToken), c, request.getServletContext());
		principal.setTokens(tokens.accessToken, tokens.refreshToken, tokens.expiry);
		// The cache entry lasts five minutes whatever the token's expiry, while the principal
		// keeps the token's own expiry for its token provider.
		identities.put(key, principal, new Date(System.currentTimeMillis() + HEADER_LIFETIME), null);
		return principal;
	}

	/** The identity of the userinfo claims. */
	static JsaPrincipal principal(Map<String, Object> info, AuthenticatorFactory.Configuration c, ServletContext sc) {
		// The sub claim serves as both the name and the id.
		String userId = String.valueOf(info.get("sub")); //$NON-NLS-1$
		@SuppressWarnings("unchecked")
		Map<String, String[]> mapping = (Map<String, String[]>) sc.getAttribute("group_roles_mapping"); //$NON-NLS-1$
		// Keeps insertion order and drops duplicates, so two groups that map to the same role give
		// it once.
		Set<String> roles = new LinkedHashSet<String>();
		Object groups = info.get("groups"); //$NON-NLS-1$
		// A groups claim that is missing or not a collection gives no roles.
		if (groups instanceof Collection) {
			for (Object g : (Collection<?>) groups) {
				// Example: groups [admins, dev] with the mapping admins → {Admin, Reader} give the
				// roles Admin, Reader, dev.
				String[] mapped = mapping == null ? null : mapping.get(String.valueOf(g));
				if (mapped != null) {
					for (String role : mapped) {
						roles.add(role);
					}
				} else {
					roles.add(String.valueOf(g));
				}
			}
		}
		// Only a Boolean true counts; the string "true" does not.
		boolean functional = Boolean.TRUE.equals(info.get("functional_user")); //$NON-NLS-1$
		// The setup user id is compared ignoring case.
		boolean setup = c.getSetupUserId() != null && c.getSetupUserId().equalsIgnoreCase(userId);
		return new JsaPrincipal(userId, userId, roles, functional, setup, info);
	}

	private static HttpServletRequest wrap(HttpServletRequest request, final JsaPrincipal principal) {
		// Overrides only the security methods; every other call goes to the original request.
		return new HttpServletRequestWrapper(request) {
			@Override
			public Principal getUserPrincipal() {
				return principal;
			}

			@Override
			public String getRemoteUser() {
				return principal.getName();
			}

			@Override
			public boolean isUserInRole(String role) {
				return principal.isUserInRole(role);
			}

			@Override
			public String getAuthType() {
				return "OIDC"; //$NON-NLS-1$
			}
		};
	}

	private static String scope(AuthenticatorFactory.Configuration c) {
		// openid comes first, then the configured scopes in order, with duplicates dropped.
		// Example: [openid, profile] gives "openid profile".
		Set<String> scopes = new LinkedHashSet<String>();
		scopes.add("openid"); //$NON-NLS-1$
		scopes.addAll(c.getScopes());
		StringBuilder sb = new StringBuilder();
		for (String s : scopes) {
			sb.append(sb.length() == 0 ? "" : " ").append(s); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sb.toString();
	}

	private static String cookie(HttpServletRequest request) {
		// getCookies returns null when the request has no cookies, so this case is checked first.
		// With several cookies of this name, the first one wins.
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (SESSION_COOKIE.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	private static String appRoot(HttpServletRequest request) {
		StringBuffer url = request.getRequestURL();
		return url.substring(0, url.length() - request.getRequestURI().length()) + request.getContextPath();
	}

	/** The url when it stays within the application at root, otherwise root. */
	private static String local(String url, String root) {
		// A single leading slash marks a path on this host; // and /\ are excluded because
		// browsers read them as naming another host.
		boolean path = url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (path || url.equals(root) || url.startsWith(root + "/") || url.startsWith(root + "?")) { //$NON-NLS-1$ //$NON-NLS-2$
			return url;
		}
		return root;
	}

	private static String random() {
		// 18 bytes give exactly 24 URL-safe base64 characters with no padding, so the value fits
		// in cookies, URLs and the space-separated pending state.
		byte[] b = new byte[18];
		RANDOM.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}
}
