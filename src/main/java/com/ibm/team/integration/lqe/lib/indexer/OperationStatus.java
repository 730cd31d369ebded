/*
 * Immutable snapshot of an operation's progress. It copies the ID, type, scheduled time and
 * cancelled flag from the requested IOperation, adds an OpStatus and the OpTask in progress, and
 * stamps the moment of creation. Every field is final, so reporting a new status or task means
 * building a new instance.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.trsparser.IOperation;

import java.util.Date;

public class OperationStatus implements IOperationStatus {

	private final String uniqueId;
	private final IOperation.OpType type;
	private final Long scheduledTime;
	/**
	 * Milliseconds since the epoch, taken from new Date().getTime() in the constructor; it records
	 * when this status was built, not when the operation was scheduled.
	 */
	private final long timestamp;
	private final boolean cancelled;
	
	private final OpStatus status;
	private final OpTask taskInProgress;
	
	public OperationStatus(IOperation requestedOp, OpStatus status, OpTask taskInProgress) {
		if (requestedOp == null) {
			throw new IllegalArgumentException("Argument requestedOp must not be null");
		}
		if (status == null) {
			throw new IllegalArgumentException("Argument status must not be null");
		}
		// Unlike scheduledTime, a task is required; a status without one is rejected here.
		if (taskInProgress == null) {
			throw new IllegalArgumentException("Argument taskInProgress must not be null");
		}
		this.uniqueId = requestedOp.getUniqueId();
		this.type = requestedOp.getType();
		this.scheduledTime = requestedOp.getScheduledTime();
		this.cancelled = requestedOp.isCancelled();
		this.status = status;
		this.taskInProgress = taskInProgress;
		this.timestamp = new Date().getTime();
	}
	
	@Override
	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public IOperation.OpType getType() {
		return type;
	}
	
	@Override
	public Long getScheduledTime() {
		return scheduledTime;
	}

	@Override
	public OpStatus getStatus() {
		return status;
	}
	
	@Override
	public OpTask getTaskInProgress() {
		return taskInProgress;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

}
