/*
 * Supplies what history jobs and the scheduler need: metric and execution configurations, dataset,
 * graph store and Cloudant access, result dispatchers, configuration values and indexer state. The
 * scheduler reads getAllExecutionConfigs on every monitor pass and treats a null from
 * getExecutionConfig as nothing to run. Once a run finishes, it runs each config returned by
 * getFollowup.
 */
package com.ibm.team.integration.lqe.lib.history;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.history.util.ExecutionPreconditionFailedException;
import com.ibm.team.integration.lqe.lib.utils.service.ISynchronousDispatcher;

import java.util.Collection;
import java.util.Set;

/**
 * Provides resolution of configuration items required to run metric jobs,
 * 
 *
 */
public interface IHistoryAdvisor {

	public String getHistoryRootUrl();

        public IHistoryMetricConfig getMetricConfig(String id);

        public long getApplicableDateTime(String metricId);
	
	public IHistoryMetricExecutionConfig getExecutionConfig(String executionConfigId);

	public Collection<IHistoryMetricExecutionConfig> getAllExecutionConfigs();

	public IDatasetProvider getDatasetProvider(String datasetId);

	public IGraphStoreProvider getGraphStoreProvider();
	
	public ICloudantConnection getCloudantConfig(String cloudantId);
	
	public ISynchronousDispatcher<HistoryMetric> getTdbDispatcher();

	public ISynchronousDispatcher<HistoryMetric> getPgsDispatcher();
	
	public boolean shouldExecuteSparql();
	
	public boolean shouldExecuteGremlin();
	
	/**
	 * The scheduler iterates the result directly, so it must not be null.
	 */
	public Set<IHistoryMetricExecutionConfig> getFollowup(IHistoryMetricExecutionConfig executionConfig);

	public Object getConfigurationPropertyValue(String propId);
	
	public void checkPreconditionsForExecution(IHistoryMetricConfig metricConfig, IHistoryMetricExecutionConfig executionConfig) throws ExecutionPreconditionFailedException;	
	
	public boolean IsTdbIndexerRunning();
	
	public boolean isPgsIndexerRunning();
}
