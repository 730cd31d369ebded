/*
 * Checked exception for a failed upgrade step, offering the standard constructor set so callers
 * can wrap an underlying cause with or without a message.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade;

/**
 * Thrown when an upgrade step cannot bring the stored data or configuration up to date.
 */
public class UpgradeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UpgradeException() {
		super();
	}

	public UpgradeException(String message) {
		super(message);
	}

	public UpgradeException(String message, Throwable cause) {
		super(message, cause);
	}

	public UpgradeException(Throwable cause) {
		super(cause);
	}
}
