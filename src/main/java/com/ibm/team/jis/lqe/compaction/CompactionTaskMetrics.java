/*
 * Holds one compaction run's outcome as JSON under nine fixed keys. It is built either from
 * individual values, as CompactionTask.writeMetric does, or by copying those keys out of an
 * existing JSON object. The getters read the values back with opt accessors, and the formatter
 * reads the same key names.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class CompactionTaskMetrics extends JSONMetric {

	public static final String STATUS = "status";
	public static final String START_TIME = "startTime";
	public static final String END_TIME =  "endTime";
	public static final String PARTITION_COUNT = "partitionCount";
	public static final String SIZE_NEW = "sizeNew";
	public static final String SIZE_OLD = "sizeOld";
	public static final String NODE = "nodeId";
	public static final String DETAILS = "details";
	public static final String REASON = "reason";

	/**
	 * Names the constructor parameters in order, so bean tooling can map properties to arguments.
	 */
	@ConstructorProperties({STATUS, START_TIME, END_TIME, PARTITION_COUNT, SIZE_NEW, SIZE_OLD, NODE, DETAILS, REASON})
	public CompactionTaskMetrics(final String status, final long startTime, final long endTime, 
			final int partitionCount, final String sizeNew, final String sizeOld, final String nodeId,
			final String details, final String reason) {
		try {
			json.put(STATUS, status);
			// Times are stored boxed as Long, which the formatter's (Long) casts on startTime and
			// endTime depend on.
			json.put(START_TIME, new Long(startTime));
			json.put(END_TIME, new Long(endTime));
			json.put(PARTITION_COUNT, new Integer(partitionCount));
			json.put(SIZE_NEW, sizeNew);
			json.put(SIZE_OLD, sizeOld);
			json.put(NODE, nodeId);
			json.put(DETAILS, details);
			json.put(REASON, reason);
		} catch(JSONException je) {
			throw new IllegalArgumentException(je);
		}
	}
	
	/**
	 * Copies only the nine known keys, so any other keys in the source object are dropped.
	 */
	public CompactionTaskMetrics(final JSONObject json) {
		try {
			this.json.put(STATUS, json.opt(STATUS));
			this.json.put(START_TIME, json.opt(START_TIME));
			this.json.put(END_TIME, json.opt(END_TIME));
			this.json.put(PARTITION_COUNT, json.opt(PARTITION_COUNT));
			this.json.put(SIZE_NEW, json.opt(SIZE_NEW));
			this.json.put(SIZE_OLD, json.opt(SIZE_OLD));
			this.json.put(NODE, json.opt(NODE));
			this.json.put(DETAILS, json.opt(DETAILS));
			this.json.put(REASON, json.opt(REASON));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	

	public String getNodeId() {
		return json.optString(NODE);
	}

	public String getStatus() {
		return json.optString(STATUS);
	}
	
	public long getStartTime() {
		try {
			// A JSONException here is rethrown unchecked as IllegalStateException, the same way as
			// in getEndTime.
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
	
	public int getPartitionCount() {
		return json.optInt(PARTITION_COUNT);
	}

	/**
	 * Sizes are display strings such as "2 KB", or "" for zero, not byte counts.
	 */
	public String getnewSize() {
		return json.optString(SIZE_NEW);
	}

	public String getoldSize() {
		return json.optString(SIZE_OLD);
	}
	
	public String getDetails() {
		return json.optString(DETAILS);
	}

	public String getReason() {
		return json.optString(REASON);
	}
}
