/*
 * Gives REST services one entry point that binds the exchange, attaches OAuth credentials for
 * outgoing calls and dispatches by HTTP method. service stores the request and response on the
 * instance. prepareOAuthContext then fills the thread's HTTP context with consumer properties and
 * an access token taken from a shared per-user cache, the OAuth callback, cookies or the
 * Authorization header. When a token is rejected, reauthorize clears it, obtains a new request
 * token whose secret waits in a static map, and answers 401 with the authorization URL. The user's
 * return through that URL is picked up by the callback step.
 */
package com.ibm.team.integration.reporting.common.restservices;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.utils.RequestTokenEndPointCache;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

/**
 * Base of the REST services that the jfs AppContainerServlet runs. The container hands in the
 * request and response through setHttpRequest/setHttpResponse and calls the doGet, doPost, doPut
 * or doDelete method for the HTTP method; a method a service does not override answers 405.
 * <p>
 * The OAuth hooks describe how the service reaches the JTS (or, in subclasses, a data source):
 * consumer and provider properties, check-auth URI, token cookie names and the per-user token
 * cache. {@link #service(String, HttpRequest, HttpResponse)} binds the request and response and
 * puts the OAuth consumer and access token on the thread's HTTP context, so outgoing calls made
 * for this request are signed.
 */
public class BaseRestService {

	private static Logger logger = Logger.getLogger(BaseRestService.class.getName());

	/** Access tokens kept per user and authentication server. */
	protected static final AccessTokenCache accessTokenCache = new AccessTokenCache();

	/** The secrets of the request tokens that reauthorize sent users to authorize, by token. */
	private static final Map<String, String> requestTokenSecrets = new ConcurrentHashMap<String, String>();

	/**
	 * Set on each call by service; getCacheUserName and the Authorization-header check read
	 * httpRequest, so they see only the exchange last bound to this instance.
	 */
	private HttpRequest httpRequest;
	private HttpResponse httpResponse;

	public BaseRestService() {
	}

	public HttpRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
		// Also hands this instance to AppConfiguration as its REST service, on every new request.
		AppConfiguration.getInstance().setRestService(this);
	}

	public HttpResponse getHttpResponse() {
		return httpResponse;
	}

	public void setHttpResponse(HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	/**
	 * Binds the request and response, prepares the OAuth context of the thread and, when a method
	 * (GET, POST, PUT, DELETE) is given, runs the matching do method. A null method only prepares
	 * the service.
	 */
	public void service(String method, HttpRequest request, HttpResponse response) throws IOException {
		// Binding comes first because prepareOAuthContext finds the cache user and the
		// Authorization header through httpRequest.
		setHttpRequest(request);
		setHttpResponse(response);
		try {
			prepareOAuthContext();
		} catch (OauthHandleException e) {
			logger.error(e.getTranslatedExceptionCodeMsg(), e);
			HttpErrHandler.handleKnownException(request, response, e);
			return;
		}
		if (method == null) {
			return;
		}
		// Matching ignores case, so "get" runs doGet; any other name, such as PATCH, gets the 405
		// answer.
		if ("GET".equalsIgnoreCase(method)) { //$NON-NLS-1$
			doGet(request, response);
		} else if ("POST".equalsIgnoreCase(method)) { //$NON-NLS-1$
			doPost(request, response);
		} else if ("PUT".equalsIgnoreCase(method)) { //$NON-NLS-1$
			doPut(request, response);
		} else if ("DELETE".equalsIgnoreCase(method)) { //$NON-NLS-1$
			doDelete(request, response);
		} else {
			methodNotAllowed(request, response);
		}
	}

	/**
	 * Puts the consumer properties and the user's access token on the thread's HTTP context when
	 * the service needs OAuth. The token is taken from the cache, else from the OAuth callback of a
	 * grant that reauthorize started, else from the request's token cookies, else from its OAuth
	 * Authorization header when checkAuthHeader allows (the provider's check service confirms it),
	 * and is then cached.
	 */
	protected void prepareOAuthContext() throws OauthHandleException {
		// With authentication off, or with the JSA auth type, no consumer or token is placed on
		// the thread's context.
		if (!isOauthRequired() || isJSAAuthType()) {
			logger.trace(SGSMessages.getString(SGSMessages.BaseService_no_oauth_needed));
			return;
		}
		logger.trace(SGSMessages.getString(SGSMessages.BaseService_oauth_needed));
		// An existing thread context is reused so values already on it stay; a new one is stored
		// on the thread so later outgoing calls find it.
		HttpContext context = ThreadContext.get();
		if (context == null) {
			context = new BasicHttpContext();
			ThreadContext.set(context);
		}
		logger.trace(SGSMessages.getString(SGSMessages.BaseService_obtain_oauth_consumer_properties));
		// A missing consumer configuration throws here, before any token lookup, and service turns
		// that into an error response.
		OAuthContextUtil.setOAuthConsumerProperties(context, getOAuthConsumerProperties());

		logger.trace(SGSMessages.getString(SGSMessages.BaseService_obtain_accessToken));
		// Sources are tried in order. The cache comes first and costs no network call; the
		// callback exchange caches its own result; a token from cookies or the header is cached
		// below. With no known user the cache is skipped, so every request reads the cookies
		// again.
		OAuthAccessToken token = getCachedToken();
		if (token == null) {
			token = exchangeAuthorizedRequestToken();
		}
		if (token == null) {
			// Without a current servlet request, cookies and header cannot be read and the token
			// stays null.
			ServletThreadContext threadContext = ServletThreadContext.getCurrent();
			HttpServletRequest servletRequest = threadContext != null ? threadContext.getServletRequest() : null;
			if (servletRequest != null) {
				logger.trace(SGSMessages.getString(SGSMessages.BaseService_obtain_oauth_accessToken_cookie_name));
				token = AuthenticationUtil.getAccessTokenFromRequest(servletRequest, getAccessTokenHolderName(),
						getAccessTokenSecretHolderName());
				// The header is used only when the cookies gave no token and checkAuthHeader
				// allows it. A failure reaching the check service is reported as
				// Service_Unauthorize, with the IO message as its argument.
				if (token == null && OAuthHelper.hasAuthorizationHeader(httpRequest) && checkAuthHeader()) {
					try {
						token = OAuthHelper.getAccessTokenFromAuthorizationHeader(httpRequest, null, getCheckAuthUri());
					} catch (IOException e) {
						throw new OauthHandleException("Service_Unauthorize", e, e.getMessage()); //$NON-NLS-1$
					}
				}
				if (token != null) {
					cacheAccessToken(token);
				}
			}
		}
		// When no token was found, the context carries the consumer properties only.
		if (token != null) {
			logger.trace(SGSMessages.getString(SGSMessages.BaseService_set_accessToken_to_context));
			OAuthContextUtil.setOAuthAccessToken(context, token);
		}
	}

	/**
	 * The callback of the provider after the user authorized a request token of reauthorize: the
	 * request's oauth_token and oauth_verifier are exchanged for the user's access token, which is
	 * cached; the request token is dropped.
	 *
	 * @return the access token, or null if the request is no such callback
	 */
	private OAuthAccessToken exchangeAuthorizedRequestToken() throws OauthHandleException {
		ServletThreadContext threadContext = ServletThreadContext.getCurrent();
		HttpServletRequest servletRequest = threadContext != null ? threadContext.getServletRequest() : null;
		String token = servletRequest != null ? servletRequest.getParameter("oauth_token") : null; //$NON-NLS-1$
		String verifier = servletRequest != null ? servletRequest.getParameter("oauth_verifier") : null; //$NON-NLS-1$
		// Both parameters are required, and remove consumes the secret. A reload of the callback
		// URL, or a token this map never saw, finds nothing and falls through to the cookies.
		String secret = token != null && verifier != null ? requestTokenSecrets.remove(token) : null;
		if (secret == null) {
			return null;
		}
		OAuthRequestToken requestToken = new OAuthRequestToken(token, secret);
		// The request token leaves the endpoint cache, as well as the secret map, before the
		// exchange, so a failed exchange cannot be retried with it.
		RequestTokenEndPointCache.INSTANCE.removeToken(requestToken);
		logger.trace(SGSMessages.getString(SGSMessages.BaseService_exchange_accessToken));
		try {
			OAuthAccessToken accessToken = OAuthHelper.exchangeRequestTokenForAccessToken(getOauthProviderProperties(),
					getOAuthConsumerProperties(), requestToken, verifier);
			cacheAccessToken(accessToken);
			return accessToken;
		} catch (IOException e) {
			throw new OauthHandleException("Service_Unauthorize", e, e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * The default do methods answer 405; subclasses override the methods they support.
	 */
	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doPost(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doPut(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doDelete(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	private void methodNotAllowed(HttpRequest request, HttpResponse response) throws IOException {
		// The code and the client text come from the same key, with the text in the locales of the
		// current servlet request.
		HttpErrHandler.methodNotAllowed(request, response, ErrorMsgWithCode.getExceptionCode("MedthodNotAllowed"), //$NON-NLS-1$
				ErrorMsgWithCode.getClientExceptionMsg("MedthodNotAllowed", ServletThreadContext.getCurrent().getServletRequest()), null); //$NON-NLS-1$
	}

	/**
	 * The stored access token is no longer accepted, or there is none: it is dropped from the cache
	 * and from the client's cookies, and the client gets a 401. When the service needs OAuth, a new
	 * request token is obtained from the provider and the client is told where the user authorizes
	 * it (X-jazz-web-oauth-url), with this request as the callback; else, when the server's answer
	 * names where to authorize, that header is passed on to the client.
	 */
	public void reauthorize(HttpRequest request, HttpResponse response) throws IOException {
		logger.trace(SGSMessages.getString(SGSMessages.BaseService_redirectToAuthorization));
		// Dropping the cached token first keeps the next request from reusing the rejected one.
		removeCachedToken();
		// The bound client exchange is preferred; the arguments may instead be the request and
		// response of a call this service made to another server.
		HttpRequest clientRequest = httpRequest != null ? httpRequest : request;
		HttpResponse clientResponse = httpResponse != null ? httpResponse : response;
		Header header = response != null ? response.getFirstHeader("X-jazz-web-oauth-url") : null; //$NON-NLS-1$
		// A server's authorization URL is passed on only when the response argument is not the
		// client's own response. Example: a downstream 401 carrying X-jazz-web-oauth-url gives
		// authUrl that value, unless the OAuth branch below replaces it.
		String authUrl = header != null && clientResponse != response ? header.getValue() : null;
		try {
			HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
			if (servletRequest != null && isOauthRequired() && !isJSAAuthType()) {
				OAuthProviderProperties provider = getOauthProviderProperties();
				logger.trace(SGSMessages.getString(SGSMessages.BaseService_obtain_requestToken));
				OAuthRequestToken requestToken = OAuthHelper.getRequestToken(provider, getOAuthConsumerProperties());
				// The secret is stored before the URL is built, so exchangeAuthorizedRequestToken
				// finds it when the provider sends the user back with oauth_token and
				// oauth_verifier.
				requestTokenSecrets.put(requestToken.token, requestToken.secret);
				URI callback = getRequestURI(servletRequest);
				logger.trace(SGSMessages.getString(SGSMessages.BaseService_obtain_authorizationURL));
				// Assigned last, so if obtaining the token or URL fails, authUrl keeps the
				// server's value or null and the 401 is still sent.
				authUrl = buildAuthorizationRedirectURL(provider, String.valueOf(callback), requestToken);
			}
		} catch (OauthHandleException e) {
			logger.error(e.getTranslatedExceptionCodeMsg(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		try {
			// Cookies are scoped to the application path; an app named reports gives /reports. A
			// failure here is only logged, so the 401 still goes out.
			HttpUtil.removeOauthTokenCookies(clientRequest, clientResponse, "/" + AppConfiguration.getInstance().getAppName()); //$NON-NLS-1$
		} catch (Exception e) {
			logger.debug("Could not remove the token cookies", e); //$NON-NLS-1$
		}
		HttpErrHandler.unauthorizedUser(clientRequest, clientResponse, ErrorMsgWithCode.getExceptionCode("Service_Unauthorize"), //$NON-NLS-1$
				ErrorMsgWithCode.getClientExceptionMsg("Service_Unauthorize", ServletThreadContext.getCurrent().getServletRequest(), clientRequest.getRequestLine().getUri()), null); //$NON-NLS-1$
		if (authUrl != null) {
			clientResponse.setHeader("X-jazz-web-oauth-url", authUrl); //$NON-NLS-1$
		}
	}

	/** @return the URL the request asked for, without OAuth parameters */
	protected static URI getRequestURI(HttpServletRequest servletRequest) {
		// The query is appended only when present, so no bare '?' is added; URI.create throws
		// IllegalArgumentException when the text is not a valid URI.
		return OAuthHelper.stripOAuthParms(URI.create(servletRequest.getRequestURL()
				+ (servletRequest.getQueryString() != null ? "?" + servletRequest.getQueryString() : ""))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return the provider's page where the user authorizes the request token, then sent back to the application URL */
	protected String buildAuthorizationRedirectURL(OAuthProviderProperties provider, String applicationURL, OAuthRequestToken requestToken)
			throws IOException {
		return OAuthHelper.buildAuthorizationRedirectURL(provider, applicationURL, requestToken);
	}

	/** The application's consumer key and secret with the JTS. */
	protected OAuthConsumerProperties getOAuthConsumerProperties() throws OauthHandleException {
		// A null configuration becomes an OauthHandleException with code
		// BaseService_Missing_oauth_consumer_properties, which service reports as an error.
		OAuthConsumerProperties consumer = AppConfiguration.getInstance().getOauthConsumerPoperties();
		if (consumer == null) {
			throw new OauthHandleException("BaseService_Missing_oauth_consumer_properties"); //$NON-NLS-1$
		}
		return consumer;
	}

	/** The JTS token URLs, found through JTS discovery. */
	protected OAuthProviderProperties getOauthProviderProperties() throws OauthHandleException {
		logger.trace(SGSMessages.getString(SGSMessages.BaseService_obtain_oauth_provider_properties));
		OAuthProviderProperties provider = AuthenticationUtil.getOAuthProviderProperties(AppConfiguration.getInstance());
		if (provider == null) {
			throw new OauthHandleException("BaseService_Missing_oauth_provider_properties"); //$NON-NLS-1$
		}
		return provider;
	}

	protected String getCheckAuthUri() throws IOException, OauthHandleException {
		// The default uses the JTS discovery URL; the overload lets a subclass name another
		// discovery URL.
		return getCheckAuthUri(AppConfiguration.getInstance().getJts_discovery());
	}

	protected String getCheckAuthUri(String discoveryURL) throws IOException, OauthHandleException {
		String uri = AuthenticationUtil.getCheckAuthUri(discoveryURL);
		logger.trace(SGSMessages.getString(SGSMessages.BaseService_oauthCheckAuthUri_obtained_from_discovery, uri));
		return uri;
	}

	protected String getAccessTokenHolderName() throws OauthHandleException {
		// The cookie names for the JTS token and secret are computed from the discovery URL.
		return HttpUtil.getJTSAccessTokenHolderName(AppConfiguration.getInstance().getJts_discovery());
	}

	protected String getAccessTokenSecretHolderName() throws OauthHandleException {
		return HttpUtil.getJTSAccessTokenSecretHolderName(AppConfiguration.getInstance().getJts_discovery());
	}

	/** Name under which the current user's tokens are cached; null without a known user. */
	private String getCacheUserName() {
		// Before setHttpRequest has run there is no user, so every cache method does nothing or
		// returns null.
		if (httpRequest == null) {
			return null;
		}
		com.ibm.team.integration.reporting.common.beans.UserAccountBean user = HttpUtil.getUserAccountFromRequest(httpRequest);
		return user != null ? user.getName() : null;
	}

	protected boolean cacheAccessToken(final OAuthAccessToken token) {
		// Returns false, caching nothing, when the request names no user.
		String user = getCacheUserName();
		if (user == null) {
			return false;
		}
		// Tokens are keyed by user and discovery URL, so one user's tokens for different servers
		// stay apart.
		accessTokenCache.cacheToken(user, AppConfiguration.getInstance().getJts_discovery(), token);
		return true;
	}

	protected OAuthAccessToken getCachedToken() {
		String user = getCacheUserName();
		return user == null ? null : accessTokenCache.getCachedToken(user, AppConfiguration.getInstance().getJts_discovery());
	}

	protected boolean removeCachedToken() {
		String user = getCacheUserName();
		// True only when a token was actually removed.
		return user != null && accessTokenCache.removeToken(user, AppConfiguration.getInstance().getJts_discovery());
	}

	/** Whether the OAuth Authorization header of a request may give the access token. */
	protected boolean checkAuthHeader() throws OauthHandleException {
		// Tied to isSameJTS, so a subclass answering false there turns the header path off unless
		// it overrides this method too.
		return isSameJTS();
	}

	/** The application's own JTS is always the same JTS. */
	protected boolean isSameJTS() throws OauthHandleException {
		return true;
	}

	/** OAuth is needed when authentication is enabled. */
	public boolean isOauthRequired() throws OauthHandleException {
		return AppConfiguration.getInstance().isAuthenticationEnabled();
	}

	public boolean isJSAAuthType() throws OauthHandleException {
		// Exact, case-sensitive match; a null auth type counts as not JSA.
		return "authtype.jsa".equals(AppConfiguration.getInstance().getAuthType()); //$NON-NLS-1$
	}

	/**
	 * Access tokens by user name and authentication server URL.
	 */
	public static class AccessTokenCache {
		private final Map<String, OAuthAccessToken> tokens = new ConcurrentHashMap<String, OAuthAccessToken>();

		private static String key(String userName, String serverURL) {
			return userName + '\n' + serverURL;
		}

		public void cacheToken(String userName, String serverURL, OAuthAccessToken token) {
			// Null users and tokens are ignored, since ConcurrentHashMap rejects null values.
			if (userName != null && token != null) {
				tokens.put(key(userName, serverURL), token);
			}
		}

		public OAuthAccessToken getCachedToken(String userName, String serverURL) {
			return userName == null ? null : tokens.get(key(userName, serverURL));
		}

		public boolean removeToken(String userName, String serverURL) {
			// True only if an entry existed for that user and server.
			return userName != null && tokens.remove(key(userName, serverURL)) != null;
		}
	}
}
