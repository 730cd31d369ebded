// Stand-in for the authentication server in JSA mode: OpenID Connect endpoints that sign in a fixed local test user.
package standin.jts;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/**
 * The OpenID Connect provider at <code>&lt;jts&gt;/oidc</code>: discovery
 * (<code>.well-known/openid-configuration</code>), <code>authorize</code> (authorization code;
 * the user is the one named with Basic credentials, else the fixed user of the setting
 * <code>oidc.user</code>; an archived user is refused), <code>token</code> (grants authorization_code, refresh_token,
 * client_credentials and password; the client authenticates with Basic or form parameters),
 * <code>userinfo</code>, <code>keys</code> (JWKS) and <code>logout</code>. ID tokens are signed
 * RS256 with a key made at start.
 */
final class JtsOidc {

    static final String PATH = "/oidc"; //$NON-NLS-1$
    private static final long CODE_LIFETIME = 60000L;
    private static final long TOKEN_LIFETIME = 3600000L;
    private static final long REFRESH_LIFETIME = 8L * TOKEN_LIFETIME;

    private final JtsStore store;
    private final RSAKey key;

    JtsOidc(JtsStore store) throws JOSEException {
        this.store = store;
        this.key = new RSAKeyGenerator(2048).keyID(JtsStore.random()).generate();
    }

    void serve(String path, String root, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String issuer = root + PATH;
        if ("/.well-known/openid-configuration".equals(path)) { //$NON-NLS-1$
            JSONObject c = new JSONObject();
            c.put("issuer", issuer); //$NON-NLS-1$
            c.put("authorization_endpoint", issuer + "/authorize"); //$NON-NLS-1$ //$NON-NLS-2$
            c.put("token_endpoint", issuer + "/token"); //$NON-NLS-1$ //$NON-NLS-2$
            c.put("userinfo_endpoint", issuer + "/userinfo"); //$NON-NLS-1$ //$NON-NLS-2$
            c.put("jwks_uri", issuer + "/keys"); //$NON-NLS-1$ //$NON-NLS-2$
            c.put("end_session_endpoint", issuer + "/logout"); //$NON-NLS-1$ //$NON-NLS-2$
            c.put("response_types_supported", list("code")); //$NON-NLS-1$ //$NON-NLS-2$
            c.put("subject_types_supported", list("public")); //$NON-NLS-1$ //$NON-NLS-2$
            c.put("id_token_signing_alg_values_supported", list("RS256")); //$NON-NLS-1$ //$NON-NLS-2$
            c.put("grant_types_supported", list("authorization_code", "refresh_token", "client_credentials", "password")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            c.put("token_endpoint_auth_methods_supported", list("client_secret_basic", "client_secret_post")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            c.put("scopes_supported", list("openid", "profile", "email", "general")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            json(resp, HttpServletResponse.SC_OK, c);
        } else if ("/keys".equals(path)) { //$NON-NLS-1$
            resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
            resp.getWriter().write(new JWKSet(key.toPublicJWK()).toString());
        } else if ("/authorize".equals(path)) { //$NON-NLS-1$
            authorize(req, resp);
        } else if ("/token".equals(path) && "POST".equals(req.getMethod())) { //$NON-NLS-1$ //$NON-NLS-2$
            token(req, resp, issuer);
        } else if ("/userinfo".equals(path)) { //$NON-NLS-1$
            userinfo(req, resp);
        } else if ("/logout".equals(path)) { //$NON-NLS-1$
            String back = req.getParameter("post_logout_redirect_uri"); //$NON-NLS-1$
            if (back != null) {
                resp.sendRedirect(back);
            } else {
                JtsServlet.html(resp, "Signed out", "You are signed out."); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void authorize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String client = req.getParameter("client_id"); //$NON-NLS-1$
        String redirect = req.getParameter("redirect_uri"); //$NON-NLS-1$
        if (store.clientSecret(client) == null || redirect == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown client or no redirect_uri"); //$NON-NLS-1$
            return;
        }
        String state = req.getParameter("state"); //$NON-NLS-1$
        String back = redirect + (redirect.indexOf('?') < 0 ? '?' : '&')
                + (state == null ? "" : "state=" + URLEncoder.encode(state, "UTF-8") + "&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        if (!"code".equals(req.getParameter("response_type"))) { //$NON-NLS-1$ //$NON-NLS-2$
            resp.sendRedirect(back + "error=unsupported_response_type"); //$NON-NLS-1$
            return;
        }
        JtsStore.User user = store.user(store.setting("oidc.user")); //$NON-NLS-1$
        String[] basic = basic(req, false);
        if (basic != null) {
            user = store.check(basic[0], basic[1]);
            if (user == null) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"JSA\""); //$NON-NLS-1$ //$NON-NLS-2$
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        if (user == null) {
            resp.sendRedirect(back + "error=access_denied"); //$NON-NLS-1$
            return;
        }
        if (user.archived) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "The user " + user.id + " is archived"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        String code = JtsStore.random();
        store.codes.put(code, new JtsStore.Grant(client, user.id, false, req.getParameter("nonce"), redirect, CODE_LIFETIME)); //$NON-NLS-1$
        resp.sendRedirect(back + "code=" + code); //$NON-NLS-1$
    }

    private void token(HttpServletRequest req, HttpServletResponse resp, String issuer) throws IOException {
        String client = req.getParameter("client_id"); //$NON-NLS-1$
        String secret = req.getParameter("client_secret"); //$NON-NLS-1$
        String[] basic = basic(req, true);
        if (basic != null) {
            client = basic[0];
            secret = basic[1];
        }
        if (secret == null || !secret.equals(store.clientSecret(client))) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"JSA\""); //$NON-NLS-1$ //$NON-NLS-2$
            error(resp, HttpServletResponse.SC_UNAUTHORIZED, "invalid_client"); //$NON-NLS-1$
            return;
        }
        String grantType = String.valueOf(req.getParameter("grant_type")); //$NON-NLS-1$
        JtsStore.Grant grant;
        if ("authorization_code".equals(grantType)) { //$NON-NLS-1$
            grant = store.codes.remove(String.valueOf(req.getParameter("code"))); //$NON-NLS-1$
            if (grant == null || !grant.valid() || !grant.client.equals(client)
                    || !grant.redirectUri.equals(req.getParameter("redirect_uri"))) { //$NON-NLS-1$
                error(resp, HttpServletResponse.SC_BAD_REQUEST, "invalid_grant"); //$NON-NLS-1$
                return;
            }
        } else if ("refresh_token".equals(grantType)) { //$NON-NLS-1$
            grant = store.refreshTokens.get(String.valueOf(req.getParameter("refresh_token"))); //$NON-NLS-1$
            if (grant == null || !grant.valid() || !grant.client.equals(client)) {
                error(resp, HttpServletResponse.SC_BAD_REQUEST, "invalid_grant"); //$NON-NLS-1$
                return;
            }
        } else if ("client_credentials".equals(grantType)) { //$NON-NLS-1$
            grant = new JtsStore.Grant(client, store.clientUser(client), true, null, null, 0L);
        } else if ("password".equals(grantType)) { //$NON-NLS-1$
            JtsStore.User u = store.check(req.getParameter("username"), req.getParameter("password")); //$NON-NLS-1$ //$NON-NLS-2$
            if (u == null) {
                error(resp, HttpServletResponse.SC_BAD_REQUEST, "invalid_grant"); //$NON-NLS-1$
                return;
            }
            grant = new JtsStore.Grant(client, u.id, false, null, null, 0L);
        } else {
            error(resp, HttpServletResponse.SC_BAD_REQUEST, "unsupported_grant_type"); //$NON-NLS-1$
            return;
        }
        String access = JtsStore.random();
        JtsStore.Grant issued = new JtsStore.Grant(client, grant.user, grant.functional, null, null, TOKEN_LIFETIME);
        store.accessTokens.put(access, issued);
        JSONObject answer = new JSONObject();
        answer.put("access_token", access); //$NON-NLS-1$
        answer.put("token_type", "Bearer"); //$NON-NLS-1$ //$NON-NLS-2$
        answer.put("expires_in", Long.valueOf(TOKEN_LIFETIME / 1000)); //$NON-NLS-1$
        if (!grant.functional) {
            String refresh = JtsStore.random();
            store.refreshTokens.put(refresh, new JtsStore.Grant(client, grant.user, false, null, null, REFRESH_LIFETIME));
            answer.put("refresh_token", refresh); //$NON-NLS-1$
            if (!"refresh_token".equals(grantType)) { //$NON-NLS-1$
                try {
                    // The ID token is added whatever scope the request named, since the scope
                    // parameter is never read; an OpenID Connect provider issues one only when the
                    // requested scope holds openid.
                    answer.put("id_token", idToken(issuer, client, store.user(grant.user), grant.nonce)); //$NON-NLS-1$
                } catch (JOSEException e) {
                    throw new IOException(e);
                }
            }
        }
        resp.setHeader("Cache-Control", "no-store"); //$NON-NLS-1$ //$NON-NLS-2$
        json(resp, HttpServletResponse.SC_OK, answer);
    }

    private String idToken(String issuer, String client, JtsStore.User user, String nonce) throws JOSEException {
        long now = System.currentTimeMillis();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(issuer).subject(user.id).audience(client)
                .issueTime(new Date(now)).expirationTime(new Date(now + TOKEN_LIFETIME))
                .claim("name", user.name).claim("email", user.mail).claim("preferred_username", user.id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (nonce != null) {
            claims.claim("nonce", nonce); //$NON-NLS-1$
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims.build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    private void userinfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String auth = req.getHeader("Authorization"); //$NON-NLS-1$
        JtsStore.Grant g = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) //$NON-NLS-1$
                ? store.accessTokens.get(auth.substring(7).trim()) : null;
        JtsStore.User user = g != null && g.valid() ? store.user(g.user) : null;
        if (user == null) {
            resp.setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\""); //$NON-NLS-1$ //$NON-NLS-2$
            error(resp, HttpServletResponse.SC_UNAUTHORIZED, "invalid_token"); //$NON-NLS-1$
            return;
        }
        // Every claim is returned whatever scope the token was granted for, since a grant keeps no
        // scope; an OpenID Connect provider returns name and preferred_username only for the
        // profile scope and email only for the email scope.
        JSONObject info = new JSONObject();
        info.put("sub", user.id); //$NON-NLS-1$
        info.put("name", user.name); //$NON-NLS-1$
        info.put("email", user.mail); //$NON-NLS-1$
        info.put("preferred_username", user.id); //$NON-NLS-1$
        JSONArray groups = new JSONArray();
        groups.addAll(user.groups);
        info.put("groups", groups); //$NON-NLS-1$
        info.put("functional_user", Boolean.valueOf(g.functional)); //$NON-NLS-1$
        json(resp, HttpServletResponse.SC_OK, info);
    }

    /** @return user and password of a Basic Authorization header, or null */
    private static String[] basic(HttpServletRequest req, boolean formEncoded) throws IOException {
        String auth = req.getHeader("Authorization"); //$NON-NLS-1$
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) { //$NON-NLS-1$
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String[] both = { pair.substring(0, colon), pair.substring(colon + 1) };
        if (formEncoded) {
            // client credentials are form-encoded before they are joined (RFC 6749, 2.3.1)
            both[0] = URLDecoder.decode(both[0], "UTF-8"); //$NON-NLS-1$
            both[1] = URLDecoder.decode(both[1], "UTF-8"); //$NON-NLS-1$
        }
        return both;
    }

    private static JSONArray list(String... values) {
        JSONArray a = new JSONArray();
        a.addAll(Arrays.asList(values));
        return a;
    }

    private static void error(HttpServletResponse resp, int status, String error) throws IOException {
        JSONObject e = new JSONObject();
        e.put("error", error); //$NON-NLS-1$
        json(resp, status, e);
    }

    static void json(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
        resp.getWriter().write(body instanceof JSONObject ? ((JSONObject) body).toJSONString() : ((JSONArray) body).toJSONString());
    }
}
