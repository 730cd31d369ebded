/*
 * Extends DbAccessException, so a handler for DbAccessException also catches this type, and a
 * caller that can retry may catch this type first.
 */
package com.ibm.team.integration.reporting.db.exception;

/**
 * A database access failure that may succeed when tried again, such as a busy connection pool.
 */
public class DbRetrayableAccessException extends DbAccessException {

	private static final long serialVersionUID = 1L;

	public DbRetrayableAccessException(String message) {
		super(message);
	}

	public DbRetrayableAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
