package com.ibm.team.integration.lqe.lib.pgs.importer;

/**
 * A NameModel delegator is a background worker that passes named models to a number of 
 * import workers.
 * 
 * @see PgsImportWorker
 *
 */
public interface INameModelDelegator extends Runnable {

	/**
	 * @return the number of lines parsed
	 */
	public abstract long getLines();

	/**
	 * @return the number of resources delegated
	 */
	public abstract long getCount();
	
	/**
	 * @return true if the resources are done delegating
	 */
	public abstract boolean isDone();

}
