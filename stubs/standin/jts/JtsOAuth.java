// Stand-in for the authentication server (JTS): OAuth 1.0a token endpoints and the check of the credentials of requests.
package standin.jts;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.signature.OAuthSignatureMethod;

/**
 * Grants OAuth 1.0a request and access tokens to the clients of the settings (HMAC-SHA1 or
 * PLAINTEXT signatures, checked with their secret and the timestamp; nonces are not kept) and
 * finds the user a request runs as, from its <code>Authorization</code> header: an OAuth
 * signature with an access token (or with an empty token: the client's own user), a bearer token
 * of the OpenID Connect endpoints, or a user name and password (Basic).
 */
final class JtsOAuth {

    /** The credentials of a request are not valid; the problem is an OAuth problem name. */
    static final class Unauthorized extends Exception {
        private static final long serialVersionUID = 1L;
        final String problem;

        Unauthorized(String problem) {
            super(problem);
            this.problem = problem;
        }
    }

    /** How far the timestamp of a signed request may be from the clock of this server. */
    private static final long TIMESTAMP_WINDOW = 300L;

    private final JtsStore store;

    JtsOAuth(JtsStore store) {
        this.store = store;
    }

    // ------------------------------------------------------------------ credentials of requests

    /**
     * @return the user the request runs as, or null if it has no credentials
     * @throws Unauthorized if it has credentials that are not valid
     */
    JtsStore.User authenticate(HttpServletRequest req) throws Unauthorized, IOException {
        String auth = req.getHeader("Authorization"); //$NON-NLS-1$
        if (auth == null || auth.indexOf(' ') < 0) {
            return null;
        }
        String scheme = auth.substring(0, auth.indexOf(' '));
        String value = auth.substring(auth.indexOf(' ') + 1).trim();
        if ("OAuth".equalsIgnoreCase(scheme)) { //$NON-NLS-1$
            OAuthMessage m = message(req);
            String client = m.getConsumerKey();
            String token = m.getToken();
            if (token == null || token.isEmpty()) {
                validate(m, client, ""); //$NON-NLS-1$
                return userOrClient(store.clientUser(client));
            }
            JtsStore.OAuthToken t = store.oauthTokens.get(token);
            if (t == null || !t.access || !t.client.equals(client)) {
                throw new Unauthorized(OAuth.Problems.TOKEN_REJECTED);
            }
            validate(m, client, t.secret);
            return userOrClient(t.user);
        }
        if ("Bearer".equalsIgnoreCase(scheme)) { //$NON-NLS-1$
            JtsStore.Grant g = store.accessTokens.get(value);
            if (g == null || !g.valid()) {
                throw new Unauthorized("invalid_token"); //$NON-NLS-1$
            }
            return userOrClient(g.user);
        }
        if ("Basic".equalsIgnoreCase(scheme)) { //$NON-NLS-1$
            String pair = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            JtsStore.User u = colon < 0 ? null : store.check(pair.substring(0, colon), pair.substring(colon + 1));
            if (u == null) {
                throw new Unauthorized("invalid_credentials"); //$NON-NLS-1$
            }
            return u;
        }
        return null;
    }

    /** A client's own user may be missing from the users: then it is a plain user of its id. */
    private JtsStore.User userOrClient(String id) {
        JtsStore.User u = store.user(id);
        return u != null ? u : new JtsStore.User(id, "", id, null, false, Collections.singleton("JazzUsers")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The JAuth check: the Authorization header of another request is sent on here; it is valid
     * if it names a known client and access token (the signature was made for the other URL and
     * is not checked).
     *
     * @return the id of the user the request runs as (the client's own user for an empty token), or null if not valid
     */
    String check(HttpServletRequest req) {
        String client = null;
        String token = null;
        for (OAuth.Parameter p : OAuthMessage.decodeAuthorization(req.getHeader("Authorization"))) { //$NON-NLS-1$
            if (OAuth.OAUTH_CONSUMER_KEY.equals(p.getKey())) {
                client = p.getValue();
            } else if (OAuth.OAUTH_TOKEN.equals(p.getKey())) {
                token = p.getValue();
            }
        }
        if (store.clientSecret(client) == null) {
            return null;
        }
        if (token == null || token.isEmpty()) {
            return store.clientUser(client);
        }
        JtsStore.OAuthToken t = store.oauthTokens.get(token);
        return t != null && t.access && t.client.equals(client) ? t.user : null;
    }

    private OAuthMessage message(HttpServletRequest req) {
        List<Map.Entry<String, String>> params = new ArrayList<Map.Entry<String, String>>();
        for (OAuth.Parameter p : OAuthMessage.decodeAuthorization(req.getHeader("Authorization"))) { //$NON-NLS-1$
            if (!"realm".equalsIgnoreCase(p.getKey())) { //$NON-NLS-1$
                params.add(p);
            }
        }
        // the query and, for a form POST, the body
        for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
            for (String v : e.getValue()) {
                params.add(new OAuth.Parameter(e.getKey(), v));
            }
        }
        return new OAuthMessage(req.getMethod(), req.getRequestURL().toString(), params);
    }

    /**
     * Checks the timestamp and the signature (HMAC-SHA1 over the signature base string, or
     * PLAINTEXT) with the client's secret and the token secret.
     */
    private void validate(OAuthMessage m, String client, String tokenSecret) throws Unauthorized, IOException {
        String secret = store.clientSecret(client);
        if (secret == null) {
            throw new Unauthorized(OAuth.Problems.CONSUMER_KEY_UNKNOWN);
        }
        String key = OAuth.percentEncode(secret) + "&" + OAuth.percentEncode(tokenSecret); //$NON-NLS-1$
        boolean valid;
        try {
            m.requireParameters(OAuth.OAUTH_SIGNATURE_METHOD, OAuth.OAUTH_SIGNATURE, OAuth.OAUTH_TIMESTAMP);
            if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(m.getParameter(OAuth.OAUTH_TIMESTAMP))) > TIMESTAMP_WINDOW) {
                throw new Unauthorized(OAuth.Problems.TIMESTAMP_REFUSED);
            }
            if ("PLAINTEXT".equals(m.getSignatureMethod())) { //$NON-NLS-1$
                valid = key.equals(m.getSignature());
            } else if (OAuth.HMAC_SHA1.equals(m.getSignatureMethod())) {
                Mac mac = Mac.getInstance("HmacSHA1"); //$NON-NLS-1$
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1")); //$NON-NLS-1$
                byte[] expected = mac.doFinal(OAuthSignatureMethod.getBaseString(m).getBytes(StandardCharsets.UTF_8));
                valid = MessageDigest.isEqual(expected, Base64.getDecoder().decode(m.getSignature()));
            } else {
                throw new Unauthorized(OAuth.Problems.SIGNATURE_METHOD_REJECTED);
            }
        } catch (OAuthProblemException e) {
            throw new Unauthorized(e.getProblem());
        } catch (GeneralSecurityException | URISyntaxException | IllegalArgumentException e) {
            valid = false;
        }
        if (!valid) {
            throw new Unauthorized(OAuth.Problems.SIGNATURE_INVALID);
        }
    }

    static void challenge(HttpServletResponse resp, String realm, String problem) throws IOException {
        if ("invalid_token".equals(problem)) { //$NON-NLS-1$
            resp.addHeader("WWW-Authenticate", "Bearer realm=\"" + realm + "\", error=\"invalid_token\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        resp.addHeader("WWW-Authenticate", "OAuth realm=\"" + realm + "\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + (problem == null ? "" : ", oauth_problem=\"" + problem + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        resp.addHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    // ------------------------------------------------------------------ token endpoints

    /** POST oauth-request-token: signed by the client alone; answers a new request token. */
    void requestToken(HttpServletRequest req, HttpServletResponse resp, String realm) throws IOException {
        OAuthMessage m = message(req);
        try {
            validate(m, m.getConsumerKey(), ""); //$NON-NLS-1$
        } catch (Unauthorized e) {
            challenge(resp, realm, e.problem);
            return;
        }
        JtsStore.OAuthToken t = new JtsStore.OAuthToken(m.getConsumerKey(), m.getParameter(OAuth.OAUTH_CALLBACK));
        store.oauthTokens.put(t.token, t);
        form(resp, OAuth.formEncode(OAuth.newList(OAuth.OAUTH_TOKEN, t.token, OAuth.OAUTH_TOKEN_SECRET, t.secret,
                "oauth_callback_confirmed", "true"))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * GET oauth-authorize: the user (named with Basic credentials; an archived user is refused)
     * authorizes the request token; the browser goes back to the callback with the verifier.
     */
    void authorize(HttpServletRequest req, HttpServletResponse resp, JtsStore.User user, String realm) throws IOException {
        JtsStore.OAuthToken t = store.oauthTokens.get(String.valueOf(req.getParameter(OAuth.OAUTH_TOKEN)));
        if (t == null || t.access) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown request token"); //$NON-NLS-1$
            return;
        }
        if (user == null) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (user.archived) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "The user " + user.id + " is archived"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        t.user = user.id;
        t.verifier = JtsStore.random();
        String callback = t.callback != null ? t.callback : req.getParameter(OAuth.OAUTH_CALLBACK);
        if (callback == null || "oob".equals(callback)) { //$NON-NLS-1$
            resp.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
            resp.getWriter().write(OAuth.OAUTH_VERIFIER + "=" + t.verifier); //$NON-NLS-1$
            return;
        }
        resp.sendRedirect(callback + (callback.indexOf('?') < 0 ? '?' : '&')
                + OAuth.OAUTH_TOKEN + "=" + URLEncoder.encode(t.token, "UTF-8") //$NON-NLS-1$ //$NON-NLS-2$
                + "&" + OAuth.OAUTH_VERIFIER + "=" + URLEncoder.encode(t.verifier, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** POST oauth-access-token: exchanges an authorized request token for an access token. */
    void accessToken(HttpServletRequest req, HttpServletResponse resp, String realm) throws IOException {
        OAuthMessage m = message(req);
        JtsStore.OAuthToken t = m.getToken() == null ? null : store.oauthTokens.get(m.getToken());
        if (t == null || t.access || t.user == null || !t.client.equals(m.getConsumerKey())
                || (t.verifier != null && !t.verifier.equals(m.getParameter(OAuth.OAUTH_VERIFIER)))) {
            challenge(resp, realm, OAuth.Problems.TOKEN_REJECTED);
            return;
        }
        try {
            validate(m, t.client, t.secret);
        } catch (Unauthorized e) {
            challenge(resp, realm, e.problem);
            return;
        }
        store.oauthTokens.remove(t.token);
        JtsStore.OAuthToken access = new JtsStore.OAuthToken(t.client, null);
        access.user = t.user;
        access.access = true;
        store.oauthTokens.put(access.token, access);
        form(resp, OAuth.formEncode(OAuth.newList(OAuth.OAUTH_TOKEN, access.token, OAuth.OAUTH_TOKEN_SECRET, access.secret)));
    }

    /**
     * Ends an access token (the logout service). The value is "token&amp;secret"; unencoded in a
     * query, only the token may reach here.
     */
    void expire(String tokenAndSecret) {
        int amp = tokenAndSecret.indexOf('&');
        store.oauthTokens.remove(amp < 0 ? tokenAndSecret : OAuth.decodePercent(tokenAndSecret.substring(0, amp)));
    }

    private static void form(HttpServletResponse resp, String body) throws IOException {
        resp.setContentType("application/x-www-form-urlencoded;charset=UTF-8"); //$NON-NLS-1$
        resp.getWriter().write(body);
    }
}
