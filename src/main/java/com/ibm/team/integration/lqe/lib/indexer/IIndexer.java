/*
 * Extends IBackgroundService with indexer controls: per-id pause and resume, dataset targets keyed
 * by id, shutdown and activity queries, and tuning setters. The setter names match property keys
 * declared in IIndexerConfig, such as setBatchSize and lqe.batchSize.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.utils.service.IBackgroundService;

import java.util.Collection;

/**
 * A facade for the Indexer.
 */

public interface IIndexer extends IBackgroundService {

	public void shutdownGracefully();

	public boolean isTerminating();

	/**
	 * pause and resume declare the unchecked IllegalStateException, so the compiler will not make
	 * callers handle it.
	 */
	public void pause(String id) throws IllegalStateException;

	public boolean isPaused(String id);

	public void resume(String id) throws IllegalStateException;

	/**
	 * Targets are added and removed by id, and getTargets returns those ids. getTarget takes no id
	 * and returns one IGraphStoreProvider.
	 */
	public void addTarget(final String id, IDatasetProvider datasetProvider);

	public void removeTarget(final String id);

	public Collection<String> getTargets();

	public IGraphStoreProvider getTarget();

	/**
	 * Start the indexer
	 */
	void start();

	/**
	 * Sets the batch size for deletion tasks and indexing
	 * 
	 * @param size
	 *            the number of resources to be processed for a given batch
	 */
	void setBatchSize(int size);

	/**
	 * These setters declare no range. IIndexerConfig gives defaults for the matching keys, for
	 * example 25 for lqe.batchDescriptorQueueSize.
	 */
	void setBatchDescriptorQueueSize(int size);

	void setDeletionTaskQueryTimeout(int timeout);

	void setDeletionTaskQueryLimit(int limit);

	void setDeletionTaskQueryRetries(int retries);

	void setFetcherTaskQueueSize(int size);

	void setNamedGraphUpdateQueueSize(int size);

	void setUseDynamicThreadCount(boolean value);

	void setUseFetcherStrictSyntax(boolean value);

	void setBatchesBetweenStatusWrites(int batches);

	void setContentThresholdEnabled(boolean enabled);

	void setContentThresholdLength(int thresholdlength);

	void setStringTruncationLength(int truncationLength);

	void setMaxTrsDownloadFiles(int maxFiles);

	void setFetchedPagesThreshold(int fetchedThreshold);

	void setMaxPreviousChangeEntries(int maxPrevChangelogEntries);

	boolean hasPausedActivity();

	boolean isIndexing();

}
