/*
 * Declares the provider's management view: dataset metrics, read plainly or read and reset in one
 * step, plus the provider name and query load figures.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.ibm.team.integration.lqe.lib.dataset.IGraphMetricsProvider;
import com.ibm.team.integration.lqe.lib.dataset.query.load.QueryLoadMetric;
import com.ibm.team.integration.lqe.lib.dataset.query.load.QueryLoadSummaryMetric;

/**
 * Metrics interface for Tdb provider.
 */
public interface ITdbMetricsMXBean extends IGraphMetricsProvider {

    @Override
    DatasetMetrics getDatasetMetrics();

    @Override
    DatasetMetrics atomicGetAndResetMetrics();

    String getProviderName();

    QueryLoadMetric getQueryLoadMetrics();

    QueryLoadSummaryMetric getLastQueryLoadSummary();

}
