/*
 * Looks up the messages of the database access layer in a resource bundle that is loaded once, for
 * the default locale, when the class initializes.
 */
package com.ibm.team.integration.reporting.db.l10n;

import com.ibm.icu.text.MessageFormat;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the database access layer, read from the db.l10n.messages bundle.
 */
public class DbAccessMessages {

	private static final String BUNDLE_NAME = "com.ibm.team.integration.reporting.db.l10n.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private DbAccessMessages() {
	}

	/**
	 * Returns the text for the key with {n} replaced by substitutions[n], or "!key!" when the key
	 * is missing.
	 */
	public static String getString(String key, String... substitutions) {
		try {
			String message = RESOURCE_BUNDLE.getString(key);
			// Without substitutions the text is returned untouched, so quotes and braces in it are
			// never interpreted by MessageFormat.
			if (substitutions == null || substitutions.length == 0) {
				return message;
			}
			return MessageFormat.format(message, (Object[]) substitutions);
		} catch (MissingResourceException e) {
			// Example: a missing key "a.b" yields "!a.b!".
			return '!' + key + '!';
		}
	}
}
