/*
 * Builds a health metric for a backup problem as a JSON object. The constructor sets the status to
 * the warnings value and stores the start time, backup location and reason. The getters read those
 * fields back with opt lookups.
 */
package com.ibm.team.integration.lqe.lib.backup;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;

/*
 *Example JSON {"status", "warnings","startTime":1345730012199, "location":"C:/data/backup", "reason": "missing"}
 */
public class BackupProblemHealthMetric extends JSONMetric {

    public static final String STATUS = "status";

    public static final String START_TIME = "startTime";

    public static final String LOCATION = "location";

    public static final String REASON = "reason";

    /**
     * These are the reason values the scheme names, but the constructor stores whatever reason
     * string it is given.
     */
    public static final String REASON_INTERRUPT = "interrupt";

    public static final String REASON_MISSING = "missing";

    
    public static final String STATUS_WARNINGS = "warnings";

    @ConstructorProperties({ STATUS, START_TIME, LOCATION, REASON })
    public BackupProblemHealthMetric(long startTime, String location, String reason) {
        try {
            this.json.put(STATUS, STATUS_WARNINGS);
            this.json.put(START_TIME, new Long(startTime));
            this.json.put(REASON, reason);
            this.json.put(LOCATION, location);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    public String getStatus() {
        return this.json.optString(STATUS);
    }
    
    /**
     * optLong gives 0 when the start time is absent; the JSONException this library declares is
     * wrapped as IllegalStateException.
     */
    public long getStartTime(){
        try {
            return this.json.optLong(START_TIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public String getReason(){
        return this.json.optString(REASON);
    }
    
    public String getLocation(){
        return this.json.optString(LOCATION);
    }

}
