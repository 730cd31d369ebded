package com.ibm.team.integration.lqe.lib.dataset.tdb;

/**
 * Exception thrown when a dataset has been closed.
 *
 */
public class DatasetClosedException extends DatasetStateException {

	/**
	 * Kept at 1L, because changing it stops older serialized instances from deserializing. This
	 * type extends DatasetStateException, so handlers for that type or for
	 * DatasetProviderException also catch it; catch this one first where a closed dataset needs
	 * separate handling.
	 */
	private static final long serialVersionUID = 1L;

	
	/**
	 * Construct an exception with no specified detail message.
	 */
	public DatasetClosedException() {
		super();
	}

	/**
	 * Construct an exception with the specified detail message and nested
	 * cause.
	 *
	 * @param string  the detail message
	 * @param cause   the nested cause of the exception
	 */
	public DatasetClosedException(String string, Throwable cause) {
		super(string, cause);
	}

	/**
	 * Construct an exception with the specified detail message.
	 *
	 * @param string  the detail message
	 */
	public DatasetClosedException(String string) {
		super(string);
	}

	/**
	 * Construct an exception with the specified nested cause.
	 *
	 * @param cause   the nested cause of the exception
	 */
	public DatasetClosedException(Throwable cause) {
		super(cause);
	}

}
