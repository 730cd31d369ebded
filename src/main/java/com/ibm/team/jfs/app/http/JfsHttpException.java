/*
 * An IOException that carries an HTTP status and an optional sub-status, so it can pass through
 * I/O signatures, as the discovery lookup does for non-200 answers.
 */
package com.ibm.team.jfs.app.http;

import java.io.IOException;

/**
 * A failure to be answered with an HTTP error status. The optional sub-status tells apart errors
 * that share a status.
 */
public class JfsHttpException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;
	private final String subStatus;

	public JfsHttpException(int statusCode, String message) {
		// The short form leaves the sub-status and the cause null.
		this(statusCode, null, message, null);
	}

	public JfsHttpException(int statusCode, String subStatus, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
		this.subStatus = subStatus;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getSubStatus() {
		return subStatus;
	}
}
