package com.ibm.team.integration.lqe.lib.notify.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class containing externalized strings
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.notify.nls.messages"; //$NON-NLS-1$
	private Messages(){
		// Prevent Java from using a default constructor
	}

	/**
	 * Loaded once when the class initializes; if the bundle is missing, loading this class fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	/**
	 * Appends the optional key.explanation and then key.useraction texts through the
	 * ErrorMessage.ServerExplanation and ErrorMessage.ServerActions patterns. Each one that is
	 * missing is skipped. For example, with only an explanation, the result is the explanation
	 * pattern applied to the base text and that explanation.
	 */
	private static String getServerExtendedString(final String key, String origString) {
		String eMsg = origString;
		// First check if we have an explanation available
		try {
			String explanation = RESOURCE_BUNDLE.getString(key + ".explanation"); //$NON-NLS-1$
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"), eMsg, explanation); //$NON-NLS-1$
		} catch (MissingResourceException e) {
			// There is no explanation available
		}
		// Then check if we have user action available
		try {
			String action = RESOURCE_BUNDLE.getString(key + ".useraction"); //$NON-NLS-1$
			eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), eMsg, action); //$NON-NLS-1$
		} catch (MissingResourceException e) {
			// There is no action available
		}
		return eMsg;
	}
	
	public static String getServerString(final String key) {
		try {
			return getServerExtendedString(key, RESOURCE_BUNDLE.getString(key));
		} catch (MissingResourceException e) {
			checkForWrongKey(key);
			// A missing key comes back as !key!, so callers never see MissingResourceException.
			return '!' + key + '!';
		}
	}

	/**
	 * Throws when the key is missing but the same key with the _NoId. prefix added or removed
	 * exists. For example, Foo.Bar is missing while _NoId.Foo.Bar exists.
	 */
	private static void checkForWrongKey(final String key) {
		String prefix = "_NoId.";
		boolean prefixExists = key.startsWith(prefix);
		String newKey =  prefixExists ? key.substring(prefix.length()) : (prefix + key);
		try {
			RESOURCE_BUNDLE.getString(newKey);
			String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey);
			System.err.println(error);
			throw new RuntimeException(error);
		} catch (MissingResourceException e) {
			// we want it to fail with the missing resource - this indicates that we have a good key
		}
	}
}
