/*
 * Checked exception for synchronizer failures. Its four constructors mirror those of Exception, so
 * callers can supply a message, a cause, both, or neither.
 */
package com.ibm.team.integration.lqe.lib.acsync.accesscontext;

/**
 * Base checked exception type for the synchronizer.
 */
public class SynchronizerException extends Exception {

	private static final long serialVersionUID = 1L;

	public SynchronizerException() {}

	public SynchronizerException(final String message) {
		super(message);
	}

	public SynchronizerException(final Throwable cause) {
		super(cause);
	}

	public SynchronizerException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
