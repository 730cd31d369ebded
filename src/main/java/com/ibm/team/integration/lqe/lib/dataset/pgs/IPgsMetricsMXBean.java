/*
 * Narrows the return type of both inherited IGraphMetricsProvider methods to PgsMetrics through
 * covariant overrides.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import com.ibm.team.integration.lqe.lib.dataset.IGraphMetricsProvider;

public interface IPgsMetricsMXBean extends IGraphMetricsProvider {

	@Override
	PgsMetrics getDatasetMetrics();

	@Override
	PgsMetrics atomicGetAndResetMetrics();
}
