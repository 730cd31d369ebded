/*
 * Checked exception for a backup that cannot be restored, carrying a message and, when one exists,
 * the underlying cause.
 */
package com.ibm.team.integration.lqe.lib.backup.impl;

/**
 * A backup cannot be restored: its files are missing, incomplete or unreadable.
 */
public class RestoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public RestoreException(String message) {
		super(message);
	}

	public RestoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
