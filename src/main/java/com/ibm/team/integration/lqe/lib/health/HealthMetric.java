/*
 * Carries one health metric: a required type and payload, an optional timestamp and optional
 * ordered string parameters. The shorter constructors chain to the full one with nulls, and the
 * params map is copied both when stored and when read, so callers cannot change the stored map.
 */
package com.ibm.team.integration.lqe.lib.health;

import java.util.LinkedHashMap;

/**
 * A wrapper object for a metric.
 * @see HealthMetricType
 */
public final class HealthMetric {

    final HealthMetricType _type;
    final Object _payload;
    final Long _timestamp;
    final LinkedHashMap<String, String> _params;

    public HealthMetric(final HealthMetricType type, final Object payload){
        this(type, payload, null);
    }

    public HealthMetric(final HealthMetricType type, final Object payload, final Long timestamp){
        this(type, payload, timestamp, null);
    }

    public HealthMetric(final HealthMetricType type, final Object payload, final Long timestamp, final LinkedHashMap<String, String> params){

        if(type == null) throw new IllegalArgumentException("type must not be null");
        if(payload == null) throw new IllegalArgumentException("payload must not be null");

        _type = type;
        _payload = payload;
        _timestamp = timestamp;
        // A null or empty params map is stored as null, so getParams returns null in both cases
        // rather than an empty map.
        LinkedHashMap<String, String> copy = null;
        if(params != null && params.size() > 0){
            copy = new LinkedHashMap<String, String>();
            copy.putAll(params);
        }
        _params = copy;
    }

    /**
     * Retrieves the HealthmetricType
     * @return
     */
    public HealthMetricType getType(){
        return _type;
    }

    /**
     * Retrieves the metric payload.
     * @return
     */
    public Object getPayload(){
        return _payload;
    }

    /**
     * Retrieves the metric timestamp.
     * @return
     */
    public Long getTimestamp(){
        // Null when built with the two-argument constructor or given a null timestamp.
        return _timestamp;
    }

    /**
     * Retrieves the metric parameters; e.g. container ref, data set id, etc...
     * @return
     */
    public LinkedHashMap<String, String> getParams(){
        // Each call returns a fresh copy that keeps insertion order, or null when there are no
        // params.
        if(_params != null && _params.size() > 0){
            LinkedHashMap<String, String> copy = new LinkedHashMap<String, String>();
            copy.putAll(_params);
            return copy;
        }
        return null;
    }
}
