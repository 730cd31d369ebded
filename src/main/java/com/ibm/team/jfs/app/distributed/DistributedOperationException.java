/*
 * Checked exception for failed operations on distributed data, built from a message or from a
 * wrapped cause such as an I/O error.
 */
package com.ibm.team.jfs.app.distributed;

/**
 * An operation on distributed data failed.
 */
public class DistributedOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DistributedOperationException(String message) {
		super(message);
	}

	public DistributedOperationException(Throwable cause) {
		super(cause);
	}
}
