/*
 * Checked exception for failed database work; the two-argument constructor keeps the underlying
 * cause, such as an SQLException, for the stack trace.
 */
package com.ibm.team.integration.reporting.db.exception;

/**
 * Raised when the data warehouse cannot be reached or a database operation fails.
 */
public class DbAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbAccessException(String message) {
		super(message);
	}

	public DbAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
