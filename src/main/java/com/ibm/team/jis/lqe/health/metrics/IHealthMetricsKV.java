package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;

import java.sql.Timestamp;
import java.util.LinkedHashMap;

/**
 * Defines the interface to implement to provide access to the Metrics Store.
 */
public interface IHealthMetricsKV {

    /*
     * Access Metrics by NodeId
     */

    /**
     * Retrieves the Metric that represents the specified type (including the
     * nodeId). Used for Metrics that are singletons.
     *
     * @param type
     *            - the type of the health metric, must not be null
     * @param params
     *            - a map holding name, value pairs for the param parts of the key
     *
     * @return a LinkedHashMap holding the Metric represented by the Type and
     *         params.
     */
    public LinkedHashMap <String, Object> getMetrics(HealthMetricType type, LinkedHashMap <String, String> params);

    /**
     * Retrieves the most recent set of Metrics for the specified Node in the
     * specified range based on a resultLimit.
     *
     * @param type
     *            - the type of the health metric we seek
     * @param params
     *            - a map holding name, value pairs for the param parts of the key
     * @param resultLimit
     *            - a limit on the results returned from the metric search
     * @return - a map of metric keys to their serialized values representing
     *         the search result.
     *
     * @throws IllegalArgumentException
     *             if type is null
     */
    public LinkedHashMap <String, Object> getMetrics(HealthMetricType type, LinkedHashMap <String, String> params, int resultLimit);

    /**
     * Retrieves the most recent set of Metrics for the specified Node. If the
     * metric with the key newerThanMetric exists, only metrics newer than it
     * will be returned, otherwise, all metrics with the appropriate type will be
     * returned.
     *
     * @param type
     *            - the type of the health metric we seek
     * @param params
     *            - a map holding name, value pairs for the param parts of the key
     * @param newerThanMetric
     *            - the key of the metric whose timestamp indicates where to start
     *            the search.
     * @return - a map of metric keys to their serialized values representing
     *         the search result, or null if an error occurred.
     *
     * @throws IllegalArgumentException
     *             if type or newerThanMetric is null
     */
    public LinkedHashMap <String, Object> getMetrics(HealthMetricType type, LinkedHashMap <String, String> params, String newerThanMetric);

    /**
     * Retrieves the set of Metrics for the specified Node that are newer than the
     * since timestamp
     *
     * @param type
     *            - the type of the health metric we seek
     * @param params
     *            - a map holding name, value pairs for the param parts of the key
     * @param since
     *            - a timestamp indicating where to start the search.
     * @return - a map of metric keys to their serialized values representing
     *         the search result.
     *
     * @throws IllegalArgumentException
     *             if type or since is null
     */
    public LinkedHashMap <String, Object> getMetrics(HealthMetricType type, LinkedHashMap <String, String> params, Timestamp since);


    /**
     * Retrieves the set of Metrics for the specified Node that are younger than the
     * since timestamp and older than the olderThan timestamp
     *
     * @param type
     *            - the type of the health metric we seek
     * @param params
     *            - a map holding name, value pairs for the param parts of the key
     * @param since
     *            - a timestamp indicating the oldest possible value.
     * @param olderThan
     *            - a timestamp indicating the newest possible value.
     * @return - a map of metric keys to their serialized values representing
     *         the search result.
     *
     * @throws IllegalArgumentException
     *             if type or since is null
     */
    public LinkedHashMap <String, Object> getMetrics(HealthMetricType type, LinkedHashMap <String, String> params, Timestamp since, Timestamp olderThan);


    /**
     * Retrieves the set of Metrics for the specified Node that are newer than the
     * since timestamp
     *
     * @param type
     *            - the type of the health metric we seek - if null then search for
     *            anything
     * @param params
     *            - a map holding name, value pairs for the param parts of the key
     * @param since
     *            - a timestamp indicating where to start the search.
     * @return - a map of metric keys to their serialized values representing
     *         the search result.
     *
     * @throws IllegalArgumentException
     *             if since is null
     */
    public LinkedHashMap <String, Object> getMetrics(String type, LinkedHashMap <String, String> params, Timestamp since);

    /**
     * Retrieves a metric by key
     * @param key metric key
     * @return the metric with the specified key, or null if no such metric exists (or an error occurred retrieving the metric)
     */
    public Object getMetric(String key);

}
