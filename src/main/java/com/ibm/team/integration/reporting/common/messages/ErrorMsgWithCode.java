/*
 * Turns error keys into messages, with the key doubling as the error code. Server text comes from
 * a bundle loaded once in the JVM's default locale and is prefixed with that code. Client text is
 * looked up again for each request, through ClientMessages, in the caller's locales. On the server
 * side a missing key yields '!key!' rather than an exception.
 */
package com.ibm.team.integration.reporting.common.messages;

import com.ibm.icu.text.MessageFormat;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Error messages by key, from the common.messages.error_messages bundle. The model and data
 * layers extend this class with the keys they add. The key of an error is also its code: it is
 * what getExceptionCode returns and what error reports carry as sub-status. Server-side text
 * (getExceptionMsg) is prefixed with the code; client text (getClientExceptionMsg) is the message
 * alone, in the client's locale.
 */
public class ErrorMsgWithCode {

	private static final String BUNDLE_NAME = "com.ibm.team.integration.reporting.common.messages.error_messages"; //$NON-NLS-1$

	/**
	 * Loaded when the class is initialised; if the bundle cannot be found, getBundle throws and
	 * the class fails to initialise.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	protected ErrorMsgWithCode() {
	}

	/**
	 * The code of the error: the key itself.
	 */
	public static String getExceptionCode(String key) {
		return key;
	}

	/**
	 * "code: message" in the server's locale, or "!key!" for an unknown key.
	 */
	public static String getExceptionMsg(String key) {
		try {
			// For key Foo whose text is "Bad input", the result is "Foo: Bad input". A call with
			// no substitutions resolves to this overload, so the text skips MessageFormat and
			// keeps its apostrophes.
			return getExceptionCode(key) + ": " + RESOURCE_BUNDLE.getString(key); //$NON-NLS-1$
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * As getExceptionMsg, with {n} replaced by substitutions[n].
	 */
	public static String getExceptionMsg(String key, String... substitutions) {
		try {
			// The cast hands the strings over as the argument array; with text "Cannot read {0}"
			// and "a.txt", key Foo gives "Foo: Cannot read a.txt".
			String message = MessageFormat.format(RESOURCE_BUNDLE.getString(key), (Object[]) substitutions);
			return getExceptionCode(key) + ": " + message; //$NON-NLS-1$
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * The message alone, in the locale of the client's request.
	 */
	public static String getClientExceptionMsg(String key, HttpServletRequest request) {
		return ClientMessages.getString(ErrorMsgWithCode.class, BUNDLE_NAME, key, ClientMessages.getLocales(request));
	}

	/**
	 * As getClientExceptionMsg, with {n} replaced by substitutions[n].
	 */
	public static String getClientExceptionMsg(String key, HttpServletRequest request, Object... substitutions) {
		return ClientMessages.getString(ErrorMsgWithCode.class, BUNDLE_NAME, key, ClientMessages.getLocales(request), substitutions);
	}
}
