/*
 * Holds one query-load sample as fields of the inherited JSON object. It can be built from
 * individual counters, from another metric, or from a JSON object, and is read back through typed
 * getters. Each getter reads one key and converts it to its declared Java type. Checked JSON
 * errors are turned into unchecked exceptions when building from counters and when reading, so
 * those callers never handle JSONException.
 */
package com.ibm.team.integration.lqe.lib.dataset.query.load;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class QueryLoadMetric extends JSONMetric {

	public static final String PARTITION = "partition"; //$NON-NLS-1$
	public static final String START_TIME = "startTime"; //$NON-NLS-1$
	public static final String END_TIME = "endTime"; //$NON-NLS-1$
	public static final String STATUS = "status"; //$NON-NLS-1$
	/**
	 * QUERY, QUERYLO and QUERYHI hold the timeout percentage and the medium and high timeout
	 * thresholds. Their key names differ from the getter names, so keep both in step when
	 * renaming.
	 */
	public static final String QUERY = "query"; //$NON-NLS-1$
	public static final String QUERYLO = "queryLo"; //$NON-NLS-1$
	public static final String QUERYHI = "queryHi"; //$NON-NLS-1$
	public static final String QUERYLOAD = "queryLoad"; //$NON-NLS-1$	
	public static final String QUERY_ATTEMPTED = "queryAttempted"; //$NON-NLS-1$
	public static final String QUERY_EXECUTED = "queryExecuted"; //$NON-NLS-1$
	public static final String QUERY_TIMEOUTS = "queryTimeouts"; //$NON-NLS-1$
	public static final String QUERY_CACHE = "queryCacheHits"; //$NON-NLS-1$
	public static final String QUERY_FAILED = "queryFailed"; //$NON-NLS-1$
	public static final String QUERY_EXE_AVG = "queryExeAvg"; //$NON-NLS-1$
	public static final String QUERY_EXE_MIN = "queryExeMin"; //$NON-NLS-1$	
	public static final String QUERY_EXE_MAX = "queryExeMax"; //$NON-NLS-1$
	public static final String QUERY_EXE_SUM = "queryExeSum"; //$NON-NLS-1$
	public static final String QUERY_EXE_MAX_JRS = "queryExeMaxJrs"; //$NON-NLS-1$
	public static final String QUERY_EXE_MAX_OTHER = "queryExeMaxOther"; //$NON-NLS-1$
	
	//used to create json values
	@ConstructorProperties({"queryTimeoutPercentage","timeoutThresholdMed","timeoutThresholdHigh","queryLoad","queryAttempted","queryExecuted","queryTimeouts","queryCacheHits","queryFailed","queryExeAvg","queryExeMin","queryExeMax","queryExeSum","endTime"})
	public QueryLoadMetric(double queryTimeoutPercentage, int timeoutThresholdMed, int timeoutThresholdHigh, String queryLoad, long queryAttempted, long queryExecuted, long queryTimeouts, long queryCacheHits, long queryFailed, long queryExeAvg,  long queryExeMin, long queryExeMax, long queryExeSum, long endTime) {
		// The @ConstructorProperties names must list the getter property names in parameter order,
		// so bean tools that rebuild an instance from its properties pass each value to the right
		// argument. Reordering the parameters without reordering the names would swap values of
		// the same type.
		try {
			this.json.put(QUERY , queryTimeoutPercentage);			
			this.json.put(QUERYLO, timeoutThresholdMed);
			this.json.put(QUERYHI, timeoutThresholdHigh);
			this.json.put(QUERYLOAD, queryLoad);
			this.json.put(QUERY_ATTEMPTED, queryAttempted);
			this.json.put(QUERY_EXECUTED, queryExecuted);
			this.json.put(QUERY_TIMEOUTS, queryTimeouts);
			this.json.put(QUERY_CACHE, queryCacheHits);
			this.json.put(QUERY_FAILED, queryFailed);
			this.json.put(QUERY_EXE_AVG, queryExeAvg);
			this.json.put(QUERY_EXE_MIN, queryExeMin);
			this.json.put(QUERY_EXE_MAX, queryExeMax);
			this.json.put(QUERY_EXE_SUM, queryExeSum);
			this.json.put(END_TIME, endTime);			
		} catch (JSONException e) {
			// Wraps the checked JSONException so this constructor, unlike the other two, declares
			// no checked exception.
			throw new IllegalArgumentException(e);
		}
	}

	//used for copying the metric values
	public QueryLoadMetric(QueryLoadMetric metric) throws JSONException {
		// Copying is left entirely to the JSONMetric constructor; no fields are read here.
		super(metric);
	}
	
	public QueryLoadMetric(JSONObject jsonParam) throws JSONException {
		// Copies exactly the fourteen keys the counter constructor writes. Any other keys in
		// jsonParam are dropped, and a JSONException from reading or writing propagates to the
		// caller.
		this.json.put(QUERY, jsonParam.get(QUERY));
		this.json.put(QUERYLO, jsonParam.get(QUERYLO));
		this.json.put(QUERYHI, jsonParam.get(QUERYHI));
		this.json.put(QUERYLOAD, jsonParam.get(QUERYLOAD));
		this.json.put(QUERY_ATTEMPTED, jsonParam.get(QUERY_ATTEMPTED));
		this.json.put(QUERY_EXECUTED, jsonParam.get(QUERY_EXECUTED));
		this.json.put(QUERY_TIMEOUTS, jsonParam.get(QUERY_TIMEOUTS));
		this.json.put(QUERY_CACHE, jsonParam.get(QUERY_CACHE));
		this.json.put(QUERY_FAILED, jsonParam.get(QUERY_FAILED));
		this.json.put(QUERY_EXE_AVG, jsonParam.get(QUERY_EXE_AVG));		
		this.json.put(QUERY_EXE_MIN, jsonParam.get(QUERY_EXE_MIN));
		this.json.put(QUERY_EXE_MAX, jsonParam.get(QUERY_EXE_MAX));		
		this.json.put(QUERY_EXE_SUM, jsonParam.get(QUERY_EXE_SUM));		
		this.json.put(END_TIME,  jsonParam.get(END_TIME));		
	}	
	
	public double getQueryTimeoutPercentage() {
		try {
			// Each getter reads its key and converts it to the return type. A missing or
			// unconvertible value raises JSONException, which is rethrown unchecked.
			return this.json.getDouble(QUERY);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public int getTimeoutThresholdMed() {
		try {
			return this.json.getInt(QUERYLO);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}	
	
	public int getTimeoutThresholdHigh() {
		try {
			return this.json.getInt(QUERYHI);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}	
	
	public String getQueryLoad() {
		// Uses optString, so a missing queryLoad yields a default value instead of an exception,
		// unlike the other getters.
		return this.json.optString(QUERYLOAD);
	}
	
	public long getQueryAttempted() {
		try {
			return this.json.getLong(QUERY_ATTEMPTED);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}	
	
	public long getQueryExecuted() {
		try {
			return this.json.getLong(QUERY_EXECUTED);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public long getQueryTimeouts() {
		try {
			return this.json.getLong(QUERY_TIMEOUTS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}	
	
	public long getQueryCacheHits() {
		try {
			return this.json.getLong(QUERY_CACHE);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}	
	
	public long getQueryFailed() {
		try {
			return this.json.getLong(QUERY_FAILED);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getQueryExeAvg () {
		try {
			// The average is stored and read as a whole number here, while QueryLoadSummaryMetric
			// keeps its average as a double.
			return this.json.getLong(QUERY_EXE_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getQueryExeMin () {
			try {
				return this.json.getLong(QUERY_EXE_MIN);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
	}
	
	public long getQueryExeMax () {
		try {
			return this.json.getLong(QUERY_EXE_MAX);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}	
	
	public long getQueryExeSum () {
		try {
			return this.json.getLong(QUERY_EXE_SUM);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}	
	
	public long getEndTime() {
		try {
			// As with the other getters, a value that cannot be read as a long surfaces as
			// IllegalStateException.
			return this.json.getLong(END_TIME);			
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
}
