package com.ibm.team.integration.lqe.lib.indexer.metrics;

/**
 * MXBean to expose interface for health metrics for a specific data source
 *
 */
public interface IIndexingAgentHealthMetricsMXBean {
	/**
	 * Returns metrics for the Initial index operation.  The metrics are a complex type.
	 * @return metrics for the initial index operation.  If no metrics, null is returned
	 */
	InitialIndexHealthMetrics getInitialIndexMetrics();
	/**
	 * Returns metrics for the validation operation.  The metrics are a complex type.
	 * @return metrics for the validation operation.  If no metrics, null is returned
	 */
	ValidationOpHealthMetrics getValidationMetrics();
	/**
	 * Returns metrics for the remove operation.  The metrics are a complex type.
	 * @return metrics for the remove operation.  If no metrics, null is returned
	 */
	DeletionTaskHealthMetrics getRemoveMetrics();
	/**
	 * Returns metrics for the change log operation.  The metrics are a complex type.
	 * @return metrics for the change log operation.  If no metrics, null is returned
	 */
	ChangeLogTaskHealthMetrics getChangeLogMetrics();
	
	/**
	 * Returns metrics for the last change log operation.  The metrics are a complex type.
	 * If a successful run was performed, the metrics will contain the successful run.
	 * If a successful run was not performed, the metrics will contain the last running change log operation.
	 * @return metrics for the last change log operation.  If no metrics, null is returned
	 */
	ChangeLogTaskHealthMetrics getLastChangeLogMetrics();
	
	

	/**
	 * Returns metrics for the retry skipped task operation.  The metrics are a complex type.
	 * @return metrics for the retry skipped task operation.  If no metrics, null is returned
	 */
	RetryTaskHealthMetrics getRetrySkippedTaskMetrics();
	
}
