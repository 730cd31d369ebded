/*
 * Holds a summary of query load for one partition between a start and an end time, as fields of
 * the inherited JSON object. It is built from individual values, from another summary, or from a
 * JSON object, and is read back through typed getters. The high, medium and low percentages are
 * stored under the LoadLevel constant names, and the slowest queries are kept as two JSON arrays.
 * Getters and the value constructor wrap JSON errors as unchecked exceptions, while the copy and
 * JSON constructors declare JSONException.
 */
package com.ibm.team.integration.lqe.lib.dataset.query.load;

import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;
import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class QueryLoadSummaryMetric extends JSONMetric {

	public static final String PARTITION = "partition"; //$NON-NLS-1$
	public static final String START_TIME = "startTime"; //$NON-NLS-1$
	public static final String END_TIME = "endTime"; //$NON-NLS-1$
	public static final String STATUS = "status"; //$NON-NLS-1$
	/**
	 * These counter keys match those in QueryLoadMetric, so the two JSON forms share names for the
	 * attempted, executed, timed-out, cache-hit and failed counts.
	 */
	public static final String QUERY_ATTEMPTED = "queryAttempted"; //$NON-NLS-1$
	public static final String QUERY_EXECUTED = "queryExecuted"; //$NON-NLS-1$
	public static final String QUERY_TIMEOUTS = "queryTimeouts"; //$NON-NLS-1$
	public static final String QUERY_CACHE = "queryCacheHits"; //$NON-NLS-1$
	public static final String QUERY_FAILED = "queryFailed"; //$NON-NLS-1$
	public static final String QUERY_EXE_AVG = "queryExeAvg"; //$NON-NLS-1$
	public static final String QUERY_EXE_MAX_JRS = "queryExeMaxJrs"; //$NON-NLS-1$
	public static final String QUERY_EXE_MAX_OTHER = "queryExeMaxOther"; //$NON-NLS-1$
		
	//used to create json values
	@ConstructorProperties({"partition","startTime","endTime","highPercent","medPercent","lowPercent","status","queryAttempted","queryExecuted","queryTimeouts","queryCacheHits","queryFailed","queryExeAvg","longestJrsQueries","longestOtherQueries"})
	public QueryLoadSummaryMetric(String partition, long startTime, long endTime, double highPercent, double medPercent, double lowPercent, String status, long queryAttempted, long queryExecuted, long queryTimeouts, long queryCacheHits, long queryFailed, double queryExeAvg, JSONArray longestJrsQueries, JSONArray longestOtherQueries) {
		// The @ConstructorProperties names list the getter properties in parameter order so bean
		// tools can rebuild an instance from its properties. highPercent, medPercent and
		// lowPercent map to getters even though their JSON keys are HIGH, MEDIUM and LOW.
		try {
			this.json.put(PARTITION, partition);
			this.json.put(START_TIME, startTime);
			this.json.put(END_TIME, endTime);
			// The JSON keys come from LoadLevel.name(), so renaming those enum constants changes
			// the stored keys and breaks reading JSON written before the rename.
			this.json.put(LoadLevel.HIGH.name(), highPercent);
			this.json.put(LoadLevel.MEDIUM.name(), medPercent);
			this.json.put(LoadLevel.LOW.name(), lowPercent);
			this.json.put(STATUS, status);		
			this.json.put(QUERY_ATTEMPTED, queryAttempted);			
			this.json.put(QUERY_EXECUTED, queryExecuted);
			this.json.put(QUERY_TIMEOUTS, queryTimeouts);
			this.json.put(QUERY_CACHE, queryCacheHits);
			this.json.put(QUERY_FAILED, queryFailed);
			// The average is a double here, unlike the long average in QueryLoadMetric.
			this.json.put(QUERY_EXE_AVG, queryExeAvg);
			// The content of these arrays is not checked here; getLongestJrsQueries and
			// getLongestOtherQueries return whatever was stored.
			this.json.put(QUERY_EXE_MAX_JRS, longestJrsQueries);
			this.json.put(QUERY_EXE_MAX_OTHER, longestOtherQueries);
		} catch (JSONException e) {
			// Wrapped so the value constructor declares no checked exception.
			throw new IllegalArgumentException(e);
		}
	}

	//used for copying the metric values
	public QueryLoadSummaryMetric(QueryLoadSummaryMetric metric) throws JSONException {
		super(metric);
	}

	public QueryLoadSummaryMetric(JSONObject jsonParam) throws JSONException {	
		// Copies exactly the fifteen keys the value constructor writes, including HIGH, MEDIUM and
		// LOW. Other keys in jsonParam are dropped, and JSON errors propagate.
		this.json.put(PARTITION, jsonParam.get(PARTITION));
		this.json.put(START_TIME, jsonParam.get(START_TIME));
		this.json.put(END_TIME, jsonParam.get(END_TIME));
		this.json.put(LoadLevel.HIGH.name(), jsonParam.get(LoadLevel.HIGH.name()));
		this.json.put(LoadLevel.MEDIUM.name(), jsonParam.get(LoadLevel.MEDIUM.name()));
		this.json.put(LoadLevel.LOW.name(), jsonParam.get(LoadLevel.LOW.name()));
		this.json.put(STATUS, jsonParam.get(STATUS));
		this.json.put(QUERY_ATTEMPTED, jsonParam.get(QUERY_ATTEMPTED));
		this.json.put(QUERY_EXECUTED, jsonParam.get(QUERY_EXECUTED));
		this.json.put(QUERY_TIMEOUTS, jsonParam.get(QUERY_TIMEOUTS));
		this.json.put(QUERY_CACHE, jsonParam.get(QUERY_CACHE));
		this.json.put(QUERY_FAILED, jsonParam.get(QUERY_FAILED));
		this.json.put(QUERY_EXE_AVG, jsonParam.get(QUERY_EXE_AVG));
		this.json.put(QUERY_EXE_MAX_JRS, jsonParam.get(QUERY_EXE_MAX_JRS));
		this.json.put(QUERY_EXE_MAX_OTHER, jsonParam.get(QUERY_EXE_MAX_OTHER));
	}
	
	public String getPartition() {
		try {
			// Each getter reads one key and converts it to its return type; a missing or
			// unconvertible value becomes IllegalStateException.
			return this.json.getString(PARTITION);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public long getStartTime() {
		try {
			return this.json.getLong(START_TIME);			
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}	
	
	public long getEndTime() {
		try {
			return this.json.getLong(END_TIME);			
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}	
	
	public double getHighPercent() {
		try {
			// Reads under the same LoadLevel name used when storing, so both sides must use the
			// same constant.
			return this.json.getDouble(LoadLevel.HIGH.name());			
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public double getMedPercent() {
		try {
			return this.json.getDouble(LoadLevel.MEDIUM.name());			
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public double getLowPercent() {
		try {
			return this.json.getDouble(LoadLevel.LOW.name());			
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}	
	
	public String getStatus() {
		try {
			// Status is read with getString, so unlike QueryLoadMetric.getQueryLoad, a missing
			// value throws instead of defaulting.
			return this.json.getString(STATUS);			
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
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
			throw new IllegalStateException(e);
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
	
	public double getQueryExeAvg() {		
		try {
			// Read as a double to match how the value constructor stores it.
			return this.json.getDouble(QUERY_EXE_AVG);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}		
	}	
	
	public JSONArray getLongestJrsQueries() {
		try {
			// getJSONArray fails if the stored value is not a JSON array, for example if a JSON
			// source held a string there, and that failure becomes IllegalStateException.
			return this.json.getJSONArray(QUERY_EXE_MAX_JRS);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public JSONArray getLongestOtherQueries() {
		try {
			// The same conversion rule as for the JRS list, applied to the other-queries array.
			return this.json.getJSONArray(QUERY_EXE_MAX_OTHER);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}		
		
	}
}
