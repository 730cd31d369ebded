/*
 * Reports missing or malformed OAuth parameters in a request as a plain IOException, with no HTTP
 * status.
 */
package com.ibm.team.jfs.app.oauth;

import java.io.IOException;

/**
 * A request's OAuth parameters are missing or malformed.
 */
public class OAuthRequestException extends IOException {

	private static final long serialVersionUID = 1L;

	public OAuthRequestException(String message) {
		super(message);
	}
}
