/*
 * Fills numbered placeholders in a message pattern through MessageFormat, writing each null
 * argument as the text null.
 */
package com.ibm.team.jfs.app.util.nls;

import java.text.MessageFormat;

/**
 * Fills message patterns.
 */
public final class NLS {

	private NLS() {
	}

	/**
	 * Replaces {0}, {1}, ... in the message with the arguments, the way
	 * {@link MessageFormat} does; a null argument reads "null".
	 */
	public static String bind(String message, Object... bindings) {
		if (message == null) {
			return null;
		}
		// With no arguments the pattern is returned without being parsed, so its apostrophes and
		// braces stay exactly as written.
		if (bindings == null || bindings.length == 0) {
			return message;
		}
		Object[] args = new Object[bindings.length];
		for (int i = 0; i < bindings.length; i++) {
			args[i] = bindings[i] == null ? "null" : bindings[i]; //$NON-NLS-1$
		}
		return MessageFormat.format(message, args);
	}
}
