/*
 * Immutable request for one node operation: it pairs a NodeOpType with a string ID and rejects
 * null for either. When the caller gives no ID, a random UUID is generated.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation;

import java.util.UUID;

public class NodeOperation implements INodeOperation {
	
	private final String uniqueId;
	private final NodeOpType type;
	
	/**
	 * Each call draws a new random UUID, so operations created separately get distinct IDs.
	 */
	public NodeOperation(NodeOpType type) {
		this(UUID.randomUUID().toString(), type);
	}
	
	public NodeOperation(String uniqueId, NodeOpType type) {
		if (uniqueId == null) {
			throw new IllegalArgumentException("Argument uniqueId must not be null");
		}
		if (type == null) {
			throw new IllegalArgumentException("Argument type must not be null");
		}
		this.uniqueId = uniqueId;
		this.type = type;
	}

	@Override
	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public NodeOpType getType() {
		return type;
	}

}
