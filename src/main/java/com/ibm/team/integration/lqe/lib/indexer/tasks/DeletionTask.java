/*
 * Removes every named graph that a tracked resource set put into the graph stores. It queries each
 * query-capable provider for up to a limit of graph names tagged with the set's URL and turns each
 * name into a delete update. Updates are grouped into batches on a bounded queue that one
 * BatchWriter drains concurrently. The query has no offset, so before each new round the task
 * waits until the previous round's last batch is processed, letting the next query return graphs
 * not yet deleted. A provider is done when its query returns no rows, after which its
 * configuration data may be removed. Progress is published as REMOVE metrics, and every failure
 * runs cleanOnError, records a blocking error and rethrows.
 */
package com.ibm.team.integration.lqe.lib.indexer.tasks;

import com.hp.hpl.jena.query.QueryCancelledException;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.ITdbQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;
import com.ibm.team.integration.lqe.lib.dataset.TaskMetrics;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryExchange;
import com.ibm.team.integration.lqe.lib.indexer.ILatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.indexer.LatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.common.EndableArrayBlockingQueue;
import com.ibm.team.integration.lqe.lib.indexer.common.IndexerConstants;
import com.ibm.team.integration.lqe.lib.indexer.metrics.DeletionTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.indexer.writer.BatchDescriptor;
import com.ibm.team.integration.lqe.lib.indexer.writer.BatchWriter;
import com.ibm.team.integration.lqe.lib.indexer.writer.BatchWriterUtils;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DeletionTask extends AbstractDeletionTask implements Callable<DeletionTaskHealthMetrics> {
    static final AtomicInteger _id = new AtomicInteger(0);
    private static final Log _logger = LogFactory.getLog(DeletionTask.class);

    /**
     * Writer, executor, future and queue are created fresh in call and stay null before then,
     * which is why getWriterCount and clearWriterQueue test for null.
     */
    protected BatchWriter _writer;
    protected Future<Void> _writerFuture;
    protected ThreadPoolExecutor _writerExecutor;
    protected EndableArrayBlockingQueue<BatchDescriptor> _writerQueue;

    // %param1: trsobject uri, %param2: max number of records
    private final static String SPARQL = "SELECT DISTINCT ?g WHERE {GRAPH ?g {?s <http://jazz.net/ns/trs#TrackedResourceSetProvider> <%s>}} LIMIT %d";

    /**
     * Built once per call from the set's URL and the current query limit, then reused for every
     * provider and every round.
     */
    protected String _sparql;

    /**
     * DeletionTask constructor
     * 
     * @param trsDescription
     * @param trsState
     * @param providers
     * @param taskController
     */
    public DeletionTask(ITrsDescription trsDescription, ITrsIndexingState trsState,
            Collection<IGraphStoreProvider> providers, ITaskController taskController) {
        super(trsDescription, trsState, providers, taskController);
    }

    /**
     * prepares the Sparql query to get the list of resources (graph uris) which needs to be deleted.
     * 
     * @return prepared query
     */
    protected String prepareSparql() {
        // With a limit of 500, the query selects up to 500 distinct graph names holding a triple
        // whose TrackedResourceSetProvider object is this set's URL; the limit is read at each
        // call.
        return String.format(SPARQL, this._trsDescription.getUrl(), this._queryLimit.get());
    }

    /**
     * @return DeletionTaskHealthMetrics
     */
    @Override
    public DeletionTaskHealthMetrics call() throws Exception {
        // The whole body is inside one try so that any failure, including one during writer setup,
        // reaches the cleanup and error-recording catch blocks.
        try {

            // record start Time!!
            this._startTime.set(System.currentTimeMillis());

            _logger.info(MessageFormat.format(Messages.getServerString("DeletionTask.start"),
                    this._trsDescription.getUrl()));
            // check for task control set by #abort
            this._taskController.checkpoint();

            // Publishes an initial REMOVE metric before any work, then again at the start of every
            // query round.
            this._trsState
                    .setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, getMetrics()));

            if (shouldClearErrors()) {
                // Clean errors
                this._trsState.clearIndexingErrors();
            }

            // initialize writer as batch writer
            this._writerQueue = new EndableArrayBlockingQueue<BatchDescriptor>(_batchDescriptorQueueSize.get());
            this._writer = new BatchWriter(this._writerQueue, this._providers,
                    this._targetsMetrics, this._taskController);
            this._writerExecutor = ThreadUtil.createThreadPoolExecutor(
                    new StringBuilder(BatchWriter.class.getSimpleName()).append("[")
                            .append(this._trsDescription.getLabel()).append("]").toString(),
                    1, false);
            // The writer runs concurrently with the query loop and consumes _writerQueue until
            // markEnd is called after all providers are handled.
            this._writerFuture = this._writerExecutor.submit(this._writer);

            this._sparql = this.prepareSparql();
            BatchDescriptor lastBatch = null;
            List<ITrsNamedModel> updates = new ArrayList<ITrsNamedModel>();
            // Adding one keeps the modulus nonzero when the setting is 0; a setting of 4 gives a
            // period of 5, so the metric is republished after every fifth full batch.
            final int updateStatusBatchPeriod = _batchesBetweenStatusWrites.get() + 1; // don't divide by 0
            int batches = 0;

            // for each storage provider, cleanup the corresponding trsobject configuration
            for (IGraphStoreProvider provider : this._providers) {
                // Providers that are not ITdbQueryProvider leave qp null, so the round loop is
                // skipped and only the configuration step below applies to them.
                ITdbQueryProvider qp = null;

                // query provider used to identify resources
                if (provider instanceof ITdbQueryProvider) {
                    qp = (ITdbQueryProvider) provider;
                }

                // Only a label for the debug message, used when the provider is not an
                // IDatasetProvider.
                String name = "pgs"; //$NON-NLS-1$
                if (provider instanceof IDatasetProvider) {
                    name = ((IDatasetProvider) provider).getProviderName();
                }

                // qp never changes inside, so the loop ends only by the break on an empty result
                // or by an exception.
                while (qp != null) {
                    // check for task control set by #abort
                    this._taskController.checkpoint();
                    this._trsState.setLatestTaskMetric(
                            new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, getMetrics()));

                    // wait for last batch to complete - needed for next query batch
                    if (lastBatch != null) {
                        // Polls every SLEEP_TIME_SHORT, rechecking abort and running checkAlive on
                        // the writer future between polls.
                        while (!lastBatch.isProcessed()) {
                            this._taskController.checkpoint(); // check for task control set by #abort
                            checkAlive(this._writerFuture);
                            Thread.sleep(IndexerConstants.SLEEP_TIME_SHORT);
                        }
                    }

                    // Reset each round; only a QueryProviderException caused by
                    // QueryCancelledException is retried, so with a setting of 2 the query runs at
                    // most three times, and any other cause is rethrown at once.
                    int retries = this._queryRetries.get();
                    QueryExchange result = null;
                    while (result == null) {
                        try {
                            result = qp.runQuery(this._sparql, IndexerConstants.INTERNAL_USER, this._queryTimeout.get());
                        } catch (QueryProviderException e) {
                            if (retries > 0 && e.getCause() instanceof QueryCancelledException) {
                                --retries;
                                continue;
                            }
                            throw e;
                        }
                    }
                    try {
                        ResultSet rs = result.getResultSet();
                        // An empty result means no graphs for this set remain in the provider;
                        // break leaves the round loop and the finally still closes the result.
                        if (!rs.hasNext()) {
                            break;
                        }

                        int count = 0;
                        while (rs.hasNext()) {
                            this._taskController.checkpoint(); // check for task control set by #abort
                            checkAlive(this._writerFuture);
                            QuerySolution sol = rs.next();
                            // Rows whose ?g is unbound or not a resource are skipped and not
                            // counted.
                            RDFNode node = sol.get("g"); //$NON-NLS-1$
                            if (node != null && node.isResource()) {
                                ++count;
                                String graph = node.asResource().getURI().toString();
                                ITrsNamedModel modelUpdate = new NamedModelBuilder(graph).delete();

                                updates.add(modelUpdate);

                                // Batches are cut at exactly _batchSize; with a batch size of 100
                                // and 250 rows, two batches of 100 are queued here and 50 are left
                                // for the flush after the rows.
                                if (updates.size() == this._batchSize.get()) {
                                    // write as batch / wait for completion in next loop
                                    lastBatch = BatchWriterUtils.writeAsBatch(updates, this._writerQueue,
                                            this._taskController);
                                    updates = new ArrayList<ITrsNamedModel>();
                                    ++batches;
                                    if (batches % updateStatusBatchPeriod == 0) {
                                        this._trsState.setLatestTaskMetric(
                                                new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, getMetrics()));
                                    }
                                }
                            }
                        }

                        if (_logger.isDebugEnabled()) {
                            _logger.debug(
                                    MessageFormat.format("Found {0} resources to delete from {1}.", count, name)); //$NON-NLS-1$
                        }

                        // The rest of this round goes out as its own batch and becomes lastBatch,
                        // which the next round waits on before it queries again.
                        if (updates.size() > 0) {
                            // write as batch - no need to wait for completion, reader will wait for previous
                            lastBatch = BatchWriterUtils.writeAsBatch(updates, this._writerQueue,
                                    this._taskController);
                            updates = new ArrayList<ITrsNamedModel>();
                        }
                        checkAlive(this._writerFuture);
                    } finally {
                        result.close();
                    }
                }

                // Runs after the provider's graphs are handled, also for dataset providers that
                // cannot be queried, and is skipped when shouldClearConfigurations returns false.
                if (provider instanceof IDatasetProvider) {
                    // remove trs configuration data from the provider
                    if (shouldClearConfigurations()) {
                        ((IDatasetProvider) provider).removeTrsConfigurationData(this._trsDescription.getUrl());
                    }
                }
            }

            // wait for last batch to complete
            if (lastBatch != null) {
                // Final wait for the last queued batch, alternating checkAlive with
                // waitForCompletion.
                while (!lastBatch.isProcessed()) {
                    checkAlive(this._writerFuture);
                    waitForCompletion();
                }
            }

            // mark end
            this._writerQueue.markEnd();

            // wait for all updates to complete
            while (!this._writerFuture.isDone()) {
                // After markEnd the writer drains what is left and finishes; this waits until its
                // future is done.
                waitForCompletion();
            }
            // get() rethrows a writer failure wrapped in ExecutionException, so it reaches the
            // catch blocks instead of being reported as success.
            this._writerFuture.get();
            BatchWriterUtils.shutdownBatchWriter(_writerExecutor, _writerFuture);

            // USE AS FREQUENTLY AS POSSIBLE THE SAME TIME FOR A TASK TIME
            long endTime = System.currentTimeMillis();

            DeletionTaskHealthMetrics metrics = getMetricsInternal("success", endTime, null); //$NON-NLS-1$

            // Logs the URL, the writer's processed model count, the elapsed milliseconds and a
            // formatted form of the same span.
            _logger.info(MessageFormat.format(Messages.getServerString("DeletionTask.finish"), //$NON-NLS-1$
                    this._trsDescription.getUrl(), this._writer.getProcessedModelCount(),
                    metrics.getEndTime() - metrics.getStartTime(),
                    TimeDiff.computeDiff(metrics.getStartTime(), metrics.getEndTime())));

            _metricsReference.set(metrics);

            this._trsState
                    .setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, metrics));

            // Process execution times
            for (Map.Entry<String, TaskMetrics> e : _targetsMetrics.entrySet()) {
                // Each target's TaskMetrics goes into the result under "TaskMetrics" plus its map
                // key; a JSON failure for one target is logged and the other targets are still
                // added.
                final String name = new StringBuilder(TaskMetrics.class.getSimpleName()).append(e.getKey())
                        .toString();

                try {
                    final JSONObject json = e.getValue().toJson();

                    if (_logger.isDebugEnabled()) {
                        _logger.debug(name);
                        _logger.debug(json.toString(true));
                    }

                    metrics.put(name, json);
                } catch (JSONException ex) {
                    _logger.error("", ex); //$NON-NLS-1$
                }
            }

            return metrics;
        } catch (TaskAbortedException e) {
            // Aborts are caught before the general Exception handler so they log the abort
            // message; all three handlers do the same cleanup and error recording.
            _logger.error(MessageFormat.format(Messages.getServerString("DeletionTask.error.abortRequested"), //$NON-NLS-1$
                    this._trsDescription.getUrl()), e);
            cleanOnError();
            setDeleteBlockingError(e);
            throw e;
        } catch (Exception e) {
            _logger.error(MessageFormat.format(Messages.getServerString("DeletionTask.error.fatalError"), //$NON-NLS-1$
                    this._trsDescription.getUrl()), e);
            cleanOnError();
            setDeleteBlockingError(e);
            throw e;
        } catch (Throwable th) {
            _logger.error(MessageFormat.format(Messages.getServerString("DeletionTask.error.fatalError"), //$NON-NLS-1$
                    this._trsDescription.getUrl()), th);
            cleanOnError();
            setDeleteBlockingError(th);
            // A Throwable that is not an Exception, such as an Error, is wrapped because call
            // declares only Exception.
            throw new Exception(th);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.integration.lqe.lib.indexer.tasks.AbstractDeletionTask#getWriterCount()
     */
    @Override
    protected int getWriterCount() {
        // Reports 0 while no writer exists, such as when call has not run yet or failed before
        // setup.
        return this._writer == null ? 0 : this._writer.getProcessedModelCount();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.integration.lqe.lib.indexer.tasks.AbstractDeletionTask#clearWriterQueue()
     */
    @Override
    protected void clearWriterQueue() {
        if (this._writerQueue != null) {
            this._writerQueue.clear();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.integration.lqe.lib.indexer.tasks.AbstractDeletionTask#shutdownWriter()
     */
    @Override
    protected void shutdownWriter() {
        BatchWriterUtils.shutdownBatchWriter(_writerExecutor, _writerFuture);
    }

    /**
     * should clear indexing errors when the task starts?
     * 
     * @return true iff errors need to be cleared
     */
    protected boolean shouldClearErrors() {
        // Always true here, so errors recorded earlier are cleared when the task starts; a
        // subclass can return false to keep them.
        return true;
    }

    /**
     * should clear trs configurations of each provider?
     * 
     * @return true iff configurations need to be cleared
     */
    protected boolean shouldClearConfigurations() {
        // Always true here, so each dataset provider loses this set's configuration data once its
        // graphs are handled.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.integration.lqe.lib.indexer.tasks.AbstractDeletionTask#getLogger()
     */
    @Override
    protected Log getLogger() {
        return DeletionTask._logger;
    }
}
