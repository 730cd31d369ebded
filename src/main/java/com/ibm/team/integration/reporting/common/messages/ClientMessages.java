/*
 * Looks up client-facing messages in a sequence of locales through the jfs ClientMessages class of
 * the same name, and fills {n} placeholders with ICU MessageFormat. getClientString wraps one
 * locale into an enumeration, the varargs getString looks the message up and then formats it, and
 * format decides whether formatting runs at all.
 */
package com.ibm.team.integration.reporting.common.messages;

import com.ibm.icu.text.MessageFormat;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Message lookup in the client's locales for the reporting bundles. The lookup itself is that of
 * the jfs ClientMessages (first locale whose bundle loads, then English); this class adds the
 * substitution of {n} arguments.
 */
public class ClientMessages {

	private ClientMessages() {
	}

	/**
	 * The request's locales, or the JVM default locale when the request has none.
	 */
	public static Enumeration<Locale> getLocales(HttpServletRequest request) {
		return com.ibm.team.jfs.app.util.ClientMessages.getLocales(request);
	}

	public static String getString(Object receiver, String bundleName, String key, Enumeration<Locale> locales) {
		return com.ibm.team.jfs.app.util.ClientMessages.getString(receiver, bundleName, key, locales);
	}

	/**
	 * As getString, with {n} in the message replaced by substitutions[n].
	 */
	public static String getString(Object receiver, String bundleName, String key, Enumeration<Locale> locales, Object... substitutions) {
		String message = getString(receiver, bundleName, key, locales);
		return format(message, substitutions);
	}

	/**
	 * The message in the given locale, with {n} replaced by substitutions[n].
	 */
	public static String getClientString(String key, String bundleName, Locale locale, Object... substitutions) {
		// A null locale leaves the enumeration empty instead of adding a null element.
		Vector<Locale> locales = new Vector<Locale>();
		if (locale != null) {
			locales.add(locale);
		}
		return getString(ClientMessages.class, bundleName, key, locales.elements(), substitutions);
	}

	private static String format(String message, Object... substitutions) {
		// A call with no substitutions comes back untouched, as does a message starting with '!',
		// such as the '!key!' text ErrorMsgWithCode returns for a missing key. Their apostrophes
		// and braces are therefore never read as MessageFormat syntax.
		if (substitutions == null || substitutions.length == 0 || message == null || message.startsWith("!")) { //$NON-NLS-1$
			return message;
		}
		// Example: "{0} of {1}" with 3 and 5 gives "3 of 5".
		return MessageFormat.format(message, substitutions);
	}
}
