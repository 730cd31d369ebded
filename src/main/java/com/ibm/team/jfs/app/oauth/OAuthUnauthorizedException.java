/*
 * Reports a refused OAuth token or signature as a JfsHttpException whose status is always 401,
 * whatever status the provider actually answered.
 */
package com.ibm.team.jfs.app.oauth;

import org.apache.http.HttpStatus;

import com.ibm.team.jfs.app.http.JfsHttpException;

/**
 * The OAuth provider refused a token or signature (HTTP 401).
 */
public class OAuthUnauthorizedException extends JfsHttpException {

	private static final long serialVersionUID = 1L;

	public OAuthUnauthorizedException(String message) {
		super(HttpStatus.SC_UNAUTHORIZED, message);
	}
}
