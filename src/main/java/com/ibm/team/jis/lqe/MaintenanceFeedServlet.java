/*
 * Feed servlet that reports only maintenance-related health metrics through getEnabledMetrics.
 * These are backup, compaction, restore, diagnostic, and the load, disk, rogue, clock and query
 * event types. The set is filled once in a static initializer.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;

import java.util.HashSet;
import java.util.Set;

public final class MaintenanceFeedServlet extends FeedServlet {
    private static final long serialVersionUID = 633357533774781225L;
    /**
     * getEnabledMetrics returns this same instance, so any change made through the public field is
     * seen by every caller.
     */
    public static final Set<HealthMetricType> ENABLED_METRICS = new HashSet<HealthMetricType>();
    
    static {
        ENABLED_METRICS.add(HealthMetricType.backup);
        ENABLED_METRICS.add(HealthMetricType.compaction);
        ENABLED_METRICS.add(HealthMetricType.restore);
        ENABLED_METRICS.add(HealthMetricType.diagnostic);
        ENABLED_METRICS.add(HealthMetricType.loadEvt);
        ENABLED_METRICS.add(HealthMetricType.diskEvt);
        ENABLED_METRICS.add(HealthMetricType.rogueEvt);
        ENABLED_METRICS.add(HealthMetricType.clockEvt);
        ENABLED_METRICS.add(HealthMetricType.queryEvt);
    }
    
    @Override
    protected Set<HealthMetricType> getEnabledMetrics() {
        return ENABLED_METRICS;
    }
}
