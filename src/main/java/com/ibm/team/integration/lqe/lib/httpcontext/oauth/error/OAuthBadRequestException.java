/*
 * Sets HTTP 400 as the status of an HttpResponseException for an OAuth exchange rejected as
 * malformed. The no-argument form supplies a fixed message, and the other form takes the caller's
 * message.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth.error;

import org.apache.http.client.HttpResponseException;

/**
 * The provider rejected the OAuth request as malformed. (HTTP 400)
 */
public class OAuthBadRequestException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public OAuthBadRequestException() {
		super(400, "The provider rejected the OAuth request as malformed."); //$NON-NLS-1$
	}

	public OAuthBadRequestException(String message) {
		super(400, message);
	}
}
