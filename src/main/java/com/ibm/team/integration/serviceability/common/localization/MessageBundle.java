/*
 * Resolves localized message texts lazily: message() captures a key and its arguments in an
 * IMessage, and each getter looks the text up again in the named resource bundle for the default
 * locale or the request's locale. Only the main text is formatted with the arguments, through
 * MessageFormat; explanation and user action texts come back raw.
 */
package com.ibm.team.integration.serviceability.common.localization;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * A resource bundle of messages. The explanation and user action of message {@code KEY} are
 * stored under {@code KEY.explanation} and {@code KEY.useraction}; a missing key reads as
 * {@code !KEY!}, a missing explanation or user action as null.
 */
public class MessageBundle {

	private static final String EXPLANATION = ".explanation"; //$NON-NLS-1$
	private static final String USER_ACTION = ".useraction"; //$NON-NLS-1$

	private final String bundleName;
	private final ClassLoader loader;

	public MessageBundle(String bundleName, ClassLoader loader) {
		this.bundleName = bundleName;
		this.loader = loader;
	}

	public MessageBundle(Class<?> owner, String bundleName) {
		this(bundleName, owner.getClassLoader());
	}

	/**
	 * Returns the message for the key, with its arguments formatted in.
	 */
	public IMessage message(final String key, final Object... args) {
		// Nothing is looked up here; the message holds only the key and arguments, so each getter
		// can use a different locale and a missing bundle shows only when text is read.
		return new IMessage() {
			@Override
			public String getKey() {
				return key;
			}

			@Override
			public String getServerString() {
				return format(lookup(key, Locale.getDefault(), true), args);
			}

			@Override
			public String getServerStringExplanation() {
				return lookup(key + EXPLANATION, Locale.getDefault(), false);
			}

			@Override
			public String getServerStringUserAction() {
				return lookup(key + USER_ACTION, Locale.getDefault(), false);
			}

			@Override
			public String getClientString(HttpServletRequest request) {
				return format(lookup(key, locale(request), true), args);
			}

			@Override
			public String getClientStringExplanation(HttpServletRequest request) {
				return lookup(key + EXPLANATION, locale(request), false);
			}

			@Override
			public String getClientStringUserAction(HttpServletRequest request) {
				return lookup(key + USER_ACTION, locale(request), false);
			}

			@Override
			public String toString() {
				return getServerString();
			}
		};
	}

	private static Locale locale(HttpServletRequest request) {
		return request == null || request.getLocale() == null ? Locale.getDefault() : request.getLocale();
	}

	private static String format(String pattern, Object... args) {
		// Without arguments the pattern is returned untouched, so quotes and braces in it are not
		// processed; with arguments, MessageFormat's quoting rules apply to the whole pattern.
		if (pattern == null || args == null || args.length == 0) {
			return pattern;
		}
		return MessageFormat.format(pattern, args);
	}

	private String lookup(String key, Locale locale, boolean required) {
		try {
			// A missing bundle and a missing key both raise MissingResourceException, so both give
			// !foo! for a main text keyed foo, and null for an explanation or user action.
			return ResourceBundle.getBundle(bundleName, locale, loader).getString(key);
		} catch (MissingResourceException e) {
			return required ? '!' + key + '!' : null;
		}
	}
}
