/*
 * Immutable result record for a node operation. The constructor copies the ID and type out of the
 * requested INodeOperation and pairs them with a NodeOpStatus, so the getters never go back to the
 * request object.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperationStatus;

public class NodeOperationStatus implements INodeOperationStatus {

	private final String uniqueId;
	private final INodeOperation.NodeOpType type;
	private final NodeOpStatus status;
	
	public NodeOperationStatus(INodeOperation requestedOp, NodeOpStatus status) {
		if (requestedOp == null) {
			throw new IllegalArgumentException("Argument requestedOp must not be null");
		}
		if (status == null) {
			throw new IllegalArgumentException("Argument status must not be null");
		}
		// The values are copied at construction, so this status keeps what the request held at
		// that moment and holds no reference to the request.
		this.uniqueId = requestedOp.getUniqueId();
		this.type = requestedOp.getType();
		this.status = status;
	}
	
	@Override
	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public INodeOperation.NodeOpType getType() {
		return type;
	}

	@Override
	public NodeOpStatus getStatus() {
		return status;
	}

}
