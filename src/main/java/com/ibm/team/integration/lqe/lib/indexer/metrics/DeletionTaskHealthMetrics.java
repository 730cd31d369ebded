/*
 * Stores the outcome of a deletion run in the JSON object inherited from JSONMetric and reads it
 * back through typed getters. The stored fields are status, start and end time, deleted count and
 * optional error text. One constructor takes these values directly and is named for MXBean
 * reconstruction. The other copies the same five keys out of an already stored JSON object.
 */
package com.ibm.team.integration.lqe.lib.indexer.metrics;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Health metric for a deletion operation on a data source.
 *
 */

public class DeletionTaskHealthMetrics extends JSONMetric {

	public static final String STATUS = "status"; //$NON-NLS-1$
	public static final String START_TIME = "startTime"; //$NON-NLS-1$
	public static final String END_TIME = "endTime"; //$NON-NLS-1$
	public static final String DELETE_COUNT = "deletedCount"; //$NON-NLS-1$
	public static final String ERROR_INFO = "errorInfo"; //$NON-NLS-1$

	/**
	 * These names must match the getters' property names so the MXBean framework can rebuild an
	 * instance from its composite data by calling this constructor.
	 */
	@ConstructorProperties ({
		STATUS,
		START_TIME,
		END_TIME,
		DELETE_COUNT,
		ERROR_INFO
	})	
	public DeletionTaskHealthMetrics(String status, long startTime, long endTime, long deletedCount, String errorInfo) {
		super();
		try {
			json.put(STATUS, status);
			json.put(START_TIME, new Long(startTime));
			json.put(END_TIME, new Long(endTime));
			json.put(DELETE_COUNT, new Long(deletedCount));
			// errorInfo is left out entirely when null, so the key exists only for runs that
			// carried error text.
			if (errorInfo != null) {
				json.put(ERROR_INFO, errorInfo);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public DeletionTaskHealthMetrics(JSONObject jsonParam) {
		super();
		try {
			json.put(STATUS, jsonParam.opt(STATUS));
			json.put(START_TIME, jsonParam.opt(START_TIME));
			json.put(END_TIME, jsonParam.opt(END_TIME));
			json.put(DELETE_COUNT, jsonParam.opt(DELETE_COUNT));
			// Keys missing from jsonParam come back from opt as null; errorInfo alone is skipped
			// instead of being copied through as null.
			if (jsonParam.opt(ERROR_INFO) != null) {
				json.put(ERROR_INFO, jsonParam.opt(ERROR_INFO));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public String getStatus() {
		return json.optString(STATUS);
	}
	
	public long getStartTime() {
		// A JSONException from the numeric read is rethrown unchecked as IllegalStateException,
		// the same way in each of the long getters.
		try {
			return json.optLong(START_TIME);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getEndTime() {
		try {
			return json.optLong(END_TIME);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getDeletedCount() {
		try {
			return json.optLong(DELETE_COUNT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getErrorInfo() {
		return json.optString(ERROR_INFO);
	}
}
