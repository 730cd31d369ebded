// Stand-in for the document generator's (RPE) credential factory; not the real library.
package com.ibm.rational.rpe.common.auth;

import com.ibm.rational.rpe.common.utils.Credential;

public class AuthenticationUtil {
	/**
	 * A credential of type "OAuth" for the user and password; this stand-in signs no requests, so
	 * the consumer key and secret are not kept.
	 */
	public static Credential createRpeDbJtsAuthCredential(String user, String password, String consumerKey, String consumerSecret) {
		return new Credential(user, password, null, "OAuth"); //$NON-NLS-1$
	}
}
