package com.ibm.team.integration.lqe.lib.utils.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides server messages from the default-locale bundle and client messages
 * in a requested locale (nls/messages.properties).
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.utils.nls.messages"; //$NON-NLS-1$

	/**
	 * Loaded once at class initialisation for the JVM default locale, and the class fails to
	 * initialise if the bundle is missing. Server strings therefore never follow a per-request
	 * locale.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * Same layout as the client version but with the ErrorMessage.Server templates. The
	 * explanation goes first, then the action template wraps that result as {0}. A missing part or
	 * template skips only its own step.
	 */
	private static String getServerExtendedString(String key, String origString) {
		String eMsg = origString;
		try {
			final String explanation = RESOURCE_BUNDLE.getString(new StringBuilder(
					String.valueOf(key)).append(".explanation").toString());//$NON-NLS-1$
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"), eMsg, explanation);//$NON-NLS-1$
		} catch (final MissingResourceException e) {
			// Do nothing
		}
		try {
			final String action = RESOURCE_BUNDLE.getString(new StringBuilder(
					String.valueOf(key)).append(".useraction").toString());//$NON-NLS-1$
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), eMsg, action);//$NON-NLS-1$
		} catch (final MissingResourceException e) {
			// Do nothing
		}
		return eMsg;
	}
	
	public static String getServerString(String key) {
		try {
			return getServerExtendedString(key, RESOURCE_BUNDLE.getString(key));
		} catch (final MissingResourceException e) {
			// Throws before the "!key!" fallback if only the "_NoId." variant of the key exists.
			checkForWrongKey(key);
			return new StringBuilder(String.valueOf('!')).append(key)
					.append('!').toString();
		}
	}

	/**
	 * Gets the specified string in the specified language. If bundle could not
	 * be loaded for the given language, try loading the English bundle.
	 * 
	 * @return nls translated string if available for the key in the current
	 *         locale. Else, English string. If even English string is missing,
	 *         returns back "!<key>!".
	 */
	public static String getClientString(String key, Locale locale) {
		// Messages.class makes this class's loader the cache key in ClientMessages.
		return ClientMessages.getString(Messages.class, BUNDLE_NAME, key, locale);
	}

	private static void checkForWrongKey(String key) {
		String prefix = "_NoId."; //$NON-NLS-1$
		boolean prefixExists = key.startsWith(prefix);
		String newKey = prefixExists
				? key.substring(prefix.length())
				: new StringBuilder(String.valueOf(prefix)).append(key).toString();
		try {
			RESOURCE_BUNDLE.getString(newKey);
			String error = String
					.format(
							"The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey); //$NON-NLS-1$
			// Printed as well as thrown, so the text still appears if a caller swallows the
			// exception.
			System.err.println(error);
			throw new RuntimeException(error);
		} catch (final MissingResourceException e) {
		}
	}

	private Messages() {
		// Do nothing
	}
}
