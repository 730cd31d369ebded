/*
 * Maps a history metric execution config id to and from its storage key, held under the single
 * "id" parameter with type TYPE. fromKey reads that parameter back, and equality and hashing use
 * only the id, so a parsed key equals one built from the same id.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key of a history metric execution config, identified by its id.
 */
public class HistoryMetricExecutionConfigKey {

	public static final String TYPE = "historymetricexecutionconfig"; //$NON-NLS-1$

	private static final String PARAM = "id"; //$NON-NLS-1$

	private final String id;

	public static HistoryMetricExecutionConfigKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		return new HistoryMetricExecutionConfigKey(StorageKeyFactory.getParamFromKey(key, PARAM));
	}

	public HistoryMetricExecutionConfigKey(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Creates a storage key.
	 */
	@Override
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(PARAM, id);
		return StorageKeyFactory.createStorageKey(TYPE, params);
	}

	@Override
	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		HistoryMetricExecutionConfigKey other = (HistoryMetricExecutionConfigKey) obj;
		// A null id equals only another null id, which matches hashCode returning 0 for null.
		return (id == null) ? other.id == null : id.equals(other.id);
	}
}
