/*
 * Maps a data partition name to and from its storage key, with the name held under the "name"
 * parameter and TYPE as the key type. It also offers ready-made keys for the default, shape,
 * history and version partitions. Equality and hash use only the name, so a key parsed by fromKey
 * equals the matching constant whenever the names agree.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.util.Constants;

import java.util.LinkedHashMap;

/**
 * Storage key of a data partition config, identified by the partition name ("%" matches all).
 */
public class DataPartitionConfigKey {

	public static final String TYPE = "datapartitionconfig"; //$NON-NLS-1$

	private static final String PARAM = "name"; //$NON-NLS-1$

	/** The default (query) partition. */
	public static final DataPartitionConfigKey DEFAULT_KEY = new DataPartitionConfigKey(Constants.DEFAULT_DATASET_LABEL);

	/** The resource shape partition. */
	public static final DataPartitionConfigKey SHAPE_KEY = new DataPartitionConfigKey(Constants.SHAPE_DATASET_LABEL);

	/** The metrics history partition. */
	public static final DataPartitionConfigKey HISTORY_KEY = new DataPartitionConfigKey("history"); //$NON-NLS-1$

	/** The version partition. */
	public static final DataPartitionConfigKey VERSION_KEY = new DataPartitionConfigKey(Constants.VERSION_DATASET_LABEL);

	private final String name;

	public static DataPartitionConfigKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		return new DataPartitionConfigKey(StorageKeyFactory.getParamFromKey(key, PARAM));
	}

	public DataPartitionConfigKey(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Creates a storage key.
	 */
	@Override
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(PARAM, name);
		return StorageKeyFactory.createStorageKey(TYPE, params);
	}

	/**
	 * hashCode and equals must stay in step: both look only at name and treat null as a value of
	 * its own. So DEFAULT_KEY equals a new key built from Constants.DEFAULT_DATASET_LABEL, and
	 * both land in the same hash bucket.
	 */
	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DataPartitionConfigKey other = (DataPartitionConfigKey) obj;
		return (name == null) ? other.name == null : name.equals(other.name);
	}
}
