/*
 * Chooses the JSA authenticator only for "authtype.jsa"; any other value, null included, gets the
 * JTS authenticator.
 */
package com.ibm.team.integration.reporting.common.auth;

public class AuthenticatorFactory {
	
	public static IAuthenticator getAuthenticator(IAuthInfoProvider authProvider) {
		if ("authtype.jsa".equals(authProvider.getAuthType())) { //$NON-NLS-1$
			return new JSAAuthenticator(authProvider);
		} else {
			return new JTSAuthenticator(authProvider);
		}
	}
}
