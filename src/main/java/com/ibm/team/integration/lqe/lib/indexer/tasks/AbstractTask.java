package com.ibm.team.integration.lqe.lib.indexer.tasks;

import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.TaskMetrics;
import com.ibm.team.integration.lqe.lib.dataset.pgs.CounterName;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base task providing a common structure for the indexing tasks, e.g.
 * pushing results to the writer for insertion into the stores
 */
public abstract class AbstractTask {

    /** The graph counters tracked per target */
    protected static final CounterName[] GRAPH_COUNTERS = {
        CounterName.GraphAdd,
        CounterName.GraphRemove,
        CounterName.GraphUpdate,
        CounterName.GraphSkip,
        CounterName.Artifact
    };


    // =========================================================================
    // Fields

    /** The TRS content description */
    protected ITrsDescription _trsDescription;

    /** The TRS indexing state */
    protected ITrsIndexingState _trsState;

    /** The dataset providers */
    protected Collection<IGraphStoreProvider> _providers;

    /** The task controller */
    protected ITaskController _taskController;

    /** The targets metrics */
    protected final Map<String, TaskMetrics> _targetsMetrics;
    
    /** An internal temporary directory */
    protected File _tempDirectory;

    /** The batch size: i.e., the number of resources per batch */
    protected AtomicInteger _batchSize = new AtomicInteger(IIndexerConfig.LQE_BATCH_SIZE.getDefaultValue());

    /** If you want to use the dynamic fetcher thread count or have full control. */
    protected AtomicBoolean _useDynamicFetcherThreadCount = new AtomicBoolean(IIndexerConfig.LQE_USE_DYNAMIC_THREAD_COUNT.getDefaultValue());

    /** The number of batches which are written before the status is updated */
    protected AtomicInteger _batchesBetweenStatusWrites = new AtomicInteger(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES.getDefaultValue());


    /**
	 * A switch to enable or disable the content threshold.
	 */
    protected AtomicBoolean _contentThresholdEnabled = new AtomicBoolean(IIndexerConfig.LQE_CONTENT_THRESHOLD_ENABLED.getDefaultValue());

    /**
	 * The content length threshold.
	 */
    protected AtomicInteger _contentThresholdLength = new AtomicInteger(IIndexerConfig.LQE_CONTENT_THRESHOLD_LENGTH.getDefaultValue());	
    
    /**
	 * A threshold that will be used to truncate strings.
	 */
    protected AtomicInteger _stringTruncationLength = new AtomicInteger(IIndexerConfig.LQE_STRING_TRUNCATION_LENGTH.getDefaultValue());	    

    /**
	 * A threshold on the number of fetched pages.
	 */
    protected AtomicInteger _fetchedPagesThreshold = new AtomicInteger(IIndexerConfig.LQE_FETCHED_PAGES_THRESHOLD.getDefaultValue());
	
    /**
     * Constructor
     *
     * @param trsDescriptor TRS content description
     * @param trsStatus TRS indexing state
     * @param providers The dataset providers
     * @param taskController A controller to allow pausing, aborting, etc. (must not be null)
     */
    public AbstractTask(
		    ITrsDescription trsDescriptor,
    		ITrsIndexingState trsStatus,
            Collection<IGraphStoreProvider> providers,
            ITaskController taskController ) {
        // All four arguments are required. Each null check throws IllegalArgumentException naming
        // the argument before any field is assigned.
        if (trsDescriptor == null ) {
            throw new IllegalArgumentException( "Argument trsDescriptor must not be null" ); //$NON-NLS-1$
        }
        if (trsStatus == null) {
            throw new IllegalArgumentException( "Argument trsStatus must not be null" ); //$NON-NLS-1$
        }
        if (providers == null ) {
            throw new IllegalArgumentException( "Argument datasetProviders must not be null" ); //$NON-NLS-1$
        }
        if (taskController == null) {
            throw new IllegalArgumentException( "Argument taskController must not be null" ); //$NON-NLS-1$
        }
        this._trsDescription = trsDescriptor;
        this._trsState = trsStatus;
        this._providers = providers;
        this._taskController = taskController;
        
        // One metrics entry per provider, keyed by provider name, each with the same counter set.
        // Providers sharing a name end up with a single entry, the one put last.
        this._targetsMetrics = new HashMap<String, TaskMetrics>(providers.size());
        for (IGraphStoreProvider target : providers) {
            this._targetsMetrics.put(target.getProviderName(), new TaskMetrics(AbstractTask.GRAPH_COUNTERS));
        }
    }


    // =========================================================================
    // Helper methods

    /**
     * Checks the task controller and then waits briefly
     *
     * @throws TaskAbortedException If the task has been aborted
     * @throws InterruptedException If the wait is interrupted
     */
    protected void waitForCompletion() throws TaskAbortedException, InterruptedException {
		// The checkpoint comes before the sleep, so an abort surfaces as TaskAbortedException
		// without first waiting the 100 ms.
		this._taskController.checkpoint();

		// Short sleep to avoid a busy-wait
		Thread.sleep(100);
    }
    
    /**
     * These setters store values as given, with no range check. The atomic fields make a new value
     * visible to the thread running the task.
     */
    public void setBatchSize(int batchSize) {
		this._batchSize.set(batchSize);
	}
    
    public void setUseDynamicFetcherThreadCount(boolean useDynamicThreadCount) {
    	this._useDynamicFetcherThreadCount.set(useDynamicThreadCount);
    }

	public void setBatchesBetweenStatusWrites(int batchesBetweenStatusWrites) {
		this._batchesBetweenStatusWrites.set(batchesBetweenStatusWrites);
	}

	public void setContentThresholdLength(int contentThresholdLength) {
		this._contentThresholdLength.set(contentThresholdLength);
	}	

	public void setContentThresholdEnabled(boolean contentThresholdEnabled) {
		this._contentThresholdEnabled.set(contentThresholdEnabled);
	}
	
	public void setFetchedPagesThreshold(int fetchedPagesThreshold) {
		this._fetchedPagesThreshold.set(fetchedPagesThreshold);
	}
	
	public void setStringTruncationLength(int stringTruncationLength) {
		this._stringTruncationLength.set(stringTruncationLength);
	}
	
    /**
     * Checks the state of a task execution and surfaces its failure when it is done
     *
     * @param future A future object pointing to the task execution
     * @return Always {@code true}
     * @throws InterruptedException Thrown if the task is interrupted
     * @throws ExecutionException Thrown if the task threw an exception
     */
    public static boolean checkAlive(Future<Void> future) throws InterruptedException, ExecutionException {

        // Check whether the future is done
        if (future != null && future.isDone()) {
            // Surfaces any task failure exceptions
            future.get();
        }

        // Reaching here means the future is null, still running, or finished normally; this never
        // blocks. A finished failed future has already thrown ExecutionException from get(), or
        // CancellationException if it was cancelled. The constant true lets callers use the check
        // inside a condition.
        return true;
    }

    /**
     * Takes a list of futures to check the state on, reports task failure exceptions
     *
     * @param futures A list of futures of active tasks to check
     * @return Always {@code true}
     * @throws InterruptedException Thrown if a task is interrupted
     * @throws ExecutionException Thrown if a task threw an exception
     */
    public static boolean checkAlive(List<Future<?>> futures) throws InterruptedException, ExecutionException {

        // The list itself must not be null. Null elements and futures still running are skipped,
        // and the first finished failed future throws, leaving the rest unchecked.
        for (Future<?> future: futures) {
            // Check whether the future is done
            if (future != null && future.isDone()) {
                // Surfaces any task failure exceptions
                future.get();
            }
        }

        return true;
    }
    
    // =========================================================================
    // Getters/Setters

    /**
     * Gets the TRS content description
     *
     * @return The TRS content description
     */
    public ITrsDescription getTrsDescription() {
        return this._trsDescription;
    }

	public void setTempDirectory(File tempDirectory) {
		this._tempDirectory = tempDirectory;
	}
}
