package com.ibm.team.integration.reporting.common.xpath.messages;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.reporting.common.messages.ClientMessages;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class XPathMessages {
	private static final String BUNDLE_NAME = "com.ibm.team.integration.reporting.common.xpath.messages.xpath_messages"; //$NON-NLS-1$

	/**
	 * This is loaded once at class initialization for the default locale. A missing bundle makes
	 * the class fail to initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * For example, lang "pt", country attribute and messages give <Locale lang="pt" country="BR"
	 * >...</Locale>. Without a country, the second placeholder is empty.
	 */
	private static final String OS_MSGBUNDLE_LOCALE_NODE_FORMAT = "<Locale lang=\"%s\"%s >%s</Locale>"; //$NON-NLS-1$
	private static final String OS_MSGBUNDLE_MSG_NODE_FORMAT = "<msg name=\"%s\">%s</msg>\n"; //$NON-NLS-1$

	/**
	 * Indicates whether a key exists in the resource bundle or not.
	 * 
	 * @param key
	 *            Key to look up.
	 * @return {@code true} if the resource bundle contains {@code key}
	 */
	public static boolean containsKey(String key) {
		return RESOURCE_BUNDLE.containsKey(key);
	}

	/**
	 * Returns the translated string associated with {@code key}.
	 * 
	 * @param key
	 *            Key of the desired translated string.
	 * @return The corresponding translated string or the value enclosed with
	 *         "!"s if no value associated with {@code key} was found
	 */
	public static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows up as visible "!key!" text instead of an exception.
			return '!' + key + '!';
		}
	}

	/**
	 * Returns a message with all substitutions applied. Arguments are numbered
	 * from 0, representing the index of {@code arguments}.
	 * 
	 * @param key
	 *            Key of the message format to retrieve.
	 * @param arguments
	 *            Arguments to substitute in the message format.
	 * @return The formatted message or the value enclosed with "!"s if no value
	 *         associated with {@code key} was found
	 */
	public static String getString(final String key, String... arguments) {
		try {
			final String messageFormat = RESOURCE_BUNDLE.getString(key);
			// Only a missing key is caught, so a malformed pattern in the bundle still throws.
			return MessageFormat.format(messageFormat, (Object[]) arguments);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Returns the translated string associated with {@code key}.
	 * 
	 * @param key
	 *            Key of the desired translated string.
	 * @param request
	 *            The servlet request.
	 * 
	 * @return The corresponding translated string or the value enclosed with
	 *         "!"s if no value associated with {@code key} was found
	 */
	public static String getClientString(final String key,
			final HttpServletRequest request) {
		return ClientMessages.getString(XPathMessages.class, BUNDLE_NAME, key,
				ClientMessages.getLocales(request));
	}

	/**
	 * Returns a message with all substitutions applied. Arguments are numbered
	 * from 0, representing the index of {@code arguments}.
	 * 
	 * @param key
	 *            Key of the message format to retrieve.
	 * @param request
	 *            HTTP request from the client.  This request is used to help determine
	 *            the current client locale.
	 * @param arguments
	 *            Arguments to substitute in the message format.
	 * @return The formatted message or the value enclosed with "!"s if no value
	 *         associated with {@code key} was found
	 */
	public static String getClientString(final String key,
			final HttpServletRequest request,
			final Object... arguments) {
		return ClientMessages.getString(XPathMessages.class, BUNDLE_NAME, key,
				ClientMessages.getLocales(request),
				arguments);
	}

	/**
	 * Returns a message with all substitutions applied. Arguments are numbered
	 * from 0, representing the index of {@code arguments}.
	 * 
	 * @param key
	 *            Key of the message format to retrieve.
	 * @param locale
	 *            Client locale.
	 * @param arguments
	 *            Arguments to substitute in the message format.
	 * @return The formatted message or the value enclosed with "!"s if no value
	 *         associated with {@code key} was found
	 */
	public static String getClientString(final String key,
			final Locale locale,
			final Object... arguments) {
		return ClientMessages.getClientString(key, BUNDLE_NAME, locale, arguments);
	}

	
	/**
	 * Locale codes for which inline message bundles are generated.
	 */
	private static final String[] LOCALE_CODES = new String[] { "en", "cs", "de", "es", "fr", "hu", "it", "ja", "ko", //$NON-NLS-1$
			"pl", "pt_BR", "ru", "tr", "zh_HK", "zh_TW", "zh" }; //$NON-NLS-1$
	
	/**
	 * Returns a set of message key/value pairs in the openSocial message bundle format.
	 * @param ids
	 *            Keys of the messages to include.
	 * @return The message bundles for all supported locales
	 */
	public static String getOpenSocialInlineMessageBundles(String... ids) {
		final StringBuilder sb = new StringBuilder();
		for (String localeCode : LOCALE_CODES) {
			Locale locale = null;
			String lc = localeCode;
			String country = ""; //$NON-NLS-1$
			// A code such as "pt_BR" is split into language and country, giving lang="pt"
			// country="BR". Each entry needs the language first and at most one underscore,
			// because only the first two parts are used.
			if (localeCode.indexOf("_") > -1) { //$NON-NLS-1$
				String[] lcParts = localeCode.split("_"); //$NON-NLS-1$
				lc = lcParts[0];
				country = lcParts[1];
				locale = new Locale(lc, country);
				country = " country=\"" + country + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				locale = new Locale(lc);
			}
			// For a locale without its own file, this falls back through the default locale to the
			// base bundle, so every listed code yields a node.
			ResourceBundle messages = ResourceBundle.getBundle(BUNDLE_NAME, locale);
			if (messages != null) {
				// With no ids, the Locale node is still written with empty content.
				String msgs = "";	//$NON-NLS-1$
				for (String id : ids) {
					// An id missing from the bundle and all its fallbacks throws
					// MissingResourceException here. Unlike getString, it does not return "!id!".
					msgs += String.format(OS_MSGBUNDLE_MSG_NODE_FORMAT, id,
							messages.getString(id));
				}
				sb.append(String.format(OS_MSGBUNDLE_LOCALE_NODE_FORMAT, lc,
						country, msgs));
			}
		}
		return sb.toString();
	}
}
