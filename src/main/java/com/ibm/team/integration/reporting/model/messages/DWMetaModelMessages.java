/*
 * Gives access to one fixed message bundle in two ways. getString reads it through a
 * ResourceBundle loaded once for the JVM default locale. The getClientString overloads hand the
 * bundle name, key and caller locales to the shared ClientMessages helper for per-client lookup.
 * The two-argument Locale overload feeds into the Enumeration overload, so both follow one path.
 */
package com.ibm.team.integration.reporting.model.messages;

import com.ibm.icu.text.MessageFormat;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class DWMetaModelMessages {

	private static final String BUNDLE_NAME = "com.ibm.team.integration.reporting.model.messages.DWmessages";//$NON-NLS-1$

	/**
	 * Loaded once when the class initializes, so a missing bundle fails class initialization
	 * rather than a single lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	static public String AllRelated = "AllRelated";
	private DWMetaModelMessages() {
	}

	/**
	 * Returns null for an unknown key, so callers must check before use; a null key is not caught
	 * here.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public static String getString(String key,
			String... substitutions) {
		try {
			String msg = RESOURCE_BUNDLE.getString(key);
			return MessageFormat.format(msg, (Object[]) substitutions);
		} catch (MissingResourceException e) {
			// An unknown key yields the key between exclamation marks, e.g. "Foo" gives "!Foo!",
			// so a missing entry shows up in output instead of as null.
			return '!' + key + '!';
		}
	}
	
	public static String getClientString(String key, HttpServletRequest req) {
		return com.ibm.team.integration.reporting.common.messages.ClientMessages
				.getString(com.ibm.team.integration.reporting.common.messages.SGSMessages.class, BUNDLE_NAME, key,
						com.ibm.team.integration.reporting.common.messages.ClientMessages.getLocales(req));
		
	}
	public static String getClientString(String key, Enumeration<Locale> locales) {
		return com.ibm.team.integration.reporting.common.messages.ClientMessages.getString(
				DWMetaModelMessages.class, BUNDLE_NAME, key, locales);
	}

	/**
	 * Wraps the single locale in an enumeration so it takes the same lookup path as a list of
	 * request locales. No locale (the metamodel build passes none) gives the English message.
	 */
	public static String getClientString(String key, Locale locale) {
		Vector<Locale> localeVector = new Vector<Locale>();
		if (locale != null) {
			localeVector.add(locale);
		}
		return getClientString(key, localeVector.elements());
	}

	public static String getClientString(String key, Locale locale,
			Object... substitutions) {
		return com.ibm.team.integration.reporting.common.messages.ClientMessages
				.getClientString(key, BUNDLE_NAME, locale, substitutions);
	}
}
