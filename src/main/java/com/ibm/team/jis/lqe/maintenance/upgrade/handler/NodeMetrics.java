package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;

/**
 * Changes the store-id for a metric store into one that contains the node-id
 * used for grouping the metric entries together.
 * 
 */
public final class NodeMetrics implements IKeyValueStoreId {

	private final String nodeId;

	public NodeMetrics(String nodeId) {
		super();
		this.nodeId = nodeId;
	}

	@Override
	public String getName() {
		// Gives each node its own store id within the same metrics table. Example: nodeId "n1"
		// yields the Metrics name followed by ".n1". A null nodeId yields ".null".
		return String.format("%s.%s", StoreIdFactory.Metrics.getName(), nodeId); //$NON-NLS-1$
	}
}
