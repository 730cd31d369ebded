/*
 * Checked exception thrown when an add finds the key already stored.
 */
package com.ibm.team.integration.lqe.lib.kvstore;

import java.sql.SQLException;

public class KeyAlreadyExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyAlreadyExistsException(String message, SQLException e) {
		super(message, e);
	}

}
