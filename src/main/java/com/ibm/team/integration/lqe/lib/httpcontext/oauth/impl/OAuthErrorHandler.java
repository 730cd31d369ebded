package com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl;

import com.ibm.team.integration.lqe.lib.httpcontext.oauth.error.OAuthBadRequestException;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.error.OAuthInvalidConsumerKeyException;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.error.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.error.OAuthInvalidSignatureException;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.error.OAuthUnauthorizedException;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Checks HTTP Responses for OAuth responses and maps those responses to exceptions. If an response
 * indicates an OAuth error, then an appropriate {@link OAuthException} will be thrown.
 */
public class OAuthErrorHandler {

	/**
	 * Splits a header element name such as "OAuth realm" into the scheme ("OAuth") and the first
	 * parameter name ("realm"). The parser puts both in one element name because they are
	 * separated by a space, not by ',' or '='.
	 */
	private static final Pattern SCHEME_WITH_PARAM_PATTERN = Pattern.compile("^(\\S*)\\s+(\\S*)"); //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String OAUTH_PROBLEM = "oauth_problem"; //$NON-NLS-1$
	private static final String REALM = "realm"; //$NON-NLS-1$
	private static final String OAUTH_SCHEME = "OAuth"; //$NON-NLS-1$
	private static final String AUTHORIZATION = "Authorization"; //$NON-NLS-1$
	private static final String WWW_AUTHENTICATE = "WWW-Authenticate"; //$NON-NLS-1$

	/**
	 * Checks for OAuth errors based on the HTTP response headers. If no OAuth errors, then check
	 * for HTTP errors and turn them into an exception. If the response is a branch of 2xx and 3xx,
	 * nothing is done.
	 * 
	 * @param response
	 *            The HTTP response
	 * @param statusCodeMap
	 *            map of HTTP status codes to HttpResponseException classes. This will normally be
	 *            an exception that is a subclass of HttpResponseException, but can be just a
	 *            HttpResponseException instance for error responses outside of OAuth
	 * @throws OAuthException
	 *             When there is an OAuth server error
	 * @throws HttpResponseException
	 *             When there is an HTTP response error with a registered HttpResponseException in
	 *             the statusCodeMap Map (will be specific HttpResponseException descendant class or
	 *             just a HttpResponseException instance)
	 * @throws IllegalArgumentException
	 *             If response is null
	 */
	public static void responseToException(HttpResponse response, Map<Integer, Class<? extends HttpResponseException>> statusCodeMap) throws HttpResponseException {
		if (response == null) {
			throw new IllegalArgumentException("The response argument must not be null"); //$NON-NLS-1$
		}

		// OAuth problems are checked first, so an OAuth exception for a 400 or 401 takes
		// precedence over any class mapped for that status.
		checkResponseForOAuthErrors(response);

		int statusCode = response.getStatusLine().getStatusCode();

		// statusCodeMap must not be null. A mapped status throws even when it is below 400,
		// because this lookup comes before the 400 check.
		if (statusCodeMap.containsKey(statusCode)) {
			HttpResponseException e = null;
			try {
				// The mapped class is built through its no-argument constructor, so it gets no
				// status or reason phrase from this response. Any failure falls back to the plain
				// exception below, including a missing constructor or a null value in the map.
				e = statusCodeMap.get(statusCode).newInstance();
			} catch (Exception ex) {
				// Fall back to a plain HttpResponseException if the mapped class can't be
				// instantiated
				e = new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase());
			}
			throw e;
		} else if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
			// If the status OK wasn't returned and there isn't an exception associated with this
			// status code in the statusCodeMap, throw a basic HttpResponseException.
			throw new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase());
		}
	}

	/**
	 * Checks for OAuth errors based on the HTTP response headers. If an OAuth problem is detected,
	 * throws the appropriate {@link OAuthException}.
	 * 
	 * @param response
	 *            The response
	 * @throws OAuthUnauthorizedException
	 *             When the response reports an 'invalid used nonce' error
	 * @throws OAuthBadRequestException
	 *             When the response reports a 'version rejected', 'parameter absent' or 'parameter
	 *             rejected' error
	 */
	public static void checkResponseForOAuthErrors(HttpResponse response) throws OAuthUnauthorizedException, OAuthBadRequestException {
		// With no request or context, an invalid_consumer_key problem produces an exception with
		// neither host nor consumer key.
		checkResponseForOAuthErrorsInternal(response, null, null);
	}

	/**
	 * Checks for OAuth errors based on the HTTP response headers. If an OAuth problem is detected,
	 * uses the context to add additional information to the exception that is thrown.
	 * 
	 * @param response
	 *            The HTTP response
	 * @param context
	 *            an HttpContext containing additional information about the request
	 * @throws OAuthUnauthorizedException
	 *             When the response reports an 'invalid used nonce' error
	 * @throws OAuthBadRequestException
	 *             When the response reports a 'version rejected', 'parameter absent' or 'parameter
	 *             rejected' error
	 */
	static void checkResponseForOAuthErrors(HttpResponse response, HttpContext context) throws OAuthUnauthorizedException, OAuthBadRequestException {
		// The request is passed as null, so the host and consumer key can only come from the
		// context.
		checkResponseForOAuthErrorsInternal(response, null, context);
	}

	/**
	 * Only 400 and 401 are inspected. Other statuses, and problem names not listed here, return
	 * normally. Problem names are compared ignoring case.
	 */
	private static void checkResponseForOAuthErrorsInternal(HttpResponse response, HttpRequest request, HttpContext context) throws OAuthUnauthorizedException, OAuthBadRequestException {
		int status = response.getStatusLine().getStatusCode();
		String message;
		switch (status) {
		case HttpStatus.SC_BAD_REQUEST:
			// Yields an empty string when there is no OAuth problem, so none of the comparisons
			// below match.
			String oauthProblem = OAuthErrorHandler.getOAuthProblemString(response);
			if (oauthProblem.equalsIgnoreCase("version_rejected") || //$NON-NLS-1$
					oauthProblem.equalsIgnoreCase("parameter_absent") || //$NON-NLS-1$
					oauthProblem.equalsIgnoreCase("parameter_rejected") || //$NON-NLS-1$
					oauthProblem.equalsIgnoreCase("timestamp_refused") || //$NON-NLS-1$
					oauthProblem.equalsIgnoreCase("signature_method_rejected")) { //$NON-NLS-1$
				message = buildExceptionMessage(response);
				// The message is the numeric status followed by the status line and headers, e.g.
				// "400\nHTTP/1.1 400 Bad Request\n...".
				throw new OAuthBadRequestException(status + message);
			}

			break;
		case HttpStatus.SC_UNAUTHORIZED:
			oauthProblem = OAuthErrorHandler.getOAuthProblemString(response);

			if (oauthProblem.equalsIgnoreCase("invalid_consumer_key")) { //$NON-NLS-1$
				// With a null request, both values come from the context attributes, or are null
				// when the context is null.
				String targetHost = getTargetHost(request, context);
				String consumerKey = getConsumerKey(request, context);
				if (consumerKey != null) {
					// Only a shortened form of the key goes into the message, so the full key does
					// not appear in it.
					consumerKey = ellipsisString(consumerKey);
				}
				if (targetHost != null) {
					if (consumerKey != null) {
						throw new OAuthInvalidConsumerKeyException(MessageFormat.format("{0}:{1}", targetHost, consumerKey)); //$NON-NLS-1$
					} else {
						throw new OAuthInvalidConsumerKeyException(targetHost);
					}
				} else {
					throw new OAuthInvalidConsumerKeyException();
				}
			} else if (oauthProblem.equalsIgnoreCase("signature_invalid")) { //$NON-NLS-1$
				throw new OAuthInvalidSignatureException();
			} else if (oauthProblem.equalsIgnoreCase("invalid_expired_token")) { //$NON-NLS-1$
				throw new OAuthInvalidOrExpiredTokenException();
			} else if (oauthProblem.equalsIgnoreCase("invalid_used_nonce") || oauthProblem.equalsIgnoreCase("token_not_authorized")) { //$NON-NLS-1$ //$NON-NLS-2$
				message = buildExceptionMessage(response);
				throw new OAuthUnauthorizedException(status + message);
			}

			break;
		}
	}

	/**
	 * @return the value of the first element named key in the headers headerName, or an empty
	 *         string if there is none
	 * @see HeaderElement
	 */
	private static String getOAuthStringFromHttpMessage(HttpMessage message, String headerName, String key) {
		// Returns the first element with a matching name across all headers of that name. Names
		// are compared case-sensitively.
		for (Header element : message.getHeaders(headerName)) {
			for (HeaderElement element2 : element.getElements()) {
				if (element2.getName().equals(key)) {
					return element2.getValue();
				}
			}
		}
		return EMPTY_STRING;
	}

	/**
	 * Extracts the consumer key from the request Authorization header or http.request in the
	 * context
	 * 
	 * @param request
	 * @param context
	 * @return
	 */
	private static String getConsumerKey(HttpRequest request, HttpContext context) {
		String consumerKey = null;
		// An explicit request wins. Otherwise the request stored under
		// ExecutionContext.HTTP_REQUEST is used, if it is one.
		if (request == null && context != null) {
			Object o = context.getAttribute(ExecutionContext.HTTP_REQUEST);
			if (o instanceof HttpRequest) {
				request = (HttpRequest) o;
			}
		}
		if (request != null) {
			// A request without oauth_consumer_key gives an empty string, not null, so the key
			// part of the message is empty.
			consumerKey = OAuthErrorHandler.getOAuthStringFromHttpMessage(request, AUTHORIZATION, "oauth_consumer_key"); //$NON-NLS-1$
		}
		return consumerKey;
	}

	/**
	 * Extracts the target host from the request or http.target_host in the context
	 * 
	 * @param request
	 * @param context
	 * @return
	 */
	private static String getTargetHost(HttpRequest request, HttpContext context) {
		String targetHost = null;
		// Try getting the host from the request first
		if (request != null) {
			// A URI that fails to parse leaves targetHost null, so the context is tried next.
			try {
				// Take the host information from the request uri
				URI uri = new URI(request.getRequestLine().getUri());
				targetHost = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort(); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (URISyntaxException e) {
				// do nothing
			}
		}
		// If the target host wasn't found in the request, then try the context
		if (targetHost == null && context != null) {
			Object o = context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			if (o instanceof HttpHost) {
				targetHost = o.toString();
			}
		}
		return targetHost;
	}

	/**
	 * Shorten the given string by taking the first and last characters and not more than 3
	 * characters from each side and putting ellipsis in the middle
	 * 
	 * @param str
	 *            String to shorten
	 * @return shortened string
	 */
	private static String ellipsisString(String str) {
		int len = str.length();
		if (len <= 2) {
			return str;
		}
		// At most 3 characters from each end, and never more than half the length. "abcdefghij"
		// (10) gives "abc...hij", "abcde" (5) gives "ab...de" and "abc" (3) gives "a...c". Inputs
		// of 2 or fewer characters come back unchanged.
		int dispLen = Math.min(len / 2, 3);
		str = str.substring(0, dispLen) + "..." + str.substring(len - dispLen); //$NON-NLS-1$
		return str;
	}

	/**
	 * @return the oauth_problem element
	 * @see HeaderElement
	 */
	private static String getOAuthProblemString(HttpResponse response) {
		return getOAuthProblemFromHttpMessage(response, null);
	}

	/**
	 * Returns the entry that matches in this response.
	 * 
	 * @param message
	 *            the http response
	 * @param theRealm
	 *            the realms to match (may be null)
	 * @return the oauth_problem string
	 */
	public static String getOAuthProblemFromHttpMessage(HttpMessage message, List<String> theRealm) {
		// A null realm list means any realm is accepted.
		if (message == null) {
			throw new IllegalArgumentException("message can not be null"); //$NON-NLS-1$
		}
		if (theRealm == null) {
			// Create an empty list to remove the need to do null checks later
			theRealm = Collections.emptyList();
		}
		// Each WWW-Authenticate header is parsed on its own, with scheme, realm and problem
		// starting empty.
		for (Header element : message.getHeaders(WWW_AUTHENTICATE)) {
			boolean isOAuth = false;
			String realm = EMPTY_STRING;
			String oauthProblem = EMPTY_STRING;
			for (HeaderElement element2 : element.getElements()) {
				String name = element2.getName();

				// A name made of two tokens starts a new challenge and resets realm and problem.
				// Parameters after a non-OAuth scheme are ignored until the next OAuth scheme.
				// "OAuth" is matched case-sensitively.
				Matcher split = SCHEME_WITH_PARAM_PATTERN.matcher(name);
				if (split.matches()) {
					// If we're using an authentication scheme we must have 2 match groups
					if (split.groupCount() == 2) {
						isOAuth = split.group(1).equals(OAUTH_SCHEME);
						realm = EMPTY_STRING;
						oauthProblem = EMPTY_STRING;
						name = split.group(2);
					}
				}
				if (isOAuth) {
					if (name.equals(OAUTH_PROBLEM)) {
						oauthProblem = element2.getValue();
					} else if (name.equals(REALM)) {
						realm = element2.getValue();
					}
					// This check runs after every parameter, so realm and oauth_problem may come
					// in either order within one challenge. A challenge without a realm only
					// passes a non-empty filter that contains "".
					if (theRealm.isEmpty() || theRealm.contains(realm)) {
						if (!oauthProblem.isEmpty()) {
							return oauthProblem;
						}
					}
				}
			}
		}
		// No OAuth challenge in an accepted realm carried a problem.
		return EMPTY_STRING;
	}

	/**
	 * Build an informative string that represents the problems in this response. This string will
	 * be used to create the exception message.
	 * 
	 * @param response
	 *            Http response
	 * @return the propered formatted message
	 */
	private static String buildExceptionMessage(HttpResponse response) {
		StringBuilder result = new StringBuilder();
		// The leading newline separates the status line from the numeric status the caller puts in
		// front.
		result.append("\n"); //$NON-NLS-1$
		result.append(response.getStatusLine().toString());
		result.append("\n"); //$NON-NLS-1$
		result.append(prettyPrintResponseHeaders(response));
		return result.toString();
	}

	/**
	 * Formats all response headers, one "name:value" per line.
	 * 
	 * @param response
	 *            http response
	 * @return headers properly formatted
	 */
	private static String prettyPrintResponseHeaders(HttpResponse response) {
		StringBuilder result = new StringBuilder();
		// A null response yields an empty string.
		if (response != null) {
			for (Header all_header : response.getAllHeaders()) {
				result.append(all_header.getName());
				result.append(":"); //$NON-NLS-1$
				result.append(all_header.getValue());
				result.append("\n"); //$NON-NLS-1$
			}
		}
		return result.toString();
	}
}
