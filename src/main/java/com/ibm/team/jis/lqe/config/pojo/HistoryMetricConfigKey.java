/*
 * Identifies the history metric config of one job and converts that identity between a storage
 * key, a URL path segment and the object. toString and fromKey write and read the storage key
 * through StorageKeyFactory with the single parameter jobId. toPathInfo and fromPathInfo do the
 * same for paths, and equality and hashing use jobId alone.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

public class HistoryMetricConfigKey {
	/**
	 * Instance property name
	 */
	private static final String JOB_ID_PARAM = "jobId";

	private static final String TYPE = "historymetricconfig";

	private final String jobId;

	public static HistoryMetricConfigKey fromKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null");
		}

		// Reads back the jobId parameter written by toString, so fromKey(k.toString()) gives a key
		// equal to k.
		return new HistoryMetricConfigKey(StorageKeyFactory.getParamFromKey(key, JOB_ID_PARAM));
	}
	
	public static HistoryMetricConfigKey fromPathInfo(String pathInfo) {
		// Strips one leading slash, so "/job42" and "job42" both give jobId "job42"; a second
		// slash, as in "//job42", is kept as part of the id.
		String path = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
		return new HistoryMetricConfigKey(path);
	}

	public HistoryMetricConfigKey(String jobId) {
		this.jobId = jobId;
	}

	public String getJobId() {
		return jobId;
	}

    public String toPathInfo() {
    	// Returns the bare jobId without a leading slash, which fromPathInfo accepts unchanged.
    	return jobId;
    }

	/**
	 * Creates a storage key.
	 * 
	 */
	public String toString() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(JOB_ID_PARAM, jobId);
		return StorageKeyFactory.createStorageKey(TYPE, params);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Depends only on jobId, in line with equals; a null jobId contributes 0, giving 31.
		result = prime * result + ((jobId == null) ? 0 : jobId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HistoryMetricConfigKey other = (HistoryMetricConfigKey) obj;
		if (jobId == null) {
			if (other.jobId != null)
				return false;
		} else if (!jobId.equals(other.jobId))
			return false;
		return true;
	}
}
