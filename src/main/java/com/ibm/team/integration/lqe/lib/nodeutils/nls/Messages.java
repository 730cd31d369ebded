/*
 * Looks up text for each MsgKey constant in the nodeutils messages resource bundle and formats it
 * with MessageFormat. format builds the server-side text: it adds any explanation and user-action
 * entries, then fills in the caller's arguments. getClientString formats through ClientMessages
 * for a chosen locale, and getMissingMessages lists constants that have no bundle entry.
 */
package com.ibm.team.integration.lqe.lib.nodeutils.nls;

import com.ibm.team.integration.lqe.lib.utils.nls.ClientMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.nodeutils.nls.messages";

	public enum MsgKey {
		HEARTBEAT_ERROR;

		/**
		 * Looks up "<key>.explanation" and "<key>.useraction" one at a time and wraps the text in
		 * the matching ErrorMessage template for each one it finds. A missing entry or template
		 * leaves the text as it was, so a key with neither comes back unchanged.
		 */
		private static String getServerExtendedString(String key, String origString) {
			String eMsg = origString;
			try {
				String explanation = RESOURCE_BUNDLE.getString(key + ".explanation");
				eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerExplanation"), eMsg, explanation);
			} catch (MissingResourceException e) {
				// ignore
			}
			try {
				String action = RESOURCE_BUNDLE.getString(key + ".useraction");
				eMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("ErrorMessage.ServerActions"), eMsg, action);
			} catch (MissingResourceException e) {
				// ignore
			}
			return eMsg;
		}

		public String format(Object... args) {
			try {
				String msg = getServerExtendedString(name(), RESOURCE_BUNDLE.getString(name()));
				return MessageFormat.format(msg, args);
			} catch (MissingResourceException e) {
				// A constant with no base entry produces a marker such as "!HEARTBEAT_ERROR!"
				// instead of throwing.
				return '!' + name() + '!';
			}
		}

		public String getClientString(Locale locale, Object... args) {
			String msgFmt = ClientMessages.getString(Messages.class, BUNDLE_NAME, name(), locale);
			return MessageFormat.format(msgFmt, args);
		}
	}

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
		// prevent instantiation of utility class
	}

	/**
	 * Probes only each constant's base key, so missing explanation or user-action entries are not
	 * reported.
	 */
	public static List<String> getMissingMessages() {
		List<String> missing = new ArrayList<>();
		for (MsgKey key : MsgKey.values()) {
			try {
				RESOURCE_BUNDLE.getString(key.name());
			} catch (MissingResourceException e) {
				missing.add(key.name());
			}
		}
		return missing;
	}

}
