/*
 * Holds one clock check as JSON: its result type, a status derived from that type, the measured
 * and allowed clock difference in milliseconds, and the time of the check. It can be built from
 * values, parsed from serialized bytes such as those SystemClockMonitor stores, or copied key by
 * key from another JSON object. Only the byte constructor checks that all five fields exist. The
 * getters turn missing or mistyped fields into IllegalStateException.
 */
package com.ibm.team.jis.lqe.health.ntp;

import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ClockVerificationResult extends LqeJsonObject {
    private static final long serialVersionUID = 1L;

    /**
     * Result type values; ClockHealthMetricFormatter appends them to message keys, so a new type
     * needs matching title and body messages.
     */
    public static final String TYPE_NOT_CONFIGURED = "notConfigured";
    public static final String TYPE_HOST_NOT_FOUND = "hostNotFound";
    public static final String TYPE_INTERNAL_ERROR = "error";
    public static final String TYPE_SUCCESS = "success";
    public static final String TYPE_FAILURE = "failure";

    /**
     * JSON keys of the five fields, shared with the formatter.
     */
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String TIME_DIFFERENCE = "timeDifference";
    public static final String ALLOWED_DIFFERENCE = "allowedDifference";
    public static final String TIMESTAMP = "timestamp";

    public ClockVerificationResult(String type, long timestamp) {
        // Types without a measurement store 0 for both differences so that every required field
        // still exists when the bytes are parsed again.
        this(type, 0l, 0l, timestamp);
    }
    
    public ClockVerificationResult(String type, long timeDifference, long allowedDifference, long timestamp) {
        super();
        try {
            put(TYPE, type);

            // Only TYPE_SUCCESS maps to status "success"; every other type, including
            // notConfigured, becomes "warnings".
            if (type.equals(TYPE_SUCCESS))
                put(STATUS, "success");
            else
                put(STATUS, "warnings");


            put(TIME_DIFFERENCE, timeDifference);
            put(ALLOWED_DIFFERENCE, allowedDifference);
            put(TIMESTAMP, timestamp);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ClockVerificationResult(byte[] serialized) throws JSONException {
        // The getLong calls below are made only to validate: a missing or non-numeric field raises
        // IllegalArgumentException naming that field, and the values are discarded.
        super(new ByteArrayInputStream(serialized));

        if (optString(TYPE) == null) {
            throw new IllegalArgumentException("Required '" + TYPE + "' parameter is not available");
        }

        if (optString(STATUS) == null) {
            throw new IllegalArgumentException("Required '" + STATUS + "' parameter is not available");
        }

        try {
            getLong(TIME_DIFFERENCE);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Required '" + TIME_DIFFERENCE + "' parameter is not available");
        }
        
        try {
            getLong(ALLOWED_DIFFERENCE);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Required '" + ALLOWED_DIFFERENCE + "' parameter is not available");
        }

        try {
            getLong(TIMESTAMP);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Required '" + TIMESTAMP + "' parameter is not available");
        }
    }
    
    /**
     * Copies only the five known keys, dropping any others, and does not check that they are
     * present.
     */
    public ClockVerificationResult(JSONObject json) {
        super();
        try {
            put(TYPE, json.opt(TYPE));
            put(STATUS, json.opt(STATUS));
            put(TIME_DIFFERENCE, json.opt(TIME_DIFFERENCE));
            put(ALLOWED_DIFFERENCE, json.opt(ALLOWED_DIFFERENCE));
            put(TIMESTAMP, json.opt(TIMESTAMP));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Each getter reads straight from this JSON object; a missing or mistyped field raises
     * IllegalStateException.
     */
    public String getType() {
        try {
            return getString(TYPE);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getStatus() {
        try {
            return getString(STATUS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getTimeDifference() {
        try {
            return getLong(TIME_DIFFERENCE);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public long getAllowedDifference() {
        try {
            return getLong(ALLOWED_DIFFERENCE);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getTimestamp() {
        try {
            return getLong(TIMESTAMP);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
