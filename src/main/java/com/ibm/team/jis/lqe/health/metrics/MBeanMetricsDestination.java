/*
 * Forwards each pushed metric to registered health MBeans. There are two registries: one maps a
 * bean to metric types, the other maps it to (type, partition) pairs. push reads the metric's
 * partition param and calls processMetric on each bean whose type set contains the metric's type,
 * then on each bean whose pair set contains the matching pair. A bean registered both ways is
 * called twice. The result is false if any call returned false.
 */
package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.IHealthMetricsMBean;
import com.ibm.team.integration.lqe.lib.utils.service.IDispatcherDestination;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MBeanMetricsDestination implements IDispatcherDestination<HealthMetric> {
    /**
     * Each bean maps to the types it receives whatever the partition; registering the bean again
     * replaces its set.
     */
    private final Map<IHealthMetricsMBean, Set<HealthMetricType>> beanMap = new HashMap<>();
    /**
     * Each bean maps to the (type, partition) pairs it receives; registering the bean again
     * replaces its set.
     */
    private final Map<IHealthMetricsMBean, Set<TypePartitionTuple>> partitionBeanMap = new HashMap<>();
    
    @Override
    public boolean push(HealthMetric payload) {
        boolean success = true;
        String partition = null;
        Map<String, String> params = payload.getParams();
        
        if (params != null) {
            // Metrics with no params or no partition param get a null partition, which matches
            // only pairs registered with a null partition.
            partition = params.get("partition");
        }
        
        // Iteration does not stop at a failure, so every matching bean is still called.
        for (Map.Entry<IHealthMetricsMBean, Set<HealthMetricType>> entry: beanMap.entrySet()) {
            if (entry.getValue().contains(payload.getType())) {
                if (!entry.getKey().processMetric(payload)) {
                    success = false;
                }
            }
        }
        
        TypePartitionTuple tuple = new TypePartitionTuple(payload.getType(), partition);
        for (Map.Entry<IHealthMetricsMBean, Set<TypePartitionTuple>> entry: partitionBeanMap.entrySet()) {
            if (entry.getValue().contains(tuple)) {
                if (!entry.getKey().processMetric(payload)) {
                    success = false;
                }
            }
        }
        
        return success;
    }

    @Override
    public String getId() {
        return MBeanMetricsDestination.class.getSimpleName();
    }

    /**
     * Repeated types collapse into one entry. Calling with no types leaves the bean registered but
     * it receives nothing through this map.
     */
    public void registerMBean(IHealthMetricsMBean bean, HealthMetricType... types) {
        Set<HealthMetricType> typeSet = new HashSet<HealthMetricType>(types.length);
        for (int i = 0; i < types.length; i++) {
            typeSet.add(types[i]);
        }
        
        beanMap.put(bean, typeSet);
    }
    
    /**
     * All given types share one partition. A second call for the same bean replaces its whole set,
     * so one bean cannot collect pairs for two partitions across separate calls.
     */
    public void registerMBeanForPartition(IHealthMetricsMBean bean, String partition, HealthMetricType... types) {
        Set<TypePartitionTuple> typeSet = new HashSet<TypePartitionTuple>(types.length);
        for (int i = 0; i < types.length; i++) {
            typeSet.add(new TypePartitionTuple(types[i], partition));
        }
        
        partitionBeanMap.put(bean, typeSet);
    }

    /**
     * Set element that pairs a type with a partition. equals and hashCode both use the two fields,
     * and two null partitions count as equal.
     */
    private static class TypePartitionTuple {
        private final HealthMetricType type;
        private final String parititon;
        
        public TypePartitionTuple(HealthMetricType type, String partition) {
            this.type = type;
            this.parititon = partition;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((parititon == null) ? 0 : parititon.hashCode());
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TypePartitionTuple other = (TypePartitionTuple) obj;
            if (parititon == null) {
                if (other.parititon != null)
                    return false;
            }
            else if (!parititon.equals(other.parititon))
                return false;
            // Types are compared by reference identity, not with equals.
            if (type != other.type)
                return false;
            return true;
        }
    }
}
