/*
 * Builds the metrics-store key for one node's clock verification result from the clock metric type
 * and the node id, its only parameter. toString is the key, so a new instance with the same node
 * id gives the same key.
 */
package com.ibm.team.jis.lqe.health.ntp;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsKV;

import java.util.LinkedHashMap;

/**
 * Storage key of a node's last clock verification result in the metrics store. It is the key of
 * the singleton {@link HealthMetricType#clock} metric of that node, so the health metric readers
 * find the result among the clock metrics.
 */
public class ClockVerificationResultKey {

    public static final String TYPE = HealthMetricType.clock.name();

    private final String nodeId;

    /**
     * @param nodeId the node, or "%" for a pattern that matches the results of every node
     */
    public ClockVerificationResultKey(String nodeId) {
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId must not be null"); //$NON-NLS-1$
        }
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    @Override
    public String toString() {
        // Only the node id goes into the parameters, so every result of one node has the same key.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put(HealthMetricsKV.NODEID, nodeId);
        return StorageKeyFactory.createStorageKey(TYPE, params);
    }
}
