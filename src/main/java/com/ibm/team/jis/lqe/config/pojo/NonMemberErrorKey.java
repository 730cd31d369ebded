/*
 * Identifies a stored non-member error record by node id, TRS URL and error type. toString builds
 * the storage key from these three values as named parameters under the nonmembererror type.
 * fromKey reads the same parameter names back, so the names used in the two methods must match.
 * Equality and hashing use all three fields, so instances can serve as map or set keys.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class NonMemberErrorKey {
	public static final String TYPE = "nonmembererror";
	public static final String TYPE_INDEXING = "indexing";
	public static final String TYPE_CHANGELOG = "changelog";
	public static final String TYPE_DELETION = "deletion";
	public static final String TYPE_BASE = "base";

	private final String nodeId, trsUrl, type;

	/**
	 * Only a null sKey is rejected here. If getParamFromKey yields null for any parameter, the
	 * constructor throws IllegalArgumentException instead.
	 */
	public static NonMemberErrorKey fromKey(String sKey) {
		if (sKey == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		String nodeId = StorageKeyFactory.getParamFromKey(sKey, "nodeId");
		String trsUrl = StorageKeyFactory.getParamFromKey(sKey, "trsUrl");
		String type = StorageKeyFactory.getParamFromKey(sKey, "errorType");
		return new NonMemberErrorKey(nodeId, trsUrl, type);
	}

	/**
	 * All three values are required, so every instance holds non-null fields.
	 */
	public NonMemberErrorKey(String nodeId, String trsUrl, String type) {
		super();
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId must not be null"); //$NON-NLS-1$
		}
		if (trsUrl == null) {
			throw new IllegalArgumentException("trsUrl must not be null"); //$NON-NLS-1$
		}
		if (type == null) {
			throw new IllegalArgumentException("type must not be null"); //$NON-NLS-1$
		}
		this.nodeId = nodeId;
		this.trsUrl = trsUrl;
		this.type = type;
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

	@Override
	public String toString() {
		// The LinkedHashMap keeps the insertion order nodeId, trsUrl, errorType when the
		// parameters are passed to the key factory.
		LinkedHashMap<String /* param */, String /* value */> keyParams = new LinkedHashMap<String, String>();
		keyParams.put("nodeId", nodeId); //$NON-NLS-1$
		keyParams.put("trsUrl", trsUrl); //$NON-NLS-1$
		keyParams.put("errorType", type); //$NON-NLS-1$
		return StorageKeyFactory.createStorageKey(TYPE, keyParams);
	}

	@Override
	public int hashCode() {
		// Combines the three field hashes with multiplier 31, in the same order that equals
		// compares them.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
		result = prime * result + ((trsUrl == null) ? 0 : trsUrl.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// This requires an exact class match, so a subclass instance never equals a base instance.
		if (getClass() != obj.getClass()) {
			return false;
		}
		NonMemberErrorKey other = (NonMemberErrorKey) obj;
		if (nodeId == null) {
			if (other.nodeId != null) {
				return false;
			}
		} else if (!nodeId.equals(other.nodeId)) {
			return false;
		}
		if (trsUrl == null) {
			if (other.trsUrl != null) {
				return false;
			}
		} else if (!trsUrl.equals(other.trsUrl)) {
			return false;
		}
		if (type == null) {
			if (other.type != null) {
				return false;
			}
		} else if (!type.equals(other.type)) {
			return false;
		}
		return true;
	}
}
