/*
 * Deletes every named graph that a property-graph store holds for one TRS, then returns health
 * metrics for the run. call() starts one Writer thread that reads from a bounded queue. For each
 * provider it runs a Gremlin query for a page of graph names and queues a deletion update for each
 * name. It waits for the queue to drain before querying again, and stops when the query returns
 * nothing. Afterwards it ends the queue, waits for the writer and stores the final metrics; any
 * failure runs cleanOnError and records a delete-blocking error before rethrowing.
 */
package com.ibm.team.integration.lqe.lib.indexer.tasks;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.IPgsGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.TaskMetrics;
import com.ibm.team.integration.lqe.lib.indexer.ILatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.indexer.LatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.common.EndableArrayBlockingQueue;
import com.ibm.team.integration.lqe.lib.indexer.metrics.DeletionTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.indexer.writer.BatchWriterUtils;
import com.ibm.team.integration.lqe.lib.indexer.writer.IWriter;
import com.ibm.team.integration.lqe.lib.indexer.writer.Writer;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.model.NamedModelBuilder;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.TimeDiff;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Runs as a Callable; subclasses can override prepareGremlin and the two shouldClear hooks to
 * change what is queried and what is reset before deletion.
 */
public class PgsDeletionTask extends AbstractDeletionTask implements Callable<DeletionTaskHealthMetrics> {
	final static AtomicInteger _id = new AtomicInteger(0);
	private static final Log _logger = LogFactory.getLog(PgsDeletionTask.class);

	private List<IWriter> _writers;
	private List<Future<?>> _writerFutures;
	private ThreadPoolExecutor _writerExecutor;
	/**
	 * Bounded queue shared by call(), which produces updates, and the writer thread, which
	 * consumes them; its capacity comes from _namedGraphUpdateQueueSize when call() starts.
	 */
	private EndableArrayBlockingQueue<ITrsNamedModel> _writerQueue;

	/**
	 * The %s takes the TRS URL and the %d takes the page size. Because matching vertices disappear
	 * as their graphs are deleted, running the same query again yields the next page, until it
	 * returns an empty list.
	 */
	private static final String GREMLIN = "g.V().has(\"http://jazz.net/ns/trs#TrackedResourceSetProvider.string\", \"%s\").limit(%d).values(\"graph\");";
	private String _gremlin;

	public PgsDeletionTask(ITrsDescription trsDescription, ITrsIndexingState trsState,
			Collection<IGraphStoreProvider> providers, ITaskController taskController) {
		super(trsDescription, trsState, providers, taskController);
	}

	protected String prepareGremlin() {
		// selects up to the query limit of graph names belonging to this TRS
		return String.format(GREMLIN, _trsDescription.getUrl(), _queryLimit.get());
	}

	/**
	 * Delete
	 */
	@Override
	public DeletionTaskHealthMetrics call() throws Exception {
		try {
			_startTime.set(System.currentTimeMillis());
			_logger.info(MessageFormat.format(Messages.getServerString("DeletionTask.start"), _trsDescription.getUrl())); //$NON-NLS-1$

			_taskController.checkpoint();

			// update the latest task metrics
			_trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, getMetrics()));
			// clear the persisted trs indexing error state
			if (shouldClearErrors()) {
				_trsState.clearIndexingErrors();
			}
			// spawn the writers
			final int writeCount = 1;
			_writerQueue = new EndableArrayBlockingQueue<>(_namedGraphUpdateQueueSize.get());
			_writerExecutor = ThreadUtil
					.createThreadPoolExecutor(
							new StringBuilder(Writer.class.getSimpleName()).append("[").append(_trsDescription.getLabel())
									.append("]").toString(),
							writeCount, false);

			_writerFutures = new ArrayList<Future<?>>(writeCount);
			_writers = new ArrayList<IWriter>(writeCount);
			for (int i = 0; i < writeCount; i++) {
				Writer writer = new Writer(_writerQueue, _providers, _targetsMetrics, _taskController);
				_writers.add(writer);
				_writerFutures.add(_writerExecutor.submit(writer));
			}

			// The query string is built once, so the limit in effect at this point applies to
			// every page in this run.
			_gremlin = prepareGremlin();
			for (IGraphStoreProvider provider : _providers) {
				if (provider instanceof IDatasetProvider) {
					if (shouldClearConfigurations()) {
						((IDatasetProvider) provider).removeTrsConfigurationData(_trsDescription.getUrl());
					}
				}
				// delete the graphs of this TRS one query page at a time
				IPgsGraphStoreProvider gp = null;
				if (provider instanceof IPgsGraphStoreProvider) {
					gp = (IPgsGraphStoreProvider) provider;
				}

				// gp stays null for providers that are not IPgsGraphStoreProvider, so those
				// providers only get their configuration data removed; the loop is left only
				// through the break on an empty result or an exception.
				while (gp != null) {
					_taskController.checkpoint();

					// update the latest task metrics
					_trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, getMetrics()));

					// wait for the queue to become empty
					while (!_writerQueue.isEmpty()) {
						// Draining the queue first keeps the next page query from being issued
						// while earlier deletions are still queued. Each 100 ms pass also checks
						// for an abort and checks the writer futures.
						_taskController.checkpoint();
						checkAlive(_writerFutures);
						Thread.sleep(100);
					}

					List<String> result = null;

					final long start = System.currentTimeMillis();
					result = gp.getQueryProvider().internalEval(_gremlin);
					// An empty page means this provider has no graphs left for the TRS; the timing
					// below is logged only for non-empty pages.
					if (result.isEmpty()) {
						break;
					}
					final long stop = System.currentTimeMillis();
					_logger.trace("Deletion gremlin exe time: " + TimeDiff.computeDiff(start, stop));
					for (String graph : result) {
						_taskController.checkpoint();
						checkAlive(_writerFutures);
						ITrsNamedModel modelUpdate = new NamedModelBuilder(graph).delete();

						// try this until we've successfully put the update in
						// the queue
						do {
							// Retrying with a 2-second timeout and a checkpoint between tries lets
							// an abort interrupt a wait on a full queue.
							_taskController.checkpoint();
						} while (!_writerQueue.offer(modelUpdate, 2, TimeUnit.SECONDS));
					}
					// update the latest task metrics
					_trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, getMetrics()));
				}
			}
			// markEnd tells the writer that no more updates will arrive, so its future can
			// complete once the queue is consumed.
			checkAlive(_writerFutures);
			// purge leftovers
			_writerQueue.markEnd();
			for (Future<?> writerFuture : _writerFutures) {
				while (!writerFuture.isDone()) {
					waitForCompletion();
				}
				// get() rethrows a writer failure as an ExecutionException, which the generic
				// Exception handler below turns into a delete-blocking error.
				writerFuture.get();
			}
			// shutdown the writer as we are finished
			BatchWriterUtils.shutdownBatchWriter(_writerExecutor, null);
			final long endTime = System.currentTimeMillis();
			final DeletionTaskHealthMetrics metrics = getMetricsInternal("success",
					endTime, null);
			_logger.info(MessageFormat.format(Messages.getServerString("DeletionTask.finish"), _trsDescription.getUrl(), //$NON-NLS-1$
					getWriterCount(), metrics.getEndTime() - metrics.getStartTime(),
					TimeDiff.computeDiff(metrics.getStartTime(), metrics.getEndTime())));

			// store the final metrics and set them as the latest task metric
			_metricsReference.set(metrics);
			_trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, metrics));

			// Each target's metrics are attached under the key "TaskMetrics" plus the target name.
			// A JSON failure is logged and that entry is skipped, without failing the task.
			for (Map.Entry<String, TaskMetrics> e : _targetsMetrics.entrySet()) {
				String name = new StringBuilder(TaskMetrics.class.getSimpleName()).append(e.getKey()).toString();
				try {
					JSONObject json = e.getValue().toJson();
					if (_logger.isDebugEnabled()) {
						_logger.debug(name);
						_logger.debug(json.toString(true));
					}
					metrics.put(name, json);
				} catch (JSONException ex) {
					_logger.error("", ex);
				}
			}

			return metrics;
		} catch (TaskAbortedException e) {
			_logger.error(
					MessageFormat.format(Messages.getServerString("DeletionTask.error.abortRequested"), //$NON-NLS-1$
							_trsDescription.getUrl()),
					e);
			cleanOnError();
			setDeleteBlockingError(e);
			throw e;
		} catch (Exception e) {
			_logger.error(
					MessageFormat.format(Messages.getServerString("DeletionTask.error.fatalError"), //$NON-NLS-1$
							_trsDescription.getUrl()),
					e);
			cleanOnError();

			// fatal error, notify the state tracker
			setDeleteBlockingError(e);
			throw e;
		} catch (Throwable th) {
			_logger.error(
					MessageFormat.format(Messages.getServerString("DeletionTask.error.fatalError"), //$NON-NLS-1$
							_trsDescription.getUrl()),
					th);

			cleanOnError();

			// fatal error, notify the state tracker
			setDeleteBlockingError(th);
			// A non-Exception Throwable is wrapped because call() may only throw Exception.
			throw new Exception(th);
		}
	}

	@Override
	protected int getWriterCount() {
		// Returns 0 if call() failed before the writers were created; otherwise it sums the models
		// processed by all writers.
		if (_writers == null) {
			return 0;
		}
		int count = 0;
		for (IWriter writer : _writers) {
			count += writer.getProcessedModelCount();
		}

		return count;
	}

	@Override
	protected void clearWriterQueue() {
		if (_writerQueue != null) {
			_writerQueue.clear();
		}
	}

	@Override
	protected void shutdownWriter() {
		BatchWriterUtils.shutdownBatchWriter(_writerExecutor, null);
	}

	/**
	 * Default hook: the persisted TRS indexing errors are cleared before deletion starts.
	 */
	protected boolean shouldClearErrors() {
		return true;
	}

	/**
	 * Default hook: configuration data is removed from each IDatasetProvider before its graphs are
	 * deleted.
	 */
	protected boolean shouldClearConfigurations() {
		return true;
	}

	@Override
	protected Log getLogger() {
		return _logger;
	}
}
