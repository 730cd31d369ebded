/*
 * Base class for the 401 OAuth failures. Its constructors fix the status at 401, and the consumer
 * key, token and signature subclasses pass only a message.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth.error;

import org.apache.http.client.HttpResponseException;

/**
 * The provider refused the OAuth request. (HTTP 401)
 */
public class OAuthUnauthorizedException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public OAuthUnauthorizedException() {
		super(401, "The provider refused the OAuth request."); //$NON-NLS-1$
	}

	public OAuthUnauthorizedException(String message) {
		super(401, message);
	}
}
