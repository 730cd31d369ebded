/*
 * Looks up localized strings in one resource bundle that is loaded once when the class
 * initializes. For a server message it also appends optional explanation and user-action text
 * stored under keys derived from the message key. When a key is missing, it first checks whether
 * the key differs only by a "_NoId." prefix and throws in that case; otherwise it returns the key
 * wrapped in exclamation marks so the gap is visible in output.
 */
package com.ibm.team.integration.lqe.lib.httpclient.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.httpclient.nls.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE;

	static {
		// Because the bundle is loaded in a static initializer, a missing bundle makes class
		// initialization fail, and every later use of Messages fails with it.
		RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	}

	private Messages() {
	}

	/**
	 * The two suffixes are tried independently, so a missing ".explanation" entry leaves the text
	 * unchanged and ".useraction" can still wrap it; when both exist, the action template wraps
	 * the already explained text.
	 */
	@SuppressWarnings({ "unused", "nls" })
	private static String getServerExtendedString(String key, String origString) {
		String eMsg = origString;

		try {
			final String explanation = RESOURCE_BUNDLE.getString(key + ".explanation");
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"), eMsg, explanation);
		} catch (MissingResourceException e) {
			// ignore
		}

		try {
			final String action = RESOURCE_BUNDLE.getString(key + ".useraction");
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), eMsg, action);
		} catch (MissingResourceException e) {
			// ignore
		}

		return eMsg;
	}

	public static String getServerString(String key) {
		try {
			final String eMsg = RESOURCE_BUNDLE.getString(key);
			return getServerExtendedString(key, eMsg);
		} catch (MissingResourceException e) {
			// This runs before the fallback so that a mis-prefixed key throws instead of quietly
			// printing the placeholder, for example key "X" missing while "_NoId.X" exists.
			checkForWrongKey(key);
			// Example: a missing key "A.b" yields "!A.b!".
			return '!' + key + '!'; //$NON-NLS-1$
		}
	}

	/*
	 * If there is a message key missing, it may be because it just doesn't exist,
	 * or it may be because it has been assigned a "_NoId." prefix erroneously. If
	 * so, the rest of the key may exist. To help catch the error, check for this
	 * situation. If it is, throw a RuntimeException
	 */
	@SuppressWarnings({ "javadoc", "nls" })
	private static void checkForWrongKey(String key) {
		final String prefix = "_NoId.";
		boolean hasNoIdPrefix = key.startsWith(prefix);
		// Toggles the prefix: "_NoId.Foo" becomes "Foo" and "Foo" becomes "_NoId.Foo".
		String newKey = hasNoIdPrefix ? key.substring(prefix.length()) : prefix + key;
		try {
			RESOURCE_BUNDLE.getString(newKey);
			String error = "The message key \"%s\" is wrong.  It should be \"%s\".";
			error = String.format(error, key, newKey);
			System.err.println(error);
			// Only MissingResourceException is caught below, so this RuntimeException propagates
			// out through getServerString to its caller.
			throw new RuntimeException(error);
		} catch (MissingResourceException e) {
			// Nothing. The original key was in fact missing.
		}
	}
}
