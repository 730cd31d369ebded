/*
 * Store id whose name joins the State store name and the given node id with a dot, giving each
 * node id its own state store name.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;

/**
 * Store id of the per-node state store used between the 2.0 S10 state moves: the State store
 * name followed by the node id, e.g. "&lt;state&gt;.n1".
 */
public final class NodeState implements IKeyValueStoreId {

	private final String nodeId;

	public NodeState(String nodeId) {
		super();
		// Kept as given; null is not checked and would appear as "null" in the name.
		this.nodeId = nodeId;
	}

	@Override
	public String getName() {
		return String.format("%s.%s", StoreIdFactory.State.getName(), nodeId); //$NON-NLS-1$
	}
}
