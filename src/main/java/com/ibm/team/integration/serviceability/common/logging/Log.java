/*
 * Adapts a commons-logging logger to ILog: getLogger wraps the logger for a class, debug formats
 * its pattern with String.format only after the level check, and fatal logs the message's
 * server-locale text with its cause.
 */
package com.ibm.team.integration.serviceability.common.logging;

import com.ibm.team.integration.serviceability.common.localization.IMessage;

import java.util.IllegalFormatException;

import org.apache.commons.logging.LogFactory;

/**
 * Hands out {@link ILog} loggers that write through commons-logging.
 */
public final class Log implements ILog {

	private final org.apache.commons.logging.Log delegate;

	private Log(org.apache.commons.logging.Log delegate) {
		this.delegate = delegate;
	}

	public static ILog getLogger(Class<?> clazz) {
		return new Log(LogFactory.getLog(clazz));
	}

	private static String format(String message, Object... args) {
		// With no arguments or a null pattern the text is logged as given, so a literal % needs no
		// escaping.
		if (message == null || args == null || args.length == 0) {
			return message;
		}
		try {
			return String.format(message, args);
		} catch (IllegalFormatException e) {
			// a message that is not a format pattern is logged as it is
			return message;
		}
	}

	@Override
	public boolean isDebugEnabled() {
		return delegate.isDebugEnabled();
	}

	@Override
	public void debug(String message, Object... args) {
		if (delegate.isDebugEnabled()) {
			delegate.debug(format(message, args));
		}
	}

	@Override
	public void fatal(IMessage message, Throwable t) {
		// A null message logs a null text together with the throwable.
		delegate.fatal(message == null ? null : message.getServerString(), t);
	}
}
