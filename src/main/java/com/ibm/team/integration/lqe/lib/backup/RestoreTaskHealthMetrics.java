/*
 * Records the outcome of a restore as a JSON health metric with status, start and end times, and
 * details. Getters read these back through opt lookups.
 */
package com.ibm.team.integration.lqe.lib.backup;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;

public class RestoreTaskHealthMetrics extends JSONMetric {

    public static final String STATUS = "status";

    public static final String START_TIME = "startTime";

    public static final String END_TIME = "endTime";

    public static final String DETAILS = "details";

    /**
     * The annotation names six properties for four parameters; size and location have no
     * constructor argument and no getter in this class.
     */
    @ConstructorProperties({ STATUS, START_TIME, END_TIME, "size", "location", DETAILS })
    public RestoreTaskHealthMetrics(final String status,
            final long startTime,
            final long endTime,
            final String details) {
        try {
            this.json.put(STATUS, status);
            this.json.put(START_TIME, new Long(startTime));
            this.json.put(END_TIME, new Long(endTime));
            this.json.put(DETAILS, details);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    public String getStatus(){
        return this.json.optString(STATUS);
    }
    
    /**
     * optLong gives 0 when the key is absent. The JSONException this library declares is rethrown
     * as IllegalStateException, and getEndTime does the same.
     */
    public long getStartTime(){
        try {
            return this.json.optLong(START_TIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public long getEndTime(){
        try {
            return this.json.optLong(END_TIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public String getDetails(){
        return this.json.optString(DETAILS);
    }
}
