/*
 * Feed servlet limited to the PGS maintenance health metric. It returns the single-entry static
 * set ENABLED_METRICS from getEnabledMetrics.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;

import java.util.HashSet;
import java.util.Set;

public final class PgsMaintenanceFeedServlet extends FeedServlet{
    private static final long serialVersionUID = 633357533774781225L;
    public static final Set<HealthMetricType> ENABLED_METRICS = new HashSet<>();
    static {
        ENABLED_METRICS.add(HealthMetricType.pgsMaintenance);
    }
    
    @Override
    protected Set<HealthMetricType> getEnabledMetrics() {
        return ENABLED_METRICS;
    }

}
