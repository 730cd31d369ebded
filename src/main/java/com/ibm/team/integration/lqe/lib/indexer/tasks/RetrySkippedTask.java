package com.ibm.team.integration.lqe.lib.indexer.tasks;

import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.indexer.metrics.RetryTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.reader.Fetcher;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;

/**
 * Fetches again the member resources that an earlier indexing skipped, and writes those that can
 * now be read to the target datasets. The skip record of each resource is cleared before it is
 * fetched; a resource that fails again is recorded as skipped again. The resources are taken
 * newest skip first, in blocks, and only those skipped before the task started.
 */
public class RetrySkippedTask extends AbstractTask implements Callable<RetryTaskHealthMetrics> {

	private static final Log _logger = LogFactory.getLog(RetrySkippedTask.class);

	private final HttpClient _httpClient;
	private final IHttpContextFactory _httpContextFactory;
	private final RunningStat _fetchStats = new RunningStat();

	private final AtomicInteger _batchDescriptorQueueSize = new AtomicInteger(IIndexerConfig.LQE_WRITE_QUEUE_SIZE.getDefaultValue());
	private final AtomicInteger _fetcherTaskQueueSize = new AtomicInteger(IIndexerConfig.LQE_PROCESS_QUEUE_SIZE.getDefaultValue());
	private final AtomicInteger _namedGraphUpdateQueueSize = new AtomicInteger(IIndexerConfig.LQE_BATCH_QUEUE_SIZE.getDefaultValue());

	private final AtomicReference<RetryTaskHealthMetrics> _metricsReference = new AtomicReference<RetryTaskHealthMetrics>();

	private volatile long _startTime;
	private volatile long _total;
	private volatile long _skipped;
	private volatile long _committed;

	public RetrySkippedTask(final ITrsDescription trsDescription, final ITrsIndexingState trsState,
			final Collection<IGraphStoreProvider> targets, final HttpClient httpClient,
			final IHttpContextFactory httpContextFactory, final ITaskController taskController) {
		super(trsDescription, trsState, targets, taskController);
		if (httpClient == null) {
			throw new IllegalArgumentException("Argument httpClient must not be null"); //$NON-NLS-1$
		}
		if (httpContextFactory == null) {
			throw new IllegalArgumentException("Argument httpContextFactory must not be null"); //$NON-NLS-1$
		}
		_httpClient = httpClient;
		_httpContextFactory = httpContextFactory;
	}

	public void setBatchDescriptorQueueSize(int queueSize) {
		_batchDescriptorQueueSize.set(queueSize);
	}

	/**
	 * The number of skipped resources read from the indexing state at a time.
	 */
	public void setFetcherTaskQueueSize(int queueSize) {
		_fetcherTaskQueueSize.set(queueSize);
	}

	/**
	 * The number of fetched resources written to the datasets together.
	 */
	public void setNamedGraphUpdateQueueSize(int queueSize) {
		_namedGraphUpdateQueueSize.set(queueSize);
	}

	/**
	 * Fetches the skipped resources again; a failure other than an abort ends the task with
	 * "failed" metrics and is rethrown.
	 */
	@Override
	public RetryTaskHealthMetrics call() throws Exception {
		_startTime = System.currentTimeMillis();
		_total = _trsState.getSkippedResourcesCount();
		try {
			final int blockSize = Math.max(1, _fetcherTaskQueueSize.get());
			final List<ITrsNamedModel> batch = new ArrayList<ITrsNamedModel>();
			long olderThan = _startTime;
			Map<String, Long> urls = _trsState.getSkippedResourcesUrls(olderThan, blockSize);
			while (!urls.isEmpty()) {
				for (Map.Entry<String, Long> entry : urls.entrySet()) {
					_taskController.checkpoint();
					retry(entry.getKey(), batch);
					olderThan = Math.min(olderThan, entry.getValue());
				}
				urls = _trsState.getSkippedResourcesUrls(olderThan, blockSize);
			}
			write(batch);
		} catch (TaskAbortedException e) {
			_metricsReference.set(getMetricsInternal("aborted", System.currentTimeMillis(), null)); //$NON-NLS-1$
			throw e;
		} catch (Exception e) {
			_logger.error("Retrying skipped resources failed for TRS " + _trsDescription.getUrl(), e); //$NON-NLS-1$
			_metricsReference.set(getMetricsInternal("failed", System.currentTimeMillis(), e.getMessage())); //$NON-NLS-1$
			throw e;
		}
		final RetryTaskHealthMetrics metrics = getMetricsInternal((_skipped > 0) ? "warnings" : "success", //$NON-NLS-1$ //$NON-NLS-2$
				System.currentTimeMillis(), null);
		_metricsReference.set(metrics);
		return metrics;
	}

	/**
	 * The final metrics once the task ended, else a snapshot of its progress.
	 */
	public RetryTaskHealthMetrics getMetrics() {
		final RetryTaskHealthMetrics metrics = _metricsReference.get();
		return (metrics != null) ? metrics : getMetricsInternal("INPROGRESS", 0, null); //$NON-NLS-1$
	}

	private void retry(String url, List<ITrsNamedModel> batch) throws Exception {
		_trsState.clearErrorsForResource(url);
		final Fetcher fetcher = new Fetcher(url, _httpClient, _httpContextFactory, _trsDescription.getUrl(),
				_trsDescription.getType(), _trsDescription.getTitle(), _trsDescription.getVersion(), _taskController,
				null, null, _fetchStats, false, _contentThresholdEnabled.get() ? _contentThresholdLength : null,
				_stringTruncationLength, _tempDirectory, _fetchedPagesThreshold.get());
		final ITrsNamedModel model;
		try {
			model = fetcher.call();
		} catch (TaskAbortedException e) {
			throw e;
		} catch (Exception e) {
			_skipped++;
			_trsState.recordIndexingError(ITrsIndexingState.ErrorType.MEMBER_SKIPPED, e, url, null);
			return;
		}
		if (model != null) {
			batch.add(model);
			if (batch.size() >= Math.max(1, _namedGraphUpdateQueueSize.get())) {
				write(batch);
			}
		}
	}

	private void write(List<ITrsNamedModel> batch) throws Exception {
		if (batch.isEmpty()) {
			return;
		}
		for (IGraphStoreProvider provider : _providers) {
			provider.updateNamedModels(new ArrayList<ITrsNamedModel>(batch), _targetsMetrics.get(provider.getProviderName()));
		}
		_committed += batch.size();
		batch.clear();
	}

	private RetryTaskHealthMetrics getMetricsInternal(String status, long endTime, String errorInfo) {
		return new RetryTaskHealthMetrics(status, _startTime, endTime, _fetchStats.getSampleSize(), _total,
				(long) _fetchStats.getMin(), (long) _fetchStats.getMean(), (long) _fetchStats.getMax(),
				(long) _fetchStats.getStandardDeviation(), _skipped, 0L, _committed, errorInfo);
	}
}
