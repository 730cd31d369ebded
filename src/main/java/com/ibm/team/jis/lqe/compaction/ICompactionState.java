/*
 * Read-only compaction status: running and preparing flags, last start time, node id and a
 * progress string.
 */
package com.ibm.team.jis.lqe.compaction;

public interface ICompactionState {

	boolean isRunning();

	boolean isPreparing();

	long getLastStartTime();

	String getNodeId();

	String getProgress();

}
