package com.ibm.team.integration.lqe.lib.indexer.tasks;

import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.indexer.ILatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.IResourceError;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.indexer.LatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.metrics.DeletionTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.util.IndexerExceptionUtil;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.wink.json4j.JSONObject;

/**
 * Base for tasks responsible for deleting stale data from the stores
 */
public abstract class AbstractDeletionTask
	extends AbstractTask
	implements Callable<DeletionTaskHealthMetrics> {
    /** Resource identifier */
    static final AtomicInteger _id = new AtomicInteger( 0 );

    // =========================================================================
    // Fields

    /** The maximum size of the queue that results are submitted to */
    protected AtomicInteger _namedGraphUpdateQueueSize = new AtomicInteger(IIndexerConfig.LQE_BATCH_QUEUE_SIZE.getDefaultValue());

    /** The maximum size of the queue that batch descriptors are submitted to */
    protected AtomicInteger _batchDescriptorQueueSize= new AtomicInteger(IIndexerConfig.LQE_WRITE_QUEUE_SIZE.getDefaultValue());

    /** The limit on the number of resources to query */
    protected AtomicInteger _queryLimit = new AtomicInteger(IIndexerConfig.LQE_DELETION_TASK_QUERY_LIMIT.getDefaultValue());

    /** The number of attempts to retry the query */
    protected AtomicInteger _queryRetries = new AtomicInteger(IIndexerConfig.LQE_DELETION_TASK_QUERY_RETRY_ATTEMPTS.getDefaultValue());

    /** The timeout for query attempts */
    protected AtomicInteger _queryTimeout= new AtomicInteger(IIndexerConfig.LQE_DELETION_TASK_QUERY_TIMEOUT.getDefaultValue());

    /** The start time of the task execution */
    protected AtomicLong _startTime = new AtomicLong();

    /** The final metrics; set on completion or failure and readable from other threads */
    protected AtomicReference<DeletionTaskHealthMetrics> _metricsReference = new AtomicReference<DeletionTaskHealthMetrics>();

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
    public AbstractDeletionTask(
    		ITrsDescription trsDescription,
            ITrsIndexingState trsState,
            Collection<IGraphStoreProvider> providers,
            ITaskController taskController ) {
    	super( trsDescription, trsState, providers, taskController );
    }

    // =========================================================================
    // Properties
    
    /**
     * Sets the limit on the number of resources to query (e.g. LIMIT x)
     *
     * @param limit The limit for a query; ignored unless positive
     */
    public final void setQueryLimit( int limit ) {
        // Zero or negative limits are ignored. The previous limit, initially the configured
        // default, stays in force, so the LIMIT clause always gets a positive number.
        if ( limit > 0 ) {
        	_queryLimit.set(limit);
        }
    }

    /**
     * Sets the number of retry attempts on query attempts
     *
     * @param retries The number of query retry attempts desired
     */
    public final void setQueryRetries( int retries ) {
    	// Stored without a check. With zero or a negative value a cancelled query is never
    	// retried, because the retry loop in CleanupTask only retries while the count is above
    	// zero.
    	_queryRetries.set(retries);
    }

    /**
     * Sets the timeout on query attempts
     *
     * @param timeout The timeout for query attempts desired; ignored unless positive
     */
    public final void setQueryTimeout( int timeout ) {
        // Zero or negative timeouts are ignored and the previous timeout is kept.
        if ( timeout > 0 ) {
        	_queryTimeout.set(timeout);
        }
    }

	/**
	 * Read only when call() builds the writer queue, so a change after the task has started does
	 * not resize the running queue.
	 */
	public final void setBatchDescriptorQueueSize(int queueSize) {
		_batchDescriptorQueueSize.set(queueSize);
	}

	public void setNamedGraphUpdateQueueSize(int queueSize) {
		this._namedGraphUpdateQueueSize.set(queueSize);
	}
  	
	public final DeletionTaskHealthMetrics getMetrics() {
        // Once a final result is stored, it is returned unchanged. Before that, each call builds a
        // fresh in-progress snapshot with end time 0 and no error information.
        return _metricsReference.get() != null ? _metricsReference.get() : getMetricsInternal("INPROGRESS", 0, null);
	}

	protected final DeletionTaskHealthMetrics getMetricsInternal(String status, long endTime, String errorInfo) {
		return new DeletionTaskHealthMetrics(status, _startTime.get(), endTime, getWriterCount(), errorInfo);
	}
	
	// =========================================================================
	// Template methods
	
    /**
     * Gets the logger instance
     *
     * @return The logger to be used for this task
     */
    protected abstract Log getLogger();
    
    /**
     * Gets the number of the writers
     * 
     * @return batch writer count
     */
    protected abstract int getWriterCount();

    /**
     * Clears the writer queue
     */
    protected abstract void clearWriterQueue();
    
    /**
     * Shuts down the writer thread orderly
     */
    protected abstract void shutdownWriter();	
	
    // =========================================================================
	// Helper methods
	
    protected final void cleanOnError() {
    	// Aborts only if not already aborted, so a task stopped through the controller is not
    	// aborted a second time.
    	if (!this._taskController.isAborted()) {
    		this._taskController.abort();
    	}
        // Pending batches are dropped before the failure is recorded and before the writer is shut
        // down.
        this.clearWriterQueue();

        // create metrics & record failure as the latest task metric
        IResourceError firstError = this._trsState.getDeleteProcessingError();
        JSONObject firstErrorJson = null;
        if (firstError != null) {
	        firstErrorJson = 
	        		IndexerExceptionUtil.toJsonObject(firstError, true, 5120);
        }
        // The error info is the first recorded delete error as JSON text, or null when none was
        // recorded.
        DeletionTaskHealthMetrics metrics = getMetricsInternal("failed", System.currentTimeMillis(), firstErrorJson == null ? null : firstErrorJson.toString(false));
        // Stored before the TRS state is updated, so from here on getMetrics reports the failure
        // instead of an in-progress snapshot.
        this._metricsReference.set(metrics);
        this._trsState.setLatestTaskMetric( new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, metrics) );

        // Writer shutdown comes last, after the queue is cleared and the failure is recorded.
        shutdownWriter();
    }

    /**
	 * Records a non-member deletion error in the TRS state; failures to record it are logged.
	 *
	 * @param th The throwable that prompted setting an error.
	 * @throws IOException
	 */
	protected final void setDeleteBlockingError(final Throwable th) throws IOException {
		try {
			this._trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_DELETION, th, null, 0);
		} catch (IOException e2) {
			// A failure to record is only logged, so the caller still runs cleanOnError and
			// rethrows the original error.
			getLogger().error("", e2);
		}
	}
	
}
