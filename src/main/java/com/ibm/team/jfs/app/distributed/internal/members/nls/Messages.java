/*
 * Looks up server message text by key, returning !key! instead of failing when no text is found.
 */
package com.ibm.team.jfs.app.distributed.internal.members.nls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the distributed data classes (messages.properties beside this class).
 */
public final class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.jfs.app.distributed.internal.members.nls.messages"; //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * @return the message in the server's locale, or {@code !key!} if there is none
	 */
	public static String getServerString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
