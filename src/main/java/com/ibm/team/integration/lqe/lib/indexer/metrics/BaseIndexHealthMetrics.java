/*
 * Holds one base-index health snapshot as key/value pairs in the inherited json object, keyed by
 * the public constants. The first constructor writes every numeric value boxed as Long and skips
 * the three string fields when they are null. The second copies keys from another JSON object,
 * some unconditionally and some only when present. The getters read values back, turning checked
 * JSONException into unchecked exceptions, and getTotalResources falls back to the fetch count
 * when no total is stored.
 */
package com.ibm.team.integration.lqe.lib.indexer.metrics;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class BaseIndexHealthMetrics extends JSONMetric {

	public static final String STATUS = "status";

	public static final String START_TIME = "startTime";
	
	public static final String END_TIME = "endTime";

	public static final String FETCH_COUNT = "fetchCount";

	public static final String FETCH_TIME_MIN = "fetchTimeMin";

	public static final String FETCH_TIME_AVG = "fetchTimeAvg";

	public static final String FETCH_TIME_MAX = "fetchTimeMax";

	public static final String FETCH_TIME_STD_DEV = "fetchTimeStdDev";
	
	public static final String SKIPPED_COUNT = "skippedCount";
	
	public static final String ERROR_COUNT = "errorCount";
	
	public static final String COMMITTED = "committed";

	public static final String ERROR_INFO = "errorInfo";

	public static final String TOTAL_RESOURCES = "totalResources";
	
	public static final String TRS_FETCH_COUNT = "trsFetchCount";

	public static final String TRS_FETCH_TIME_MIN = "trsFetchTimeMin";

	public static final String TRS_FETCH_TIME_AVG = "trsFetchTimeAvg";

	public static final String TRS_FETCH_TIME_MAX = "trsFetchTimeMax";

	public static final String TRS_FETCH_TIME_STD_DEV = "trsFetchTimeStdDev";

	public static final String QUEUES = "queues";

	public static final String OPS = "ops";

	public static final String DATA_SOURCE_BUSY = "dataSourceBusy";

	public static final String IGNORED_COUNT = "ignoredCount";

	/**
	 * The names listed here must stay in the same order as the constructor parameters, since
	 * java.beans maps each property name to the parameter at that position; adding a parameter
	 * means adding its key at the matching index.
	 */
	@ConstructorProperties({STATUS, START_TIME, END_TIME, FETCH_COUNT, FETCH_TIME_MIN, FETCH_TIME_AVG, FETCH_TIME_MAX, FETCH_TIME_STD_DEV, SKIPPED_COUNT, IGNORED_COUNT, ERROR_COUNT, COMMITTED, ERROR_INFO, TOTAL_RESOURCES,
		TRS_FETCH_COUNT, TRS_FETCH_TIME_MIN, TRS_FETCH_TIME_AVG, TRS_FETCH_TIME_MAX, TRS_FETCH_TIME_STD_DEV,
		DATA_SOURCE_BUSY,
		QUEUES, OPS})
	public BaseIndexHealthMetrics(String status, long startTime, long endTime, 
			long fetchCount, long fetchTimeMin, long fetchTimeAvg, long fetchTimeMax, long fetchTimeStdDev, long skippedCount, long ignoredCount, long errorCount, long committed, String errorInfo, 
			long totalResources,
			long trsFetchCount, long trsFetchTimeMin, long trsFetchTimeAvg, long trsFetchTimeMax, long trsFetchTimeStdDev,
			boolean dataSourceBusy,
			String queues, String ops) {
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
			json.put(ERROR_COUNT, new Long(errorCount));
			
			json.put(COMMITTED, new Long(committed));

			// errorInfo, queues and ops are the only keys left out when null, so getErrorInfo,
			// getQueues and getOps then see a missing key rather than a stored value.
			if (errorInfo != null) {
				json.put(ERROR_INFO, errorInfo);
			}
			
			json.put(TOTAL_RESOURCES, new Long(totalResources));
			
			json.put(TRS_FETCH_COUNT, new Long(trsFetchCount));
			json.put(TRS_FETCH_TIME_MIN, new Long(trsFetchTimeMin));
			json.put(TRS_FETCH_TIME_AVG, new Long(trsFetchTimeAvg));
			json.put(TRS_FETCH_TIME_MAX, new Long(trsFetchTimeMax));
			json.put(TRS_FETCH_TIME_STD_DEV, new Long(trsFetchTimeStdDev));
			json.put(DATA_SOURCE_BUSY, dataSourceBusy);
			if (queues != null) {
				json.put(QUEUES, queues);
			}
			if (ops != null) {
				json.put(OPS, ops);
			}

		} catch (JSONException e) {
			// Any JSONException from put is rethrown as IllegalArgumentException, so construction
			// fails with an unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}
	/**
	 * Constructor.
	 * 
	 * @param jsonParam a valid JSON object 
	 */
	public BaseIndexHealthMetrics(JSONObject jsonParam) {
		// The status, time, fetch, skipped, error and committed keys are copied without a presence
		// check, while the keys further down are copied only when the source holds a non-null
		// value for them.
		try {
			/* Mandatory fields */
			json.put(STATUS, jsonParam.opt(STATUS));
			json.put(START_TIME, jsonParam.opt(START_TIME));
			json.put(END_TIME, jsonParam.opt(END_TIME));
			json.put(FETCH_COUNT, jsonParam.opt(FETCH_COUNT));
			json.put(FETCH_TIME_MIN, jsonParam.opt(FETCH_TIME_MIN));
			json.put(FETCH_TIME_AVG, jsonParam.opt(FETCH_TIME_AVG));
			json.put(FETCH_TIME_MAX, jsonParam.opt(FETCH_TIME_MAX));
			json.put(FETCH_TIME_STD_DEV, jsonParam.opt(FETCH_TIME_STD_DEV));
			json.put(SKIPPED_COUNT, jsonParam.opt(SKIPPED_COUNT));
			json.put(ERROR_COUNT, jsonParam.opt(ERROR_COUNT));
			json.put(COMMITTED, jsonParam.opt(COMMITTED));

			/* Optional fields */
			if (jsonParam.opt(ERROR_INFO) != null) {
				json.put(ERROR_INFO, jsonParam.opt(ERROR_INFO));
			}
			if (jsonParam.opt(TOTAL_RESOURCES) != null) {
				json.put(TOTAL_RESOURCES, jsonParam.opt(TOTAL_RESOURCES));
			}
			if (jsonParam.opt(TRS_FETCH_COUNT) != null) {
				json.put(TRS_FETCH_COUNT, jsonParam.opt(TRS_FETCH_COUNT));
			}
			if (jsonParam.opt(TRS_FETCH_TIME_MIN) != null) {
				json.put(TRS_FETCH_TIME_MIN, jsonParam.opt(TRS_FETCH_TIME_MIN));
			}
			if (jsonParam.opt(TRS_FETCH_TIME_AVG) != null) {
				json.put(TRS_FETCH_TIME_AVG, jsonParam.opt(TRS_FETCH_TIME_AVG));
			}
			if (jsonParam.opt(TRS_FETCH_TIME_MAX) != null) {
				json.put(TRS_FETCH_TIME_MAX, jsonParam.opt(TRS_FETCH_TIME_MAX));
			}
			if (jsonParam.opt(TRS_FETCH_TIME_STD_DEV) != null) {
				json.put(TRS_FETCH_TIME_STD_DEV, jsonParam.opt(TRS_FETCH_TIME_STD_DEV));
			}
			if (jsonParam.opt(QUEUES) != null) {
				json.put(QUEUES, jsonParam.opt(QUEUES));
			}
			if (jsonParam.opt(OPS) != null) {
				json.put(OPS, jsonParam.opt(OPS));
			}
			// ignoredCount is optional here although the typed constructor always writes it, so a
			// copy of a source lacking the key has no ignoredCount and getIgnoredCount returns
			// optLong's default.
			if (jsonParam.opt(IGNORED_COUNT) != null) {
				json.put(IGNORED_COUNT, jsonParam.opt(IGNORED_COUNT));
			}
			// optBoolean yields a primitive, so DATA_SOURCE_BUSY is always present in the copy
			// even when the source lacks it.
			json.put(DATA_SOURCE_BUSY, jsonParam.optBoolean(DATA_SOURCE_BUSY));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
    }

	/**
	 * The TRS getters pass an explicit 0L default, so a missing TRS key reads as zero; the checked
	 * JSONException that optLong declares is rethrown as IllegalStateException.
	 */
	public long getTrsFetchCount() {
		try {
			return json.optLong(TRS_FETCH_COUNT, 0L);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getTrsFetchTimeMin() {
		try {
			return json.optLong(TRS_FETCH_TIME_MIN, 0L);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getTrsFetchTimeAvg() {
		try {
			return json.optLong(TRS_FETCH_TIME_AVG, 0L);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getTrsFetchTimeMax() {
		try {
			return json.optLong(TRS_FETCH_TIME_MAX, 0L);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getTrsFetchTimeStdDev() {
		try {
			return json.optLong(TRS_FETCH_TIME_STD_DEV, 0L);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Unlike the other getters this uses getLong, which throws when the key is missing; the catch
	 * turns that into a fallback to getFetchCount, so a copy made from JSON without totalResources
	 * and with fetchCount 120 reports 120 total resources.
	 */
	public long getTotalResources() {
		try {
			return json.getLong(TOTAL_RESOURCES);
		} catch (JSONException e) {
			// Fall back to the fetch count if no total is stored
			return getFetchCount();
		}
	}
	
    /**
     * optString declares no checked exception, so no try block is needed here.
     */
    public String getStatus() {
		return json.optString(STATUS);
	}

	/**
	 * getStartTime through getCommitted call optLong without a default, so a missing key yields
	 * optLong's own default rather than an exception; only a JSONException is rethrown as
	 * IllegalStateException.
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
	
	public long getErrorCount() {
		try {
			return json.optLong(ERROR_COUNT);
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
	 * Returns the stored string as is; when the key was never written, optString supplies its
	 * default for the missing key.
	 */
	public String getErrorInfo() {
		return json.optString(ERROR_INFO);
	}

	/**
	 * A missing key would give optBoolean's default, but both constructors always write this key.
	 */
	public boolean isDataSourceBusy() {
		return json.optBoolean(DATA_SOURCE_BUSY);
	}

	/**
	 * @return the ignoredCount
	 */
	public long getIgnoredCount() {
		try {
			return json.optLong(IGNORED_COUNT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}		
	}

	/**
	 * @return the queues
	 */
	public String getQueues() {
		// queues and ops are stored as plain strings and returned as stored; missing keys give
		// optString's default.
		return json.optString(QUEUES);
	}

	/**
	 * @return the ops
	 */
	public String getOps() {
		return json.optString(OPS);
	}

}
