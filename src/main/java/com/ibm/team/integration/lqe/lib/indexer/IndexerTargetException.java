/*
 * A checked exception for errors tied to an indexer target, offering the four standard
 * constructors over message and cause.
 */
package com.ibm.team.integration.lqe.lib.indexer;

/**
 * Signals a problem with an indexer target.
 *
 */
public class IndexerTargetException extends Exception {

	private static final long serialVersionUID = 1L;

	public IndexerTargetException() {
		super();
	}

	public IndexerTargetException(String message, Throwable cause) {
		super(message, cause);
	}

	public IndexerTargetException(String message) {
		super(message);
	}

	public IndexerTargetException(Throwable cause) {
		super(cause);
	}
	
	
}
