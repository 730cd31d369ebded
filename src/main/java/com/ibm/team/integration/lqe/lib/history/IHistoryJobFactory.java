package com.ibm.team.integration.lqe.lib.history;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * An interface for creating instances of Callable used to run 
 * {@link HistoryMetricJob} s.
 * 
 *
 */
public interface IHistoryJobFactory {
	/**
	 * Creates the Callable instances which will invoke jobs.
	 * 
	 * @param advisor
	 * @param id
	 * @param executionConfig
	 * @param globalConfigId
	 */
    public List<Callable<HistoryJobHealthMetric>> createNew(
    		IHistoryAdvisor advisor, String id, IHistoryMetricExecutionConfig executionConfig, String globalConfigId);
}
