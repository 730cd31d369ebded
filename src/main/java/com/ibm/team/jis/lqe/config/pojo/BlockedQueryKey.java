/*
 * Maps a query hash to and from the blocked-query storage key, stored under the single "queryHash"
 * parameter with type TYPE.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of a blocked query, identified by the hash of its text ("%" matches all).
 */
public class BlockedQueryKey {

	public static final String TYPE = "blockedquery"; //$NON-NLS-1$

	private static final String PARAM = "queryHash"; //$NON-NLS-1$

	private final String queryHash;

	public static BlockedQueryKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		return new BlockedQueryKey(StorageKeyFactory.getParamFromKey(key, PARAM));
	}

	public BlockedQueryKey(String queryHash) {
		this.queryHash = queryHash;
	}

	public String getQueryHash() {
		return queryHash;
	}

	/**
	 * Creates a storage key.
	 */
	@Override
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(PARAM, queryHash);
		return StorageKeyFactory.createStorageKey(TYPE, params);
	}

	/**
	 * equals and hashCode look only at queryHash and treat null as a value of its own (hash 0,
	 * equal only to another null), so keys work in hash sets and maps. They agree with toString,
	 * which also uses only queryHash.
	 */
	@Override
	public int hashCode() {
		return (queryHash == null) ? 0 : queryHash.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		BlockedQueryKey other = (BlockedQueryKey) obj;
		return (queryHash == null) ? other.queryHash == null : queryHash.equals(other.queryHash);
	}
}
