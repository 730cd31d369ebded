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
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.DynamicLogRollFileAppender;
import com.ibm.team.integration.lqe.lib.utils.TimeDiff;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Task that removes the graphs of a TRS whose version is missing or older than the current one
 */
public class CleanupTask
	extends DeletionTask {
	final static Logger _classLogger = Logger.getLogger( CleanupTask.class );
	protected Logger _logger;
    private boolean _validation = false;

    // SELECT distinct ?g WHERE {GRAPH ?g {?s <http://jazz.net/ns/trs#TrackedResourceSetProvider> <url> . 
    //                                      OPTIONAL {?s <http://jazz.net/ns/lqe#version> ?v} . 
    //                                      FILTER(!bound(?v) || ?v < version_}} 
    //          LIMIT limit_            
	private static final String SPARQL = 
	"SELECT DISTINCT ?g WHERE {" + 
	    "GRAPH ?g {" +
	        "?s <http://jazz.net/ns/trs#TrackedResourceSetProvider> <%s> . " +
	        "OPTIONAL {?s <%s> ?v} . " +
            "FILTER(!bound(?v) || ?v < %d)" +
        "}" +
	"} " +
	"LIMIT %d";
    
    @Override
	protected String prepareSparql() {
	    // Placeholders fill in order: the TRS URL inside angle brackets, the version predicate,
	    // the TRS version and the limit. Both %d slots need integral values, or String.format
	    // throws IllegalFormatConversionException. For example, version 7 with limit 1000 selects
	    // graphs whose version is unbound or below 7, at most 1000 per query.
	    return String.format( SPARQL, _trsDescription.getUrl(), 
	            "http://jazz.net/ns/lqe#version", 
	            _trsDescription.getVersion(), 
	            _queryLimit.get());
	}
	
    // =========================================================================
    // Constructors

	/**
	 * Constructor
	 * 
	 * @param trsDescription TRS content description
	 * @param trsState TRS indexing state
	 * @param providers The dataset providers
	 * @param taskController A controller to allow pausing, aborting, etc. (must not be null)
	 */
	public CleanupTask(ITrsDescription trsDescription,
	        ITrsIndexingState trsState,
	        Collection<IGraphStoreProvider> providers,
	        ITaskController taskController) {
		super(trsDescription, trsState, providers, taskController);
		// Validation runs log to their own file under the ValidationTask logger; every other run
		// uses the class logger.
		if (this._trsState != null && this._trsState.getLatestOperation() != null
		        && (this._trsState.getLatestOperation().getType() == IOperation.OpType.VALIDATION)) {
		    String logFileName;
		    try {
		        // URL-encoding turns the TRS URL into one token without slashes or colons, usable
		        // as a file name.
		        logFileName = URLEncoder.encode(this._trsDescription.getUrl(), "UTF-8");
		    } catch (UnsupportedEncodingException e) {
		        // UTF-8 is always supported on the Java platform, so this timestamped name is only
		        // a fallback.
		        logFileName = new StringBuilder("val").append(System.currentTimeMillis()).toString(); //$NON-NLS-1$
		    }
		    _logger = new DynamicLogRollFileAppender(Logger.getLogger(ValidationTask.class), logFileName).getLogger();
		    _validation = true;
		} else {
		    _logger = _classLogger;
		}
	}

	// =========================================================================
	// Overridden methods

	   
    /**
     * We do not want to clear the indexing errors
     */
	@Override
	protected boolean shouldClearErrors() {
		return false;
	}

	/**
	 * We do not want to clear the configurations
	 */
	@Override
	protected boolean shouldClearConfigurations() {
		return false;
	}

    @Override
    public DeletionTaskHealthMetrics call()
    throws Exception {
        try {
            // The start time is set first, because every metrics snapshot below reads it.
            this._startTime.set(System.currentTimeMillis());

            _logger.info(MessageFormat.format(Messages.getServerString("DeletionTask.start"), this._trsDescription.getUrl()) ); //$NON-NLS-1$

            this._taskController.checkpoint();

            // Updates the last task metric to indicate job status is in progress; also, additional metrics can be set appropriately
            this._trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, this.getMetrics()));

            if (this.shouldClearErrors()) {
                this._trsState.clearIndexingErrors();
            }

            // The queue and writer are created on each call, so the queue size in effect when
            // call() starts is the one used.
            this._writerQueue = new EndableArrayBlockingQueue<BatchDescriptor>(this._batchDescriptorQueueSize.get());

            this._writer = new BatchWriter(this._writerQueue, this._providers, this._targetsMetrics, this._taskController);
            this._writerExecutor = ThreadUtil.createThreadPoolExecutor(BatchWriter.class.getSimpleName() + "[" + this._trsDescription.getLabel() + "]" , 1, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

            this._writerFuture = this._writerExecutor.submit(this._writer);

            // Runs a query to get the list of stale resources to remove
            this._sparql = this.prepareSparql();
            BatchDescriptor lastBatch = null;
            List<ITrsNamedModel> updates = new ArrayList<ITrsNamedModel>();
            
            //TODO Rename this field, or re-word the property.
            int updateStatusBatchPeriod = (this._batchesBetweenStatusWrites.get() + 1);
            // Worked example: with 4 batches between status writes the period is 5, so status is
            // rewritten after the 5th, 10th and later full batches.
            int batches = 0;
            
            IGraphStoreProvider versionProvider = null;
            // The first provider named exactly "version" is the one queried; the match is
            // case-sensitive.
            Iterator<IGraphStoreProvider> itr = this._providers.iterator();
            while (itr.hasNext()) {
                IGraphStoreProvider target = itr.next();
                if (target.getProviderName().equals("version")) {
                    versionProvider = target;
                    break;
                }
            }
            ITdbQueryProvider qp = null;
            String name = "pgs";
            // Without a "version" provider implementing ITdbQueryProvider, qp stays null and no
            // query runs. The writer is still started and ended, and success is reported. The name
            // is used only in the debug log.
            if (versionProvider != null) {
                if (versionProvider instanceof ITdbQueryProvider) {
                    qp = (ITdbQueryProvider)versionProvider;
                }
                if (versionProvider instanceof IDatasetProvider) {
                    name = ((IDatasetProvider) versionProvider).getProviderName();
                }
            }
            // Each pass re-runs the same query. Progress depends on deleted graphs no longer
            // matching, so the loop ends only when a query returns no rows.
            while (qp != null)
            {
                this._taskController.checkpoint();

                // Updates the last task metric to indicate job status is in progress; also, additional metrics can be set appropriately
                this._trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, this.getMetrics()));

                // Waits for the previous batch before querying again
                if (lastBatch != null) {
                    // Without this wait, the next query could return graphs whose deletion is
                    // still queued, and they would be queued for deletion again.
                    while (!lastBatch.isProcessed()) {
                        this._taskController.checkpoint();

                        // Allows the writer exceptions to be reported; can result in immediate failure of this task
                        checkAlive(this._writerFuture);

                        Thread.sleep(IndexerConstants.SLEEP_TIME_SHORT);
                    }
                }

                // The retry count starts over on every pass.
                int retries = this._queryRetries.get();
                QueryExchange result = null;

                // Only a QueryProviderException caused by QueryCancelledException is retried; for
                // example, 3 retries allow up to 4 attempts. Any other failure, or a cancellation
                // with no retries left, propagates to the catch blocks below.
                while (result == null) {
                    try {
                        result = qp.runQuery(this._sparql, IndexerConstants.INTERNAL_USER, this._queryTimeout.get());
                    } catch (QueryProviderException e) {
                        if (retries > 0 && (e.getCause() instanceof QueryCancelledException)) {
                            retries--;
                        } else {
                            throw e;
                        }
                    }
                }
                try {
                    ResultSet rs = result.getResultSet();
                    // An empty result is the normal exit; the finally block still closes the
                    // result.
                    if (rs.hasNext() == false) break;

                    int count = 0;
                    while (rs.hasNext()) {
                        this._taskController.checkpoint();

                        // Allows the writer exceptions to be reported; can result in immediate failure of this task
                        checkAlive(this._writerFuture);

                        QuerySolution sol = rs.next();
                        RDFNode node = sol.get("g");
                        // Only resource bindings of ?g are counted and deleted; unbound or literal
                        // values are skipped.
                        if ((node != null) && (node.isResource() == true)) {
                            count++;
                            String graph = node.asResource().getURI().toString();

                            if (this._validation) {
                                this._logger.warn(MessageFormat.format(
                                        Messages.getServerString("ValidationTask.extraResource"), graph)); //$NON-NLS-1$
                            }
                            ITrsNamedModel modelUpdate = new NamedModelBuilder(graph).delete();
                            updates.add(modelUpdate);

                            // Uses equality, so with a batch size of zero or less no batch is ever
                            // full, and all of a pass's rows go out in the single flush after the
                            // loop.
                            if (updates.size() == this._batchSize.get()) {
                                lastBatch = BatchWriterUtils.writeAsBatch(updates, this._writerQueue, this._taskController);

                                updates = new ArrayList<ITrsNamedModel>();
                                batches++;

                                if (batches % updateStatusBatchPeriod == 0) {
                                    // Updates the last task metric to indicate job status is in progress; also, additional metrics can be set appropriately
                                    this._trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, this.getMetrics()));
                                }
                            }
                        }
                    }
                    if (_logger.isDebugEnabled()) _logger.debug(MessageFormat.format( "Found {0} resources to delete from {1}.", count, name)); //$NON-NLS-1$
                    // Flushes the partial batch so that lastBatch covers the last rows of this
                    // pass before the next query waits on it.
                    if (updates.size() > 0) {
                        lastBatch = BatchWriterUtils.writeAsBatch(updates, this._writerQueue, this._taskController);

                        updates = new ArrayList<ITrsNamedModel>();
                    }

                    // Allows the writer exceptions to be reported; can result in immediate failure of this task
                    checkAlive(this._writerFuture);
                } finally {
                    // Closed on every path, including the empty-result break and exceptions.
                    result.close();
                }
            }

            // Ensures all batches have completed by waiting for the last one
            if (lastBatch != null) {
                while (!lastBatch.isProcessed()) {
                    // Allows the writer exceptions to be reported; can result in immediate failure of this task
                    checkAlive(this._writerFuture);

                    this.waitForCompletion();
                }
            }

            // The end mark is set only after every batch is queued and the last one is processed,
            // so no batch follows it.
            this._writerQueue.markEnd();
            while (!this._writerFuture.isDone()) {
                this.waitForCompletion();
            }
            // Surfaces any writer failure before success is reported.
            this._writerFuture.get();   // this will surface any exceptions

            BatchWriterUtils.shutdownBatchWriter(this._writerExecutor, this._writerFuture);

            // Finalizes the metrics at the end of this cycle
            long endTime = System.currentTimeMillis();
            DeletionTaskHealthMetrics metrics = this.getMetricsInternal( "success", endTime, null);

            _logger.info(MessageFormat.format(Messages.getServerString("CleanupTask.finish"), this._trsDescription.getUrl(), //$NON-NLS-1$
                    this._writer.getProcessedModelCount(), metrics.getEndTime() - metrics.getStartTime(), TimeDiff.computeDiff(metrics.getStartTime(), metrics.getEndTime())));

            this._metricsReference.set(metrics);
            this._trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, metrics));

            // Per-target counters are added to the returned metrics after that object was stored
            // as the latest task metric. A JSON failure for one target is logged, and the
            // remaining targets are still added.
            for (Map.Entry<String, TaskMetrics> e: this._targetsMetrics.entrySet()) {
                String name2 = TaskMetrics.class.getSimpleName() + e.getKey();
                try {
                    JSONObject json = e.getValue().toJson();
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(name2);
                        _logger.debug(json.toString(true));
                    }
                    metrics.put(name2, json);
                } catch (JSONException ex) {
                    _logger.error("", ex);
                }
            }
            return metrics;
        } catch (TaskAbortedException e) {
            // Every failure path logs, records the error, runs cleanOnError and rethrows. An abort
            // is caught first only so it gets its own message.
            _logger.error(MessageFormat.format(Messages.getServerString("DeletionTask.error.abortRequested"), this._trsDescription.getUrl()), e); //$NON-NLS-1$
            this.setDeleteBlockingError(e);
            this.cleanOnError();
            throw e;
        } catch (Exception e) {
            _logger.error(MessageFormat.format(Messages.getServerString("DeletionTask.error.fatalError"), this._trsDescription.getUrl()), e); //$NON-NLS-1$
            this.setDeleteBlockingError(e);
            this.cleanOnError();
            throw e;
        } catch (Throwable th) {
            _logger.error(MessageFormat.format(Messages.getServerString("DeletionTask.error.fatalError"), this._trsDescription.getUrl()), th); //$NON-NLS-1$
            this.setDeleteBlockingError(th);
            this.cleanOnError();
            // call() may only throw Exception, so any other throwable is wrapped.
            throw new Exception(th);
        } finally {
            // Only the validation logger's appenders are removed; the shared class logger keeps
            // its own.
            if (this._validation) _logger.removeAllAppenders();
        }
    }

}
