/*
 * Builds and parses the storage key of one member error from four parts: node id, TRS URL, error
 * type and resource URL. toString writes them in that order under "nodeId", "trsUrl", "errorType"
 * and "resourceUrl" with type TYPE, and fromKey reads the same four names back. No equals or
 * hashCode is defined, so instances compare by identity; compare their toString results to match
 * keys.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of an error recorded for one member resource of a TRS on one node. The type is
 * "error", "skipped" or "patch"; any part may be "%" to build a LIKE pattern.
 */
public class MemberErrorKey {

	public static final String TYPE = "membererror"; //$NON-NLS-1$

	private final String nodeId;
	private final String trsUrl;
	private final String type;
	private final String resourceUrl;

	public static MemberErrorKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		return new MemberErrorKey(StorageKeyFactory.getParamFromKey(key, "nodeId"), //$NON-NLS-1$
				StorageKeyFactory.getParamFromKey(key, "trsUrl"), //$NON-NLS-1$
				StorageKeyFactory.getParamFromKey(key, "errorType"), //$NON-NLS-1$
				StorageKeyFactory.getParamFromKey(key, "resourceUrl")); //$NON-NLS-1$
	}

	public MemberErrorKey(String nodeId, String trsUrl, String type, String resourceUrl) {
		this.nodeId = nodeId;
		this.trsUrl = trsUrl;
		this.type = type;
		this.resourceUrl = resourceUrl;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getTrsUrl() {
		return trsUrl;
	}

	public String getType() {
		return type;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	/**
	 * Creates a storage key.
	 */
	@Override
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("nodeId", nodeId); //$NON-NLS-1$
		params.put("trsUrl", trsUrl); //$NON-NLS-1$
		// The type field is stored under "errorType", the name fromKey uses to read it back.
		params.put("errorType", type); //$NON-NLS-1$
		params.put("resourceUrl", resourceUrl); //$NON-NLS-1$
		return StorageKeyFactory.createStorageKey(TYPE, params);
	}
}
