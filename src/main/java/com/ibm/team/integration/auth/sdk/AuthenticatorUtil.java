/*
 * Reports a server's refusal of a bearer token as an AuthenticatorException with status 401 and
 * error code invalid_token.
 */
package com.ibm.team.integration.auth.sdk;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import com.ibm.team.integration.auth.sdk.nls.Messages;

/**
 * Helpers for requests sent with bearer tokens.
 */
public final class AuthenticatorUtil {

	private AuthenticatorUtil() {
	}

	/**
	 * Checks the answer to a request sent with a bearer token. A 401 that challenges for a Bearer
	 * token means the token was refused.
	 *
	 * @throws AuthenticatorException if the server refused the token
	 */
	public static void verifyBearerResponse(HttpResponse response) throws AuthenticatorException {
		// Any response other than a 401, including a null response or a missing status line,
		// passes silently.
		if (response == null || response.getStatusLine() == null
				|| response.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
			return;
		}
		for (Header challenge : response.getHeaders("WWW-Authenticate")) { //$NON-NLS-1$
			String value = challenge.getValue();
			// The match ignores case and leading spaces, so a challenge of "Bearer error=..."
			// throws. A 401 that challenges only for Basic does not throw.
			if (value != null && value.trim().toLowerCase(Locale.ENGLISH).startsWith("bearer")) { //$NON-NLS-1$
				throw new AuthenticatorException(Messages.bundle.message("SSOSDK.InvalidBearerToken"), //$NON-NLS-1$
						HttpStatus.SC_UNAUTHORIZED, "invalid_token"); //$NON-NLS-1$
			}
		}
	}
}
