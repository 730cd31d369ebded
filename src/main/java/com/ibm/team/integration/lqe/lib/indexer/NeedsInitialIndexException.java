package com.ibm.team.integration.lqe.lib.indexer;

/**
 * An exception that indicates a dataset provider requires an initial index.
 * 
 *
 */
public class NeedsInitialIndexException extends Exception {
	
	
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message can be given; no cause is attached.
	 */
	public NeedsInitialIndexException(String message) {
		super(message);
	}
	
}
