/*
 * Holds one retry run's status, start and end times, resource counts and fetch-time statistics in
 * the `json` object inherited from JSONMetric, with one key constant per value. One constructor
 * builds it from typed values. The other copies the same keys out of an existing JSONObject, such
 * as stored metric JSON read back for display. The getters read values with optLong and optString,
 * so a missing key gives the library default instead of failing. Error info is stored only when
 * present, and the copy constructor also stores ignoredCount only when present.
 */
package com.ibm.team.integration.lqe.lib.indexer.metrics;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Captures the health metrics for retrying failing resources.
 */
public class RetryTaskHealthMetrics extends JSONMetric {
	public static final String STATUS = "status";
	public static final String START_TIME = "startTime"; //$NON-NLS-1$
	public static final String END_TIME = "endTime"; //$NON-NLS-1$
	public static final String FETCH_COUNT = "fetchCount"; //$NON-NLS-1$
	public static final String FETCH_TIME_MIN = "fetchTimeMin"; //$NON-NLS-1$
	public static final String FETCH_TIME_AVG = "fetchTimeAvg"; //$NON-NLS-1$
	public static final String FETCH_TIME_MAX = "fetchTimeMax"; //$NON-NLS-1$
	public static final String FETCH_TIME_STD_DEV = "fetchTimeStdDev"; //$NON-NLS-1$
	public static final String SKIPPED_COUNT = "skippedCount"; //$NON-NLS-1$
	public static final String IGNORED_COUNT = "ignoredCount"; //$NON-NLS-1$
	public static final String COMMITTED = "committed"; //$NON-NLS-1$
	public static final String TOTAL_RESOURCES = "totalResources"; //$NON-NLS-1$
	public static final String ERROR_INFO = "errorInfo"; //$NON-NLS-1$


	/**
	 * The names here must stay in the same order as the constructor parameters, not the order of
	 * the constants above; TOTAL_RESOURCES is fifth in both. Reordering either list without the
	 * other would map properties to the wrong arguments.
	 */
	@ConstructorProperties({
		STATUS, START_TIME, END_TIME, FETCH_COUNT, TOTAL_RESOURCES, FETCH_TIME_MIN, FETCH_TIME_AVG, FETCH_TIME_MAX, FETCH_TIME_STD_DEV, SKIPPED_COUNT, IGNORED_COUNT, COMMITTED, ERROR_INFO
	})
	public RetryTaskHealthMetrics(String status, long startTime, long endTime, long fetchCount,
			long totalResources, long fetchTimeMin, long fetchTimeAvg, long fetchTimeMax, long fetchTimeStdDev,
			long skippedCount, long ignoredCount, long committed, String errorInfo) {

		// Each long is boxed before it is stored. A JSONException becomes an unchecked
		// IllegalArgumentException, so callers need no checked handling. A null errorInfo leaves
		// the key out entirely, which is how getErrorInfo later returns null.
		try {
			json.put(STATUS, status);
			json.put(START_TIME, new Long(startTime));
			json.put(END_TIME, new Long(endTime));
			json.put(FETCH_COUNT, new Long(fetchCount));
			json.put(FETCH_TIME_MIN, new Long(fetchTimeMin));
			json.put(FETCH_TIME_AVG, new Long(fetchTimeAvg));
			json.put(FETCH_TIME_MAX, new Long(fetchTimeMax));
			json.put(FETCH_TIME_STD_DEV, new Long(fetchTimeStdDev));
			json.put(SKIPPED_COUNT, new Long(skippedCount));
			json.put(IGNORED_COUNT, new Long(ignoredCount));
			json.put(COMMITTED, new Long(committed));
			json.put(TOTAL_RESOURCES, new Long(totalResources));
			if (errorInfo != null) {
				json.put(ERROR_INFO, errorInfo);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Only the known keys are copied, so any other keys in jsonParam are dropped. Each value is
	 * taken with opt, so a missing key yields null rather than an exception. Error info and
	 * ignored count are copied only when non-null, so their keys stay absent here when the source
	 * lacks them.
	 */
	public RetryTaskHealthMetrics(JSONObject jsonParam) {
		try {
			json.put(STATUS, jsonParam.opt(STATUS));
			json.put(START_TIME, jsonParam.opt(START_TIME));
			json.put(END_TIME, jsonParam.opt(END_TIME));
			json.put(FETCH_COUNT, jsonParam.opt(FETCH_COUNT));
			json.put(FETCH_TIME_MIN, jsonParam.opt(FETCH_TIME_MIN));
			json.put(FETCH_TIME_AVG, jsonParam.opt(FETCH_TIME_AVG));
			json.put(FETCH_TIME_MAX, jsonParam.opt(FETCH_TIME_MAX));
			json.put(FETCH_TIME_STD_DEV, jsonParam.opt(FETCH_TIME_STD_DEV));
			json.put(SKIPPED_COUNT, jsonParam.opt(SKIPPED_COUNT));
			json.put(COMMITTED, jsonParam.opt(COMMITTED));
			json.put(TOTAL_RESOURCES, jsonParam.opt(TOTAL_RESOURCES));
			if (jsonParam.opt(ERROR_INFO) != null)
				json.put(ERROR_INFO, jsonParam.opt(ERROR_INFO));
			if (jsonParam.opt(IGNORED_COUNT) != null) {
				json.put(IGNORED_COUNT, jsonParam.opt(IGNORED_COUNT));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Every long getter reads with optLong and wraps a JSONException in IllegalStateException.
	 * Such an error means the stored value is unreadable, not that the caller passed bad input.
	 */
	public long getStartTime() {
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
	public long getFetchCount() {
		try {
			return json.optLong(FETCH_COUNT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	public long getTotalResources() {
		try {
			return json.optLong(TOTAL_RESOURCES);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	public long getFetchTimeMin() {
		try {
			return json.optLong(FETCH_TIME_MIN);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	public long getFetchTimeAvg() {
		try {
			return json.optLong(FETCH_TIME_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	public long getFetchTimeMax() {
		try {
			return json.optLong(FETCH_TIME_MAX);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	public long getFetchTimeStdDev() {
		try {
			return json.optLong(FETCH_TIME_STD_DEV);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	public long getSkippedCount() {
		try {
			return json.optLong(SKIPPED_COUNT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * This key may be absent when the object came from JSON without it; optLong then gives the
	 * default instead of failing.
	 */
	public long getIgnoredCount() {
		try {
			return json.optLong(IGNORED_COUNT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getCommitted() {
		try {
			return json.optLong(COMMITTED);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	/**
	 * The containsKey check separates "no error recorded" (null) from a stored string. Callers
	 * test for null to decide whether to show an error line.
	 */
	public String getErrorInfo() {
		if (json.containsKey(ERROR_INFO))
			return json.optString(ERROR_INFO);
		else
			return null;
	}
	
	/**
	 * The formatter compares this value exactly against "failed" and "INPROGRESS".
	 */
	public String getStatus() {
		return json.optString(STATUS);
	}
}
