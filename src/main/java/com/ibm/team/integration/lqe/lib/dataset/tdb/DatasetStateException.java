package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;

/**
 * A <code>DatasetStateException</code> indicates that a problem has occurred
 * within a dataset that triggers a system state change.
 * 
 * 
 */
public class DatasetStateException extends DatasetProviderException {

	/**
	 * Kept at 1L, because changing it stops previously serialized instances from deserializing.
	 * This is the parent of DatasetClosedException, so a catch for this type also handles closed
	 * datasets.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Construct an exception with no specified detail message.
	 */
	public DatasetStateException() {
		super();
	}

	/**
	 * Construct an exception with the specified detail message.
	 * 
	 * @param string
	 *            the detail message
	 */
	public DatasetStateException(String string) {
		super(string);
	}

	/**
	 * Construct an exception with the specified nested cause.
	 * 
	 * @param cause
	 *            the nested cause of the exception
	 */
	public DatasetStateException(Throwable cause) {
		super(cause);
	}

	/**
	 * Construct an exception with the specified detail message and nested cause.
	 * 
	 * @param string
	 *            the detail message
	 * @param cause
	 *            the nested cause of the exception
	 */
	public DatasetStateException(String string, Throwable cause) {
		super(string, cause);
	}

}
