/*
 * Feed servlet whose health reporting is limited to a fixed set of seven metric types, built once
 * in a static initializer.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;

import java.util.HashSet;
import java.util.Set;

public final class IndexerFeedServlet extends FeedServlet {

    private static final long serialVersionUID = 633357533774781225L;

        /**
         * A single public mutable set shared by every instance; changes to it affect every
         * servlet.
         */
        public static final Set<HealthMetricType> ENABLED_METRICS = new HashSet<HealthMetricType>();
        static {
                ENABLED_METRICS.add(HealthMetricType.changelog);
        ENABLED_METRICS.add(HealthMetricType.initialindex);
        ENABLED_METRICS.add(HealthMetricType.reindex);
        ENABLED_METRICS.add(HealthMetricType.remove);
        ENABLED_METRICS.add(HealthMetricType.clean);        
        ENABLED_METRICS.add(HealthMetricType.retrytask);
        ENABLED_METRICS.add(HealthMetricType.validation);
        }
        
        @Override
        protected Set<HealthMetricType> getEnabledMetrics() {
                // Returns the shared set itself, not a copy.
                return ENABLED_METRICS;
        }

}
