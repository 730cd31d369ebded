/*
 * Turns a node id into the compaction-state storage key and back: toString puts the id under the
 * "nodeId" parameter of a key whose type is CompactionState.TYPE, and fromKey reads that parameter
 * out again, so a key parsed by fromKey gives back the node id it was built from.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of the compaction state of one node ("%" as node id matches all nodes).
 */
public class CompactionStateKey {

	private static final String NODE_ID = "nodeId"; //$NON-NLS-1$

	private final String nodeId;

	public static CompactionStateKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		return new CompactionStateKey(StorageKeyFactory.getParamFromKey(key, NODE_ID));
	}

	public CompactionStateKey(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}

	@Override
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(NODE_ID, nodeId);
		return StorageKeyFactory.createStorageKey(CompactionState.TYPE, params);
	}
}
