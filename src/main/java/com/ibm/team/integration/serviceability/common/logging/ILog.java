/*
 * Logging contract: debug takes a pattern and its arguments, and fatal logs a localized message
 * with its cause.
 */
package com.ibm.team.integration.serviceability.common.logging;

import com.ibm.team.integration.serviceability.common.localization.IMessage;

/**
 * Logger used by the integration libraries. Messages with arguments are formatted with
 * {@link String#format(String, Object...)}; formatting is skipped when the level is off.
 */
public interface ILog {

	boolean isDebugEnabled();

	void debug(String message, Object... args);

	void fatal(IMessage message, Throwable t);
}
