/*
 * Checked exception raised when the requested key is not in the store.
 */
package com.ibm.team.integration.lqe.lib.kvstore;

public class KeyNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyNotFoundException(String message) {
		super(message);
	}

}
