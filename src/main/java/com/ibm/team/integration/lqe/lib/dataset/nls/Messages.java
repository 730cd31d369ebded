package com.ibm.team.integration.lqe.lib.dataset.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * NLS file for text
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.dataset.nls.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
//		do nothing
	}

	/**
	 * The explanation is wrapped in first, then the user action wraps that result. Either piece is
	 * skipped when its key is missing, so the plain message is returned when neither exists.
	 */
	private static String getServerExtendedString(String key, String origString) {
		String eMsg = origString;
		try {
			String explanation = RESOURCE_BUNDLE.getString(key + ".explanation");
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"), eMsg, explanation);
		} catch (MissingResourceException e) {
			// Intentionally empty, the explanation doesn't exist.
		}
		try {
			String action = RESOURCE_BUNDLE.getString(key + ".useraction");
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), eMsg, action);
		} catch (MissingResourceException e) {
			// Intentionally empty, the action doesn't exist
		}
		return eMsg;
	}

	/**
	 * Get a string from the server Messages property files that have extra keys pointing to details: key.explanation and key.useraction.
	 *
	 * @param key
	 * @return error message including optional explanations, never null
	 */
	public static String getServerString(String key) {
		try {
			return getServerExtendedString(key, RESOURCE_BUNDLE.getString(key));
		} catch (MissingResourceException e) {
			checkForWrongKey(key);
			// A missing key comes back as "!key!" rather than null, so callers always get
			// printable text.
			return '!' + key + '!';
		}
	}

	/**
	 * Throws a RuntimeException when the key is missing but its "_NoId." twin exists. For example,
	 * asking for "Foo" when only "_NoId.Foo" is defined fails loudly instead of returning "!Foo!".
	 */
	private static void checkForWrongKey(String key) {
		String prefix = "_NoId.";
		boolean prefixExists = key.startsWith(prefix);
		String newKey = prefixExists ? key.substring(prefix.length()) : prefix + key;
		try {
			RESOURCE_BUNDLE.getString(newKey); // throws MissingResourceException if newKey doesn't exist either
			String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey); //$NON-NLS-1$ //$NON-NLS-2$
			System.err.println(error);
			throw new RuntimeException(error);
		} catch (MissingResourceException e) {
			// Ignore
		}
	}
}
