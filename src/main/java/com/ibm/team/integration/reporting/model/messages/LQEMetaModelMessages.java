/*
 * Reads one fixed message bundle either through a ResourceBundle loaded once for the JVM default
 * locale (getString) or through the shared ClientMessages helper keyed by bundle name and caller
 * locales (getClientString). The single-locale overloads build on the Enumeration overload, and
 * the substitution overload formats whatever template that path returns.
 */
package com.ibm.team.integration.reporting.model.messages;

import com.ibm.icu.text.MessageFormat;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class LQEMetaModelMessages {

	private static final String BUNDLE_NAME = "com.ibm.team.integration.reporting.model.messages.LQEmessages";//$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * Plain String constants whose values equal their names; being final, they are inlined into
	 * compiled callers.
	 */
	public static final String RelatedMultipleTypes = "RelatedMultipleTypes"; 

	public static final String RelatedDerivedTypes = "RelatedDerivedTypes"; 

	public static final String RelatedSingleType = "RelatedSingleType";
	
	private LQEMetaModelMessages() {
	}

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
			// Missing keys come back as "!key!" rather than null, unlike the one-argument
			// getString.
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
				LQEMetaModelMessages.class, BUNDLE_NAME, key, locales);
	}

	/**
	 * Wraps the single locale in an enumeration so it follows the same lookup as request locales; no
	 * locale means the default locales.
	 */
	public static String getClientString(String key, Locale locale) {
		// Passes null on to ClientMessages instead of an empty enumeration, leaving the choice of
		// locales to that helper.
		if (locale == null) {
			return getClientString(key, (Enumeration<Locale>) null);
		}
		Vector<Locale> localeVector = new Vector<Locale>();
		localeVector.add(locale);
		return getClientString(key, localeVector.elements());
	}
	
	public static String getClientString(String key, Locale locale,
			Object... substitutions) {
		String messageTemplate = getClientString(key, locale);
		// Placeholders are filled by ICU MessageFormat, e.g. template "{0} of {1}" with 3 and 5
		// gives "3 of 5".
		return MessageFormat.format(messageTemplate, substitutions);
	}
}
