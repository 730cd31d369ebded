package com.ibm.team.integration.lqe.lib.resourcegroups.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.resourcegroups.nls.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	private static String getServerExtendedString(String key, String origString) {
		String eMsg = origString;
		try {
			String explanation = RESOURCE_BUNDLE.getString(key + ".explanation"); //$NON-NLS-1$
			// The explanation is folded in first, and the user-action step below formats that
			// combined text, so swapping them changes the nesting. Either part is skipped when its
			// key is missing.
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"), eMsg, //$NON-NLS-1$
					explanation);
		} catch (MissingResourceException e) {
		}
		try {
			String action = RESOURCE_BUNDLE.getString(key + ".useraction"); //$NON-NLS-1$
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), eMsg, action); //$NON-NLS-1$
		} catch (MissingResourceException e) {
		}

		return eMsg;
	}

	/**
	 * Looks up the string in the resource bundle message catalog named by the argument.
	 * 
	 * @param key the resource bundle key used to look up the message
	 * @return The message with optional explanation and action.
	 */
	public static String getServerString(String key) {
		try {
			String origString = RESOURCE_BUNDLE.getString(key);
			return getServerExtendedString(key, origString);
		} catch (MissingResourceException e) {
		}

		// detect a key with a missing or extra '_NoId.' prefix
		checkForWrongKey(key);

		// Reached only when neither the key nor its toggled form exists, e.g. "!Foo!".
		return '!' + key + '!';
	}

	/*
	 * Check for a missing or extra "_NoId." prefix on the key and fail loudly if found.
	 */
	private static void checkForWrongKey(String key) {
		String prefix = "_NoId."; //$NON-NLS-1$
		boolean prefixExists = key.startsWith(prefix);
		// "_NoId.Foo" becomes "Foo", and "Foo" becomes "_NoId.Foo".
		String newKey = prefixExists ? key.substring(prefix.length()) : prefix + key;
		try {
			RESOURCE_BUNDLE.getString(newKey);
			String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey); //$NON-NLS-1$
			System.err.println(error);
			// The catch below takes only MissingResourceException, so this exception propagates to
			// the caller.
			throw new RuntimeException(error);
		} catch (MissingResourceException e) {
		}
	}
}
