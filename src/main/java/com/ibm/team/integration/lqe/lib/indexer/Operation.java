/*
 * Immutable request for an operation of a given OpType, optionally with a scheduled time and a
 * cancelled flag. The constructors chain down to the four-argument one, which alone checks for
 * null ID or type. Defaults along the chain are a random UUID for the ID, null for the time and
 * false for cancelled.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.trsparser.IOperation;

import java.util.UUID;

public class Operation implements IOperation {
	
	private final String uniqueId;
	private final OpType type;
	/**
	 * Boxed so that null can stand for an operation built without a scheduled time.
	 */
	private final Long scheduledTime;
	private final boolean cancelled;
	
	public Operation(OpType type) {
		this(type, null);
	}
	
	public Operation(OpType type, Long scheduledTime) {
		this(UUID.randomUUID().toString(), type, scheduledTime);
	}
	
	public Operation(String uniqueId, OpType type, Long scheduledTime) {
		this(uniqueId, type, scheduledTime, false);
	}

	public Operation(String uniqueId, OpType type, Long scheduledTime, boolean cancelled) {
		if (uniqueId == null) {
			throw new IllegalArgumentException("Argument uniqueId must not be null");
		}
		if (type == null) {
			throw new IllegalArgumentException("Argument type must not be null");
		}
		this.uniqueId = uniqueId;
		this.type = type;
		this.scheduledTime = scheduledTime;
		this.cancelled = cancelled;
	}
	
	@Override
	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public OpType getType() {
		return type;
	}
	
	@Override
	public Long getScheduledTime() {
		return scheduledTime;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

}
