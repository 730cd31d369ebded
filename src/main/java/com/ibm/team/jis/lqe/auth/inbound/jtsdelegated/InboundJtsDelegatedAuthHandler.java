package com.ibm.team.jis.lqe.auth.inbound.jtsdelegated;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpUnauthorizedException;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthProviderProperties;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.jis.lqe.auth.inbound.IExtendedPrincipal;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthHandler;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.http.CookieUtil;
import com.ibm.team.jis.lqe.http.HttpClientManager;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;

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
import net.oauth.OAuthServiceProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Delegates the sign-in of users to the JTS with OAuth 1.0a, this application being the JTS
 * friend (consumer) registered with the given key and secret.
 * <p>
 * A user without a session is sent to the JTS to authorize a request token; the JTS sends the
 * browser back to {@link IInboundAuthHandler#CALLBACK_PATH}, where the request token is
 * exchanged for an access token. The access token becomes the value of the
 * <code>lqe.authIdentifier</code> cookie; the user preferences store keeps its secret under the
 * token (as the logout servlet reads it), the temporary store keeps pending request token
 * secrets under the request token. The user's identity is asked from the JTS with the token once
 * and then kept in memory.
 */
public class InboundJtsDelegatedAuthHandler implements IInboundAuthHandler {

    private static final Log logger = LogFactory.getLog(InboundJtsDelegatedAuthHandler.class);

    private static final String AUTH_COOKIE = "lqe.authIdentifier"; //$NON-NLS-1$

    private static final String ROLE_USERS = "JazzUsers"; //$NON-NLS-1$

    private final String consumerKey;
    private final String consumerSecret;
    private final IKeyValueStore<TempStoreId> tempStore;
    private final IKeyValueStore<UserPrefsStoreId> userPrefsStore;
    private final IHttpContextFactory httpContextFactory;
    private final JtsDiscoveryHelper discoveryHelper;

    /** Identity resolved for each access token. */
    private final Map<String, OAuthPrincipal> principals = Collections.synchronizedMap(new HashMap<String, OAuthPrincipal>());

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
        OAuthProviderProperties provider = discoveryHelper.getOAuthProviderProperties();
        requestToken(provider, null);
    }

    @Override
    public IExtendedPrincipal getPrincipal(HttpServletRequest req) throws HttpUnauthorizedException, IOException {
        String token = getCookie(req, AUTH_COOKIE);
        if (token == null || token.isEmpty()) {
            throw new HttpUnauthorizedException();
        }
        OAuthPrincipal known = principals.get(token);
        if (known != null) {
            return new JtsDelegatedAuthPrincipal(known, httpContextFactory, discoveryHelper);
        }
        String secret;
        try {
            KeyValuePair kvp = userPrefsStore.get(token);
            secret = new String(kvp.value, Consts.UTF_8);
        } catch (KeyNotFoundException e) {
            throw new HttpUnauthorizedException();
        } catch (KeyValueStoreException e) {
            throw new IOException(e);
        }
        OAuthPrincipal resolved = resolve(token, secret);
        principals.put(token, resolved);
        return new JtsDelegatedAuthPrincipal(resolved, httpContextFactory, discoveryHelper);
    }

    /**
     * Asks the JTS who owns the token; the user id is the last segment of the user's URI.
     */
    private OAuthPrincipal resolve(String token, String secret) throws IOException {
        OAuthPrincipal anonymous = new OAuthPrincipal(token, new String[] { ROLE_USERS }, token, secret);
        String userUri = new JtsDelegatedAuthPrincipal(anonymous, httpContextFactory, discoveryHelper).getUserUri();
        if (userUri == null || userUri.trim().isEmpty()) {
            throw new HttpUnauthorizedException();
        }
        userUri = userUri.trim();
        if (userUri.endsWith("/")) { //$NON-NLS-1$
            userUri = userUri.substring(0, userUri.length() - 1);
        }
        String name = URLDecoder.decode(userUri.substring(userUri.lastIndexOf('/') + 1), Consts.UTF_8.name());
        return new OAuthPrincipal(name, new String[] { ROLE_USERS }, token, secret);
    }

    /**
     * Sends a browser GET to the JTS to authorize a new request token; other requests get 401.
     */
    @Override
    public void respondWithChallenge(HttpServletRequest req, HttpServletResponse res, HttpUnauthorizedException e) throws IOException {
        if (!"GET".equalsIgnoreCase(req.getMethod())) { //$NON-NLS-1$
            res.setHeader("WWW-Authenticate", "OAuth realm=\"" + HttpRequestUtil.getAppRootUrl(req) + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        StringBuffer original = req.getRequestURL();
        if (req.getQueryString() != null) {
            original.append('?').append(req.getQueryString());
        }
        String callback = HttpRequestUtil.getAppRootUrl(req) + CALLBACK_PATH + "?return=" //$NON-NLS-1$
                + URLEncoder.encode(original.toString(), Consts.UTF_8.name());
        OAuthProviderProperties provider = discoveryHelper.getOAuthProviderProperties();
        String[] tokenAndSecret = requestToken(provider, callback);
        try {
            tempStore.forceSet(tokenAndSecret[0], tokenAndSecret[1].getBytes(Consts.UTF_8));
        } catch (KeyValueStoreException kvse) {
            throw new IOException(kvse);
        }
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
            throw new HttpResponseException(HttpServletResponse.SC_BAD_REQUEST, "oauth_token is missing"); //$NON-NLS-1$
        }
        String requestSecret;
        try {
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
        if (verifier != null) {
            params.add(new OAuth.Parameter(OAuth.OAUTH_VERIFIER, verifier));
        }
        Map<String, String> answer = signedPost(provider, provider.accessTokenURL, token, requestSecret, null, params);
        String accessToken = answer.get(OAuth.OAUTH_TOKEN);
        String accessSecret = answer.get(OAuth.OAUTH_TOKEN_SECRET);
        if (accessToken == null || accessSecret == null) {
            throw new HttpResponseException(HttpServletResponse.SC_UNAUTHORIZED, "The JTS granted no access token"); //$NON-NLS-1$
        }
        try {
            userPrefsStore.forceSet(accessToken, accessSecret.getBytes(Consts.UTF_8));
        } catch (KeyValueStoreException e) {
            throw new IOException(e);
        }
        principals.put(accessToken, resolve(accessToken, accessSecret));
        CookieUtil.setCookieHeader(res, AUTH_COOKIE, accessToken, req.getContextPath(), null, req.isSecure());

        String appRoot = HttpRequestUtil.getAppRootUrl(req);
        String target = req.getParameter("return"); //$NON-NLS-1$
        // Only pages of this application are returned to, so the callback is no open redirect.
        if (target == null || !(target.equals(appRoot) || target.startsWith(appRoot + "/"))) { //$NON-NLS-1$
            target = appRoot + "/web"; //$NON-NLS-1$
        }
        res.sendRedirect(target);
    }

    /**
     * @return the request token and its secret
     */
    private String[] requestToken(OAuthProviderProperties provider, String callback) throws IOException {
        Map<String, String> answer = signedPost(provider, provider.requestTokenURL, null, null, callback,
                new ArrayList<OAuth.Parameter>());
        String token = answer.get(OAuth.OAUTH_TOKEN);
        String secret = answer.get(OAuth.OAUTH_TOKEN_SECRET);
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
        OAuthServiceProvider sp = new OAuthServiceProvider(provider.requestTokenURL, provider.userAuthorizationURL,
                provider.accessTokenURL);
        OAuthConsumer consumer = new OAuthConsumer(callback, consumerKey, consumerSecret, sp);
        consumer.setProperty(OAuth.OAUTH_SIGNATURE_METHOD, OAuth.HMAC_SHA1);
        OAuthAccessor accessor = new OAuthAccessor(consumer);
        accessor.tokenSecret = tokenSecret;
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
            post.setHeader("Authorization", message.getAuthorizationHeader(null)); //$NON-NLS-1$
            response = HttpClientManager.getAdminHttpClient().execute(post);
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), Consts.UTF_8); //$NON-NLS-1$
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpServletResponse.SC_OK) {
                throw new HttpResponseException(status, url + ": " + response.getStatusLine().getReasonPhrase()); //$NON-NLS-1$
            }
            Map<String, String> result = new HashMap<String, String>();
            for (OAuth.Parameter p : OAuth.decodeForm(body.trim())) {
                result.put(p.getKey(), p.getValue());
            }
            return result;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            logger.debug("OAuth request to " + url + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
            throw new IOException(e);
        } finally {
            if (response != null && response.getEntity() != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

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
