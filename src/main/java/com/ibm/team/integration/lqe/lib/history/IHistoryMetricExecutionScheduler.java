/*
 * Lets callers run an execution configuration now, or cancel its jobs.
 */
package com.ibm.team.integration.lqe.lib.history;

public interface IHistoryMetricExecutionScheduler {

	public void scheduleNow(String executionConfigId);

	public void cancelExecution(String executionConfigId,
			boolean mayInterruptIfRunning);

}
