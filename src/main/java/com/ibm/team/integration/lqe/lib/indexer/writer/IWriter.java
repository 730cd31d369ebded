package com.ibm.team.integration.lqe.lib.indexer.writer;

import java.util.concurrent.Callable;

/**
 * A summary interface for all implementation of a Writer.
 * 
 * @see Writer
 */
public interface IWriter extends Callable<Void> {

	/**
	 * Reports the number of documents that have been stored since this Writer
	 * has started.
	 * 
	 * @return the number of stored documents
	 */
	public abstract int getProcessedModelCount();

}
