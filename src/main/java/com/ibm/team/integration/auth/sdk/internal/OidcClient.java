/*
 * Talks to an OpenID Connect authorization server on behalf of one web application. It reads the
 * server's endpoints once, builds sign-in and end-session URLs, gets tokens by code, client
 * credentials, password or refresh grant, checks ID tokens against the server's published keys,
 * and reads userinfo claims. get caches one instance as a servlet context attribute and rebuilds
 * it whenever the client_parameters map no longer equals the one it was built from. Every server
 * call goes through getText, which turns a non-2xx answer into an AuthenticatorException built
 * with that answer's status; token and userInfo then narrow some of those into sign-in refusals.
 * The discovery document is read in the constructor, while the key set is fetched lazily and
 * shared between threads through a volatile field.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * The client of the OpenID Connect authorization server of one web application. Its parameters
 * are the servlet context attribute <code>client_parameters</code>, a map of
 * <code>auth_url</code> (the issuer: its endpoints are read from
 * <code>&lt;auth_url&gt;/.well-known/openid-configuration</code>), <code>client_id</code> and
 * <code>client_secret</code>. With the attribute <code>verify_certificates</code> set to false
 * the server certificate is not checked.
 */
public final class OidcClient {

    /**
     * Name of the servlet context attribute under which get stores the shared instance.
     */
    private static final String ATTRIBUTE = OidcClient.class.getName();

    /** The answer of the token endpoint. */
    public static final class Tokens {
        public final String accessToken;
        public final String refreshToken;
        public final String idToken;
        public final Date expiry;

        /**
         * Reads the token endpoint's JSON answer. A missing token leaves its field null; token has
         * already checked that access_token is a string before this runs. expires_in counts
         * seconds from now, and an hour is assumed when it is absent or not a number. For example,
         * expires_in 300 gives an expiry 300000 ms after the current time.
         */
        Tokens(Map<String, Object> answer) {
            accessToken = (String) answer.get("access_token"); //$NON-NLS-1$
            refreshToken = (String) answer.get("refresh_token"); //$NON-NLS-1$
            idToken = (String) answer.get("id_token"); //$NON-NLS-1$
            Object expiresIn = answer.get("expires_in"); //$NON-NLS-1$
            long seconds = expiresIn instanceof Number ? ((Number) expiresIn).longValue() : 3600L;
            expiry = new Date(System.currentTimeMillis() + seconds * 1000L);
        }
    }

    /**
     * The map this instance was built from; get compares it with equals against the current
     * attribute to decide whether to rebuild.
     */
    private final Map<?, ?> parameters;
    private final String clientId;
    private final String clientSecret;
    private final CloseableHttpClient http;
    /**
     * Discovery document, read once in the constructor and never refreshed. endpoint,
     * endSessionUrl and the issuer check in verifyIdToken all read it.
     */
    private final Map<String, Object> configuration;
    /**
     * Server key set, null until the first ID token is checked. It is volatile so that a set
     * replaced by one thread is seen by the others.
     */
    private volatile JWKSet keys;

    /**
     * Expects parameters already checked by parameters(sc), so auth_url is a non-empty string. The
     * HTTP client is built first because the discovery request needs it.
     */
    private OidcClient(Map<?, ?> parameters, boolean verifyCertificates) throws AuthenticatorException {
        this.parameters = parameters;
        String authUrl = (String) parameters.get("auth_url"); //$NON-NLS-1$
        this.clientId = (String) parameters.get("client_id"); //$NON-NLS-1$
        this.clientSecret = (String) parameters.get("client_secret"); //$NON-NLS-1$
        this.http = httpClient(verifyCertificates);
        // Drops one trailing slash, so an auth_url ending in '/op/' and one ending in '/op' both
        // yield '/op/.well-known/openid-configuration'.
        String url = (authUrl.endsWith("/") ? authUrl.substring(0, authUrl.length() - 1) : authUrl) //$NON-NLS-1$
                + "/.well-known/openid-configuration"; //$NON-NLS-1$
        try {
            // Any failure of the discovery request, whether unreachable, non-2xx or not JSON, is
            // reported as an invalid server URL with status 500.
            this.configuration = getJson(new HttpGet(url));
        } catch (AuthenticatorException e) {
            throw new AuthenticatorException(Messages.bundle.message("SSOSDK.InvalidAuthServerUrl", authUrl), //$NON-NLS-1$
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "_invalid_auth_server_url", e); //$NON-NLS-1$
        }
    }

    /**
     * @return the client of the web application, made anew when its parameters change
     * @throws AuthenticatorException if the parameters are missing or incomplete, or the
     *             authorization server cannot be reached
     */
    public static OidcClient get(ServletContext sc) throws AuthenticatorException {
        // Parameters are checked before the lock, so a setup error throws without touching the
        // cached client.
        Map<?, ?> parameters = parameters(sc);
        // Locking on the servlet context makes check-and-replace one step, so concurrent first
        // requests build only one client. Construction makes the discovery call while this lock is
        // held.
        synchronized (sc) {
            OidcClient client = (OidcClient) sc.getAttribute(ATTRIBUTE);
            // Uses map equality, not identity: an attribute replaced by an equal map keeps the
            // existing client, and any changed entry makes a new one.
            if (client == null || !client.parameters.equals(parameters)) {
                // Certificates are verified unless verify_certificates is exactly Boolean.FALSE;
                // the string "false" or an absent attribute keeps verification on.
                client = new OidcClient(parameters, !Boolean.FALSE.equals(sc.getAttribute("verify_certificates"))); //$NON-NLS-1$
                sc.setAttribute(ATTRIBUTE, client);
            }
            return client;
        }
    }

    /** @return the client parameters of the web application, checked without asking the server */
    public static Map<?, ?> parameters(ServletContext sc) throws AuthenticatorException {
        Object p = sc.getAttribute("client_parameters"); //$NON-NLS-1$
        if (p == null) {
            throw setupError("_missing_client_parameters"); //$NON-NLS-1$
        }
        if (!(p instanceof Map)) {
            throw setupError("client_parameters_not_map"); //$NON-NLS-1$
        }
        Map<?, ?> parameters = (Map<?, ?>) p;
        // Each required entry must be a non-empty String. For example, client_id mapped to an
        // Integer fails with code _client_parameters_without_client_id.
        for (String name : new String[] { "auth_url", "client_id", "client_secret" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            Object value = parameters.get(name);
            if (!(value instanceof String) || ((String) value).isEmpty()) {
                throw setupError("_client_parameters_without_" + name); //$NON-NLS-1$
            }
        }
        return parameters;
    }

    /**
     * All parameter problems get status 500 because they are setup errors of the server. The code
     * is used both as the message argument and as the error code.
     */
    private static AuthenticatorException setupError(String code) {
        return new AuthenticatorException(Messages.bundle.message("SSOSDK.ClientParametersInvalid", code), //$NON-NLS-1$
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR, code);
    }

    public String getClientId() {
        return clientId;
    }

    /** @return the URL the browser is sent to for signing in */
    public String authorizationUrl(String redirectUri, String state, String nonce, String scope) throws AuthenticatorException {
        // Appends the code-flow query parameters to the discovered authorization endpoint, keeping
        // any query that endpoint already has. The caller must keep state and nonce, to compare
        // them with the callback and to pass the nonce to verifyIdToken.
        try {
            return new URIBuilder(endpoint("authorization_endpoint")).addParameter("response_type", "code") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    .addParameter("client_id", clientId).addParameter("redirect_uri", redirectUri) //$NON-NLS-1$ //$NON-NLS-2$
                    .addParameter("scope", scope).addParameter("state", state).addParameter("nonce", nonce) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    .build().toString();
        } catch (URISyntaxException e) {
            // A discovered endpoint that is not a valid URI is reported as the server being
            // unavailable (503).
            throw serverError(e);
        }
    }

    /** @return the end-session URL that sends the browser on to the landing page, or null */
    public String endSessionUrl(String landingPage) throws AuthenticatorException {
        // Returns null when the server publishes no end_session_endpoint, so callers must handle
        // sign-out without a server-side step.
        Object endpoint = configuration.get("end_session_endpoint"); //$NON-NLS-1$
        if (!(endpoint instanceof String)) {
            return null;
        }
        try {
            URIBuilder b = new URIBuilder((String) endpoint);
            // With a null landing page no redirect parameter is added.
            if (landingPage != null) {
                b.addParameter("post_logout_redirect_uri", landingPage); //$NON-NLS-1$
            }
            return b.build().toString();
        } catch (URISyntaxException e) {
            throw serverError(e);
        }
    }

    public Tokens exchangeCode(String code, String redirectUri) throws AuthenticatorException {
        // form holds name/value pairs in order, and token reads them two at a time.
        return token("_invalid_authorization_code", "grant_type", "authorization_code", "code", code, "redirect_uri", redirectUri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }

    public Tokens clientCredentials() throws AuthenticatorException {
        return token("_invalid_client_credentials", "grant_type", "client_credentials"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public Tokens password(String user, String password) throws AuthenticatorException {
        // Resource owner password grant, with scope openid so the answer can carry an ID token.
        return token("_invalid_basic_credentials", "grant_type", "password", "username", user, "password", password, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                "scope", "openid"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public Tokens refresh(String refreshToken) throws AuthenticatorException {
        // A refused refresh is reported with _invalid_access_token, the same code userInfo uses
        // for a refused bearer token.
        return token("_invalid_access_token", "grant_type", "refresh_token", "refresh_token", refreshToken); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Posts to the token endpoint with the client's id and secret (Basic). A refusal (4xx) is an
     * AuthenticatorException with the given code and status 401.
     */
    private Tokens token(String refusedCode, String... form) throws AuthenticatorException {
        HttpPost post = new HttpPost(endpoint("token_endpoint")); //$NON-NLS-1$
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // form alternates names and values, so it must have even length. For example, (grant_type,
        // refresh_token, refresh_token, r) gives two pairs.
        for (int i = 0; i < form.length; i += 2) {
            pairs.add(new BasicNameValuePair(form[i], form[i + 1]));
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        try {
            // Id and secret are form-encoded before being joined with ':', so a ':' inside the id
            // becomes %3A and cannot be taken for the separator.
            post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString( //$NON-NLS-1$ //$NON-NLS-2$
                    (URLEncoder.encode(clientId, "UTF-8") + ":" + URLEncoder.encode(clientSecret, "UTF-8")).getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } catch (IOException e) {
            throw serverError(e);
        }
        Map<String, Object> answer;
        try {
            answer = getJson(post);
        } catch (AuthenticatorException e) {
            // Only a 4xx answer becomes a refusal, with status 401 and the grant's code. A 5xx
            // answer or an unreachable server passes through unchanged.
            if (e.getStatus() >= 400 && e.getStatus() < 500) {
                throw new AuthenticatorException(Messages.bundle.message("SSOSDK.TokenRefused", e.getMessage()), //$NON-NLS-1$
                        HttpServletResponse.SC_UNAUTHORIZED, refusedCode, e);
            }
            throw e;
        }
        // A 2xx answer without a string access_token is treated as a server failure (503), not a
        // refusal.
        if (!(answer.get("access_token") instanceof String)) { //$NON-NLS-1$
            throw serverError(new IOException("The token endpoint answered no access token")); //$NON-NLS-1$
        }
        return new Tokens(answer);
    }

    /**
     * Checks the ID token: its signature with a key of the server's JWKS (read again once when
     * the key is not known), its issuer, audience, expiry and nonce.
     *
     * @return its claims
     */
    public JWTClaimsSet verifyIdToken(String idToken, String nonce) throws AuthenticatorException {
        try {
            SignedJWT jwt = SignedJWT.parse(idToken);
            // Looks in the cached set first. The set is fetched again only when the key is
            // missing, which picks up keys the server has added since the last fetch.
            JWK key = key(jwt.getHeader().getKeyID(), false);
            if (key == null) {
                key = key(jwt.getHeader().getKeyID(), true);
            }
            // Only RSA keys are supported; any other key type, or no key at all, fails as a bad
            // signature.
            JWSVerifier verifier = key instanceof RSAKey ? new RSASSAVerifier((RSAKey) key) : null;
            if (verifier == null || !jwt.verify(verifier)) {
                throw invalidIdToken("signature"); //$NON-NLS-1$
            }
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            // String.valueOf turns a missing configured issuer into "null", which no real claim
            // equals. A null issuer claim never equals it either.
            if (!String.valueOf(configuration.get("issuer")).equals(claims.getIssuer())) { //$NON-NLS-1$
                throw invalidIdToken("issuer"); //$NON-NLS-1$
            }
            // The audience is a list, and the client id need only be one of its entries.
            if (claims.getAudience() == null || !claims.getAudience().contains(clientId)) {
                throw invalidIdToken("audience"); //$NON-NLS-1$
            }
            // No clock skew is allowed: a token whose expiry is before the current time is
            // refused.
            if (claims.getExpirationTime() == null || claims.getExpirationTime().before(new Date())) {
                throw invalidIdToken("expiry"); //$NON-NLS-1$
            }
            // A null nonce skips this check; a given nonce must equal the claim exactly.
            if (nonce != null && !nonce.equals(claims.getClaim("nonce"))) { //$NON-NLS-1$
                throw invalidIdToken("nonce"); //$NON-NLS-1$
            }
            return claims;
        } catch (ParseException e) {
            throw invalidIdToken(e.getMessage());
        } catch (JOSEException e) {
            throw invalidIdToken(e.getMessage());
        }
    }

    /**
     * Fetches the key set when none is cached or when reload is set. With a key id the key is
     * looked up by it and may be null. Without one, the key is used only when the set holds
     * exactly one: a set of two keys and a token with no kid gives null, even after the reload.
     */
    private JWK key(String keyId, boolean reload) throws AuthenticatorException, ParseException {
        if (keys == null || reload) {
            keys = JWKSet.parse(getText(new HttpGet(endpoint("jwks_uri")))); //$NON-NLS-1$
        }
        if (keyId != null) {
            return keys.getKeyByKeyId(keyId);
        }
        return keys.getKeys().size() == 1 ? keys.getKeys().get(0) : null;
    }

    /**
     * Every ID token failure has status 401 and code _invalid_id_token; what names the check that
     * failed.
     */
    private static AuthenticatorException invalidIdToken(String what) {
        return new AuthenticatorException(Messages.bundle.message("SSOSDK.InvalidIdToken", what), //$NON-NLS-1$
                HttpServletResponse.SC_UNAUTHORIZED, "_invalid_id_token"); //$NON-NLS-1$
    }

    /**
     * @return the claims of the userinfo endpoint for the access token
     * @throws AuthenticatorException with code <code>_invalid_access_token</code> if the server
     *             refuses the token
     */
    public Map<String, Object> userInfo(String accessToken) throws AuthenticatorException {
        HttpGet get = new HttpGet(endpoint("userinfo_endpoint")); //$NON-NLS-1$
        get.setHeader("Authorization", "Bearer " + accessToken); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            return getJson(get);
        } catch (AuthenticatorException e) {
            // Only a 401 from the userinfo endpoint is mapped to _invalid_access_token; a 403 or
            // any other failure propagates as it is.
            if (e.getStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
                throw new AuthenticatorException(Messages.bundle.message("SSOSDK.InvalidBearerToken"), //$NON-NLS-1$
                        HttpServletResponse.SC_UNAUTHORIZED, "_invalid_access_token", e); //$NON-NLS-1$
            }
            throw e;
        }
    }

    /**
     * A missing or non-string endpoint in the discovery document is a 503. So a server lacking,
     * for example, userinfo_endpoint fails when that call is made, not at construction.
     */
    private String endpoint(String name) throws AuthenticatorException {
        Object url = configuration.get(name);
        if (!(url instanceof String)) {
            throw serverError(new IOException("The authorization server names no " + name)); //$NON-NLS-1$
        }
        return (String) url;
    }

    /**
     * A body that is not a JSON object is reported as a 503.
     */
    private Map<String, Object> getJson(org.apache.http.client.methods.HttpUriRequest request) throws AuthenticatorException {
        try {
            return JSONObjectUtils.parse(getText(request));
        } catch (ParseException e) {
            throw serverError(e);
        }
    }

    /**
     * @return the body of a 2xx answer
     * @throws AuthenticatorException with the status of any other answer
     */
    private String getText(org.apache.http.client.methods.HttpUriRequest request) throws AuthenticatorException {
        // Set on every request, replacing any Accept header the caller had set.
        request.setHeader("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            HttpResponse response = http.execute(request);
            // The body is read before the status check so an error message can include the
            // server's text. A response with no entity counts as an empty body.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8); //$NON-NLS-1$
            int status = response.getStatusLine().getStatusCode();
            // Any non-2xx status is kept as the exception's status. Callers test it to tell a
            // refusal from a failure.
            if (status < 200 || status >= 300) {
                throw new AuthenticatorException(Messages.bundle.message("SSOSDK.AuthServerError", request.getURI(), status, body), //$NON-NLS-1$
                        status, "_auth_server_error"); //$NON-NLS-1$
            }
            return body;
        } catch (IOException e) {
            throw serverError(e);
        }
    }

    /**
     * 503 with code _auth_server_unavailable; the cause's message fills in the text.
     */
    private static AuthenticatorException serverError(Exception e) {
        return new AuthenticatorException(Messages.bundle.message("SSOSDK.AuthServerUnavailable", e.getMessage()), //$NON-NLS-1$
                HttpServletResponse.SC_SERVICE_UNAVAILABLE, "_auth_server_unavailable", e); //$NON-NLS-1$
    }

    private static CloseableHttpClient httpClient(boolean verifyCertificates) {
        if (verifyCertificates) {
            // createSystem builds a client configured from the JVM's system properties, such as
            // proxy and trust store settings.
            return HttpClients.createSystem();
        }
        try {
            SSLContext ssl = new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
            return HttpClients.custom().useSystemProperties().setSSLContext(ssl).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
        } catch (GeneralSecurityException e) {
            // A failure while building the SSL context is rethrown unchecked, so it surfaces from
            // the constructor, and thus from get, as a runtime exception.
            throw new IllegalStateException(e);
        }
    }
}
