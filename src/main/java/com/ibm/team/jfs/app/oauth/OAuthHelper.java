/*
 * Implements both sides of OAuth 1.0a on top of the net.oauth library and Apache HttpClient. sign
 * builds an OAuthMessage from the method, the URI and any form body, lets the library add the
 * protocol parameters and the signature, and writes only the oauth_* ones into the Authorization
 * header. An incoming request yields a token either from its Authorization header, checked by a
 * call to the provider, or from two cookies. The three-legged flow runs getRequestToken, then
 * redirects to buildAuthorizationRedirectURL, then calls exchangeRequestTokenForAccessToken; both
 * token calls go through tokenPost.
 */
package com.ibm.team.jfs.app.oauth;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.util.EntityUtils;

import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.client.HttpClientBuilder;

/**
 * OAuth 1.0a helpers: signing outgoing requests, reading tokens of incoming requests and building
 * the user authorization redirect.
 */
public final class OAuthHelper {

	private static final String AUTHORIZATION = "Authorization"; //$NON-NLS-1$
	private static final String OAUTH_SCHEME = "OAuth"; //$NON-NLS-1$
	private static final String OAUTH_PARAM_PREFIX = "oauth_"; //$NON-NLS-1$

	private OAuthHelper() {
	}

	/**
	 * Signs a request with HMAC-SHA1 and puts the signature in its Authorization header. The
	 * query parameters and a form-encoded body are part of the signature. An empty or missing
	 * access token signs with the consumer alone.
	 *
	 * @param request the request, its body must be repeatable when it is a form
	 * @param uri the absolute URI the request is sent to
	 */
	public static void sign(HttpRequest request, URI uri, OAuthConsumerProperties consumer, OAuthAccessToken token) throws IOException {
		List<Map.Entry<String, String>> parameters = new ArrayList<Map.Entry<String, String>>();
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
			// URLEncodedUtils.parse reads the body, so only a repeatable entity is read, which
			// leaves the body intact for sending. The content type null check comes first because
			// ContentType.get returns null when there is no content type.
			if (entity != null && entity.isRepeatable() && entity.getContentType() != null
					&& ContentType.APPLICATION_FORM_URLENCODED.getMimeType().equals(ContentType.get(entity).getMimeType())) {
				for (NameValuePair pair : URLEncodedUtils.parse(entity)) {
					parameters.add(new OAuth.Parameter(pair.getName(), pair.getValue()));
				}
			}
		}
		// The URI, query included, is given to the message as its URL, so the signature covers the
		// method, the URI and the body parameters collected above.
		OAuthMessage message = new OAuthMessage(request.getRequestLine().getMethod(), uri.toString(), parameters);
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, consumer.consumerKey, consumer.consumerSecret, null));
		// A null or empty token leaves the accessor without one, and the request is then signed
		// with the consumer secret alone.
		if (token != null && token.token != null && token.token.length() > 0) {
			accessor.accessToken = token.token;
			accessor.tokenSecret = token.secret;
		}
		try {
			// addRequiredParameters fills in the missing protocol parameters, such as the consumer
			// key, token, nonce and timestamp, and computes oauth_signature over everything in the
			// message.
			message.addRequiredParameters(accessor);
		} catch (OAuthException e) {
			throw new IOException(e);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		// Body and query parameters already travel in the request itself, so the header gets only
		// the oauth_* entries.
		List<Map.Entry<String, String>> oauthParameters = new ArrayList<Map.Entry<String, String>>();
		for (Map.Entry<String, String> parameter : message.getParameters()) {
			if (parameter.getKey().startsWith(OAUTH_PARAM_PREFIX)) {
				oauthParameters.add(parameter);
			}
		}
		OAuthMessage header = new OAuthMessage(message.method, message.URL, oauthParameters);
		// Old Authorization headers are removed first, so signing the same request again replaces
		// its signature instead of adding a second header.
		request.removeHeaders(AUTHORIZATION);
		request.addHeader(AUTHORIZATION, header.getAuthorizationHeader(null));
	}

	/**
	 * @return true if the request carries an OAuth Authorization header
	 */
	public static boolean hasAuthorizationHeader(HttpRequest request) {
		for (Header header : request.getHeaders(AUTHORIZATION)) {
			String value = header.getValue();
			// Compares "OAuth " with its trailing space, ignoring case. "oauth realm=..." matches,
			// while "Basic ..." and "OAuthX" do not.
			if (value != null && value.regionMatches(true, 0, OAUTH_SCHEME + ' ', 0, OAUTH_SCHEME.length() + 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the access token of a request signed with OAuth, after the provider's check service
	 * has accepted its Authorization header (the header is sent on to the service, which answers
	 * 2xx for a valid signature and token).
	 *
	 * @param request the signed request
	 * @param client the client to call the check service with, or null for a new one
	 * @param checkAuthUrl the provider's check service
	 * @return the token; its secret stays with the provider and is empty here
	 * @throws OAuthRequestException if the request has no OAuth token
	 * @throws OAuthUnauthorizedException if the provider refuses the request's credentials
	 * @throws JfsHttpException if the check service fails otherwise
	 */
	public static OAuthAccessToken getAccessTokenFromAuthorizationHeader(HttpRequest request, HttpClient client, String checkAuthUrl) throws IOException {
		String tokenValue = null;
		String authorization = null;
		for (Header header : request.getHeaders(AUTHORIZATION)) {
			String value = header.getValue();
			if (value == null || !value.regionMatches(true, 0, OAUTH_SCHEME + ' ', 0, OAUTH_SCHEME.length() + 1)) {
				continue;
			}
			authorization = value;
			// The text after "OAuth " is a comma-separated list. The commas become semicolons so
			// the header value parser can split the list into pairs and unquote them, and names
			// are trimmed because of the space after each comma. For oauth_token="ab%2Fc" the
			// token read is ab/c.
			for (NameValuePair pair : BasicHeaderValueParser.parseParameters(value.substring(OAUTH_SCHEME.length() + 1).replace(',', ';'), null)) {
				if (OAuth.OAUTH_TOKEN.equals(pair.getName().trim())) {
					tokenValue = OAuth.decodePercent(pair.getValue());
				}
			}
		}
		// An OAuth header and a non-empty oauth_token are both required before any call to the
		// provider is made.
		if (authorization == null || tokenValue == null || tokenValue.length() == 0) {
			throw new OAuthRequestException("The request has no OAuth access token"); //$NON-NLS-1$
		}
		// When the caller gives no client, a new provider client is built for every call.
		HttpClient httpClient = client != null ? client : HttpClientBuilder.buildOAuthProviderClient();
		HttpGet check = new HttpGet(checkAuthUrl);
		check.setHeader(AUTHORIZATION, authorization);
		HttpResponse response = httpClient.execute(check);
		try {
			int status = response.getStatusLine().getStatusCode();
			// A 401 or 403 becomes OAuthUnauthorizedException. Any other status outside 200-299,
			// such as 500 or 302, becomes a JfsHttpException carrying that status, while 204
			// passes.
			if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
				throw new OAuthUnauthorizedException("The OAuth provider refused the request's credentials"); //$NON-NLS-1$
			}
			if (status < 200 || status >= 300) {
				throw new JfsHttpException(status, "The OAuth check service answered " + response.getStatusLine()); //$NON-NLS-1$
			}
		} finally {
			// The body is drained in finally, so the connection is released even when one of the
			// exceptions above is thrown.
			EntityUtils.consumeQuietly(response.getEntity());
		}
		// The answer's body is not read, and the token is given an empty secret.
		return new OAuthAccessToken(tokenValue, ""); //$NON-NLS-1$
	}

	/**
	 * Reads the access token and its secret from the named cookies of the request.
	 *
	 * @return the token, or null unless both cookies are present and not empty
	 */
	public static OAuthAccessToken getAccessTokenFromRequest(HttpRequest request, String tokenCookieName, String secretCookieName) {
		String token = null;
		String secret = null;
		for (Header header : request.getHeaders("Cookie")) { //$NON-NLS-1$
			// parseParameters splits a Cookie header on semicolons into name=value pairs. Names
			// must match exactly, and a later cookie of the same name overwrites an earlier one.
			for (NameValuePair pair : BasicHeaderValueParser.parseParameters(header.getValue(), null)) {
				if (pair.getName().equals(tokenCookieName)) {
					token = pair.getValue();
				} else if (pair.getName().equals(secretCookieName)) {
					secret = pair.getValue();
				}
			}
		}
		if (token == null || token.length() == 0 || secret == null || secret.length() == 0) {
			return null;
		}
		return new OAuthAccessToken(token, secret);
	}

	/**
	 * @return the provider's user authorization URL with the request token and the callback
	 */
	public static String buildAuthorizationRedirectURL(OAuthProviderProperties provider, String callbackURL, OAuthRequestToken requestToken) throws IOException {
		try {
			URIBuilder builder = new URIBuilder(provider.userAuthorizationURL);
			// URIBuilder appends the parameters to any query the authorization URL already has and
			// encodes their values. A null callback leaves oauth_callback out.
			builder.addParameter(OAuth.OAUTH_TOKEN, requestToken.token);
			if (callbackURL != null) {
				builder.addParameter(OAuth.OAUTH_CALLBACK, callbackURL);
			}
			return builder.build().toString();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/** @return a new request token of the provider for the consumer (a POST signed by the consumer alone) */
	public static OAuthRequestToken getRequestToken(OAuthProviderProperties provider, OAuthConsumerProperties consumer) throws IOException {
		// No request token is passed, so the POST is signed with the consumer secret alone.
		Map<String, String> answer = tokenPost(provider.requestTokenURL, consumer, null, null);
		return new OAuthRequestToken(answer.get(OAuth.OAUTH_TOKEN), answer.get(OAuth.OAUTH_TOKEN_SECRET));
	}

	/** @return the access token for a request token that the user authorized (the verifier may be null) */
	public static OAuthAccessToken exchangeRequestTokenForAccessToken(OAuthProviderProperties provider, OAuthConsumerProperties consumer,
			OAuthRequestToken requestToken, String verifier) throws IOException {
		// The request token's secret joins the consumer secret in the HMAC-SHA1 key, and the token
		// and the verifier go into the signed parameters.
		Map<String, String> answer = tokenPost(provider.accessTokenURL, consumer, requestToken, verifier);
		return new OAuthAccessToken(answer.get(OAuth.OAUTH_TOKEN), answer.get(OAuth.OAUTH_TOKEN_SECRET));
	}

	/**
	 * POSTs a request signed (HMAC-SHA1, Authorization header) by the consumer and the request token to a token URL.
	 *
	 * @return the form-encoded answer, which holds a token and its secret
	 * @throws OAuthUnauthorizedException if the provider refuses the request
	 */
	private static Map<String, String> tokenPost(String url, OAuthConsumerProperties consumer, OAuthRequestToken requestToken, String verifier)
			throws IOException {
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, consumer.consumerKey, consumer.consumerSecret, null));
		List<OAuth.Parameter> parameters = new ArrayList<OAuth.Parameter>();
		if (requestToken != null) {
			// Only the secret is set on the accessor; the token is sent as an explicit oauth_token
			// parameter.
			accessor.tokenSecret = requestToken.secret;
			parameters.add(new OAuth.Parameter(OAuth.OAUTH_TOKEN, requestToken.token));
		}
		if (verifier != null) {
			parameters.add(new OAuth.Parameter(OAuth.OAUTH_VERIFIER, verifier));
		}
		HttpPost post = new HttpPost(url);
		try {
			// newRequestMessage adds the protocol parameters and signs them. Every parameter here
			// is an oauth_* one, so they all go into the Authorization header and the POST carries
			// no body.
			post.setHeader(AUTHORIZATION, accessor.newRequestMessage(OAuthMessage.POST, url, parameters).getAuthorizationHeader(null));
		} catch (OAuthException e) {
			throw new IOException(e);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		HttpResponse response = HttpClientBuilder.buildOAuthProviderClient().execute(post);
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		// The answer is read as a form such as oauth_token=a&oauth_token_secret=b. It is trimmed
		// first so that a trailing newline does not end up in the last value.
		Map<String, String> answer = OAuth.newMap(OAuth.decodeForm(body.trim()));
		// The status must be exactly 200, and both the token and the secret must be present. A 200
		// answer carrying only an oauth_problem parameter still throws.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || answer.get(OAuth.OAUTH_TOKEN) == null
				|| answer.get(OAuth.OAUTH_TOKEN_SECRET) == null) {
			throw new OAuthUnauthorizedException(url + " granted no token: " + response.getStatusLine()); //$NON-NLS-1$
		}
		return answer;
	}

	/**
	 * @return the URI without its {@code oauth_*} query parameters, or null if it cannot be
	 *         rebuilt
	 */
	public static URI stripOAuthParms(URI uri) {
		try {
			URIBuilder builder = new URIBuilder(uri);
			List<NameValuePair> kept = new ArrayList<NameValuePair>();
			for (NameValuePair pair : builder.getQueryParams()) {
				// Names are compared case-sensitively, so /p?a=1&oauth_token=x becomes /p?a=1.
				// Kept values are re-encoded when the URI is built.
				if (!pair.getName().startsWith(OAUTH_PARAM_PREFIX)) {
					kept.add(pair);
				}
			}
			builder.clearParameters();
			// When nothing is kept, no parameters are added back and the query stays cleared.
			if (!kept.isEmpty()) {
				builder.addParameters(kept);
			}
			return builder.build();
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * @return true if cookies holding OAuth credentials are to be marked Secure, that is when the
	 *         request being served came over HTTPS
	 */
	public static boolean shouldUseSecureModeForCookies() {
		// Without a servlet request on the thread context, the answer is false.
		HttpServletRequest request = ServletThreadContext.getCurrent().getServletRequest();
		return request != null && request.isSecure();
	}
}
