package com.ibm.team.integration.lqe.lib.dataset;

/**
 * Interface to obtain graph metrics from the dataset.
 */
public interface IGraphMetricsProvider {

    /**
     * Gets metrics for the dataset.
     *
     * @return dataset metrics.
     */
    IGraphMetrics getDatasetMetrics();

    /**
     * Resets dataset metrics.
     */
    void resetDatasetMetrics();

    /**
     * Atomically gets and resets dataset metrics.
     *
     * @return dataset metrics.
     */
    IGraphMetrics atomicGetAndResetMetrics();

}
