/*
 * Holds one request so a page can look up message keys in that request's locales through
 * SGSMessages.getClientString.
 */
package com.ibm.team.integration.reporting.common.messages;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives pages the application's messages in the locale of the request being rendered.
 */
public class MessageUtilForJsp {

	private final HttpServletRequest request;

	public MessageUtilForJsp(HttpServletRequest request) {
		this.request = request;
	}

	public String getString(String key) {
		return SGSMessages.getClientString(key, request);
	}
}
