// Stand-in for the document generator's (RPE) authentication failure; not the real library.
package com.ibm.rational.rpe.common.auth;

import com.ibm.rational.rpe.common.utils.RPEException;

public class AuthenticationException extends RPEException {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
