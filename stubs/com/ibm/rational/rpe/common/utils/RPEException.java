// Stand-in for the document generator's (RPE) exception type; not the real library.
package com.ibm.rational.rpe.common.utils;

public class RPEException extends Exception {
	private static final long serialVersionUID = 1L;

	public RPEException(String message) {
		super(message);
	}

	public RPEException(Throwable cause) {
		super(cause);
	}

	public RPEException(String message, Throwable cause) {
		super(message, cause);
	}
}
