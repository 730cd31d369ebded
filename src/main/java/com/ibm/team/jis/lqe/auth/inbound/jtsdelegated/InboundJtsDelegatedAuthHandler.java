/*
 * Turns each inbound request into a principal by one of two paths: an OAuth Authorization header
 * goes through getFriendPrincipal, anything else is looked up by cookie in getPrincipal.
 * respondWithChallenge and handleCallback run the browser sign-in using requestToken and
 * signedPost. They hand request-token secrets from one to the other through the temporary store,
 * and store the final access-token secret in the user preferences store. resolve and roles ask the
 * JTS for identity, and the results are cached in the principals and friends maps. These maps are
 * synchronized wrappers and checkAuthUrl is volatile, so concurrent requests can share one
 * instance.
 */
package com.ibm.team.jis.lqe.auth.inbound.jtsdelegated;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpUnauthorizedException;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.OAuthHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthConsumerProperties;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthProviderProperties;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.utils.XmlUtil;
import com.ibm.team.jis.lqe.auth.inbound.AuthConfigHelper;
import com.ibm.team.jis.lqe.auth.inbound.IExtendedPrincipal;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthHandler;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.http.CookieUtil;
import com.ibm.team.jis.lqe.http.HttpClientManager;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.http.JtsOAuthAccessTokenProvider;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthServiceProvider;
import net.oauth.OAuthValidator;
import net.oauth.SimpleOAuthValidator;
import net.oauth.signature.OAuthSignatureMethod;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Delegates the sign-in of users to the JTS with OAuth 1.0a, this application being the JTS
 * friend (consumer) registered with the given key and secret.
 * <p>
 * A user without a session is sent to the JTS to authorize a request token; the JTS sends the
 * browser back to {@link IInboundAuthHandler#CALLBACK_PATH}, where the request token is
 * exchanged for an access token. The access token becomes the value of the
 * <code>lqe.authIdentifier</code> cookie; the user preferences store keeps its secret under the
 * token (as the logout servlet reads it), the temporary store keeps pending request token
 * secrets under the request token. The user's identity, and whether the JTS asserts the JazzAdmins
 * role for the user, are asked from the JTS with the token once and then kept in memory.
 * <p>
 * A request signed with OAuth 1.0a by a friend of the JTS (its consumer key, an empty token) runs as
 * that friend's own user: the signature is checked with the consumer secret of the JTS friends list.
 * A friend's request with a user's access token is checked at the JAuth check URL of the JTS discovery
 * document (only the JTS holds the token secret) and runs as the user the JTS names, with the role JazzUsers.
 */
public class InboundJtsDelegatedAuthHandler implements IInboundAuthHandler {

    private static final Log logger = LogFactory.getLog(InboundJtsDelegatedAuthHandler.class);

    /**
     * The cookie value is the raw access token. The same token is the key of the principals cache
     * and of the user preferences entry holding its secret.
     */
    private static final String AUTH_COOKIE = "lqe.authIdentifier"; //$NON-NLS-1$

    /**
     * Every principal this handler builds gets this role. AuthConfigHelper.JAZZ_ADMINS is added
     * only when the role assertion call answers 200.
     */
    private static final String ROLE_USERS = "JazzUsers"; //$NON-NLS-1$

    private final String consumerKey;
    private final String consumerSecret;
    /**
     * Holds pending request-token secrets from the redirect to the JTS until the callback, which
     * deletes the entry once it has read it.
     */
    private final IKeyValueStore<TempStoreId> tempStore;
    private final IKeyValueStore<UserPrefsStoreId> userPrefsStore;
    private final IHttpContextFactory httpContextFactory;
    private final JtsDiscoveryHelper discoveryHelper;

    /** Identity resolved for each access token. */
    private final Map<String, OAuthPrincipal> principals = Collections.synchronizedMap(new HashMap<String, OAuthPrincipal>());

    /**
     * roles treats a 200 answer from this path as the JTS asserting the admin role for the calling
     * user, and any other status as a plain user.
     */
    private static final String ROLE_PATH = "/service/com.ibm.team.repository.service.internal." //$NON-NLS-1$
            + "IRoleAssertingService/assertRole?roleName=" + AuthConfigHelper.JAZZ_ADMINS; //$NON-NLS-1$

    /**
     * Friends list query whose values elements getFriendSecret searches for a matching
     * oAuthConsumerKey and its oAuthConsumerSecret.
     */
    private static final String FRIENDS_PATH = "/service/com.ibm.team.repository.service.internal." //$NON-NLS-1$
            + "discovery.IFriendsAdminRestService/friends?includeInternal=true&includeSecrets=true"; //$NON-NLS-1$

    /** The consumer secrets of the friends whose requests were let in, and their own users, by consumer key. */
    private final Map<String, String> friendSecrets = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * A friend's principal is built on its first request that validates and is reused afterward.
     * It is stored alongside the secret in friendSecrets, so later requests skip the friends list.
     */
    private final Map<String, JtsDelegatedAuthPrincipal> friends = Collections.synchronizedMap(new HashMap<String, JtsDelegatedAuthPrincipal>());

    /** Refuses a friend's two-legged request with an old timestamp or a nonce seen before. */
    private final OAuthValidator friendValidator = new SimpleOAuthValidator() {
        @Override
        public void validateMessage(OAuthMessage message, OAuthAccessor accessor) throws IOException, OAuthProblemException {
            // Only the timestamp window and nonce replay are checked here; the signature is
            // checked separately through newSigner before this runs.
            validateTimestampAndNonce(message);
        }
    };

    /** The JAuth check URL of the JTS, read from its discovery document on first use. */
    private volatile String checkAuthUrl;

    public InboundJtsDelegatedAuthHandler(String consumerKey, String consumerSecret, IKeyValueStore<TempStoreId> tempStore,
            IKeyValueStore<UserPrefsStoreId> userPrefsStore, IHttpContextFactory httpContextFactory,
            JtsDiscoveryHelper discoveryHelper) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.tempStore = tempStore;
        this.userPrefsStore = userPrefsStore;
        this.httpContextFactory = httpContextFactory;
        this.discoveryHelper = discoveryHelper;
    }

    /**
     * A user signed in through the JTS: the name, the roles and the access token with its secret.
     */
    public static class OAuthPrincipal implements Principal {
        private final String name;
        private final String[] roles;
        private final String accessToken;
        private final String tokenSecret;

        public OAuthPrincipal(String name, String[] roles, String accessToken, String tokenSecret) {
            this.name = name;
            // Roles are copied in and out, and a null token or secret becomes an empty string, so
            // those getters never return null; a null name is kept as given.
            this.roles = roles == null ? new String[0] : roles.clone();
            this.accessToken = accessToken == null ? "" : accessToken; //$NON-NLS-1$
            this.tokenSecret = tokenSecret == null ? "" : tokenSecret; //$NON-NLS-1$
        }

        @Override
        public String getName() {
            return name;
        }

        public String[] getRoles() {
            return roles.clone();
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getTokenSecret() {
            return tokenSecret;
        }
    }

    /**
     * Checks that the discovery and rootservices documents name the OAuth URLs and that the JTS
     * grants a request token for the consumer key and secret.
     *
     * @throws IOException if any of that fails
     */
    public void validateJtsConfig() throws IOException {
        // The provider URLs come from discovery. A request token is then asked for without a
        // callback and thrown away, which proves the JTS accepts the key and secret.
        OAuthProviderProperties provider = discoveryHelper.getOAuthProviderProperties();
        requestToken(provider, null);
    }

    @Override
    public IExtendedPrincipal getPrincipal(HttpServletRequest req) throws HttpUnauthorizedException, IOException {
        // Any header starting with "OAuth " in any letter case takes the friend path and never
        // falls back to the cookie.
        String authorization = req.getHeader("Authorization"); //$NON-NLS-1$
        if (authorization != null && authorization.regionMatches(true, 0, "OAuth ", 0, 6)) { //$NON-NLS-1$
            return getFriendPrincipal(req, authorization);
        }
        String token = getCookie(req, AUTH_COOKIE);
        // A missing or empty cookie is unauthorized before any cache or store lookup.
        if (token == null || token.isEmpty()) {
            throw new HttpUnauthorizedException();
        }
        // A cached identity avoids both the store read and the JTS round trips. Each call still
        // wraps it in a new JtsDelegatedAuthPrincipal.
        OAuthPrincipal known = principals.get(token);
        if (known != null) {
            return new JtsDelegatedAuthPrincipal(known, httpContextFactory, discoveryHelper);
        }
        String secret;
        try {
            // A token absent from the store means unauthorized; any other store failure becomes an
            // IOException.
            KeyValuePair kvp = userPrefsStore.get(token);
            secret = new String(kvp.value, Consts.UTF_8);
        } catch (KeyNotFoundException e) {
            throw new HttpUnauthorizedException();
        } catch (KeyValueStoreException e) {
            throw new IOException(e);
        }
        // Any failure while asking the JTS propagates, and in that case nothing is cached for the
        // token.
        OAuthPrincipal resolved = resolve(token, secret);
        principals.put(token, resolved);
        return new JtsDelegatedAuthPrincipal(resolved, httpContextFactory, discoveryHelper);
    }

    /**
     * Checks a two-legged OAuth 1.0a signature (the Authorization header and the query or form parameters) with
     * the secret that the JTS friends list holds for the consumer key; the request runs as the consumer's own
     * user, whom the JTS names when asked with the same signature.
     */
    private IExtendedPrincipal getFriendPrincipal(HttpServletRequest req, String authorization) throws IOException {
        // Gathers every parameter for the signature base: the header fields except realm, which
        // OAuth 1.0 excludes from signing, plus every value of every query or form parameter.
        List<OAuth.Parameter> params = new ArrayList<OAuth.Parameter>();
        for (OAuth.Parameter p : OAuthMessage.decodeAuthorization(authorization)) {
            if (!"realm".equalsIgnoreCase(p.getKey())) { //$NON-NLS-1$
                params.add(p);
            }
        }
        for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
            for (String value : e.getValue()) {
                params.add(new OAuth.Parameter(e.getKey(), value));
            }
        }
        // getRequestURL has no query string, and the query values are already among params, as the
        // signature base needs.
        OAuthMessage message = new OAuthMessage(req.getMethod(), req.getRequestURL().toString(), params);
        String key = message.getConsumerKey();
        String token = message.getToken();
        // Without oauth_consumer_key no secret can be found, so the request is unauthorized.
        if (key == null) {
            throw new HttpUnauthorizedException();
        }
        // With a user's token, the JTS checks the header and names the user. Such principals are
        // built on every request, never cached, and carry the token with an empty secret.
        if (token != null && !token.isEmpty()) {
            final String userUri = checkAuth(authorization);
            OAuthPrincipal user = new OAuthPrincipal(userName(userUri), new String[] { ROLE_USERS }, token, ""); //$NON-NLS-1$
            // getUserUri answers with the URI the check returned rather than whatever
            // JtsDelegatedAuthPrincipal itself would produce.
            return new JtsDelegatedAuthPrincipal(user, httpContextFactory, discoveryHelper) {
                @Override
                public String getUserUri() {
                    return userUri;
                }
            };
        }
        // Secrets are cached only after a request validates. A key seen for the first time, or one
        // whose earlier requests failed, is looked up in the friends list again.
        String secret = friendSecrets.containsKey(key) ? friendSecrets.get(key) : getFriendSecret(key);
        if (secret == null) {
            throw new HttpUnauthorizedException();
        }
        // Two-legged signing has no token, so the token secret is empty and the HMAC-SHA1 key is
        // the consumer secret followed by &.
        OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, key, secret, null));
        accessor.tokenSecret = ""; //$NON-NLS-1$
        try {
            // The signature is checked first, so only correctly signed messages reach the
            // timestamp and nonce check that records their nonce.
            OAuthSignatureMethod.newSigner(message, accessor).validate(message);
            friendValidator.validateMessage(message, accessor);
        } catch (OAuthProblemException e) {
            // A bad signature, a stale timestamp or a reused nonce becomes a 401 naming the
            // problem; any other failure is wrapped as an IOException.
            throw new HttpUnauthorizedException(e.getProblem());
        } catch (Exception e) {
            throw new IOException(e);
        }
        // The friend's own identity is found by calling the JTS signed with the friend's key and
        // secret and no token. The name is the last segment of the returned URI, and the roles
        // come from the role assertion call.
        JtsDelegatedAuthPrincipal friend = friends.get(key);
        if (friend == null) {
            IHttpContextFactory factory = new OAuthHttpContextFactory(new OAuthConsumerProperties(key, secret),
                    new JtsOAuthAccessTokenProvider(), null);
            OAuthPrincipal own = new OAuthPrincipal(key, new String[] { ROLE_USERS }, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
            JtsDelegatedAuthPrincipal anonymous = new JtsDelegatedAuthPrincipal(own, factory, discoveryHelper);
            String name = userName(anonymous.getUserUri());
            friend = new JtsDelegatedAuthPrincipal(new OAuthPrincipal(name, roles(anonymous, factory), "", ""), //$NON-NLS-1$ //$NON-NLS-2$
                    factory, discoveryHelper);
            // Secret and principal are stored only after both lookups have succeeded, so a failed
            // lookup is retried on the next request.
            friendSecrets.put(key, secret);
            friends.put(key, friend);
        }
        return friend;
    }

    /**
     * Sends the Authorization header on to the JAuth check URL of the JTS discovery document.
     *
     * @return the URI of the user that the JTS names for the consumer and token
     */
    private String checkAuth(String authorization) throws IOException {
        // Read from discovery on first use and kept in the volatile field. A null answer is not
        // kept, so the next call tries the lookup again.
        if (checkAuthUrl == null) {
            checkAuthUrl = discoveryHelper.getJauthCheckAuthUrl();
            if (checkAuthUrl == null) {
                throw new IOException("The discovery service names no JAuth check URL"); //$NON-NLS-1$
            }
        }
        HttpGet check = new HttpGet(checkAuthUrl);
        check.setHeader("Authorization", authorization); //$NON-NLS-1$
        // The caller's Authorization header is forwarded unchanged through the admin client.
        HttpResponse response = HttpClientManager.getAdminHttpClient().execute(check);
        try {
            int status = response.getStatusLine().getStatusCode();
            // 401 and 403 mean the caller is unauthorized. Any other status outside 2xx raises
            // HttpResponseException, which is an IOException carrying the status.
            if (status == HttpServletResponse.SC_UNAUTHORIZED || status == HttpServletResponse.SC_FORBIDDEN) {
                throw new HttpUnauthorizedException();
            }
            if (status < 200 || status >= 300) {
                throw new HttpResponseException(status, checkAuthUrl + ": " + response.getStatusLine().getReasonPhrase()); //$NON-NLS-1$
            }
            // The body is taken as the user's URI. A missing entity gives null, which userName
            // then turns into unauthorized.
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), Consts.UTF_8);
        } finally {
            // Consuming the entity in finally releases the connection even when a status check
            // throws; after toString nothing is left to read.
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    /** The consumer secret of a friend of the JTS, from its friends list; null for no friend. */
    private String getFriendSecret(String key) throws IOException {
        // The friends list is read through the admin client with the context built for
        // HttpContextConstants.CLIENT_CREDS_USER, not with the caller's credentials.
        HttpGet get = new HttpGet(discoveryHelper.getJtsServiceRoot(null) + FRIENDS_PATH);
        HttpResponse response = HttpClientManager.getAdminHttpClient().execute(get,
                httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER));
        try {
            // Any status other than 200 fails as an IOException instead of treating the key as
            // unknown.
            if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
                throw new HttpResponseException(response.getStatusLine().getStatusCode(), get.getURI().toString());
            }
            NodeList values = XmlUtil.parse(response.getEntity().getContent()).getElementsByTagName("values"); //$NON-NLS-1$
            for (int i = 0; i < values.getLength(); i++) {
                Element friend = (Element) values.item(i);
                NodeList keys = friend.getElementsByTagName("oAuthConsumerKey"); //$NON-NLS-1$
                NodeList secrets = friend.getElementsByTagName("oAuthConsumerSecret"); //$NON-NLS-1$
                // A values element counts only when it has exactly one key element equal to the
                // consumer key and exactly one secret element. Elements are matched by their full
                // tag name.
                if (keys.getLength() == 1 && key.equals(keys.item(0).getTextContent()) && secrets.getLength() == 1) {
                    return secrets.item(0).getTextContent();
                }
            }
            // No matching friend gives null, which getFriendPrincipal turns into a 401.
            return null;
        } catch (IOException e) {
            // IOExceptions pass through unchanged, keeping HttpResponseException's status, while
            // parse errors are wrapped so callers only ever see IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    /**
     * Asks the JTS who owns the token; the user id is the last segment of the user's URI.
     */
    private OAuthPrincipal resolve(String token, String secret) throws IOException {
        // A placeholder named by the token carries the token and secret so
        // JtsDelegatedAuthPrincipal can sign the identity request. The returned principal swaps in
        // the real user id and roles.
        OAuthPrincipal anonymous = new OAuthPrincipal(token, new String[] { ROLE_USERS }, token, secret);
        JtsDelegatedAuthPrincipal user = new JtsDelegatedAuthPrincipal(anonymous, httpContextFactory, discoveryHelper);
        String name = userName(user.getUserUri());
        return new OAuthPrincipal(name, roles(user, httpContextFactory), token, secret);
    }

    /** The roles of a user: JazzUsers, and JazzAdmins where the JTS asserts that role for the user. */
    private String[] roles(JtsDelegatedAuthPrincipal user, IHttpContextFactory factory) throws IOException {
        // The request goes through the user's own client and context, so the JTS answers about
        // that user. Only the status is used and the body is discarded.
        HttpGet get = new HttpGet(discoveryHelper.getJtsServiceRoot(null) + ROLE_PATH);
        get.setHeader("Accept", "text/json"); //$NON-NLS-1$ //$NON-NLS-2$
        HttpResponse response = HttpClientManager.getUserHttpClient(user).execute(get, factory.createContext(user));
        EntityUtils.consumeQuietly(response.getEntity());
        // A 200 gives JazzUsers plus AuthConfigHelper.JAZZ_ADMINS. Any other status, 401 or 500
        // alike, gives JazzUsers alone and raises no error.
        return response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK
                ? new String[] { ROLE_USERS, AuthConfigHelper.JAZZ_ADMINS } : new String[] { ROLE_USERS };
    }

    /** The user id: the last segment of the user's URI. */
    private static String userName(String userUri) throws IOException {
        // A blank or missing URI means the JTS named nobody, so the request is unauthorized.
        if (userUri == null || userUri.trim().isEmpty()) {
            throw new HttpUnauthorizedException();
        }
        userUri = userUri.trim();
        // One trailing slash is dropped before the last segment is taken, so /jts/users/u%20a/
        // gives u a.
        if (userUri.endsWith("/")) { //$NON-NLS-1$
            userUri = userUri.substring(0, userUri.length() - 1);
        }
        // A URI without any slash is decoded whole, and URLDecoder also turns + into a space.
        return URLDecoder.decode(userUri.substring(userUri.lastIndexOf('/') + 1), Consts.UTF_8.name());
    }

    /**
     * Sends a browser GET to the JTS to authorize a new request token; other requests get 401.
     */
    @Override
    public void respondWithChallenge(HttpServletRequest req, HttpServletResponse res, HttpUnauthorizedException e) throws IOException {
        // Requests other than GET are not redirected. They get a 401 with an OAuth challenge whose
        // realm is the application root URL.
        if (!"GET".equalsIgnoreCase(req.getMethod())) { //$NON-NLS-1$
            res.setHeader("WWW-Authenticate", "OAuth realm=\"" + HttpRequestUtil.getAppRootUrl(req) + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // The full original URL and its query ride in the callback's return parameter. It is
        // URL-encoded so its own ? and & survive inside the callback URL.
        StringBuffer original = req.getRequestURL();
        if (req.getQueryString() != null) {
            original.append('?').append(req.getQueryString());
        }
        String callback = HttpRequestUtil.getAppRootUrl(req) + CALLBACK_PATH + "?return=" //$NON-NLS-1$
                + URLEncoder.encode(original.toString(), Consts.UTF_8.name());
        OAuthProviderProperties provider = discoveryHelper.getOAuthProviderProperties();
        // Every challenge asks for a fresh request token, bound to this callback through
        // oauth_callback.
        String[] tokenAndSecret = requestToken(provider, callback);
        try {
            // The request secret is kept under the request token because handleCallback receives
            // only the token back and must sign the access-token exchange with this secret.
            tempStore.forceSet(tokenAndSecret[0], tokenAndSecret[1].getBytes(Consts.UTF_8));
        } catch (KeyValueStoreException kvse) {
            throw new IOException(kvse);
        }
        // Uses & when the authorization URL already has a query and ? otherwise, with both values
        // URL-encoded.
        String authorize = provider.userAuthorizationURL + (provider.userAuthorizationURL.indexOf('?') < 0 ? '?' : '&')
                + "oauth_token=" + URLEncoder.encode(tokenAndSecret[0], Consts.UTF_8.name()) //$NON-NLS-1$
                + "&oauth_callback=" + URLEncoder.encode(callback, Consts.UTF_8.name()); //$NON-NLS-1$
        res.sendRedirect(authorize);
    }

    /**
     * Exchanges the authorized request token for an access token, starts the session and sends
     * the browser back to the page it asked for.
     */
    @Override
    public void handleCallback(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String token = req.getParameter("oauth_token"); //$NON-NLS-1$
        String verifier = req.getParameter("oauth_verifier"); //$NON-NLS-1$
        if (token == null) {
            // A callback without oauth_token fails as a bad request through HttpResponseException.
            throw new HttpResponseException(HttpServletResponse.SC_BAD_REQUEST, "oauth_token is missing"); //$NON-NLS-1$
        }
        String requestSecret;
        try {
            // The entry is deleted as soon as it is read, so each request token completes the
            // callback only once; a second use finds no key and gets a 400.
            KeyValuePair kvp = tempStore.get(token);
            requestSecret = new String(kvp.value, Consts.UTF_8);
            tempStore.forceDelete(token);
        } catch (KeyNotFoundException e) {
            throw new HttpResponseException(HttpServletResponse.SC_BAD_REQUEST, "Unknown or used request token"); //$NON-NLS-1$
        } catch (KeyValueStoreException e) {
            throw new IOException(e);
        }
        OAuthProviderProperties provider = discoveryHelper.getOAuthProviderProperties();
        List<OAuth.Parameter> params = new ArrayList<OAuth.Parameter>();
        // oauth_verifier is sent only when the callback carried one.
        if (verifier != null) {
            params.add(new OAuth.Parameter(OAuth.OAUTH_VERIFIER, verifier));
        }
        // Signed with the request token and its secret. The form-encoded answer holds the access
        // token and the access secret.
        Map<String, String> answer = signedPost(provider, provider.accessTokenURL, token, requestSecret, null, params);
        String accessToken = answer.get(OAuth.OAUTH_TOKEN);
        String accessSecret = answer.get(OAuth.OAUTH_TOKEN_SECRET);
        if (accessToken == null || accessSecret == null) {
            throw new HttpResponseException(HttpServletResponse.SC_UNAUTHORIZED, "The JTS granted no access token"); //$NON-NLS-1$
        }
        try {
            // The access secret is saved under the access token before the cookie is set. A later
            // request carrying only the cookie can then rebuild the principal when the in-memory
            // cache lacks it.
            userPrefsStore.forceSet(accessToken, accessSecret.getBytes(Consts.UTF_8));
        } catch (KeyValueStoreException e) {
            throw new IOException(e);
        }
        // Resolving here fills the cache before the redirect. A failure aborts the callback before
        // any cookie is set.
        principals.put(accessToken, resolve(accessToken, accessSecret));
        // The cookie is scoped to the application's context path, and its secure flag follows
        // whether the callback arrived securely.
        CookieUtil.setCookieHeader(res, AUTH_COOKIE, accessToken, req.getContextPath(), null, req.isSecure());

        String appRoot = HttpRequestUtil.getAppRootUrl(req);
        String target = req.getParameter("return"); //$NON-NLS-1$
        // Only pages of this application are returned to, so the callback is no open redirect.
        if (target == null || !(target.equals(appRoot) || target.startsWith(appRoot + "/"))) { //$NON-NLS-1$
            // With application root R, a return of R or R/x is kept, but Rx or another host falls
            // back to R/web.
            target = appRoot + "/web"; //$NON-NLS-1$
        }
        res.sendRedirect(target);
    }

    /**
     * @return the request token and its secret
     */
    private String[] requestToken(OAuthProviderProperties provider, String callback) throws IOException {
        // No token is sent. A non-null callback goes out as oauth_callback, binding the return
        // address to the new token.
        Map<String, String> answer = signedPost(provider, provider.requestTokenURL, null, null, callback,
                new ArrayList<OAuth.Parameter>());
        String token = answer.get(OAuth.OAUTH_TOKEN);
        String secret = answer.get(OAuth.OAUTH_TOKEN_SECRET);
        // Both values must be in the answer; anything less is an IOException naming the consumer
        // key.
        if (token == null || secret == null) {
            throw new IOException("The JTS granted no request token to consumer " + consumerKey); //$NON-NLS-1$
        }
        return new String[] { token, secret };
    }

    /**
     * POSTs an OAuth-signed request (HMAC-SHA1, Authorization header) and reads the form-encoded
     * answer.
     */
    private Map<String, String> signedPost(OAuthProviderProperties provider, String url, String token, String tokenSecret,
            String callback, List<OAuth.Parameter> params) throws IOException {
        // The service provider record is built from all three discovery URLs, but only url is
        // posted to.
        OAuthServiceProvider sp = new OAuthServiceProvider(provider.requestTokenURL, provider.userAuthorizationURL,
                provider.accessTokenURL);
        OAuthConsumer consumer = new OAuthConsumer(callback, consumerKey, consumerSecret, sp);
        // With HMAC-SHA1 the signing key is the consumer secret and the token secret joined by &.
        consumer.setProperty(OAuth.OAUTH_SIGNATURE_METHOD, OAuth.HMAC_SHA1);
        OAuthAccessor accessor = new OAuthAccessor(consumer);
        accessor.tokenSecret = tokenSecret;
        // params is changed in place: the token and callback are appended to the caller's list.
        if (token != null) {
            params.add(new OAuth.Parameter(OAuth.OAUTH_TOKEN, token));
        }
        if (callback != null) {
            params.add(new OAuth.Parameter(OAuth.OAUTH_CALLBACK, callback));
        }
        HttpPost post = new HttpPost(url);
        HttpResponse response = null;
        try {
            OAuthMessage message = accessor.newRequestMessage(OAuthMessage.POST, url, params);
            // All OAuth fields, including the signature newRequestMessage computed, go in the
            // Authorization header with no realm, and the POST is sent without a body.
            post.setHeader("Authorization", message.getAuthorizationHeader(null)); //$NON-NLS-1$
            response = HttpClientManager.getAdminHttpClient().execute(post);
            // The body is read before the status is checked, so the entity is fully consumed even
            // for an error answer.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), Consts.UTF_8); //$NON-NLS-1$
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpServletResponse.SC_OK) {
                throw new HttpResponseException(status, url + ": " + response.getStatusLine().getReasonPhrase()); //$NON-NLS-1$
            }
            Map<String, String> result = new HashMap<String, String>();
            // An answer such as oauth_token=a&oauth_token_secret=b&oauth_callback_confirmed=true
            // becomes a map of decoded values. A repeated name keeps its last value.
            for (OAuth.Parameter p : OAuth.decodeForm(body.trim())) {
                result.put(p.getKey(), p.getValue());
            }
            return result;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Signing and other library failures are logged at debug level and wrapped.
            // IOExceptions, including HttpResponseException, were already rethrown unchanged.
            logger.debug("OAuth request to " + url + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
            throw new IOException(e);
        } finally {
            // response stays null when execute failed, so only an answer that actually arrived is
            // consumed.
            if (response != null && response.getEntity() != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * The first cookie with the matching name wins, and a request without cookies gives null.
     */
    private static String getCookie(HttpServletRequest req, String name) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (name.equals(c.getName())) {
                    return c.getValue();
                }
            }
        }
        return null;
    }
}
