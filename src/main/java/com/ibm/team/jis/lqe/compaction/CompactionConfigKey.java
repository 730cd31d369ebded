/*
 * Builds and parses the storage key for one node's compaction config, using StorageKeyFactory with
 * the compaction config type and a single nodeId parameter.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of the compaction config of one node ("%" as node id matches all nodes).
 */
public class CompactionConfigKey {

	private static final String NODE_ID = "nodeId"; //$NON-NLS-1$

	private final String nodeId;

	/**
	 * Reads the nodeId parameter back out of a key made by toString. A null key is rejected up
	 * front.
	 */
	public static CompactionConfigKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		return new CompactionConfigKey(StorageKeyFactory.getParamFromKey(key, NODE_ID));
	}

	public CompactionConfigKey(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}

	@Override
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(NODE_ID, nodeId);
		return StorageKeyFactory.createStorageKey(CompactionConfig.TYPE, params);
	}
}
