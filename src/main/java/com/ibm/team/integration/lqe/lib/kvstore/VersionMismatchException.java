/*
 * Checked exception raised when a supplied version differs from the stored version.
 */
package com.ibm.team.integration.lqe.lib.kvstore;

public class VersionMismatchException extends Exception {

	private static final long serialVersionUID = 1L;

	public VersionMismatchException(String message) {
		super(message);
	}

}
