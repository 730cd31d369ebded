/*
 * Carries a localized message with the HTTP status and error code a handler can answer with. The
 * exception's own message text is the message's server string.
 */
package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.serviceability.common.localization.IMessage;

/**
 * A failure to authenticate a request or to obtain a token, with the HTTP status and error code
 * to report it with.
 */
public class AuthenticatorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept whole so a response writer can still reach the localized texts. It may be null, and
	 * then the Throwable's own message is null as well.
	 */
	private final IMessage message;
	private final int status;
	private final String errorCode;

	public AuthenticatorException(IMessage message, int status, String errorCode, Throwable cause) {
		super(message == null ? null : message.getServerString(), cause);
		this.message = message;
		this.status = status;
		this.errorCode = errorCode;
	}

	public AuthenticatorException(IMessage message, int status, String errorCode) {
		this(message, status, errorCode, null);
	}

	public IMessage getIMessage() {
		return message;
	}

	public int getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
