/*
 * Records a startup outcome and its end time as two JSON fields and reads them back. The
 * @ConstructorProperties names match both the JSON keys and the getter property names, so
 * bean-aware tooling can rebuild an instance from its status and endTime values.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;

public class StartupMetric extends JSONMetric {
	public static final String STATUS = "status";
	public static final String END_TIME = "endTime";

    @ConstructorProperties({ STATUS, END_TIME })
	public StartupMetric(String status, long endTime) {
		try {
			json.put(STATUS, status);
			json.put(END_TIME, endTime);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

    public String getStatus() {
    	return json.optString(STATUS);
	}
	
    public long getEndTime() {
    	try {
			return json.getLong(END_TIME);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
