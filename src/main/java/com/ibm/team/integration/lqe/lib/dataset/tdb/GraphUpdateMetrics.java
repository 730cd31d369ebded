/*
 * Packs an end time, four counts and a TDB transaction snapshot into the JSON object inherited
 * from JSONMetric under the public key constants. Only the end time, graph updates and graph count
 * have typed getters; the other values are only in the JSON.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import org.apache.wink.json4j.JSONException;

public class GraphUpdateMetrics extends JSONMetric {

    public static final String END_TIME = "endTime";

    public static final String GRAPH_UPDATES = "graphUpdates";

    public static final String GRAPH_COUNT = "graphCount";

    public static final String QUERY_COUNT = "queryCount";

    public static final String QUERY_FAILURE_COUNT = "queryFailureCount";

    public static final String TXN_STATE = "txnState";

    /**
     * Each long is boxed before it goes into the JSON. A JSONException from put is rethrown as
     * IllegalArgumentException, so a built object has every key set.
     */
    public GraphUpdateMetrics(long endTime, long graphUpdates, long graphCount, long queryCount, long queryFailureCount, TdbTxnState txnState) {
        try {
            json.put(END_TIME, new Long(endTime));
            json.put(GRAPH_UPDATES, new Long(graphUpdates));
            json.put(GRAPH_COUNT, new Long(graphCount));
            json.put(QUERY_COUNT, new Long(queryCount));
            json.put(QUERY_FAILURE_COUNT, new Long(queryFailureCount));
            // JSONUtil.toObject returns null for a null txnState, so null is what gets stored
            // under txnState.
            json.put(TXN_STATE, JSONUtil.toObject(txnState));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Getters read the stored value back as a long and turn a JSONException into
     * IllegalStateException, because a missing or unreadable value is a bad object state, not bad
     * caller input.
     */
    public long getEndTime() {
        try {
            return json.getLong(END_TIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getGraphUpdates() {
        try {
            return json.getLong(GRAPH_UPDATES);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getGraphCount() {
        try {
            return json.getLong(GRAPH_COUNT);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

}
