package com.ibm.team.jis.lqe.permissions;

import com.ibm.team.integration.lqe.lib.acsync.accesscontext.DataSourceAccessStatus;
import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.util.HashMap;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Health metric containing information regarding access contexts.
 */
public class AccessContextMetrics extends JSONMetric {
	/**
	 * The formatter reads this key through getStatusKeyName. A new metric starts as "success", and
	 * addDataSource can only move it to "failed".
	 */
	public static final String STATUS = "status";

	private static final String DATA_SOURCES = "dataSources";
	private static final String URL = "url";
	private static final String LABEL = "label";
	private static final String FAILED_CONTEXTS = "failedContexts";
	private static final String ACL_FAILED = "aclFailed";

	private final JSONArray dsArray;

	/**
	 * Create an <code>AccessContextMetrics</code> object.
	 */
	public AccessContextMetrics() {
		super();

		try {
			dsArray = new JSONArray();
			// The array goes into json before any entries exist. Later entries are added to
			// dsArray only, so the serialized metric relies on json holding this same array.
			json.put(DATA_SOURCES, dsArray);
			json.put(STATUS, "success");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Create an <code>AccessContextMetrics</code> object from a serialized
	 * metric.
	 *
	 * @param jsonParam
	 *            A serialized <code>AccessContextMetrics</code> object.
	 */
	public AccessContextMetrics(JSONObject jsonParam) {
		super();

		try {
			dsArray = new JSONArray();
			json.put(DATA_SOURCES, dsArray);

			// A missing status becomes "unknown". Only "failed" gets the error title in the
			// formatter.
			json.put(STATUS, jsonParam.optString(STATUS, "unknown"));

			// Entries that are not JSON objects are dropped. Only the four known fields are
			// copied, and missing ones default through the opt getters.
			JSONArray arr = jsonParam.optJSONArray(DATA_SOURCES);
			if (arr != null) {
				for (Object obj : arr) {
					if (obj instanceof JSONObject) {
						JSONObject dsJson = (JSONObject) obj;

						JSONObject newObj = new JSONObject();
						newObj.put(URL, dsJson.optString(URL));
						newObj.put(LABEL, dsJson.optString(LABEL));
						newObj.put(FAILED_CONTEXTS, dsJson.optInt(FAILED_CONTEXTS));
						newObj.put(ACL_FAILED, dsJson.optBoolean(ACL_FAILED));

						dsArray.add(newObj);
					}
				}
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Add a data source to this metric.
	 *
	 * @param dsUrl
	 *            The URL of the data source.
	 * @param dsLabel
	 * 			  The label of the data source.
	 * @param status
	 * 			  A status object containing information about the access contexts
	 * 			  of the TRS of this data source.
	 * @throws JSONException
	 */
	public void addDataSource(String dsUrl, String dsLabel, DataSourceAccessStatus status) throws JSONException {

		JSONObject dsJson = new JSONObject();
		dsJson.put(URL, dsUrl);
		dsJson.put(LABEL, dsLabel);
		dsJson.put(FAILED_CONTEXTS, status.getFailedContextCount());
		dsJson.put(ACL_FAILED, status.getAclFailed());

		dsArray.add(dsJson);

		// The status is sticky: a later healthy data source never sets it back to "success".
		if (status.getAclFailed() || status.getFailedContextCount() > 0) {
			json.put(STATUS, "failed");
		}
	}

	/**
	 * Get the number of data sources for this metric.
	 *
	 * @return The count.
	 */
	public int getDataSourceCount() {
		return dsArray.size();
	}

	/**
	 * Get the status of all data sources' access contexts.
	 *
	 * @return A map with the url/status per data source.
	 */
	public Map<String, DataSourceAccessMetrics> getDataSourceStatuses() {
		// Keyed by URL, so entries with the same URL collapse to the last one, while
		// getDataSourceCount still counts each entry.
		Map<String, DataSourceAccessMetrics> statuses = new HashMap<>();
		for (Object obj : dsArray) {
			// dsArray only ever receives JSONObjects built by this class, so this cast holds.
			JSONObject jsonObj = (JSONObject) obj;

			String dsUrl = jsonObj.optString(URL);
			if (dsUrl != null) {
				statuses.put(dsUrl,
						new DataSourceAccessMetrics(jsonObj.optString(LABEL),
													jsonObj.optInt(FAILED_CONTEXTS),
													jsonObj.optBoolean(ACL_FAILED)));
			}
		}

		return statuses;
	}

	/**
	 * Object with access control metric information for a data source.
	 */
	public static class DataSourceAccessMetrics {
		private final String label;
		private final int failedContexts;
		private final boolean aclFailed;

		public DataSourceAccessMetrics(String label, int failedContexts, boolean aclFailed) {
			this.label = label;
			this.failedContexts = failedContexts;
			this.aclFailed = aclFailed;
		}

		/**
		 * Get the label of the data source of these access metrics.
		 *
		 * @return The label.
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * Get the number of access contexts that failed synchronization.
		 *
		 * @return The number of failed access contexts.
		 */
		public int getFailedContextCount() {
			return failedContexts;
		}

		/**
		 * Get whether the synchronization of access contexts failed.
		 *
		 * @return <code>true</code> if synchronization failed.
		 */
		public boolean getAclFailed() {
			return aclFailed;
		}
	}
}
