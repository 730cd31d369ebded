/*
 * Adds two counters, missing and outdated resources, to the base index health metrics, storing
 * them in the inherited json object next to the base fields. Both constructors write the counters
 * into json only after the base constructor has run, and the getters read them back with a default
 * of 0. A JSON error while writing becomes an IllegalArgumentException, and one while reading
 * becomes an IllegalStateException.
 */
package com.ibm.team.integration.lqe.lib.indexer.metrics;

import java.beans.ConstructorProperties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ValidationHealthMetrics extends BaseIndexHealthMetrics
{

    public static final String MISSING_RESOURCES_COUNT = "missingResourcesCount"; //$NON-NLS-1$
    public static final String OUTDATED_RESOURCES_COUNT = "outdatedResourcesCount"; //$NON-NLS-1$

    /**
     * The names are matched to the constructor parameters by position, so their order must follow
     * the parameter list exactly for a bean decoder to rebuild the object.
     */
    @ConstructorProperties({"status", "startTime", "endTime", "fetchCount", "fetchTimeMin", "fetchTimeAvg", "fetchTimeMax", "fetchTimeStdDev", "skippedCount", "ignoredCount", "errorCount", "committed", "errorInfo",
        "totalResources", "trsFetchCount", "trsFetchTimeMin", "trsFetchTimeAvg", "trsFetchTimeMax", "trsFetchTimeStdDev", "dataSourceBusy", "queues", "ops", "missingResourcesCount", "outdatedResourcesCount"})
    public ValidationHealthMetrics(String status, long startTime, long endTime, long fetchCount, long fetchTimeMin, long fetchTimeAvg, long fetchTimeMax, long fetchTimeStdDev, long skippedCount, long ignoredCount, long errorCount, long committed, String errorInfo, long totalResources,
        long trsFetchCount, long trsFetchTimeMin, long trsFetchTimeAvg, long trsFetchTimeMax, long trsFetchTimeStdDev, boolean dataSourceBusy, String queues, String ops, long missingResources, long outdatedResources)
    {
        super(status, startTime, endTime, fetchCount, fetchTimeMin, fetchTimeAvg, fetchTimeMax, fetchTimeStdDev, skippedCount, ignoredCount, errorCount, committed, errorInfo, totalResources, trsFetchCount, trsFetchTimeMin, trsFetchTimeAvg, trsFetchTimeMax, trsFetchTimeStdDev, dataSourceBusy,
            queues, ops);

        try
        {
            // Boxing to Long keeps the counts as numeric JSON values, so optLong in the getters
            // reads them back unchanged.
            json.put(MISSING_RESOURCES_COUNT, new Long(missingResources));
            json.put(OUTDATED_RESOURCES_COUNT, new Long(outdatedResources));
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public ValidationHealthMetrics(JSONObject jsonParam)
    {
        super(jsonParam);

        try
        {
            // opt returns null instead of throwing when jsonParam lacks a key, so a partial source
            // object still constructs.
            json.put(MISSING_RESOURCES_COUNT, jsonParam.opt(MISSING_RESOURCES_COUNT));
            json.put(OUTDATED_RESOURCES_COUNT, jsonParam.opt(OUTDATED_RESOURCES_COUNT));
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public long getMissingResourcesCount()
    {
        try
        {
            // optLong yields 0 when the key is absent, for example when the source JSONObject
            // carried no missingResourcesCount.
            return json.optLong(MISSING_RESOURCES_COUNT, 0);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public long getOutdatedResourcesCount()
    {
        try
        {
            return json.optLong(OUTDATED_RESOURCES_COUNT, 0);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

}
