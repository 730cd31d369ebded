/*
 * Performs the final OAuth 1.0a step for subclasses: it trades an authorized request token for an
 * access token. A net.oauth accessor signs a POST message with the consumer key and secret plus
 * the request token secret. That message's Authorization header is copied onto an Apache HttpPost,
 * and the form-encoded reply is parsed into an OAuthAccessToken.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * The consumer side of the OAuth 1.0a dance.
 */
public abstract class AbstractOAuthConsumer {

	/**
	 * Exchanges an authorized request token for an access token at the provider's access token
	 * URL, with a signed POST.
	 *
	 * @throws HttpResponseException when the provider refuses the exchange
	 */
	protected IAccessToken exchangeRequestTokenForAccessToken(OAuthProviderProperties provider, OAuthConsumerProperties consumer,
			OAuthRequestToken requestToken) throws IOException, URISyntaxException {
		// Only the consumer key and secret are given. The signature is built from them together
		// with the token and secret set on the next lines.
		final OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, consumer.consumerKey, consumer.consumerSecret, null));
		accessor.requestToken = requestToken.token;
		// The token secret becomes part of the signing key, so it must be set before
		// newRequestMessage signs the message.
		accessor.tokenSecret = requestToken.secret;

		final List<OAuth.Parameter> params = new ArrayList<OAuth.Parameter>();
		params.add(new OAuth.Parameter(OAuth.OAUTH_TOKEN, requestToken.token));
		// When the verifier is null, oauth_verifier is left out and the message carries only
		// oauth_token.
		if (requestToken.verifier != null) {
			params.add(new OAuth.Parameter(OAuth.OAUTH_VERIFIER, requestToken.verifier));
		}
		final OAuthMessage message;
		try {
			message = accessor.newRequestMessage(OAuthMessage.POST, provider.accessTokenURL, params);
		} catch (OAuthException e) {
			// Signing failures are wrapped, so callers handle a single IOException type.
			throw new IOException(e);
		}

		final HttpPost post = new HttpPost(provider.accessTokenURL);
		// The OAuth parameters travel only in this header; the POST carries no body.
		post.setHeader("Authorization", message.getAuthorizationHeader(null)); //$NON-NLS-1$
		// A new client is created for each exchange and is closed in the finally block whether the
		// call succeeds or throws.
		final CloseableHttpClient client = HttpClients.createSystem();
		try {
			final HttpResponse response = client.execute(post);
			// The body is read to text first. A missing entity becomes empty text, which decodes
			// to no parameters.
			final String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8); //$NON-NLS-1$
			// Throws for an error status. The empty map supplies no status-specific exception
			// classes.
			OAuthErrorHandler.responseToException(response, Collections.<Integer, Class<? extends HttpResponseException>>emptyMap());
			final Map<String, String> values = OAuth.newMap(OAuth.decodeForm(body));
			final String token = values.get(OAuth.OAUTH_TOKEN);
			final String secret = values.get(OAuth.OAUTH_TOKEN_SECRET);
			// A reply that passed the status check but lacks either value still fails, and the
			// error carries the status that came back, such as 200.
			if (token == null || secret == null) {
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), "No access token in the response"); //$NON-NLS-1$
			}
			return new OAuthAccessToken(token, secret);
		} finally {
			client.close();
		}
	}
}
