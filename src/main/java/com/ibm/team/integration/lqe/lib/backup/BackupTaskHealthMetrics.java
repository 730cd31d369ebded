/*
 * Holds the outcome of one backup task as a JSON health metric: status, start and end times, size,
 * location, node id, details and reason. It can be built from separate values or copied from a
 * JSON object that has the same keys. Getters read the fields back through opt lookups.
 */
package com.ibm.team.integration.lqe.lib.backup;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class BackupTaskHealthMetrics extends JSONMetric {

    public static final String STATUS = "status";

    public static final String START_TIME = "startTime";

    public static final String END_TIME = "endTime";

    public static final String SIZE = "size";

    public static final String LOCATION = "location";

    public static final String NODE = "nodeId";

    public static final String DETAILS = "details";

    public static final String REASON = "reason";

    /**
     * The eight ConstructorProperties names match the parameters in order, which lets bean-based
     * tools map the getters back onto this constructor.
     */
    @ConstructorProperties({ STATUS, START_TIME, END_TIME, SIZE, LOCATION, NODE, DETAILS, REASON })
    public BackupTaskHealthMetrics(final String status, final long startTime, final long endTime,
            final String size, final String location, final String nodeId,
            final String details, final String reason) {
        try {
            this.json.put(STATUS, status);
            this.json.put(START_TIME, new Long(startTime));
            this.json.put(END_TIME, new Long(endTime));
            this.json.put(SIZE, size);
            this.json.put(LOCATION, location);
            this.json.put(NODE, nodeId);
            this.json.put(DETAILS, details);
            this.json.put(REASON, reason);
        } catch (JSONException e) {
            // Put failures become unchecked IllegalArgumentException, so building a metric never
            // throws a checked exception.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Copies only the eight known keys from the given object and drops any other key. Each value
     * is taken as the source holds it, without converting its type.
     */
    public BackupTaskHealthMetrics(final JSONObject healthMetric) {
        try {
            this.json.put(STATUS, healthMetric.opt(STATUS));
            this.json.put(START_TIME, healthMetric.opt(START_TIME));
            this.json.put(END_TIME, healthMetric.opt(END_TIME));
            this.json.put(SIZE, healthMetric.opt(SIZE));
            this.json.put(LOCATION, healthMetric.opt(LOCATION));
            this.json.put(NODE, healthMetric.opt(NODE));
            this.json.put(DETAILS, healthMetric.opt(DETAILS));
            this.json.put(REASON, healthMetric.opt(REASON));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getNodeId() {
        return this.json.optString(NODE);
    }

    public String getStatus() {
        return this.json.optString(STATUS);
    }

    /**
     * optLong gives 0 when the start time is absent, and the declared JSONException is rethrown
     * unchecked. getEndTime follows the same pattern.
     */
    public long getStartTime() {
        try {
            return this.json.optLong(START_TIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getEndTime() {
        try {
            return this.json.optLong(END_TIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSize() {
        return this.json.optString(SIZE);
    }

    public String getLocation() {
        return this.json.optString(LOCATION);
    }

    public String getDetails() {
        return this.json.optString(DETAILS);
    }

    public String getReason() {
        return this.json.optString(REASON);
    }

}
