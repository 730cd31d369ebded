/*
 * Read-only view of a queue's current element count and its capacity bound.
 */
package com.ibm.team.integration.lqe.lib.indexer.common;

public interface IQueueStats {
	public int getSize();
	
	public int getMaxCapacity();
}
