package com.ibm.team.integration.lqe.lib.health;

/**
 * IHealthMetricsMBean
 */
public interface IHealthMetricsMBean {

    /**
     * Process the specified health metric.
     *
     * @param metric health metric to record.
     * @return true when healthContribution is added or updated; otherwise, false.
     */
    public boolean processMetric(HealthMetric metric);

}
