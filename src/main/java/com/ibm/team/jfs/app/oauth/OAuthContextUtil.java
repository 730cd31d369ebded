/*
 * Stores and reads the OAuth access token and consumer properties as attributes of an HttpClient
 * HttpContext. Code that later signs requests executed in that context finds them under the two
 * attribute names.
 */
package com.ibm.team.jfs.app.oauth;

import org.apache.http.protocol.HttpContext;

/**
 * Keeps the OAuth credentials that requests executed in an HTTP context are signed with.
 */
public final class OAuthContextUtil {

	/** Context attribute holding the {@link OAuthAccessToken}. */
	public static final String ACCESS_TOKEN = "com.ibm.team.jfs.app.oauth.accessToken"; //$NON-NLS-1$
	/** Context attribute holding the {@link OAuthConsumerProperties}. */
	public static final String CONSUMER_PROPERTIES = "com.ibm.team.jfs.app.oauth.consumerProperties"; //$NON-NLS-1$

	private OAuthContextUtil() {
	}

	public static void setOAuthAccessToken(HttpContext context, OAuthAccessToken token) {
		// The setters need a context; only the getters accept null, and then they return null.
		context.setAttribute(ACCESS_TOKEN, token);
	}

	public static OAuthAccessToken getOAuthAccessToken(HttpContext context) {
		// The cast throws ClassCastException if something other than an OAuthAccessToken was
		// stored under this name.
		return context == null ? null : (OAuthAccessToken) context.getAttribute(ACCESS_TOKEN);
	}

	public static void setOAuthConsumerProperties(HttpContext context, OAuthConsumerProperties consumer) {
		context.setAttribute(CONSUMER_PROPERTIES, consumer);
	}

	public static OAuthConsumerProperties getOAuthConsumerProperties(HttpContext context) {
		return context == null ? null : (OAuthConsumerProperties) context.getAttribute(CONSUMER_PROPERTIES);
	}
}
