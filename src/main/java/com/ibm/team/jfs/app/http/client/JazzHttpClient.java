/*
 * Extends the default HTTP client with two interceptors added at construction. The request
 * interceptor signs a request only when its context holds OAuth consumer properties, using the
 * absolute target URI that absoluteUri rebuilds. The response interceptor turns a 401 into an
 * exception only when the request was signed and carried a non-empty user token; any other answer
 * is left for the caller.
 */
package com.ibm.team.jfs.app.http.client;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;

/**
 * HTTP client of the framework. A request executed in a context that holds OAuth consumer
 * properties (see {@link OAuthContextUtil}) is signed with them and the context's access token;
 * a 401 answer to a request signed with a user's token raises
 * {@link OAuthInvalidOrExpiredTokenException}.
 */
@SuppressWarnings("deprecation")
public class JazzHttpClient extends DefaultHttpClient {

	public JazzHttpClient() {
		super();
		addOAuthInterceptors();
	}

	public JazzHttpClient(ClientConnectionManager connectionManager) {
		super(connectionManager);
		addOAuthInterceptors();
	}

	private void addOAuthInterceptors() {
		addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				OAuthConsumerProperties consumer = OAuthContextUtil.getOAuthConsumerProperties(context);
				// No consumer properties means a plain, unsigned request, and the interceptor
				// changes nothing.
				if (consumer == null) {
					return;
				}
				OAuthHelper.sign(request, absoluteUri(request, context), consumer, OAuthContextUtil.getOAuthAccessToken(context));
			}
		});
		addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED
						|| OAuthContextUtil.getOAuthConsumerProperties(context) == null) {
					return;
				}
				OAuthAccessToken token = OAuthContextUtil.getOAuthAccessToken(context);
				// A 401 with no token, or with an empty one, is left to the caller, since no user
				// token was refused.
				if (token != null && token.token != null && token.token.length() > 0) {
					// The entity is consumed before throwing so that the connection returns to the
					// pool, even though the caller never sees this response.
					EntityUtils.consumeQuietly(response.getEntity());
					throw new OAuthInvalidOrExpiredTokenException("The OAuth access token was refused: " + response.getStatusLine()); //$NON-NLS-1$
				}
			}
		});
	}

	/** @return the URI the request goes to, made absolute with the context's target host */
	static URI absoluteUri(HttpRequest request, HttpContext context) {
		// Inside the client the request may arrive wrapped; the original keeps the URI the caller
		// set.
		HttpRequest original = request instanceof RequestWrapper ? ((RequestWrapper) request).getOriginal() : request;
		URI uri = original instanceof HttpUriRequest ? ((HttpUriRequest) original).getURI() : URI.create(original.getRequestLine().getUri());
		if (uri.isAbsolute()) {
			return uri;
		}
		HttpHost target = HttpClientContext.adapt(context).getTargetHost();
		return URI.create(target.toURI()).resolve(uri);
	}
}
