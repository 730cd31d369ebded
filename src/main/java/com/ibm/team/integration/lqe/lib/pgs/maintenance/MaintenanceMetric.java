/*
 * JSON-backed record of a graph store maintenance run: overall status, preparing flag, error text,
 * start and end times, and a details array. The details array holds one entry per property set,
 * each with a status, a message and property names. Typed getters and setters wrap the JSONObject
 * accessors and turn JSONException into IllegalStateException. The byte constructor rebuilds the
 * record from stored JSON and keeps only these known keys.
 */
package com.ibm.team.integration.lqe.lib.pgs.maintenance;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class MaintenanceMetric extends JSONObject {
    private static final long serialVersionUID = 1L;

    public static final String STATUS = "status";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String ERROR = "error";
    public static final String PREPARING = "preparing";
    public static final String DETAILS = "details";
    public static final String DETAILS_PROPS = "propNames";
	public static final String DETAILS_STATUS = "status";
    public static final String DETAILS_MESSAGE = "message";

    public static final String TYPE = "pgsmaintenancestate";
    /**
     * Built from TYPE and an empty parameter map, so the key carries no parameters beyond the
     * type.
     */
    public static final String STATE_KEY = StorageKeyFactory.createStorageKey(TYPE, new LinkedHashMap<String, String>());
    /**
     * Shared instance carrying the defaults set by the no-argument constructor.
     */
    public static final MaintenanceMetric DEFAULT_STATE = new MaintenanceMetric();

    /**
     * Starts with status unknown, not preparing, an empty error, zero times and no details; a
     * JSONException here becomes IllegalArgumentException.
     */
    public MaintenanceMetric() {
        super();
        try {
            this.setStatus("unknown");
            this.setPreparing(false);
            this.setError("");
            this.setStartTime(0L);
            this.setEndTime(0L);

            JSONArray details = new JSONArray();
            this.put(DETAILS, details);

        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Copies only the known fields, filling defaults for missing ones and dropping other keys.
     * Null input or malformed JSON raises IllegalArgumentException.
     */
    public MaintenanceMetric(byte[] serialized) {
        if (serialized == null) {
            throw new IllegalArgumentException("serialized must not be null");
        }

        try {
            JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
            this.setStatus(json.optString(STATUS, "unknown"));
            this.setPreparing(json.optBoolean(PREPARING, false));
            this.setError(json.optString(ERROR, ""));
            this.setStartTime(json.optLong(START_TIME));
            this.setEndTime(json.optLong(END_TIME));
            JSONArray details = new JSONArray();
            // Each detail entry is rebuilt field by field with its own defaults; an element that
            // is not a JSON object fails through the JSONException path.
            if (json.containsKey(DETAILS)) {
                JSONArray arr = json.getJSONArray(DETAILS);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject orig = arr.getJSONObject(i);
                    JSONObject opJson = new JSONObject();
                    opJson.put(DETAILS_STATUS, orig.optString(DETAILS_STATUS, "unknown"));
                    opJson.put(DETAILS_MESSAGE, orig.optString(DETAILS_MESSAGE, ""));
                    JSONArray names = new JSONArray();
                    if (orig.containsKey(DETAILS_PROPS)) {
                        JSONArray keys = orig.getJSONArray(DETAILS_PROPS);
                        for (int j = 0; j < keys.length(); j++) {
                            names.add(keys.getString(j));
                        }
                    }
                    opJson.put(DETAILS_PROPS, names);
                    details.add(opJson);
                }
            }

            this.put(DETAILS, details);

        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Appends a failed entry; for example, properties {a, b} with error x add {status: failed,
     * message: x, propNames: [a, b]}.
     */
    public void addError(Set<String> properties, String error) {
        addDetails(properties, "failed", error);
    }

    /**
     * Appends a success entry, passing null as the message.
     */
    public void addSuccess(Set<String> properties) {
        addDetails(properties, "success", null);
    }

    public void addWarning(Set<String> properties) {
        addDetails(properties, "warnings", null);
    }

    /**
     * Returns the array stored in this object, which addDetails also appends to, so entries added
     * later show up in it.
     */
    public JSONArray getDetails() {
        try {
            return this.getJSONArray(DETAILS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getEndTime() {
        try {
            return this.optLong(END_TIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getError() {
        return this.optString(ERROR, "");
    }

    public boolean getPreparing() {
        return this.optBoolean(PREPARING, false);
    }

    /**
     * Uses getLong, unlike getEndTime, so a missing start time raises IllegalStateException; both
     * constructors set it.
     */
    public long getStartTime() {
        try {
            return this.getLong(START_TIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getStatus() {
        return this.optString(STATUS, "unknown");
    }


    public void setEndTime(long time) {
        try {
            this.put(END_TIME, time);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setError(String error) {

        try {
            this.put(ERROR, error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setPreparing(boolean preparing) {
        try {
            this.put(PREPARING, preparing);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setStartTime(long time) {
        try {
            this.put(START_TIME, time);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setStatus(String status) {
        try {
            this.put(STATUS, status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Property names follow the set's iteration order, and a null set gives an empty propNames
     * array. The entry is appended to the array stored under DETAILS, so getDetails sees it.
     */
    private void addDetails(Set<String> properties, String status, String message) {
        try {
            JSONObject opJson = new JSONObject();
            opJson.put(DETAILS_STATUS, status);
            opJson.put(DETAILS_MESSAGE, message);
            JSONArray arr = new JSONArray();
            if (properties != null) {
                for (String p : properties) {
                    arr.add(p);
                }
            }
            opJson.put(DETAILS_PROPS, arr);
            this.getJSONArray(DETAILS).add(opJson);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

    }
}
