/*
 * Builds and parses the store key string for one node's vocabulary state. toString encodes the
 * node id as the only parameter under TYPE, and fromKey extracts it again, so the two round-trip.
 */
package com.ibm.team.jis.lqe.vocab;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of the vocabulary state (VocabularyState: the model versions a node has loaded) of
 * one node.
 */
public class VocabularyStateKey {

	/**
	 * Keyed by node id rather than by vocabulary URL, so each node has exactly one state record.
	 */
	public static final String TYPE = "vocabstate"; //$NON-NLS-1$

	private static final String NODE_ID = "nodeId"; //$NON-NLS-1$

	private final String nodeId;

	public static VocabularyStateKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		// Throws only for a null key; a key without a nodeId parameter gives whatever
		// getParamFromKey returns for it.
		return new VocabularyStateKey(StorageKeyFactory.getParamFromKey(key, NODE_ID));
	}

	public VocabularyStateKey(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}

	@Override
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(NODE_ID, nodeId);
		return StorageKeyFactory.createStorageKey(TYPE, params);
	}
}
