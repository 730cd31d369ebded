/*
 * Checked exception, a ClientProtocolException and hence an IOException, thrown by the JSON
 * response handlers when the entity is missing or fails to parse.
 */
package com.ibm.team.integration.lqe.lib.httpclient.json;

import org.apache.http.client.ClientProtocolException;

public class InvalidJSONException extends ClientProtocolException {
	private static final long serialVersionUID = 1L;

	public InvalidJSONException() {
	}

	public InvalidJSONException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidJSONException(String message) {
		super(message);
	}

	public InvalidJSONException(Throwable cause) {
		super(cause);
	}

}
