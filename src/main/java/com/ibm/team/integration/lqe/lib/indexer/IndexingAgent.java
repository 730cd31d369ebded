/*
 * Drives indexing of one Tracked Resource Set by chaining deletion, base indexing, validation,
 * change log and retry-skipped tasks on a single-threaded executor. Each call to the synchronized
 * method that takes a fresh ITrsDescription acts on one thing: it starts a new requested
 * operation, applies one node operation, or inspects the task futures, runs the matching
 * completion handler and schedules the follow-up task. Progress lives in the shared
 * ITrsIndexingState, so decisions carry across calls. Each task is a future, an ITaskController
 * for pause, resume and abort, and the task object, and these three are set and cleared together.
 * Finished tasks yield health metrics, which are pushed to a dispatcher and can be read through a
 * platform MBean.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus.OpStatus;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus.OpTask;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState.ErrorType;
import com.ibm.team.integration.lqe.lib.indexer.metrics.BaseIndexHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ChangeLogTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.metrics.DeletionTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.metrics.InitialIndexHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.metrics.RetryTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ValidationHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ValidationOpHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.indexer.tasks.AbstractDeletionTask;
import com.ibm.team.integration.lqe.lib.indexer.tasks.BaseIndex;
import com.ibm.team.integration.lqe.lib.indexer.tasks.ChangeLogTask;
import com.ibm.team.integration.lqe.lib.indexer.tasks.CleanupTask;
import com.ibm.team.integration.lqe.lib.indexer.tasks.DeletionTask;
import com.ibm.team.integration.lqe.lib.indexer.tasks.PgsCleanupTask;
import com.ibm.team.integration.lqe.lib.indexer.tasks.PgsDeletionTask;
import com.ibm.team.integration.lqe.lib.indexer.tasks.RetrySkippedTask;
import com.ibm.team.integration.lqe.lib.indexer.tasks.ValidationTask;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation.NodeOpType;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperationStatus;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.RollbackDetectedException;
import com.ibm.team.integration.lqe.lib.trsparser.TRSFactory;
import com.ibm.team.integration.lqe.lib.trsparser.TruncatedChangeLogException;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.integration.lqe.lib.utils.task.TaskController;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClient;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * The IndexingAgent is responsible for indexing changes of a
 * Tracked Resource Set.
 */
public class IndexingAgent implements IIndexingAgent {

    /**
     * Shared by all instances. Messages carry the TRS URL so that log lines from different agents
     * can be told apart.
     */
    private static final Log _logger = LogFactory.getLog(IndexingAgent.class);
    
    /**
     * Default amount of time to wait between running the changelog task, in seconds.
     */
    public final static long DEFAULT_CHANGE_LOG_REFRESH_INTERVAL = 60;
    
    /**
     * The maximum number of changelog metrics entries to keep on indexing state. 
     */
    public final static long MAX_CHANGE_LOG_METRICS_HISTORY = 100;
    
    /**
     * Store the TrsDescriptor locally, to make it easier to keep track
     * of any changes.
     */
    private ITrsDescription _trsDescription;
    /**
     * The indexing state for the TRS.
     */
    private final ITrsIndexingState _trsState;
    /**
     * Maps target ID to dataset provider.
     */
    private final Map<String,IGraphStoreProvider> _datasetProviders;
    
    /**
     * Holds the single graph store passed to the first constructor, and is null when the agent was
     * built from a dataset provider map. Exactly one of this and _datasetProviders is non-null,
     * and getTargets and isBatching branch on that. isBatching returns true only when this field
     * is null, so a map-built agent gets CleanupTask and DeletionTask while a single-store agent
     * gets the Pgs variants.
     */
    private final List<IGraphStoreProvider> _graphStoreProvider;
    /**
     * Name of the node in the cluster
     */
    private final String _nodeName;
    /**
     * The HttpClient to use to fetch content from the TRS.
     */
    private final HttpClient _httpClient;
    
    /**
     * Built once in the constructor and handed to the base, validation and change log tasks. When
     * the HTTP response cache is enabled it wraps a CachingHttpClient, so all those tasks share
     * one cache. The plain _httpClient is still passed to the same tasks alongside it.
     */
    private TRSFactory _trsFactory;
    
    /**
     * Provider for an HTTP context factory to use the the HttpClient when fetching
     * content from the TRS.
     */
    private final IHttpContextFactoryProvider _httpContextFactoryProvider;
    /**
     * Indexer configuration.
     */
	private final IIndexerConfig _config;
	/**
	 * For providing a unique identifier to be used when logging errors
	 */
	private final IErrorIdProvider _errorIdProvider;
	/**
	 * Executor for scheduling the different types of indexing tasks 
	 */
	private final ScheduledThreadPoolExecutor _executor;

	/**
	 * Future for indexing the base 
	 */
	private ScheduledFuture<BaseIndexHealthMetrics> _baseFuture;
	/**
	 * Future for validation 
	 */
	private ScheduledFuture<ValidationHealthMetrics> _validationFuture;
	/**
	 * Future for indexing the change log 
	 */
	private ScheduledFuture<ChangeLogTaskHealthMetrics> _changeLogFuture;
    /**
     * Future for indexing the forced change log 
     */
    private ScheduledFuture<ChangeLogTaskHealthMetrics> _forcedChangeLogFuture;
	/**
	 * Future for deleting 
	 */
	private ScheduledFuture<DeletionTaskHealthMetrics> _deleteFuture;
	/**
	 * Future for retry skipped 
	 */
	private ScheduledFuture<RetryTaskHealthMetrics> _retrySkippedTaskFuture;
	/**
	 * Task controller for base indexing 
	 */
	private ITaskController _baseTaskController;
	/**
	 * Task controller for validation  
	 */
	private ITaskController _validationTaskController;
	/**
	 * Task controller for change log indexing 
	 */
	private ITaskController _changeLogTaskController;
	/**
	 * Task controller for forced change log indexing 
	 */
	private ITaskController _forcedChangeLogTaskController;
	/**
	 * Task controller for deletion 
	 */
	private ITaskController _deletionTaskController;
	/**
	 * Task controller for retry skipped resources processing
	 */
	private ITaskController _retrySkippedTaskController;
	/**
	 * Base Index Task to be scheduled  
	 */
	private BaseIndex _baseIndex;
	/**
	 * Validation Task to be scheduled  
	 */
	private ValidationTask _validationTask;
	/**
	 * Change Log Task to be scheduled  
	 */
	private ChangeLogTask _changeLogTask;
	/**
     * Forced Change Log Task to be scheduled  
     */
	private ChangeLogTask _forcedChangeLogTask;
	/**
	 * Deletion Task to be scheduled  
	 */
	private AbstractDeletionTask _deletionTask;
	/**
	 * Retry Skipped Task to be scheduled 
	 */
	private RetrySkippedTask _retrySkippedTask;
	/**
	 * Flag indicating whether the indexing agent has been shut down
	 */
	private final AtomicBoolean _shutdown = new AtomicBoolean( false );
	/**
	 * Flag indicating a request for completion. If completion has been requested a new
	 * change context should not started
	 */
	private final AtomicBoolean _completionRequested = new AtomicBoolean( false );
	/**
	 * Counts consecutive base-indexing outcomes that ended with DataSourceBusyException. It feeds
	 * the exponential delay in calculateBusyRetryDelay and the flag given to each new BaseIndex,
	 * which is true while busyCount is below the description's busy retry count. Success, abort
	 * and any other failure reset it to zero. Example with a busy retry count of 3: after the
	 * third busy outcome, the next BaseIndex is built with false.
	 */
	private int busyCount = 0;
	
	/**
	 * Passed as the temporary-file location to the base, validation, change log and retry tasks.
	 * The constructors store it without checking it.
	 */
	private final File _tempDirectory;
	
	/**
	 * Asynchronic dispatcher of metrics. The push operation indicates which metric is available. 
	 */
	private final IAsynchronousDispatcher<HealthMetric> _metrics;
	
	/**
	 * Metrics of the last finished change log run, periodic or forced. Its startTime anchors the
	 * next periodic delay, and its status keeps repeated failed metrics from being pushed.
	 * scheduleRequestedOperation clears it, so the first periodic run after an operation waits the
	 * full refresh interval.
	 */
	private ChangeLogTaskHealthMetrics lastChangeLogTaskMetrics;
	/**
	 * Joint deletion-plus-base metrics of the last finished initial indexing or reindex. When it
	 * is null, getInitialIndexMetrics builds a live view from the running tasks instead.
	 */
	private InitialIndexHealthMetrics initialIndexingMetrics;
    /**
     * Metrics of the last finished REMOVE or CLEANUP deletion, returned by getRemoveMetrics ahead
     * of any live value.
     */
    private DeletionTaskHealthMetrics removeMetrics;
	/**
	 * Deletion metrics saved from the deletion that precedes base indexing in an INITIAL_INDEXING
	 * operation. They are joined with the base metrics once the base task ends.
	 */
	private DeletionTaskHealthMetrics preBaseDeletionMetrics;
	/**
	 * Base metrics saved in a REINDEX between the base task and the cleanup that follows it. The
	 * deletion handler joins them with the cleanup metrics.
	 */
	private BaseIndexHealthMetrics preCleanupBaseMetrics;
    /**
     * Joint cleanup-plus-validation metrics once a VALIDATION operation ends, or validation-only
     * metrics when the validation task failed.
     */
    private ValidationOpHealthMetrics validationMetrics;
    /**
     * Validation task metrics kept between the validation task and its cleanup stage. They also
     * serve as the validation part of getValidationMetrics while the cleanup runs.
     */
    private ValidationHealthMetrics preCleanupValidationMetrics;
	/**
	 * Metrics of the last finished retry-skipped task. resetAllMetrics leaves this field in place,
	 * so it survives new operations.
	 */
	private RetryTaskHealthMetrics retryTaskMetrics;
	
	 /**
     * Constructor for an Indexing Agent.
     * 
     * @param trsDescription    The Iterator Description contains all data necessary 
     *                          for a Tracked Resource Set
     * @param trsState          The indexing state must exist and be loaded from    
     *                          previous indexing effort or created after
     *                          the initial indexing of the IndexingAgent creation.
     * @param graphStoreProvider  Must not be null
     * @param nodeName          Name of the node in the cluster
     * @param httpClient        The HttpClient used to fetch content. The
     *                          indexing agent does not shutdown the client.
     * @param httpContextFactoryProvider    Provider for the http context used when 
     *                          fetching content.
     * @param config            Indexer configuration object. Must not be null.
     * @param tempDirectory     Location for temporary files
     * @param errorIdProvider   For providing error identifiers to be used in logged messages.
     */
    public IndexingAgent( ITrsDescription trsDescription,
                          ITrsIndexingState trsState,
                          IGraphStoreProvider graphStoreProvider,
                          String nodeName,
                          HttpClient httpClient,
                          IHttpContextFactoryProvider httpContextFactoryProvider,
                          IIndexerConfig config,
                          IAsynchronousDispatcher<HealthMetric> metrics,
                          IErrorIdProvider errorIdProvider,
                          File tempDirectory ) {
        super();
        // metrics and tempDirectory are the only arguments not checked. With a null dispatcher,
        // every write*Metric method skips both the push and the indexing-state update.
        if( trsDescription == null ) {
            throw new IllegalArgumentException( "trsDescription must not be null" ); //$NON-NLS-1$
        }
        if( trsState == null ) {
            throw new IllegalArgumentException( "trsState must not be null" ); //$NON-NLS-1$
        }
        if( graphStoreProvider == null ) {
            throw new IllegalArgumentException( "graphStoreProvider must not be null" ); //$NON-NLS-1$
        }
        if( nodeName == null ) {
            throw new IllegalArgumentException( "nodeName must not be null" ); //$NON-NLS-1$
        }
        if( httpClient == null ) {
            throw new IllegalArgumentException( "httpClient must not be null" ); //$NON-NLS-1$
        }
        if (httpContextFactoryProvider == null) {
            throw new IllegalArgumentException("httpContextFactoryProvider must not be null"); //$NON-NLS-1$
        }
        if (config == null) {
        	throw new IllegalArgumentException("config must not be null"); //$NON-NLS-1$
        }
        if( errorIdProvider == null ) {
            throw new IllegalArgumentException( "errorIdProvider must not be null" ); //$NON-NLS-1$
        }
        // Wrapped in a one-element list so that getTargets can return it as a Collection, the same
        // type the map constructor yields. _datasetProviders stays null, which makes addTarget and
        // removeTarget do nothing and makes isBatching return false.
        this._graphStoreProvider = new ArrayList<IGraphStoreProvider>(1);
        this._graphStoreProvider.add(graphStoreProvider);
        this._trsDescription = trsDescription;
        this._trsState = trsState;
        this._datasetProviders = null;
        this._nodeName = nodeName;
        this._httpClient = httpClient;
        // With the response cache enabled, TRS fetches go through a CachingHttpClient sized by
        // LQE_TRS_HTTP_RESPONSE_CACHE_MAX_ENTRIES and set up as a non-shared cache. The caching
        // wrapper exists only inside _trsFactory; the raw client is kept for everything else.
        if (config.get(IIndexerConfig.LQE_TRS_HTTP_RESPONSE_CACHE_ENABLED)) {
			CacheConfig cacheConfig = new CacheConfig();
        	cacheConfig.setMaxCacheEntries(config.get(IIndexerConfig.LQE_TRS_HTTP_RESPONSE_CACHE_MAX_ENTRIES));
        	cacheConfig.setSharedCache(false);
			CachingHttpClient cachingClient = new CachingHttpClient(httpClient, cacheConfig);
			_trsFactory = new TRSFactory(cachingClient);
		} else {
			_trsFactory = new TRSFactory(httpClient);
		}
        this._httpContextFactoryProvider = httpContextFactoryProvider;
        this._config = config;
        this._metrics = metrics;
		this._errorIdProvider = errorIdProvider;
        this._tempDirectory = tempDirectory;

        // single-threaded executor, so the tasks of this agent run one at a time
        this._executor = ThreadUtil.createScheduledThreadPoolExecutor( IndexingAgent.class.getSimpleName()
                + "[" + trsDescription.getLabel() + "]", //$NON-NLS-1$ //$NON-NLS-2$
                1 ); 
        
        // Registered after every field is set. An MBean already registered under the same URL and
        // node name is replaced, so a new agent for the same TRS on this node takes over the name.
        registerMXBean();
        _logger.debug( MessageFormat.format( 
                "Indexing agent created for Tracked Resource Set - {0} ", //$NON-NLS-1$
                trsDescription.getUrl() ) );
    }

    /**
     * Constructor for an Indexing agent.
     * 
     * @param trsDescription    The Iterator Description contains all data necessary 
     *                          for a Tracked Resource Set
     * @param trsState          The indexing state must exist and be loaded from    
     *                          previous indexing effort or created after
     *                          the initial indexing of the IndexingAgent creation.
     * @param datasetProviders  Must not be null
     * @param nodeName          Name of the node in the cluster
     * @param httpClient        The HttpClient used to fetch content. The
     *                          indexing agent does not shutdown the client.
     * @param httpContextFactoryProvider    Provider for the http context used when 
     *                          fetching content.
     * @param config            Indexer configuration object. Must not be null.
     * @param tempDirectory     Location for temporary files
     * @param errorIdProvider   For providing error identifiers to be used in logged messages.
     */
    public IndexingAgent( ITrsDescription trsDescription,
            ITrsIndexingState trsState,
            Map<String,IDatasetProvider> datasetProviders,
            String nodeName,
            HttpClient httpClient,
            IHttpContextFactoryProvider httpContextFactoryProvider,
            IIndexerConfig config,
            IAsynchronousDispatcher<HealthMetric> metrics,
            IErrorIdProvider errorIdProvider,
            File tempDirectory ) {
		super();
		// These are the same checks as in the graph store constructor, except that the provider
		// map is required in place of a single store.
		if (trsDescription == null) {
			throw new IllegalArgumentException("trsDescription must not be null"); //$NON-NLS-1$
		}
		if (trsState == null) {
			throw new IllegalArgumentException("trsState must not be null"); //$NON-NLS-1$
		}
		if (datasetProviders == null) {
			throw new IllegalArgumentException( "datasetProviders must not be null" ); //$NON-NLS-1$
		}
		if (nodeName == null) {
			throw new IllegalArgumentException( "nodeName must not be null" ); //$NON-NLS-1$
		}
		if (httpClient == null) {
			throw new IllegalArgumentException("httpClient must not be null"); //$NON-NLS-1$
		}
		if (httpContextFactoryProvider == null) {
			throw new IllegalArgumentException("httpContextFactoryProvider must not be null"); //$NON-NLS-1$
		}
		if (config == null) {
			throw new IllegalArgumentException("config must not be null"); //$NON-NLS-1$
		}
		if (errorIdProvider == null) {
			throw new IllegalArgumentException("errorIdProvider must not be null"); //$NON-NLS-1$
		}
		// Null here marks this agent as the map-based kind. getTargets then returns the map
		// values, and isBatching returns true, which selects CleanupTask and DeletionTask over
		// their Pgs variants.
		_graphStoreProvider = null;
		_trsDescription = trsDescription;
		_trsState = trsState;
		// The entries are copied into a map the agent owns, so later addTarget and removeTarget
		// calls change this copy and not the caller's map. Each IDatasetProvider is stored as an
		// IGraphStoreProvider.
		_datasetProviders = new HashMap<String, IGraphStoreProvider>(
				datasetProviders.size());
		for (Map.Entry<String, IDatasetProvider> e : datasetProviders
				.entrySet()) {
			_datasetProviders.put(e.getKey(), e.getValue());
		}
		this._nodeName = nodeName;
		this._httpClient = httpClient;
		// Same cache set-up as in the other constructor: only _trsFactory sees the caching client.
		if (config.get(IIndexerConfig.LQE_TRS_HTTP_RESPONSE_CACHE_ENABLED)) {
			CacheConfig cacheConfig = new CacheConfig();
        	cacheConfig.setMaxCacheEntries(config.get(IIndexerConfig.LQE_TRS_HTTP_RESPONSE_CACHE_MAX_ENTRIES));
        	cacheConfig.setSharedCache(false);
			CachingHttpClient cachingClient = new CachingHttpClient(httpClient, cacheConfig);
			_trsFactory = new TRSFactory(cachingClient);
		} else {
			_trsFactory = new TRSFactory(httpClient);
		}
		this._httpContextFactoryProvider = httpContextFactoryProvider;
		this._config = config;
		this._metrics = metrics;
		this._errorIdProvider = errorIdProvider;
		this._tempDirectory = tempDirectory;

		// single-threaded executor, so the tasks of this agent run one at a time
		_executor = ThreadUtil.createScheduledThreadPoolExecutor(
				IndexingAgent.class.getSimpleName() + "[" + trsDescription.getLabel() + "]", //$NON-NLS-1$ //$NON-NLS-2$
				1);

		registerMXBean();
		_logger.debug(MessageFormat.format(
				"Indexing agent created for Tracked Resource Set - {0} ", //$NON-NLS-1$
				trsDescription.getUrl()));
	}

    /**
     * {@inheritDoc}
     */
    public synchronized void review( ITrsDescription trsDescription ) throws IllegalStateException, IOException {
        
    	/*
    	 *  Step 0.
    	 */
    	
        if( isShutdown() ) {
            // After shutdown the executor has been shut down and the MBean unregistered, so the
            // agent cannot run again and a new instance is needed.
            throw new IllegalStateException( "This indexing agent was previously shutdown. A new instance must be used." );  //$NON-NLS-1$
        }

        // remember the fetcher thread counts to detect a change
        int  oldFetcherCount = this._trsDescription.getMaxThreadsFetchBase();
        // Both counts are read before _trsDescription is replaced. Further down, a change is
        // forwarded to a running base or validation task through setFetcherCount.
        int newFetcherCount = trsDescription.getMaxThreadsFetchBase();
        
        // replace memory by the last trsDescription version
        this._trsDescription = trsDescription;

        // The requested operation and the latest status are read once, before anything in this
        // call changes them. Every branch below works on these snapshots.
        IOperation requestedOp = this._trsDescription.getRequestedOperation();
        IOperationStatus latestOp = this._trsState.getLatestOperation();
        
        /*
         * Step 1.
         * 1.  Start requested operation
         */
        if( !_completionRequested.get() &&
            requestedOp != null &&
            !requestedOp.isCancelled() &&
            (latestOp == null||
                    !latestOp.getUniqueId().equals( requestedOp.getUniqueId() ) ) ) {
        
            // A requested operation starts only once per unique id: after scheduling, the latest
            // operation is built from it, so later calls with the same description skip this step.
            // A scheduled time still in the future falls through to the node-operation and status
            // steps until a later call finds the clock past it. A null time means start now.
            Long time = requestedOp.getScheduledTime();
            if (time == null || System.currentTimeMillis() >= time) {

                if( _logger.isDebugEnabled() ) {
                    _logger.debug( MessageFormat.format(
                            "Global operation {0} requested for TRS {1}", requestedOp.getType().toString(), this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
                }

                // need to resume first if paused
                if( isPaused() ) {
                    // Resuming first clears the pause flag in the indexing state. Otherwise step 3
                    // would keep returning early for as long as the agent stayed paused.
                    resume();
                }
            
                // cancel other operations (i.e. dont do change log processing ad well as base indexing if another task is running)
                stopAnyTaskInProgress();
                // reset metrics (when start new task, previous metrics should expire)
                resetAllMetrics();
                // schedule requested operation
                scheduleRequestedOperation( requestedOp );

                // there is no requirement to do initial indexing (which may have been flagged by my previous processing of change log)
                this._trsState.setInitialIndexingRequired( false );

                // Returning here leaves any pending node operation for a later call.
                return;
            }
        }
        
        /*
         * Step 2. if there's a node operation, it has higher priority than the status update
         */
        INodeOperation requestedNodeOp = this._trsDescription.getRequestedNodeOperation();
        // Node operations are matched to the last processed one by unique id, so each is applied
        // once. A completion request blocks all of them, pause and resume included.
        INodeOperationStatus latestNodeOp = this._trsState.getLatestNodeOperation();
        if( !_completionRequested.get() &&
                requestedNodeOp != null
                && (latestNodeOp == null||
                !latestNodeOp.getUniqueId().equals( requestedNodeOp.getUniqueId() ) ) ) {
            
            if( _logger.isDebugEnabled() ) {
                _logger.debug( MessageFormat.format(
                        "Node operation {0} requested for TRS {1}", requestedNodeOp.getType().toString(), this._trsDescription.getUrl() ) );               
            }
            
            // pause the processing operation
            if (requestedNodeOp.getType() == NodeOpType.PAUSE_INDEXING) { 
                // pause acts only when the agent is not already paused. It pauses each existing
                // task controller and stores the flag in the indexing state, which step 3 checks
                // on every later call.
                pause();
            }
            
            // resume the paused operation
            else if (requestedNodeOp.getType() == NodeOpType.RESUME_INDEXING) { 
                // resume acts only when the agent is paused. It resumes the existing controllers
                // and clears the stored flag, so step 3 can schedule work again.
                resume();
            }
                       
            // retry skipped resources
            else if ( requestedNodeOp.getType() == NodeOpType.RETRY_SKIPPED ) {
                // Only a flag is set here. The retry task itself starts in the idle branch of step
                // 3. While the flag is set, the change log completion handler stops rescheduling,
                // which lets the futures drain so that the idle branch is reached.
                this._trsState.setRetrySkippedResources( true );
            }
            // continue processing from the latest change log
            else if ( requestedNodeOp.getType() == NodeOpType.CONTINUE_CHANGELOG ) {
                // this is only to change status from completed_with_errors to completed; reset the status so next change log processing can be scheduled
                if (latestOp.getStatus() == OpStatus.COMPLETED_WITH_ERRORS) {
                    // Turning COMPLETED_WITH_ERRORS into COMPLETED is what restarts periodic
                    // change log processing. Step 3 holds on COMPLETED_WITH_ERRORS for
                    // INITIAL_INDEXING, REINDEX and VALIDATION, but schedules the change log for
                    // COMPLETED. Any other status is left as it is.
                    this._trsState.setLatestOperation( new OperationStatus( latestOp,
                                                                      OpStatus.COMPLETED, latestOp.getTaskInProgress()));
                }
            }
            // clear all skipped resources
            else if ( requestedNodeOp.getType() == NodeOpType.CLEAR_SKIPPED ) {
                // CLEAR_SKIPPED makes the same status change and then drops the MEMBER_SKIPPED
                // errors from the indexing state.
                if (latestOp.getStatus() == OpStatus.COMPLETED_WITH_ERRORS) {
                    this._trsState.setLatestOperation( new OperationStatus( latestOp,
                                                                      OpStatus.COMPLETED, latestOp.getTaskInProgress()));
                }               
                this._trsState.clearIndexingErrors( ErrorType.MEMBER_SKIPPED );
            }
            // clear all invalid
             else if ( requestedNodeOp.getType() == NodeOpType.CLEAR_INVALID ) {
                // Only MEMBER_PATCH errors are cleared. The operation status is not touched.
                this._trsState.clearIndexingErrors( ErrorType.MEMBER_PATCH );
            }
            // cleanup all the dataset no matter the corresponding operation, whatever it is.
            else if ( requestedNodeOp.getType() == NodeOpType.CLEANUP ) {
                // The cleanup operation reuses the node operation's unique id and has a null
                // scheduled time, so scheduleRequestedOperation takes its CLEANUP branch with no
                // wait.
                this.scheduleRequestedOperation( new OperationStatus( new Operation( requestedNodeOp.getUniqueId(),
                                                                                     IOperation.OpType.CLEANUP, null),
                                                                      IOperationStatus.OpStatus.COMPLETED,
                                                                      OpTask.DELETE ) );               
                // there is no requirement to do initial indexing (which may have been flagged by my previous processing of change log)
                this._trsState.setInitialIndexingRequired( false );
            }
            // force update
            else if ( requestedNodeOp.getType() == NodeOpType.FORCE_UPDATE ) {
                // do force update now 
                if( isPaused() ) {
                    // wait to unpause before processing
                    return;   
                }
                // FORCE_UPDATE is recorded as processed before the forced run is scheduled, so it
                // fires once. While paused, the return above leaves it unrecorded, and it is
                // applied on the first call after resume.
                this._trsState.setLatestNodeOperation( new NodeOperationStatus( requestedNodeOp,
                        INodeOperationStatus.NodeOpStatus.PROCESSED ) );               
                // The forced run has its own future, controller and task, separate from the
                // periodic change log fields.
                this.scheduleForcedChangeLogProcessing();
                return;
            }
            
            // Every other node operation, including any type not matched above, is recorded here,
            // so it is applied only once.
            this._trsState.setLatestNodeOperation( new NodeOperationStatus( requestedNodeOp,
                    INodeOperationStatus.NodeOpStatus.PROCESSED ) );               
            
            return;
        }
        
        /*
         * step 3. compute the status from the latest processed operation
         * with the rule defined in process
         */
        if( isPaused() ) {
            // wait to unpause before processing
            return;   
        }
        else if( latestOp != null &&
        		( requestedOp == null || requestedOp.getUniqueId().equals( latestOp.getUniqueId() ) ) &&
            ( latestOp.getStatus().equals( OpStatus.ABORTED_RETRY) ||
              latestOp.getStatus().equals( OpStatus.BUSY)) &&
            new Date().after( new Date( latestOp.getScheduledTime() ) ) ) {
            
            // mark retry the current execution
            // reset metrics (when start new task, previous metrics should expire)
            resetAllMetrics();
            // This is the retry path for ABORTED_RETRY or BUSY once the stored scheduled time has
            // passed. Example: a base run that hits DataSourceBusyException for the second time
            // gets time = timestamp + 2 minutes, and the first call after that instant lands here.
            // It comes before the initial-indexing check below, so the flag those failures set
            // does not block the retry.
            IOperation retryOp = new Operation(latestOp.getType(), latestOp.getScheduledTime());
            
            // The rebuilt operation carries the old, already past scheduled time.
            // scheduleRequestedOperation therefore computes a delay at or below zero, which the
            // executor treats as run now.
            this.scheduleRequestedOperation( retryOp );
            return;
        }
        
        // nothing is scheduled or in progress, so look for next operation (change log, initial or complete)
        else if( _changeLogFuture == null && 
        		_deleteFuture == null && 
        		_baseFuture == null && 
        		_retrySkippedTaskFuture == null &&
                _forcedChangeLogFuture == null &&
                _validationFuture == null ) {
        
            // This check comes after the retry path, so a completion request stops new change
            // contexts but not an ABORTED_RETRY or BUSY retry.
            if (_completionRequested.get()) {
                // completion has been requested, don't start any new change context
                return;
            }
            
            // While this flag is set, nothing is scheduled from the idle branch. It also shields
            // BUSY and ABORTED_RETRY statuses whose time has not yet come. The base failure
            // handler sets the flag together with those statuses, so they never reach the
            // IN_PROGRESS/BUSY abort rule below.
            if( this._trsState.isInitialIndexingRequired() ) {
                // wait until the processing queue has drained before performing initial indexing
                return;
            }

            if( latestOp != null ) {
                // there is no change log or index in progress, but there was a previous one; need to take into account BUSY operation as well 
                IOperation.OpType opType = latestOp.getType();
                OpStatus opStatus = latestOp.getStatus();
                
                // After an indexing-type operation leaves skipped resources, periodic change log
                // processing is held back. Only a retry request starts work here.
                // CONTINUE_CHANGELOG or CLEAR_SKIPPED has to turn the status into COMPLETED before
                // change log processing resumes.
                if ((opType == IOperation.OpType.INITIAL_INDEXING ||
                	opType == IOperation.OpType.REINDEX ||
                	opType == IOperation.OpType.VALIDATION) 
                	&& opStatus == OpStatus.COMPLETED_WITH_ERRORS) {
                    if( this._trsState.isRetrySkippedRequested() ) {
                        startRetryTask();
                    } 
                    // else if continue change log is requested, latest operation status should already changed to completed
                    return;
                }
              
              // This is the normal hand-off to periodic change log processing, with a pending
              // retry request served first. It catches the case where no change log run is
              // pending. Example: once a retry task ends and clears its flag, the next call
              // arrives here and schedules the change log.
              if ((opType == IOperation.OpType.INITIAL_INDEXING ||
              		opType == IOperation.OpType.REINDEX ||
              		opType == IOperation.OpType.VALIDATION) &&
              	opStatus == OpStatus.COMPLETED) {
                  if( this._trsState.isRetrySkippedRequested() ) {
                      startRetryTask();
                  } 
                  else {
                      scheduleChangeLogProcessing();
                  }
                  return;
              }
              
              // No future exists, so an IN_PROGRESS or BUSY status cannot belong to a live task of
              // this agent. Marking it ABORTED keeps it from being taken for running work, and
              // aborted operations are not restarted from this branch.
              if( opStatus == OpStatus.IN_PROGRESS || 
                  opStatus == OpStatus.BUSY) {
                  
                  // operation was in process and was interrupted. set it to abort for next run
                  if( _logger.isDebugEnabled() ) {
                      _logger.debug( MessageFormat.format(
                              "Operation {0} was {1}. Aborting operation. TRS URL: {2}", latestOp.getType().toString(), opStatus.toString(), this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
                  }
                 
                  this._trsState.setLatestOperation( new OperationStatus( latestOp,
                          OpStatus.ABORTED, latestOp.getTaskInProgress() ) ); 
                  return;
              }
              
              // A SCHEDULED status without a future is scheduled again from the stored operation.
              // Example: a deletion ended through shutdown before any call moved its status to
              // IN_PROGRESS.
              if(opStatus == OpStatus.SCHEDULED) {
                  scheduleRequestedOperation(latestOp);
                  return;
              }
              
              // This is reached for VALIDATION in any status not handled above, in particular
              // ABORTED_UNRECOVERABLE after a failed validation. A failed validation therefore
              // still resumes change log processing, unlike the aborted indexing operations below.
              if( opType == IOperation.OpType.VALIDATION ) {
                  if( _logger.isDebugEnabled() ) {
                      _logger.debug( MessageFormat.format(
                              "Validation is complete. Scheduling change log processing for TRS {0}", this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
                  }
                  
                  scheduleChangeLogProcessing();
                  return;
              }
              
              // Aborted statuses stay as they are, and no task is started from here.
              if (opStatus == OpStatus.ABORTED ||
                      opStatus == OpStatus.ABORTED_UNRECOVERABLE ||
                      opStatus == OpStatus.ABORTED_RETRY) { // aborted operations are not retried automatically
                    // keep the error for status from dashboard
                    return;
                }
            }
            
            /*
             * No previous operation decides the next step: if the change log was
             * processed before, continue with it or with the requested retry of
             * skipped resources
             */

            
            if( this._trsState.getLastProcessed() != null) {
                // A recorded lastProcessed point means the change log was followed before, so
                // processing continues from it, with a pending retry served first. Completed
                // REMOVE and CLEANUP operations also end up here.
                if( this._trsState.isRetrySkippedRequested() ) {
                    startRetryTask();
                } else {
                    scheduleChangeLogProcessing();
                }
                return;
            }
            
            if( _logger.isDebugEnabled() ) {
                _logger.debug( MessageFormat.format(
                        "Initial indexing is required for TRS {0}" , this._trsDescription.getUrl() ) );            }         //$NON-NLS-1$
            // Without a processed change log point there is nothing to continue from, so the flag
            // is raised. The check above then makes later calls return early until a requested
            // operation, a CLEANUP node operation or a successful forced run clears it.
            this._trsState.setInitialIndexingRequired( true );
            return;
        } else {
            

            // forced change log is in progress or scheduled
            if ( _forcedChangeLogFuture != null ) {
                // done with forced change log future
                if( _forcedChangeLogFuture.isDone() ) {
                    // The forced run is handled before the periodic one. Its completion handler
                    // does not schedule a periodic run itself.
                    reviewDoneForcedChangeLogProcessing();
                    return;
                }
                
                // completion requested and the task has not started yet
                if (_completionRequested.get() &&
                        // it is scheduled but not yet running
                    latestOp.getStatus() == IOperationStatus.OpStatus.SCHEDULED &&
                    _forcedChangeLogFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
                        
                        // tries to cancel it before it starts
                        if (_forcedChangeLogFuture.cancel(false)) {
                            // A positive remaining delay means the task has not begun, so
                            // cancel(false) keeps it from running. On success, all three forced
                            // fields are cleared together.
                            _forcedChangeLogFuture = null;
                            _forcedChangeLogTaskController = null;
                            _forcedChangeLogTask = null;
                            return;
                        }
                }
                
                // otherwise check the other tasks
                
           }
            
            // change log processing is in progress or scheduled
            if( _changeLogFuture != null ) {
                
                // done with change log
                if( _changeLogFuture.isDone() ) {
                    // Done covers finished, failed and cancelled runs alike. The handler reads the
                    // outcome and, unless a condition stops it, schedules the next periodic run.
                    reviewDoneChangeLogProcessing();
                    return;
                }
                
                // completion requested and the task has not started yet
                if (_completionRequested.get() &&
                          // it is scheduled but not yet running
                        _changeLogFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
                    // tries to cancel it before it starts
                    if (_changeLogFuture.cancel(false)) {
                        // For the periodic change log, the operation status is not consulted
                        // before cancelling; a positive remaining delay is the only test.
                        _changeLogFuture = null;
                        _changeLogTaskController = null;
                        _changeLogTask = null;
                        return;
                    }
                }
                
                // else let it run 
            }
            
            // deletion is in progress or scheduled
            if( _deleteFuture != null ) {

                // check if operation is scheduled now or later
                if(latestOp.getStatus() == OpStatus.SCHEDULED &&
                        _deleteFuture.getDelay(TimeUnit.MILLISECONDS) <= 0) {

                    // This is where SCHEDULED becomes IN_PROGRESS: on the first call at or after
                    // the task's start time. The call returns at once, so a task that is already
                    // done is handled on the next call. Example: a cleanup scheduled for now that
                    // ends before the next call is first marked IN_PROGRESS, and the call after
                    // that runs the deletion handler.
                    this._trsState.setLatestOperation( new OperationStatus( latestOp,
                            OpStatus.IN_PROGRESS, latestOp.getTaskInProgress() ) ); 
                    return;
                }
                
                // done with deletion
                if( _deleteFuture.isDone() ) {
                    // The handler receives latestOp as read at the top of this call, and its type
                    // decides the follow-up stage.
                    reviewDoneProcessingDelete(latestOp);
                    return;
                }
                
                // completion requested and the task has not started yet
                if (_completionRequested.get() && 
                        latestOp.getStatus() == OpStatus.SCHEDULED &&
                        _deleteFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
                        
                    // tries to cancel it before it starts
                    if (_deleteFuture.cancel(false)) {
                        _deleteFuture = null;
                        _deletionTaskController = null;
                        _deletionTask = null;
                        return;
                    }
                }
            }
              
            // base indexing is in progress or scheduled
            if( _baseFuture != null ) {

                // check if operation is scheduled now or later
                if(latestOp.getStatus() == OpStatus.SCHEDULED &&
                        _baseFuture.getDelay(TimeUnit.MILLISECONDS) <= 0) {

                    // Same SCHEDULED to IN_PROGRESS step as for deletion. The base and deletion
                    // failure paths look for IN_PROGRESS before marking an operation ABORTED.
                    this._trsState.setLatestOperation( new OperationStatus( latestOp,
                            OpStatus.IN_PROGRESS, latestOp.getTaskInProgress() ) ); 
                    return;
                }
                
                // done with base indexing
                if( _baseFuture.isDone() ) {
                    // For REINDEX the base handler saves the metrics and starts the cleanup stage.
                    // For INITIAL_INDEXING it closes the operation.
                    reviewDoneProcessingBase(latestOp);
                    return;
                }
                
                // completion requested and the task has not started yet
                if (_completionRequested.get() && 
                        latestOp.getStatus() == OpStatus.SCHEDULED &&
                        _baseFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
                        
                    // tries to cancel it before it starts
                    if (_baseFuture.cancel(false)) {
                        _baseFuture = null;
                        _baseTaskController = null;
                        _baseIndex = null;
                        return;
                    }
                }
                
                // A changed maximum fetcher thread count in the new description is pushed into the
                // running base task. An unchanged count leaves the task alone.
                if (oldFetcherCount != newFetcherCount && _baseIndex != null) {
                	// if different, will launch more threads at next level handlers...
                	_baseIndex.setFetcherCount(newFetcherCount);
                }
            }
            
            // validation is in progress or scheduled
            if( _validationFuture != null ) {

                // check if operation is scheduled now or later
                if(latestOp.getStatus() == OpStatus.SCHEDULED &&
                        _validationFuture.getDelay(TimeUnit.MILLISECONDS) <= 0) {

                    this._trsState.setLatestOperation( new OperationStatus( latestOp,
                            OpStatus.IN_PROGRESS, latestOp.getTaskInProgress() ) ); 
                    return;
                }
                
                // done with validation
                if( _validationFuture.isDone() ) {
                    // Validation completion starts the cleanup stage; a failure marks the
                    // operation ABORTED_UNRECOVERABLE.
                    reviewDoneProcessingValidation(latestOp);
                    return;
                }
                
                // completion requested and the task has not started yet
                if (_completionRequested.get() && 
                        latestOp.getStatus() == OpStatus.SCHEDULED &&
                        _validationFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
                        
                    // tries to cancel it before it starts
                    if (_validationFuture.cancel(false)) {
                        _validationFuture = null;
                        _validationTaskController = null;
                        _validationTask = null;
                        return;
                    }
                }
                
                // The fetcher count change is forwarded to a running validation task in the same
                // way as to a base task.
                if (oldFetcherCount != newFetcherCount && _validationTask != null) {
                	// if different, will launch more threads at next level handlers...
                	_validationTask.setFetcherCount(newFetcherCount);
                }
            }
            
            // retry skipped is in progress or scheduled
            if( _retrySkippedTaskFuture != null ) {
                // done with retry skipped
                if( _retrySkippedTaskFuture.isDone() ) {
                    // The retry completion handler clears the retry flag, so the idle branch can
                    // schedule change log processing again.
                    reviewDoneRetry(latestOp);
                    return;
                }
                
                // this does not work for already running task.
                // Hence, it only works when the task is still scheduled.
             
                // completion requested and the task has not started yet
                if (_completionRequested.get() && 
                        latestOp.getStatus() == OpStatus.SCHEDULED &&
                        _retrySkippedTaskFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
                         
                    // tries to cancel it before it starts
                    if (_retrySkippedTaskFuture.cancel(false)) {
                        // Dropping the retry request on cancel keeps the idle branch from starting
                        // it again.
                        _retrySkippedTaskFuture = null;
                        _retrySkippedTaskController = null;
                        _retrySkippedTask = null;
                        _trsState.setRetrySkippedResources( false );
                        return;
                    }
                }
            }

        }
    }
    
    /**
     * {@inheritDoc}
     */
    public synchronized void requestCompletion() {
        if( _logger.isDebugEnabled() ) {
            _logger.debug( MessageFormat.format( "Completion requested for TRS {0}", this._trsDescription.getUrl() ) ); //$NON-NLS-1$
        }
        // This is one-way: nothing in this class sets the flag back to false. After this call,
        // step 1, node operations and new change log runs stay disabled for the agent's lifetime.
        // Running tasks finish, and their handlers skip scheduling change log work.
        this._completionRequested.compareAndSet( false, true );
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean isCompleted() {
        // Returns true once none of the change log, deletion, base, retry and validation futures
        // is set. Handlers null a future only after handling it, so a task that has finished but
        // not yet been handled still counts as pending.
        if( this._changeLogFuture == null &&
        		this._deleteFuture == null &&
        		this._baseFuture == null &&
        		this._retrySkippedTaskFuture == null &&
        		this._validationFuture == null) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void shutdown() {

        if( isShutdown() ) {
            return;
        }
        
        // request stoppage
        this._completionRequested.compareAndSet( false,  true );
        
        // request abort for the current task in progress
        if( this._changeLogTaskController != null ) {
            // Every controller is asked to abort before any future is waited on, so all tasks can
            // start unwinding at once. The completion flag set just before keeps the handlers
            // below from scheduling new change log runs.
            this._changeLogTaskController.abort();
        }

        if( this._deletionTaskController != null ) {
            this._deletionTaskController.abort();
        }
        
        if( this._baseTaskController != null ) {
            this._baseTaskController.abort();
        }

        if (this._validationTaskController != null) {
            this._validationTaskController.abort();
        }
        
        if (this._retrySkippedTaskController != null) {
            this._retrySkippedTaskController.abort();
        }
        
        // Read once and given to every handler below, so each of them sees the status as it was
        // before shutdown began.
        final IOperationStatus latestOp = this._trsState.getLatestOperation();
        
        // stop change log processing
        if( this._changeLogFuture != null ) {
            // ThreadUtil stops the task. The handler then records the final outcome, and it acts
            // only if the future now reports done.
            ThreadUtil.shutdownScheduledTask( this._changeLogFuture,
                                              this._changeLogTaskController );
            try {
            	// fake the state change, to make the scheduler know the status...
                reviewDoneChangeLogProcessing();
            } catch( Throwable th ) {
                // log and absorb
                _logger.error( Messages.getServerString("IndexingAgent.error.updating.changelogTask"), th ); //$NON-NLS-1$
            }
        }
        
        // stop the deletion
        if( this._deleteFuture != null ) {
            ThreadUtil.shutdownScheduledTask( this._deleteFuture,
                                              this._deletionTaskController );
            try {
                reviewDoneProcessingDelete(latestOp);
            } catch( Throwable th ) {
                // log and absorb
                _logger.error( Messages.getServerString("IndexingAgent.error.updating.deletionTask"), th ); //$NON-NLS-1$
            }
        }

        if( this._baseFuture != null ) {
            ThreadUtil.shutdownScheduledTask( this._baseFuture,
            								  this._baseTaskController);
            try {
                reviewDoneProcessingBase(latestOp);
            } catch( Throwable th ) {
                // log and absorb
                _logger.error( Messages.getServerString("IndexingAgent.error.updating.baseIndexingTask"), th ); //$NON-NLS-1$
            }
        }
        
        // stop the validation processing
        if( this._validationFuture != null ) {
            ThreadUtil.shutdownScheduledTask( this._validationFuture,
                                              this._validationTaskController );
            try {
            	// fake the state change, to make the scheduler know the status...
                reviewDoneProcessingValidation(latestOp);
            } catch( Throwable th ) {
                // log and absorb
                _logger.error( Messages.getServerString("IndexingAgent.error.updating.validationTask"), th ); //$NON-NLS-1$
            }
        }
        
        if( this._retrySkippedTaskFuture != null ) {
            ThreadUtil.shutdownScheduledTask( this._retrySkippedTaskFuture,
                                              this._retrySkippedTaskController );
            try {
                reviewDoneRetry(latestOp);
            } catch( Throwable th ) {
                // log and absorb
                _logger.error( Messages.getServerString("IndexingAgent.error.updating.retryTask"), th ); //$NON-NLS-1$
            }
        }

        try {
            // The executor is shut down only after every task future has gone through its handler.
            ThreadUtil.shutdownExecutor( this._executor,
                                         2L,
                                         300L, "Indexing Agent Executor" ); //$NON-NLS-1$
        } catch( InterruptedException e ) {
            // An interruption is logged and shutdown carries on, so the flag and MBean steps still
            // run.
            _logger.error( Messages.getServerString("BaseIndex.error.indexingAgent.interrupted"), e ); //$NON-NLS-1$
        }
        
        // Set last, after the executor is down. From here on, pause, resume and the main
        // scheduling method throw IllegalStateException.
        this._shutdown.compareAndSet( false, true );
        unregisterMXBean();
        
        _logger.debug( 
                MessageFormat.format( "Indexing agent is shutdown for Tracked Resource Set - {0}", this._trsDescription.getUrl() ) ); //$NON-NLS-1$

    }


    /** 
     * {@inheritDoc}
     */
    public synchronized boolean isShutdown() {
        return this._shutdown.get();
    }
  

    /**
     * @throws IllegalStateException    If the indexing agent has been shutdown
     * 
     * {@inheritDoc}
     */
    public synchronized void pause() throws IllegalStateException {
        
        if (isShutdown()) {
            throw new IllegalStateException();
        }
        
        // Only a change of state acts, so repeated pause requests leave the controllers untouched.
        // The flag lives in the indexing state, where step 3 of the scheduling method sees it and
        // schedules nothing while it is set.
        if (!isPaused()) {
           
            if( this._changeLogTaskController != null ) {
                this._changeLogTaskController.pause();
            }
            if( this._deletionTaskController != null ) {
                this._deletionTaskController.pause();
            }
            if( this._baseTaskController != null ) {
                this._baseTaskController.pause();
            }
            if( this._validationTaskController != null ) {
                this._validationTaskController.pause();
            }
            if (this._retrySkippedTaskController != null) {
                this._retrySkippedTaskController.pause();
            }
           
            this._trsState.setPaused( true ); // make the state available in the trs state
            if( _logger.isInfoEnabled() ) {
                _logger.info( MessageFormat.format( Messages.getServerString( "IndexingAgent.paused" ), //$NON-NLS-1$
                                                    this._trsDescription.getUrl() ) );
            }
        }
       
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean isPaused() {
        // The pause flag is read from the indexing state, not held in this object, so it reflects
        // a pause stored there even before this agent existed.
        return this._trsState.isPaused();
    }

    /**
     * @throws IllegalStateException    If the indexing agent has been shutdown
     * 
     * {@inheritDoc}
     */
    public synchronized void resume() throws IllegalStateException {

        if (isShutdown()) {
            throw new IllegalStateException();
        }

        // Mirrors pause: each existing controller is resumed, then the stored flag is cleared.
        if (isPaused()) {
           
            if( this._changeLogTaskController != null ) {
                this._changeLogTaskController.resume();
            }
            if( this._deletionTaskController != null ) {
                this._deletionTaskController.resume();
            }
            if( this._baseTaskController != null ) {
                this._baseTaskController.resume();
            }
            if( this._validationTaskController != null ) {
                this._validationTaskController.resume();
            }
            if (this._retrySkippedTaskController != null) {
                this._retrySkippedTaskController.resume();
            }

            
            this._trsState.setPaused( false );
            if( _logger.isInfoEnabled() ) {
                _logger.info( MessageFormat.format( Messages.getServerString( "IndexingAgent.resumed" ),  //$NON-NLS-1$
                                                    this._trsDescription.getUrl() ) ); 
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void addTarget(String id, IDatasetProvider target) {
    	// Targets can change only in a map-built agent; a single-store agent ignores these calls.
    	// Tasks created after this call receive the new target through getTargets.
    	if (_datasetProviders == null) {
    		return;
    	}
        this._datasetProviders.put(id, target);
    }  
    
    /**
     * {@inheritDoc}
     */
    public synchronized void removeTarget(String id) {
    	// Removing a target likewise affects the tasks created afterwards.
    	if (_datasetProviders == null) {
    		return;
    	}
        this._datasetProviders.remove(id);
    }    
    
    /**
     * Stops every task the agent holds and clears each future, controller and task triple without
     * running the completion handlers. No follow-up task is scheduled and no final status or
     * metric is written for the stopped work. Step 1 calls it right before starting a requested
     * operation, which then overwrites the latest operation.
     */
    private void stopAnyTaskInProgress() {
        // stop change log processing
        if( this._changeLogFuture != null ) {
            ThreadUtil.shutdownScheduledTask( this._changeLogFuture,
                                              this._changeLogTaskController );
            this._changeLogFuture = null;
            this._changeLogTaskController = null;
            this._changeLogTask = null;
        }
        
        // stop the deletion
        if( this._deleteFuture != null ) {
            ThreadUtil.shutdownScheduledTask( this._deleteFuture,
                                              this._deletionTaskController );
            this._deleteFuture = null;
            this._deletionTaskController = null;
            this._deletionTask = null;
        }
        
        if( this._baseFuture != null ) {
            ThreadUtil.shutdownScheduledTask( this._baseFuture,
            								  this._baseTaskController);
            this._baseFuture = null;
            this._baseTaskController = null;
            this._baseIndex = null;
        }

        // stop the validation task
        if( this._validationFuture != null ) {
            ThreadUtil.shutdownScheduledTask( this._validationFuture,
            								  this._validationTaskController);
            this._validationFuture = null;
            this._validationTaskController = null;
            this._validationTask = null;
        }
        
        // stop retry task
        if( this._retrySkippedTaskFuture != null ) {
            ThreadUtil.shutdownScheduledTask( this._retrySkippedTaskFuture,
								              this._retrySkippedTaskController);
            this._retrySkippedTaskFuture = null;
            this._retrySkippedTaskController = null;
            this._retrySkippedTask = null;
        }
    }
    
    /**
     * Turns an operation into its first task. REINDEX starts with base indexing, VALIDATION with
     * the validation task, CLEANUP with a cleanup-only deletion, and every other type, such as
     * INITIAL_INDEXING and REMOVE, with a deletion task. Each branch records SCHEDULED with the
     * task kind, and the delay is the scheduled time minus now. Example: a time 30000 ms ahead
     * gives a delay of 30000; a past time gives a negative delay, which means run now.
     */
    private void scheduleRequestedOperation( IOperation requestedOp ) {
    	
    	IOperation.OpType opType = requestedOp.getType();
        if (opType == IOperation.OpType.REINDEX) {
            Long time = requestedOp.getScheduledTime();
            Date schedule = null;
                
            // A null time takes the current moment, which gives a delay at or just below zero.
            if (time == null) {
                // if no schedule now, schedule now...
                schedule = new Date();
            } else {
                schedule = new Date(time);
            }

            // A new controller is created for each run, so pause and abort calls reach only the
            // task being scheduled now.
            this._baseTaskController = new TaskController();
            // The busy flag is true while busyCount is below the description's busy retry count.
            // The setters that follow copy indexer configuration into the task before it can
            // start.
            this._baseIndex = new BaseIndex( this._trsDescription,
            									this._trsState,
            									getTargets(),
                                                this._httpClient,
                                                this._httpContextFactoryProvider.getHttpContextFactory(),
                                                this._trsFactory,
                                                this._baseTaskController,
                                                this._errorIdProvider,
                                                busyCount < _trsDescription.getBusyRetryCount(),
                                                isBatching());
            _baseIndex.setUseDynamicFetcherThreadCount(_config.get(IIndexerConfig.LQE_USE_DYNAMIC_THREAD_COUNT));
            _baseIndex.setBatchDescriptorQueueSize(_config.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE));
            _baseIndex.setBatchSize(_config.get(IIndexerConfig.LQE_BATCH_SIZE));
            _baseIndex.setBatchesBetweenStatusWrites(_config.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES));
			_baseIndex.setFetcherTaskQueueSize(_config.get(IIndexerConfig.LQE_PROCESS_QUEUE_SIZE));
			_baseIndex.setFetcherStrictSyntax(_config.get(IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX));
			_baseIndex.setNamedGraphUpdateQueueSize(_config.get(IIndexerConfig.LQE_BATCH_QUEUE_SIZE));
            _baseIndex.setContentThresholdEnabled(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_ENABLED));
			_baseIndex.setContentThresholdLength(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_LENGTH));
            _baseIndex.setStringTruncationLength(_config.get(IIndexerConfig.LQE_STRING_TRUNCATION_LENGTH));
			_baseIndex.setFetchedPagesThreshold(_config.get(IIndexerConfig.LQE_FETCHED_PAGES_THRESHOLD));
            _baseIndex.setTempDirectory(_tempDirectory);
            
        	this._trsState.setLatestOperation( new OperationStatus( requestedOp,
                    OpStatus.SCHEDULED, OpTask.INDEX ) ); 

            long delay = schedule.getTime() - System.currentTimeMillis();
			
            this._baseFuture =
                this._executor.schedule( this._baseIndex, delay, TimeUnit.MILLISECONDS );
            
            if( _logger.isDebugEnabled() ) {
                _logger.debug( MessageFormat.format(
                        "Scheduling reindexing base task to run in {0} ms. TrsVersion:{1}, TRS URL: {2}", Long.valueOf( delay ), Integer.valueOf(this._trsDescription.getVersion()), this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
            }
        }

        else if (opType == IOperation.OpType.VALIDATION) {
	        	
            Long time = requestedOp.getScheduledTime();
            Date schedule = null;

            if (time == null) {
                // if no schedule now, schedule now...
                schedule = new Date();
            } else {
                schedule = new Date(time);
            }
                
	       // Validation tasks are always built with the busy flag false, so busyCount never
	       // affects them.
	       this._validationTaskController = new TaskController();
	       this._validationTask = new ValidationTask(this._trsDescription,
							          this._trsState,
									            getTargets(),
							           this._httpClient,
							           this._httpContextFactoryProvider.getHttpContextFactory(),
							           this._trsFactory,
							           this._validationTaskController,
			    	  				   this._errorIdProvider,
			    	  				   false,
			    	  				   isBatching());
	       _validationTask.setUseDynamicFetcherThreadCount(_config.get(IIndexerConfig.LQE_USE_DYNAMIC_THREAD_COUNT));
	       _validationTask.setBatchDescriptorQueueSize(_config.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE));
	       _validationTask.setBatchSize(_config.get(IIndexerConfig.LQE_BATCH_SIZE));
	       _validationTask.setBatchesBetweenStatusWrites(_config.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES));
	   	   _validationTask.setFetcherTaskQueueSize(_config.get(IIndexerConfig.LQE_PROCESS_QUEUE_SIZE));
	   	   _validationTask.setFetcherStrictSyntax(_config.get(IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX));
	   	   _validationTask.setNamedGraphUpdateQueueSize(_config.get(IIndexerConfig.LQE_BATCH_QUEUE_SIZE));
	   	   _validationTask.setContentThresholdEnabled(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_ENABLED));
	   	   _validationTask.setContentThresholdLength(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_LENGTH));
	   	   _validationTask.setStringTruncationLength(_config.get(IIndexerConfig.LQE_STRING_TRUNCATION_LENGTH));
	       // Among the tasks built in this class, only validation receives
	       // LQE_MAX_TRSDOWNLOAD_FILES.
	       _validationTask.setMaxTrsDownloadFiles(_config.get(IIndexerConfig.LQE_MAX_TRSDOWNLOAD_FILES));
	       _validationTask.setFetchedPagesThreshold(_config.get(IIndexerConfig.LQE_FETCHED_PAGES_THRESHOLD));
	       _validationTask.setTempDirectory(_tempDirectory);
	
	       long delay = schedule.getTime() - System.currentTimeMillis();
			
	       this._validationFuture =
	       		this._executor.schedule( this._validationTask, delay, TimeUnit.MILLISECONDS );
	
	       this._trsState.setLatestOperation( new OperationStatus( requestedOp,
	    		                                             OpStatus.SCHEDULED, OpTask.VALIDATION ) ); 
	        
	        if( _logger.isDebugEnabled() ) {
            _logger.debug( MessageFormat.format(
                    "Scheduling validation task to run in {0} ms. TrsVersion:{1}, TRS URL: {2}", Long.valueOf( delay ), Integer.valueOf(this._trsDescription.getVersion()), this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
        }
                
	    }
	
        else if (opType == IOperation.OpType.CLEANUP) {
            Long time = requestedOp.getScheduledTime();
            Date schedule = null;
                
            if (time == null) {
                // if no schedule now, schedule now...
                schedule = new Date();
            } else {
                schedule = new Date(time);
            }
            
            this._deletionTaskController = new TaskController();
            // isBatching picks the class: map-built agents get CleanupTask, single-store agents
            // PgsCleanupTask. Both are configured through the AbstractDeletionTask setters.
            this._deletionTask  = isBatching()?
            	new CleanupTask(this._trsDescription,
            						this._trsState,
            						getTargets(), 
            						this._deletionTaskController ):
        		new PgsCleanupTask(this._trsDescription,
        					 		this._trsState,
        					 		getTargets(), 
        					 		this._deletionTaskController );
            
            this._deletionTask.setBatchSize(_config.get(IIndexerConfig.LQE_BATCH_SIZE));
            this._deletionTask.setBatchesBetweenStatusWrites(_config.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES));
            this._deletionTask.setQueryLimit(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_LIMIT));
            this._deletionTask.setQueryTimeout(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_TIMEOUT));
            this._deletionTask.setQueryRetries(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_RETRY_ATTEMPTS));
            this._deletionTask.setBatchDescriptorQueueSize(_config.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE));
            
    		long delay = schedule.getTime() - System.currentTimeMillis();
            this._deleteFuture =  this._executor.schedule( this._deletionTask, delay, TimeUnit.MILLISECONDS );
            
            this._trsState.setLatestOperation( new OperationStatus( requestedOp,
                                                               OpStatus.SCHEDULED, OpTask.DELETE ) ); 
            
            if( _logger.isDebugEnabled() ) {
                _logger.debug( MessageFormat.format(
                        "Scheduling cleanup task to run in {0} ms. TRS URL: {1}" , Long.valueOf( delay ), this._trsDescription.getUrl() ) );                                     //$NON-NLS-1$            
            }
        } else {
            // any other operation starts with a deletion task
            Long time = requestedOp.getScheduledTime();
            Date schedule = null;
                
            if (time == null) {
                // if no schedule now, schedule now...
                schedule = new Date();
            } else {
                schedule = new Date(time);
            }
            this._deletionTaskController = new TaskController();
            // The same choice, here between DeletionTask and PgsDeletionTask. Its completion
            // handler decides what follows from the operation type, for example base indexing
            // after the deletion stage of an INITIAL_INDEXING.
            this._deletionTask  = isBatching()? 
            	new DeletionTask(this._trsDescription,
                                   this._trsState,
                                   getTargets(), 
                                   this._deletionTaskController ):
        		new PgsDeletionTask(this._trsDescription,
			                               this._trsState,
			    	                       getTargets(), 
			    	                       this._deletionTaskController );
        	                                        
        	this._deletionTask.setBatchSize(_config.get(IIndexerConfig.LQE_BATCH_SIZE));
        	this._deletionTask.setBatchesBetweenStatusWrites(_config.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES));
			this._deletionTask.setQueryTimeout(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_TIMEOUT));
            this._deletionTask.setQueryLimit(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_LIMIT));
            this._deletionTask.setQueryRetries(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_RETRY_ATTEMPTS));
            this._deletionTask.setBatchDescriptorQueueSize(_config.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE));
    		
        	long delay = schedule.getTime() - System.currentTimeMillis();
            this._deleteFuture =  this._executor.schedule( this._deletionTask, delay, TimeUnit.MILLISECONDS );
            
            this._trsState.setLatestOperation( new OperationStatus( requestedOp,
                                                               OpStatus.SCHEDULED, OpTask.DELETE ) ); 
            
            if( _logger.isDebugEnabled() ) {
                _logger.debug( MessageFormat.format(
                        "Scheduling delete task to run in {0} ms. TRS URL: {1}" , Long.valueOf( delay ), this._trsDescription.getUrl() ) );                                     //$NON-NLS-1$            
            }
        	
        }
        // With these metrics cleared, scheduleChangeLogProcessing finds no start time, so the
        // first periodic run after this operation waits the full refresh interval.
        // writeChangeLogMetric also treats that run like a first run.
        this.lastChangeLogTaskMetrics = null;
    }
    
    
    /**
     * Acts only if the periodic future exists and is done, so calling it at any other time does
     * nothing. It records metrics, decides whether initial indexing is needed, and otherwise
     * chains the next periodic run.
     */
    private void reviewDoneChangeLogProcessing() throws IOException {
        if( this._changeLogFuture != null && this._changeLogFuture.isDone() ) {
            // Cleared before the result is read, so the flag drops even when get() throws.
            this._trsState.setChangeLogProcessingInProgress(false);
            try {
            	// dont do anything...just get the info!
                ChangeLogTaskHealthMetrics metrics = this._changeLogFuture.get();
                if (metrics != null) {
	                // writeChangeLogMetric runs before lastChangeLogTaskMetrics is replaced, so
	                // inside it the previous run's status is the one compared.
	                writeChangeLogMetric( metrics );
	                this.lastChangeLogTaskMetrics = metrics;
                }
            }  catch( Exception e ) {
                // the task adds to the indexing state
                
                // even if cancelled, we still have metrics...
                if (! (e instanceof CancellationException) && 
                		this._changeLogTask.getMetrics() != null) {
                	// write the metric unless the last run already failed
                	if (lastChangeLogTaskMetrics == null ||
                			!lastChangeLogTaskMetrics.getStatus().equals( "failed" )) { //$NON-NLS-1$
                		// Future.get wraps task failures in ExecutionException, so the task's own
                		// metrics are read instead; a cancelled future writes nothing. A failure
                		// right after a failed run is not pushed again, though the stored last
                		// metrics still move on. Example: if three consecutive runs each report
                		// status failed, only the first is pushed.
                		writeChangeLogMetric( this._changeLogTask.getMetrics() );
                	}
                	this.lastChangeLogTaskMetrics =this._changeLogTask.getMetrics();
                }
                
                // These three causes are treated as requiring initial indexing. The flag is raised
                // and no periodic run is scheduled, so the idle branch holds until something
                // clears the flag.
                if( e.getCause() instanceof NeedsInitialIndexException ||
                		e.getCause() instanceof TruncatedChangeLogException ||
                		e.getCause() instanceof RollbackDetectedException ) {
                   
                    if( _logger.isDebugEnabled() ) {
                        _logger.debug( MessageFormat.format(
                                "Change log processing failed. Initial indexing is required for TRS {0}", this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
                    }
                    // mark the need for full indexing. 
                    // the change context task was unabled to process the change context
                    this._trsState.setInitialIndexingRequired( true );
                    return;
                }
            } finally {
                // Clearing here, which also happens after the early return, is what lets
                // isCompleted and the idle branch see that no change log work remains.
                this._changeLogFuture = null;
                this._changeLogTaskController = null;
                this._changeLogTask = null;
            }
            
             // Any other failure still schedules the next run, timed one refresh interval after
             // that run's start. A pending retry request leaves the future null, so the idle
             // branch can start the retry task.
             if( !_completionRequested.get() && !_trsState.isRetrySkippedRequested() ) {
                scheduleChangeLogProcessing();
            } else if( _logger.isDebugEnabled() ) {
                if ( _trsState.isRetrySkippedRequested() ) {
                    _logger.debug( MessageFormat.format(
                            "Change log processing was not scheduled for TRS {0}. A request has been made to retry skipped resources", this._trsDescription.getUrl() ) ); //$NON-NLS-1$
                } else if ( _completionRequested.get() ) {
                    _logger.debug( MessageFormat.format(
                            "Change log processing was not scheduled for TRS {0}. Completion has been requested", this._trsDescription.getUrl() ) ); //$NON-NLS-1$
                }
            } 
            return;
        }
    }
    
    
    
    /**
     * Counterpart for the forced run. It follows the same metric rules, but success also clears
     * the initial-indexing flag, and no follow-up run is scheduled from here.
     */
    private void reviewDoneForcedChangeLogProcessing() throws IOException {
        if( this._forcedChangeLogFuture != null && this._forcedChangeLogFuture.isDone() ) {
            this._trsState.setChangeLogProcessingInProgress(false);
            try {
                // dont do anything...just get the info!
                ChangeLogTaskHealthMetrics metrics = this._forcedChangeLogFuture.get();
                if (metrics != null) {
                    writeChangeLogMetric( metrics );
                    this.lastChangeLogTaskMetrics = metrics;
                    
                    // forced change log processing completed - reset the "needsInitialIndexing" flag
                    // so we can restart periodic change log processing
                    this._trsState.setInitialIndexingRequired( false );
                    if( _logger.isDebugEnabled() ) {
                        _logger.debug( MessageFormat.format(
                                "Forced change log processing completed successfully. Initial indexing is not required for TRS {0}" , this._trsDescription.getUrl() ) );        //$NON-NLS-1$
                    }
                    
                }
            }  catch( Exception e ) {
                // the task adds to the indexing state
                
                // even if cancelled, we still have metrics...
                if (! (e instanceof CancellationException) && 
                        this._forcedChangeLogTask.getMetrics() != null) {
                    // write the metric unless the last run already failed
                    if (lastChangeLogTaskMetrics == null ||
                            !lastChangeLogTaskMetrics.getStatus().equals( "failed" )) { //$NON-NLS-1$
                        writeChangeLogMetric( this._forcedChangeLogTask.getMetrics() );
                    }
                    this.lastChangeLogTaskMetrics =this._forcedChangeLogTask.getMetrics();
                }
                
                if( e.getCause() instanceof NeedsInitialIndexException ||
                        e.getCause() instanceof TruncatedChangeLogException ||
                        e.getCause() instanceof RollbackDetectedException ) {
                   
                    if( _logger.isDebugEnabled() ) {
                        _logger.debug( MessageFormat.format(
                                "Forced change log processing failed. Initial indexing is required for TRS {0}", this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
                    }
                    // mark the need for full indexing. 
                    // the change context task was unabled to process the change context
                    this._trsState.setInitialIndexingRequired( true );
                    return;
                }
            } finally {
                this._forcedChangeLogFuture = null;
                this._forcedChangeLogTaskController = null;
                this._forcedChangeLogTask = null;
            }
        }
    }
    
  

    
    /**
     * Closes a deletion or cleanup task and then, by latestOp's type, finishes the operation or
     * starts its next stage. REINDEX and VALIDATION complete and go straight to change log
     * processing. INITIAL_INDEXING moves on to base indexing. REMOVE and CLEANUP simply complete.
     */
    private void reviewDoneProcessingDelete(IOperationStatus latestOp) throws IOException {

        if( latestOp == null ) {
            throw new IllegalArgumentException( "requestedOp must not be null" ); //$NON-NLS-1$
        }
        if( this._deleteFuture != null && this._deleteFuture.isDone() ) {
        	
        	IOperation.OpType opType = latestOp.getType();
        	DeletionTaskHealthMetrics metrics = null;
            try {
                metrics = this._deleteFuture.get();
            } catch( Exception e ) {
            	// we got metric! write the metric
            	if (opType == IOperation.OpType.REINDEX) {
            		// For REINDEX and VALIDATION, a failed cleanup still reports the joint metrics
            		// of both stages, built from the task's partial metrics. The operation status
            		// is not changed.
            		if (! (e instanceof CancellationException) && 
                    		this._deletionTask.getMetrics() != null) {
                    	// we only update this metrics when it is actually run
	            		initialIndexingMetrics = new InitialIndexHealthMetrics(this._deletionTask.getMetrics(), this.preCleanupBaseMetrics);
	            		writeReIndexMetric( latestOp, initialIndexingMetrics );	            		
                	}
            	} else if (opType == IOperation.OpType.VALIDATION) {
            		if (! (e instanceof CancellationException) && 
                    		this._deletionTask.getMetrics() != null) {
                    	// we only update this metrics when it is actually run
            			validationMetrics = new ValidationOpHealthMetrics(this._deletionTask.getMetrics(), preCleanupValidationMetrics);
	            		writeValidationMetric(validationMetrics);	            		
                	}
            	} else {
            		// For other types, only an IN_PROGRESS status is turned into ABORTED. A
            		// SCHEDULED status is left for the idle branch to schedule again.
            		if (! (e instanceof CancellationException)) {
            			metrics = this._deletionTask.getMetrics();
            		}
                	if (latestOp.getStatus() == OpStatus.IN_PROGRESS) {
                		// operation was in process and was interrupted. set it to abort for next run but do nothing else
                        _trsState.setLatestOperation( new OperationStatus( latestOp,
                                OpStatus.ABORTED, latestOp.getTaskInProgress() ) ); 
                	}
            	}
                if( _logger.isDebugEnabled() ) {
                    _logger.debug( MessageFormat.format(
                            "Deletion failed for TRS {0}", this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
                }
                // Returning skips the follow-up stage. The finally block still clears the deletion
                // fields.
                return;
            } finally {
                this._deleteFuture = null;
                this._deletionTaskController = null;
                this._deletionTask = null;
            }
            
            // A reindex ran base first and cleanup second, so the saved base metrics are joined
            // with these cleanup metrics.
            if (opType == IOperation.OpType.REINDEX) {
            	initialIndexingMetrics = new InitialIndexHealthMetrics(metrics, this.preCleanupBaseMetrics);
            	writeReIndexMetric( latestOp, initialIndexingMetrics );   	

            	// Update status with error when resources were skipped and the TRS does not continue with updates
            	if (_trsState.getSkippedResourcesCount() > 0 && 
            			!_trsDescription.continueWithUpdate()) {
            		// Skipped resources make the result COMPLETED_WITH_ERRORS unless the
            		// description allows continuing with updates. In that case no change log run
            		// is scheduled, and the idle branch waits for a retry or continue request.
            		_trsState.setLatestOperation( new OperationStatus( latestOp,
                            OpStatus.COMPLETED_WITH_ERRORS, latestOp.getTaskInProgress() ) );
            	} else {
            		_trsState.setLatestOperation( new OperationStatus( latestOp,
            				OpStatus.COMPLETED, latestOp.getTaskInProgress() ) );
            		// A delay and last run time of zero schedule the first change log run
            		// immediately.
            		if( !_completionRequested.get() ) { 
            			// schedule next change log processing immediately
            			scheduleChangeLogProcessing(0L, 0L);
            		}
            	}
				
                if( _logger.isDebugEnabled() ) {
                    _logger.debug( MessageFormat.format(
                            "Finished reindexing cleanup task for TRS {0}", this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
                }

            } else if (opType == IOperation.OpType.INITIAL_INDEXING) {
				// schedule initial indexing after deleting the resources
        		preBaseDeletionMetrics = metrics;
				// INITIAL_INDEXING is deletion followed by base indexing. The deletion metrics
				// were saved for the base handler just above, and a base task configured as in
				// scheduleRequestedOperation starts at once.
				this._baseTaskController = new TaskController();
				this._baseIndex = new BaseIndex(this._trsDescription,
												this._trsState, 
												getTargets(),
												this._httpClient,
												this._httpContextFactoryProvider.getHttpContextFactory(),
												this._trsFactory,
												this._baseTaskController,
												this._errorIdProvider,
												busyCount < _trsDescription.getBusyRetryCount(),
												isBatching() );
				_baseIndex.setUseDynamicFetcherThreadCount(_config.get(IIndexerConfig.LQE_USE_DYNAMIC_THREAD_COUNT));
				_baseIndex.setBatchDescriptorQueueSize(_config.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE));
				_baseIndex.setBatchSize(_config.get(IIndexerConfig.LQE_BATCH_SIZE));
				_baseIndex.setBatchesBetweenStatusWrites(_config.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES));
				_baseIndex.setFetcherTaskQueueSize(_config.get(IIndexerConfig.LQE_PROCESS_QUEUE_SIZE));
				_baseIndex.setFetcherStrictSyntax(_config.get(IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX));
				_baseIndex.setNamedGraphUpdateQueueSize(_config.get(IIndexerConfig.LQE_BATCH_QUEUE_SIZE));
				_baseIndex.setContentThresholdEnabled(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_ENABLED));
				_baseIndex.setContentThresholdLength(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_LENGTH));
				_baseIndex.setStringTruncationLength(_config.get(IIndexerConfig.LQE_STRING_TRUNCATION_LENGTH));
				_baseIndex.setFetchedPagesThreshold(_config.get(IIndexerConfig.LQE_FETCHED_PAGES_THRESHOLD));
				_baseIndex.setTempDirectory(_tempDirectory);

				this._baseFuture = this._executor.schedule(this._baseIndex, 0L,
						TimeUnit.MILLISECONDS);

				// The status is carried over and only the task kind moves to INDEX. When reached
				// from the scheduling method the status is already IN_PROGRESS, because that
				// change precedes the done check, so the base branch does not change it again.
				this._trsState.setLatestOperation(new OperationStatus(latestOp,
						latestOp.getStatus(),
						IOperationStatus.OpTask.INDEX));

				if (_logger.isDebugEnabled()) {
					_logger.debug(MessageFormat
							.format("Scheduling initial indexing base task to run now. TrsVersion:{0}, TRS URL: {1}",
									Integer.valueOf(this._trsDescription.getVersion()), this._trsDescription.getUrl())); 
				}
            } else if (opType == IOperation.OpType.REMOVE) {
				// mark deletion of base  as completed
				this._trsState.setLatestOperation(new OperationStatus(latestOp,
                        OpStatus.COMPLETED, latestOp.getTaskInProgress() ) ); 
                // REMOVE pushes the remove metric type and CLEANUP the clean type. Both keep the
                // metrics for getRemoveMetrics.
                if (metrics != null) {
	                removeMetrics = metrics;
	                writeRemoveMetric( metrics, false);
                }
				
            } else if (opType == IOperation.OpType.CLEANUP) {
            	// mark deletion of base  as completed
                this._trsState.setLatestOperation(new OperationStatus(latestOp,
                        OpStatus.COMPLETED, latestOp.getTaskInProgress()) ); 
                if (metrics != null) {
                	removeMetrics = metrics;
                    writeRemoveMetric( metrics, true);
                }
                if( _logger.isDebugEnabled() ) {
                    _logger.debug( MessageFormat.format(
                            "Finished cleanup task for TRS {0}", this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
                 }
			} else if (opType == IOperation.OpType.VALIDATION) {
				// Validation closes with the cleanup metrics joined to those saved from the
				// validation task. It then goes straight to change log processing unless
				// completion was requested.
				this.validationMetrics = new ValidationOpHealthMetrics(metrics, preCleanupValidationMetrics);
				writeValidationMetric(this.validationMetrics);
				this._trsState.setLatestOperation(new OperationStatus(latestOp,
						OpStatus.COMPLETED,
						latestOp.getTaskInProgress()));
				if (!_completionRequested.get()) {
					// schedule next change log processing immediately
					scheduleChangeLogProcessing(0L, 0L);
				}
				
				if (_logger.isDebugEnabled()) {
					_logger.debug(MessageFormat
							.format("Finished validation cleanup task for TRS {0}", this._trsDescription.getUrl()));
				}
			}
        }
    }
    
    /**
     * Closes a base indexing task. For REINDEX the base pass is only the first stage, so its
     * metrics are saved and a cleanup starts at once. For INITIAL_INDEXING it is the last stage,
     * so the operation is completed and the first change log run is scheduled. Failures are sorted
     * into abort, busy back-off and other errors.
     */
    private void reviewDoneProcessingBase(IOperationStatus latestOp) throws IOException {

        if( latestOp == null ) {
            throw new IllegalArgumentException( "latestOp must not be null" ); //$NON-NLS-1$
        }
        if( this._baseFuture != null && this._baseFuture.isDone() ) {
            try {
            	if (latestOp.getType() == IOperation.OpType.REINDEX) {
            		
            		if( _logger.isDebugEnabled() ) {
	                    _logger.debug( MessageFormat.format(
	                            "Finished reindexing base task for TRS {0}", this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
	                 }
	                this.preCleanupBaseMetrics = this._baseFuture.get();
	                
	                // make sure trsDescription is the same within the processing and what is used in cleanup task
	                ITrsDescription deletionTaskDesc = this._trsDescription;
	                // The base task may have started with an older description than the one now
	                // held. The cleanup is then given that older description, so both stages work
	                // against the same TRS version, and a warning is logged.
	                if (this._baseIndex != null) {
		                ITrsDescription baseTaskDesc = this._baseIndex.getTrsDescription();
		                if (baseTaskDesc.getVersion() != this._trsDescription.getVersion()) {
			                deletionTaskDesc = baseTaskDesc;
		        	    	_logger.warn( MessageFormat.format(
		        					Messages.getServerString( "IndexingAgent.trsVersion.mismatch" ), //$NON-NLS-1$
		        					this._trsDescription.getUrl(), baseTaskDesc.getVersion(), this._trsDescription.getVersion()));
		        	    	
			        	    if( _logger.isDebugEnabled() ) {
				                _logger.debug( "TrsDescription from base indexing:" + baseTaskDesc.toString());               //$NON-NLS-1$
			        	    	_logger.debug( "TrsDescription from indexing agent: " + this._trsDescription.toString()); //$NON-NLS-1$
			        	    }
		                }
	                }
	
		            this._deletionTaskController = new TaskController();
		            this._deletionTask  = isBatching()? 
		            new CleanupTask(deletionTaskDesc,
		                                        this._trsState,
		                                        getTargets(), 
		                                        this._deletionTaskController ):
		        	new PgsCleanupTask(deletionTaskDesc,
		        							this._trsState,
				                            getTargets(), 
				                            this._deletionTaskController );
		            
		            this._deletionTask.setBatchSize(_config.get(IIndexerConfig.LQE_BATCH_SIZE));
		            this._deletionTask.setBatchesBetweenStatusWrites(_config.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES));
		            this._deletionTask.setQueryLimit(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_LIMIT));
		            this._deletionTask.setQueryTimeout(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_TIMEOUT));
		            this._deletionTask.setQueryRetries(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_RETRY_ATTEMPTS));
		        	this._deletionTask.setBatchDescriptorQueueSize(_config.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE));
		
		            this._deleteFuture  = this._executor.schedule( this._deletionTask, 0L, TimeUnit.MILLISECONDS );
		                        
		            // The status is carried over and only the task kind becomes DELETE. The
		            // REINDEX operation is completed in the deletion handler.
		            this._trsState.setLatestOperation( new OperationStatus( latestOp,
		                                                               latestOp.getStatus(), OpTask.DELETE ) ); 
		            
		            if( _logger.isDebugEnabled() ) {
		                _logger.debug( MessageFormat.format(
		                        "Scheduling reindexing cleanup task to run now. TrsVersion:{0}, TRS URL: {1}", Integer.valueOf(deletionTaskDesc.getVersion()), this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
		             }
            	} else {
	                BaseIndexHealthMetrics metrics = this._baseFuture.get();                
	                // preBaseDeletionMetrics was saved by the deletion handler when it started
	                // this base task.
	                initialIndexingMetrics = new InitialIndexHealthMetrics(this.preBaseDeletionMetrics, metrics);
	                writeInitialIndexMetric( latestOp, initialIndexingMetrics );   	
	        
	                // Update status with error when resources were skipped and the TRS does not continue with updates
	            	if (_trsState.getSkippedResourcesCount() > 0 && 
	            			!_trsDescription.continueWithUpdate()) {
	            		_trsState.setLatestOperation( new OperationStatus( latestOp,
	                            OpStatus.COMPLETED_WITH_ERRORS, latestOp.getTaskInProgress() ) );
	            	} else {
	            		_trsState.setLatestOperation( new OperationStatus( latestOp,
	            				OpStatus.COMPLETED, latestOp.getTaskInProgress() ) );
	            		if( !_completionRequested.get() ) { 
		                    // schedule next change log processing immediately
		                    scheduleChangeLogProcessing(0L, 0L);
	            		}
	            	}
            	
                    if( _logger.isDebugEnabled() ) {
	                    _logger.debug( MessageFormat.format(
	                            "Finished initial indexing base task for TRS {0}", 
	                            this._trsDescription.getUrl() ) );
	                }
            	}
                busyCount = 0; // reset the counter
            } 
            
            catch( Exception e ) {

            	if (latestOp.getType() == IOperation.OpType.REINDEX &&
                		latestOp.getStatus() == OpStatus.IN_PROGRESS ) {
            		// reindex failed, mark it as aborted
            		this._trsState.setLatestOperation( new OperationStatus( latestOp,
                            											    OpStatus.ABORTED, latestOp.getTaskInProgress() ) );
                }

            	// Partial base metrics are still reported. The reindex or initialindex event type
            	// is chosen from the operation type.
            	if (! (e instanceof CancellationException) && 
                		this._baseIndex.getMetrics() != null) {
            		initialIndexingMetrics = new InitialIndexHealthMetrics(this.preBaseDeletionMetrics, this._baseIndex.getMetrics());
	                writeReIndexMetric( latestOp, initialIndexingMetrics );   	
            	}

                // Cancellation or abort, either direct or as the cause, marks the operation
                // ABORTED and asks for initial indexing. It is logged as an error, and the busy
                // back-off starts over.
                if( e instanceof CancellationException || e instanceof TaskAbortedException ||
                	e.getCause() instanceof TaskAbortedException) {
                    this._trsState.setLatestOperation( new OperationStatus( latestOp,
                            OpStatus.ABORTED, latestOp.getTaskInProgress() ) );                  
                    this._trsState.setInitialIndexingRequired( true );
                    
                    _logger.error( MessageFormat.format(
                            Messages.getServerString( "IndexingAgent.initialIndexing" ),  //$NON-NLS-1$
                            this._trsDescription.getUrl() ), e );
                    
                    busyCount = 0; // reset the counter
                } else if ( e.getCause() instanceof DataSourceBusyException) { 
                     // DataSourceBusyException backs off exponentially. Example: the third
                     // consecutive busy outcome gives busyCount 3 and a delay of 4 minutes, 240000
                     // ms. The operation is stored as BUSY with scheduled time = its timestamp +
                     // 240000, and step 3 retries it after that time.
                     ++busyCount;

                    // exponential back-off. 1st retry: 1 min wait, 2nd retry: 2 mins wait, 3rd retry: 4 mins wait, etc.                    
                    long delay = calculateBusyRetryDelay (TimeUnit.MILLISECONDS);

                    long timestamp = latestOp.getTimestamp();
                    // The unique id is kept, so a requested operation with the same id still
                    // counts as handled in step 1.
                    IOperation scheduledOp = new Operation(latestOp.getUniqueId(), latestOp.getType(), Long.valueOf( timestamp + delay ));
           
                    this._trsState.setLatestOperation( new OperationStatus( scheduledOp,OpStatus.BUSY, latestOp.getTaskInProgress() ) );           
                    // The flag keeps the idle branch from aborting the BUSY status while the
                    // back-off time has not yet passed.
                    this._trsState.setInitialIndexingRequired( true );
                    
                    if( _logger.isDebugEnabled() ) {
                        _logger.debug( MessageFormat.format(
                                Messages.getServerString( "IndexingAgent.dataSourceBusy" ),  //$NON-NLS-1$
                                this._trsDescription.getUrl(), Long.valueOf( calculateBusyRetryDelay (TimeUnit.MINUTES) ) ) );  
                    }  
                } else {
                    
                    busyCount = 0; // reset the counter
                    
                    // Other failures wait one refresh interval, converted from seconds to
                    // milliseconds. Example: a refresh rate of 300 gives timestamp + 300000.
                    // INITIAL_INDEXING becomes ABORTED_RETRY and is retried by step 3 after that
                    // time; REINDEX becomes ABORTED_UNRECOVERABLE, which step 3 never retries.
                    long delay = TimeUnit.SECONDS.toMillis( this._trsDescription.getRefreshRate() ); 
                    long timestamp = latestOp.getTimestamp();
                    IOperation scheduledOp = new Operation( latestOp.getUniqueId(), latestOp.getType(), Long.valueOf( timestamp + delay ));
        
                    this._trsState.setLatestOperation( new OperationStatus( scheduledOp,
                            latestOp.getType().equals(IOperation.OpType.INITIAL_INDEXING) ? OpStatus.ABORTED_RETRY : OpStatus.ABORTED_UNRECOVERABLE, 
                            latestOp.getTaskInProgress() ) );

                    this._trsState.setInitialIndexingRequired( true );
                    
                    if( _logger.isDebugEnabled() ) {
                        _logger.debug( MessageFormat.format(
                                Messages.getServerString( "IndexingAgent.initialIndexing" ),  //$NON-NLS-1$
                                this._trsDescription.getUrl() ), e );       
                    }
                    
                    // log exception to server error log
                    if( e.getCause() instanceof FetchException ) {
                    	// A FetchException cause is logged without the stack trace; anything else
                    	// is logged with it.
                    	_logger.error( MessageFormat.format(
                    			Messages.getServerString( "IndexingAgent.initialIndexingUnrecoverable" ),  //$NON-NLS-1$
                            this._trsDescription.getUrl() ) );         
                    } else {
                    	_logger.error( MessageFormat.format(
                    			Messages.getServerString( "IndexingAgent.initialIndexingUnrecoverable" ),  //$NON-NLS-1$
                    			this._trsDescription.getUrl() ), e );         
                    }                    
                }
            }
            // Cleared outside both try and catch, so every path leaves no base task behind. A
            // follow-up task scheduled in the try has its own fields.
            this._baseFuture = null;    
            this._baseTaskController = null;
            this._baseIndex = null;
        }
    }
   
    /**
     * Closes a validation task. Success saves its metrics and starts the cleanup stage at once.
     * Failure ends the operation as ABORTED_UNRECOVERABLE, which the idle branch follows with
     * change log processing.
     */
    private void reviewDoneProcessingValidation(IOperationStatus latestOp) throws IOException {

        if( latestOp == null ) {
            throw new IllegalArgumentException( "requestedOp must not be null" ); //$NON-NLS-1$
        }
        if( this._validationFuture != null && this._validationFuture.isDone() ) {
            try {
            	
            	if( _logger.isDebugEnabled() ) {
                    _logger.debug( MessageFormat.format(
                            "Finished validation task for TRS {0}", this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
                 }
                this.preCleanupValidationMetrics = this._validationFuture.get();
                
                // make sure trsDescription is the same within the processing and what is used in cleanup task
                ITrsDescription deletionTaskDesc = this._trsDescription;
                // As for reindex, the cleanup uses the description validation ran with if the
                // version changed in the meantime.
                if (this._validationTask != null) {
	                ITrsDescription validationTaskDesc = this._validationTask.getTrsDescription();
	                if (validationTaskDesc.getVersion() != this._trsDescription.getVersion()) {
		                deletionTaskDesc = validationTaskDesc;
	        	    	_logger.warn( MessageFormat.format(
	        					Messages.getServerString( "IndexingAgent.trsVersion.mismatch" ), //$NON-NLS-1$
	        					this._trsDescription.getUrl(), validationTaskDesc.getVersion(), this._trsDescription.getVersion()));
	        	    	
		        	    if( _logger.isDebugEnabled() ) {
		                    _logger.debug( "TrsDescription from validation:" + validationTaskDesc.toString());               //$NON-NLS-1$
		        	    	_logger.debug( "TrsDescription from indexing agent: " + this._trsDescription.toString()); //$NON-NLS-1$
		        	    }
	                }
                }

	            this._deletionTaskController = new TaskController();
	            this._deletionTask  = isBatching()? 
	            new CleanupTask(deletionTaskDesc,
	                                        this._trsState,
	                                        getTargets(), 
	                                        this._deletionTaskController ):
	        	new PgsCleanupTask(deletionTaskDesc,
	        							this._trsState,
			                            getTargets(), 
			                            this._deletionTaskController );
	            
	            this._deletionTask.setBatchSize(_config.get(IIndexerConfig.LQE_BATCH_SIZE));
	            this._deletionTask.setBatchesBetweenStatusWrites(_config.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES));
	            this._deletionTask.setQueryLimit(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_LIMIT));
	            this._deletionTask.setQueryTimeout(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_TIMEOUT));
	            this._deletionTask.setQueryRetries(_config.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_RETRY_ATTEMPTS));
	        	this._deletionTask.setBatchDescriptorQueueSize(_config.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE));
	
	            this._deleteFuture  = this._executor.schedule( this._deletionTask, 0L, TimeUnit.MILLISECONDS );
	                        
	            // Only the task kind moves to DELETE. The deletion handler completes the
	            // VALIDATION operation.
	            this._trsState.setLatestOperation( new OperationStatus( latestOp,
	                                                               latestOp.getStatus(), OpTask.DELETE ) ); 
	            
	            if( _logger.isDebugEnabled() ) {
	                _logger.debug( MessageFormat.format(
	                        "Scheduling validation cleanup task to run now. TrsVersion:{0}, TRS URL: {1}", Integer.valueOf(deletionTaskDesc.getVersion()), this._trsDescription.getUrl() ) );                 //$NON-NLS-1$
	             }
                
                busyCount = 0; // reset the counter
            } 
            
            catch( Exception e ) {     	

            	// validation failed, the operation is not recoverable anymore
            	this._trsState.setLatestOperation( new OperationStatus( latestOp,
                        OpStatus.ABORTED_UNRECOVERABLE, latestOp.getTaskInProgress() ) );
            	if (! (e instanceof CancellationException) && 
                		this._validationTask.getMetrics() != null) {
            		// No cleanup ran, so the joint metrics have no deletion part, and
            		// writeValidationMetric takes its event time from the validation metrics.
            		validationMetrics = new ValidationOpHealthMetrics(null, this._validationTask.getMetrics()); 
                	writeValidationMetric(validationMetrics);
            	}
            	
            	if( e.getCause() instanceof FetchException ) {
                	_logger.error( MessageFormat.format(
                			Messages.getServerString( "IndexingAgent.validationUnrecoverable" ),  //$NON-NLS-1$
                        this._trsDescription.getUrl() ) );         
                } else {
                	_logger.error( MessageFormat.format(
                			Messages.getServerString( "IndexingAgent.validationUnrecoverable" ),  //$NON-NLS-1$
                			this._trsDescription.getUrl() ), e );         
                }                    
                busyCount = 0; // reset the counter
            }
            this._validationFuture = null;    
            this._validationTaskController = null;
            this._validationTask = null;
        }
    }

    /**
     * Closes the retry-skipped task. It writes the task's metrics and, when no skipped resources
     * remain after an initial indexing or reindex that completed with errors, upgrades that status
     * to COMPLETED so change log processing can resume. The retry flag is cleared in finally, so
     * each request runs the task once.
     */
    private void reviewDoneRetry(IOperationStatus latestOp) {
        if( this._retrySkippedTaskFuture != null && this._retrySkippedTaskFuture.isDone() ) {
            try {                
                this.retryTaskMetrics = this._retrySkippedTaskFuture.get(); 
                writeRetryTaskMetric ( this.retryTaskMetrics );
                
                // mark operation error as completed when retry skipped is done & all errors in previous ops are fixed
                // changing this status will also unlock retry skipped operation
                if( this._trsState.getSkippedResourcesCount() == 0 &&
                    latestOp != null &&
                    (latestOp.getType() == IOperation.OpType.INITIAL_INDEXING || 
                    
                     latestOp.getType() == IOperation.OpType.REINDEX ) &&
                    latestOp.getStatus() == OpStatus.COMPLETED_WITH_ERRORS) {

                    // A VALIDATION that completed with errors is not upgraded here. It keeps
                    // waiting for a continue or clear request.
                    this._trsState.setLatestOperation( new OperationStatus( latestOp,
                                                                      OpStatus.COMPLETED, latestOp.getTaskInProgress()) );
                }
              
            } catch( Exception e ) {
                _logger.error( MessageFormat.format( 
                                   Messages.getServerString( "IndexingAgent.retryFail" ),  //$NON-NLS-1$
                                   this._trsDescription.getUrl() ), e );
                // Cancellation writes nothing; other failures push the task's partial metrics.
                if (! (e instanceof CancellationException)  && 
                		this._retrySkippedTask.getMetrics() != null) {
                	// don't write for cancellation
                    writeRetryTaskMetric( this._retrySkippedTask.getMetrics() );            
                }
            } finally {

                if( _logger.isDebugEnabled() ) {
                    _logger.debug( MessageFormat.format(
                      "Retry skipped task completed for TRS {0}", this._trsDescription.getUrl() ) ); //$NON-NLS-1$
                }

                this._retrySkippedTaskFuture = null;
                this._retrySkippedTaskController = null;
                this._retrySkippedTask = null;
                this._trsState.setRetrySkippedResources( false );
            }
        }        
   }
    
    /**
     * Takes the refresh rate in seconds and the start time of the last run, then hands both to the
     * two-argument form, which spaces runs from the previous start.
     */
    private void scheduleChangeLogProcessing() {
        long delay = this._trsDescription.getRefreshRate();
        // A negative refresh rate falls back to 60 seconds. Zero is kept, which leads to an
        // immediate run.
        if( delay < 0L ) {
            delay = DEFAULT_CHANGE_LOG_REFRESH_INTERVAL;
        }
    
        long lastRunTime = 0L;
        if( this.lastChangeLogTaskMetrics != null ) {
            try {
                // A zero result makes the two-argument form use the plain delay.
                lastRunTime = this.lastChangeLogTaskMetrics.optLong( "startTime" ); //$NON-NLS-1$
            } catch( JSONException ignore ) {
                // wont happen as it's a valid key
            }
        }

        delay = TimeUnit.SECONDS.toMillis( delay );
        scheduleChangeLogProcessing( delay, lastRunTime );
    }
    
    /**
     * Builds a change log task configured like the periodic one but held in the forced fields, and
     * runs it at once. Its completion handler schedules nothing, so periodic runs continue through
     * the idle branch.
     */
    private void scheduleForcedChangeLogProcessing() {

        this._forcedChangeLogTaskController = new TaskController();
        this._forcedChangeLogTask = new ChangeLogTask(this._trsDescription,
                                                 this._trsState,
                                                 getTargets(),
                                                 this._httpClient,
                                                 this._httpContextFactoryProvider.getHttpContextFactory(),
                                                 this._trsFactory,
                                                 this._forcedChangeLogTaskController,
                                                 this._errorIdProvider,
                                                 isBatching() );
        this._forcedChangeLogTask.setUseDynamicFetcherThreadCount(_config.get(IIndexerConfig.LQE_USE_DYNAMIC_THREAD_COUNT));
        _forcedChangeLogTask.setBatchDescriptorQueueSize(_config.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE));
        _forcedChangeLogTask.setBatchSize(_config.get(IIndexerConfig.LQE_BATCH_SIZE));
        _forcedChangeLogTask.setBatchesBetweenStatusWrites(_config.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES));
        _forcedChangeLogTask.setFetcherStrictSyntax(_config.get(IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX));
        _forcedChangeLogTask.setContentThresholdEnabled(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_ENABLED));
        _forcedChangeLogTask.setContentThresholdLength(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_LENGTH));
        _forcedChangeLogTask.setStringTruncationLength(_config.get(IIndexerConfig.LQE_STRING_TRUNCATION_LENGTH));
        _forcedChangeLogTask.setFetchedPagesThreshold(_config.get(IIndexerConfig.LQE_FETCHED_PAGES_THRESHOLD));
        _forcedChangeLogTask.setTempDirectory(_tempDirectory);
        this._forcedChangeLogTask.setMaxPreviousChangeEntries( _config.get(IIndexerConfig.LQE_MAX_PREVIOUS_CHANGELOG_ENTRIES));

        this._forcedChangeLogFuture = this._executor.schedule( this._forcedChangeLogTask,
                                                         0L,
                                                         TimeUnit.SECONDS );

        if( _logger.isDebugEnabled() ) {
            _logger.debug( MessageFormat.format(
                    "Starting forced change log processing for TRS {0}" , this._trsDescription.getUrl() ) );            //$NON-NLS-1$
        }            
    }
    
    /**
     * Creates a fresh periodic change log task with its own controller and schedules it on the
     * shared executor.
     */
    private void scheduleChangeLogProcessing(long delay, long lastRunTime) {
        
        this._changeLogTaskController = new TaskController();
        this._changeLogTask = new ChangeLogTask(this._trsDescription,
                                                 this._trsState,
                                                 getTargets(),
                                                 this._httpClient,
                                                 this._httpContextFactoryProvider.getHttpContextFactory(),
                                                 this._trsFactory,
                                                 this._changeLogTaskController,
                                                 this._errorIdProvider,
                                                 isBatching() );
        this._changeLogTask.setUseDynamicFetcherThreadCount(_config.get(IIndexerConfig.LQE_USE_DYNAMIC_THREAD_COUNT));
        _changeLogTask.setBatchDescriptorQueueSize(_config.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE));
        _changeLogTask.setBatchSize(_config.get(IIndexerConfig.LQE_BATCH_SIZE));
        _changeLogTask.setBatchesBetweenStatusWrites(_config.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES));
        _changeLogTask.setFetcherStrictSyntax(_config.get(IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX));
        _changeLogTask.setContentThresholdEnabled(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_ENABLED));
        _changeLogTask.setContentThresholdLength(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_LENGTH));
        _changeLogTask.setStringTruncationLength(_config.get(IIndexerConfig.LQE_STRING_TRUNCATION_LENGTH));
        _changeLogTask.setFetchedPagesThreshold(_config.get(IIndexerConfig.LQE_FETCHED_PAGES_THRESHOLD));
        _changeLogTask.setTempDirectory(_tempDirectory);
        this._changeLogTask.setMaxPreviousChangeEntries( _config.get(IIndexerConfig.LQE_MAX_PREVIOUS_CHANGELOG_ENTRIES));
        
        // With a previous start time and a positive delay, the wait is measured from that start.
        // Example: delay 60000, last start at T, now T+45000 gives d = 15000; if the run took
        // 70000 ms, d would be -10000 and is clamped to 0, so the next run starts at once.
        // Otherwise, including the (0, 0) calls after an operation, the delay is used as given.
        long d = delay;
        if( lastRunTime > 0L && delay > 0L ) {
            d = lastRunTime + delay - System.currentTimeMillis();
            if( d < 0L ) {
                d = 0L;
            }
            if( _logger.isTraceEnabled() ) {
                _logger.trace( MessageFormat.format( 
                        "Changelog processing last run at {0}; delay {1}; scheduling next run in {2} ms", //$NON-NLS-1$
                        Long.valueOf( lastRunTime ), Long.valueOf( delay ), Long.valueOf( d ) ) );
            }
        }

        this._changeLogFuture = this._executor.schedule( this._changeLogTask,
                                                         d,
                                                         TimeUnit.MILLISECONDS );
    }

    /**
     * Starts the retry-skipped task at once with its own controller. It is called only from the
     * idle branch, where no other task is pending, and the retry completion handler clears the
     * request when the task ends.
     */
    private void startRetryTask() {
        
        this._retrySkippedTaskController = new TaskController();
        this._retrySkippedTask = new RetrySkippedTask(this._trsDescription,
                                                 this._trsState,
                                                 getTargets(),
                                                 this._httpClient,
                                                 this._httpContextFactoryProvider.getHttpContextFactory(),
                                                 this._retrySkippedTaskController);
        this._retrySkippedTask.setUseDynamicFetcherThreadCount(_config.get(IIndexerConfig.LQE_USE_DYNAMIC_THREAD_COUNT));
        this._retrySkippedTask.setBatchDescriptorQueueSize(_config.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE));
        this._retrySkippedTask.setBatchSize(_config.get(IIndexerConfig.LQE_BATCH_SIZE));
        this._retrySkippedTask.setBatchesBetweenStatusWrites(_config.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES));
		this._retrySkippedTask.setFetcherTaskQueueSize(_config.get(IIndexerConfig.LQE_PROCESS_QUEUE_SIZE));
		this._retrySkippedTask.setNamedGraphUpdateQueueSize(_config.get(IIndexerConfig.LQE_BATCH_QUEUE_SIZE));
        this._retrySkippedTask.setContentThresholdEnabled(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_ENABLED));
        this._retrySkippedTask.setContentThresholdLength(_config.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_LENGTH));
		this._retrySkippedTask.setStringTruncationLength(_config.get(IIndexerConfig.LQE_STRING_TRUNCATION_LENGTH));
        this._retrySkippedTask.setFetchedPagesThreshold(_config.get(IIndexerConfig.LQE_FETCHED_PAGES_THRESHOLD));
        this._retrySkippedTask.setTempDirectory(_tempDirectory);
       
        this._retrySkippedTaskFuture = this._executor.schedule( this._retrySkippedTask,
                                                         0L,
                                                         TimeUnit.MILLISECONDS );

        if( _logger.isDebugEnabled() ) {
            _logger.debug( MessageFormat.format( 
                    "Starting retry skipped task for TRS {0}" , this._trsDescription.getUrl() ) );            //$NON-NLS-1$
        }            
    }        

	/**
	 * Returns either the single-store list or the values view of the provider map.
	 * HashMap.values() is a view, not a copy, so it reflects later addTarget and removeTarget
	 * calls.
	 */
	private Collection<IGraphStoreProvider> getTargets() {
		if (_graphStoreProvider != null) {
			return _graphStoreProvider;
		}
		return _datasetProviders.values();
	}
	/**
	 * True exactly for agents built from the dataset provider map. It selects the non-Pgs deletion
	 * classes and is passed to the fetching tasks.
	 */
	private boolean isBatching() {
		if (_graphStoreProvider == null) {
			return true;
		}
		return false;
	}


	/** 
     * {@inheritDoc}
     */
	public synchronized InitialIndexHealthMetrics getInitialIndexMetrics() {
		// Stored joint metrics take priority. They are set when an initial indexing or reindex
		// finishes, and resetAllMetrics clears them when a new operation starts.
		if (this.initialIndexingMetrics != null) {
			return this.initialIndexingMetrics;
		}
		
		// otherwise build one...
         IOperationStatus latestOp = this._trsState.getLatestOperation();
        IOperation.OpType type = latestOp == null ? null : latestOp.getType();
        if( type == IOperation.OpType.INITIAL_INDEXING || type == IOperation.OpType.REINDEX ) {
           
        	DeletionTaskHealthMetrics deletionMetrics = null;
        	BaseIndexHealthMetrics baseMetrics = null;
        	// While a stage runs, its task reports live metrics; once it is done, the saved stage
        	// metrics stand in. Example: an INITIAL_INDEXING during base indexing combines
        	// preBaseDeletionMetrics with the base task's live metrics.
        	if( this._deleteFuture != null && this._deletionTask != null) {
                deletionMetrics =  this._deletionTask.getMetrics();
            } else if (this.preBaseDeletionMetrics != null) {
            	deletionMetrics = preBaseDeletionMetrics;
            }
            if ( this._baseFuture != null && this._baseIndex != null) {
                baseMetrics = this._baseIndex.getMetrics();
            } else if (this.preCleanupBaseMetrics != null) {
            	baseMetrics = preCleanupBaseMetrics;
            }
            if (deletionMetrics != null || baseMetrics != null) {
            	return new InitialIndexHealthMetrics(deletionMetrics, baseMetrics);
            }
        }
		// Null when the latest operation is not an indexing type or no stage has produced metrics
		// yet.
		return null;
	}
	
	 public synchronized ValidationOpHealthMetrics getValidationMetrics() {
		 if (this.validationMetrics != null) {
			 return this.validationMetrics;
		 }
		 
		// otherwise build one...
         IOperationStatus latestOp = this._trsState.getLatestOperation();
        IOperation.OpType type = latestOp == null ? null : latestOp.getType();
        if( type == IOperation.OpType.VALIDATION ) {
           
        	DeletionTaskHealthMetrics deletionMetrics = null;
        	// This local variable shadows the field of the same name; the field is read only at
        	// the top of the method.
        	ValidationHealthMetrics validationMetrics = null;
        	
        	// Deletion metrics come only from a cleanup that is running. Before it starts, only
        	// the validation part is available.
        	if( this._deleteFuture != null && this._deletionTask != null) {
                deletionMetrics =  this._deletionTask.getMetrics();
            } 
        	if ( this._validationFuture != null && this._validationTask != null) {
        		validationMetrics = this._validationTask.getMetrics();
            } else if (this.preCleanupValidationMetrics != null) {
            	validationMetrics = preCleanupValidationMetrics;
            }
            if (deletionMetrics != null || validationMetrics != null) {
            	return new ValidationOpHealthMetrics(deletionMetrics, validationMetrics);
            }
        }
		return null;
	}
	
	/** 
     * {@inheritDoc}
     */
	public synchronized DeletionTaskHealthMetrics getRemoveMetrics() {
		if (this.removeMetrics != null) {
			return this.removeMetrics;
		}
		
		// otherwise build one...
         IOperationStatus latestOp = this._trsState.getLatestOperation();
        // Live metrics are given only for a REMOVE in progress. A CLEANUP is reported only after
        // it finishes, through removeMetrics.
        if( latestOp != null && latestOp.getType() == IOperation.OpType.REMOVE) {
           
        	if( this._deleteFuture != null && this._deletionTask != null) {
                return this._deletionTask.getMetrics();
            }
        }
		return null;        
	}
	
	/** 
     * {@inheritDoc}
     */
	public synchronized ChangeLogTaskHealthMetrics getChangeLogMetrics() {

		// Only a scheduled or running periodic run is reported here. The forced run and finished
		// runs are not; finished metrics come from getLastChangeLogMetrics.
		if ( this._changeLogFuture != null  && this._changeLogTask != null) {
			return this._changeLogTask.getMetrics();
        }
        
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized ChangeLogTaskHealthMetrics getLastChangeLogMetrics() {
		return this.lastChangeLogTaskMetrics;
	}
	
	/** 
     * {@inheritDoc}
     */
	public synchronized RetryTaskHealthMetrics getRetrySkippedTaskMetrics() {
		// Returns live metrics while a retry task exists, otherwise those of the last finished
		// one, which survive operation resets.
		if (this._retrySkippedTaskFuture != null && this._retrySkippedTask != null) {
			// if retry task is running, return current metrics          
			return this._retrySkippedTask.getMetrics();
        } else if (this.retryTaskMetrics != null) {
            // otherwise return the metrics of the last finished retry task
        	return this.retryTaskMetrics;
        }
		return null;
	}
	
	/**
	 * Called before a requested operation or a step-3 retry, so stage metrics from an earlier
	 * operation are never joined with new ones. retryTaskMetrics is kept, and
	 * scheduleRequestedOperation clears lastChangeLogTaskMetrics separately.
	 */
	private void resetAllMetrics() {
        initialIndexingMetrics = null;
        removeMetrics = null;
        preBaseDeletionMetrics = null;
        preCleanupBaseMetrics = null;
        preCleanupValidationMetrics = null;
        validationMetrics = null;
    }        

    /**
     * Registers this agent under the name built from the TRS URL and node name. A failure is
     * logged as a warning and costs only the metrics view; the agent stays usable.
     */
    private void registerMXBean() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = objectNameForIndexingAgentMetrics( this._trsDescription.getUrl(), this._nodeName );
               
        try {
            // An earlier registration under the same name, such as one from a previous agent for
            // the same TRS on this node, is removed first so that registerMBean does not throw
            // InstanceAlreadyExistsException.
            if( mbs.isRegistered( oname ) ) {
                mbs.unregisterMBean( oname );
            }
            mbs.registerMBean( this, oname );
        } catch( Exception e ) {
            _logger.warn( MessageFormat.format(
                    "Failed to register MXBean for indexing agent for data source {0}" + //$NON-NLS-1$
                    " . Metrics for this indexing agent will be unavailable", //$NON-NLS-1$
                    this._trsDescription.getUrl() ), e );
        }
            
    }
    
    /**
     * The name is rebuilt from the current description's URL and the node name, so it matches the
     * registered name as long as the URL is unchanged.
     */
    private void unregisterMXBean() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = objectNameForIndexingAgentMetrics( this._trsDescription.getUrl(), 
                                                              this._nodeName );

        try { 
            if( mbs.isRegistered( oname ) ) {
                mbs.unregisterMBean( oname );
            }
        } catch( Exception e ) {
            _logger.warn( MessageFormat.format(
                    "Failed to unregister MXBean for indexing agent for data source {0}", //$NON-NLS-1$
                    this._trsDescription.getUrl() ), e );
        }
    }
    
    /**
     * Records the metric as the latest change log metric in the indexing state and pushes it to
     * the dispatcher, unless it is an uneventful success.
     */
    private void writeChangeLogMetric(ChangeLogTaskHealthMetrics metric) {

        if (this._metrics != null && metric != null) {
			   
			// Set latest change metric in indexing state
			this._trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.CHANGE_LOG, metric));
			
			// Callers update the stored last metrics only after this method returns, so this reads
			// the previous run.
			ChangeLogTaskHealthMetrics lastMetric = getLastChangeLogMetrics();
			String lastStatus = lastMetric == null ? null : lastMetric.getStatus();
        	
            // don't write metric when it is not failed and it is successful and nothing has changed....
			// where last status is null, it is first run...
        	if( !"failed".equals(lastStatus) && //$NON-NLS-1$
        			metric.getCommitted() == 0 && 
        			metric.getDeleteCount() == 0 &&
        			metric.getSkippedCount() == 0 &&
        			metric.getFailedPatchCount() == 0 &&
        			metric.getStatus().equals("success") ) { //$NON-NLS-1$
        		// Example: a success with zero committed, deleted, skipped and failed-patch counts
        		// after another success is dropped, but the same success after a failed run is
        		// pushed, which records the recovery. The indexing state has already been updated
        		// either way.
        		return;
        	}
            
            LinkedHashMap<String,String> params = new LinkedHashMap<String, String>();
            params.put("datasource", this._trsDescription.getUrl() ); //$NON-NLS-1$
            params.put("datasource_label", this._trsDescription.getLabel() ); //$NON-NLS-1$
            
	        // The event time is the run's end time, and the params name the data source by URL and
	        // label.
	        HealthMetric m =  new HealthMetric( HealthMetricType.changelog,                                                
	                                            metric.toString(false),                                                 
	                                            Long.valueOf( metric.getEndTime() ),                                                  
	                                            params );
	        this._metrics.push(m);      
        }
    }

    /**
     * Publishes joint deletion and base metrics as an initialindex or reindex event, timed by the
     * base end time. The indexing state records only the base part.
     */
    private void writeInitialIndexMetric (IOperationStatus trsOp, InitialIndexHealthMetrics metric) {

        if (this._metrics != null && metric != null) {
			   
			// Set latest initial index metric in indexing state
			this._trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.INITIAL_INDEX, metric.getBaseMetrics()));
			
            
 	        HealthMetricType name = HealthMetricType.initialindex;
 	        if (trsOp != null && trsOp.getType() == IOperation.OpType.REINDEX) {
	        	name = HealthMetricType.reindex;
	        }
            
            LinkedHashMap<String,String> params = new LinkedHashMap<String, String>();
            params.put("datasource", this._trsDescription.getUrl() ); //$NON-NLS-1$
            params.put("datasource_label", this._trsDescription.getLabel() ); //$NON-NLS-1$
	        
	        
            JSONObject initialIndexMetric = new JSONObject();
		    try {
		        initialIndexMetric.put( "deletionmetric", metric.getDeletionMetrics().toJSONObject() ); //$NON-NLS-1$
		        initialIndexMetric.put( "basemetric", metric.getBaseMetrics().toJSONObject() ); //$NON-NLS-1$
		    } catch (JSONException e) {
		        // A JSONException while building the payload is rethrown as an unchecked
		        // exception.
		        throw new IllegalArgumentException(e);
		    }
	        
	        HealthMetric m =  new HealthMetric( name,                                                
	                                            initialIndexMetric.toString(false),   
	                                            Long.valueOf(metric.getBaseMetrics().getEndTime()),                                                  
	                                            params );
	        this._metrics.push(m);      
        }
    }

    /**
     * Like writeInitialIndexMetric, but it accepts a missing deletion part. The event time is the
     * deletion end time when deletion metrics exist, otherwise the base end time.
     */
    private void writeReIndexMetric (IOperationStatus trsOp, InitialIndexHealthMetrics metric) {

        if (this._metrics != null && metric != null) {
			   
			// Set latest initial index metric in indexing state
			this._trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.INITIAL_INDEX, metric.getBaseMetrics()));
			
            
 	        HealthMetricType name = HealthMetricType.initialindex;
 	        if (trsOp != null && trsOp.getType() == IOperation.OpType.REINDEX) {
	        	name = HealthMetricType.reindex;
	        }
            
            LinkedHashMap<String,String> params = new LinkedHashMap<String, String>();
            params.put("datasource", this._trsDescription.getUrl() ); //$NON-NLS-1$
            params.put("datasource_label", this._trsDescription.getLabel() ); //$NON-NLS-1$
	        
	        
            JSONObject initialIndexMetric = new JSONObject();
            long endTime = System.currentTimeMillis();
		    try {
		        if (metric.getDeletionMetrics() != null) {
			        initialIndexMetric.put( "deletionmetric", metric.getDeletionMetrics().toJSONObject() ); //$NON-NLS-1$
			        initialIndexMetric.put( "basemetric", metric.getBaseMetrics().toJSONObject() ); //$NON-NLS-1$
			        endTime = metric.getDeletionMetrics().getEndTime();
	            } else {
			        initialIndexMetric.put( "basemetric", metric.getBaseMetrics().toJSONObject() ); //$NON-NLS-1$
			        endTime = metric.getBaseMetrics().getEndTime();
	            }		    
			} catch (JSONException e) {
		        throw new IllegalArgumentException(e);
		    }
	        
	        HealthMetric m =  new HealthMetric( name,                                                
	                                            initialIndexMetric.toString(false),   
	                                            Long.valueOf(endTime),                                                  
	                                            params );
	        this._metrics.push(m);      
        }
    }
    
    /**
     * Validation counterpart. The payload keys match the indexing ones, the indexing state records
     * the getBaseMetrics part under the INITIAL_INDEX type, and the event type is validation.
     */
    private void writeValidationMetric (InitialIndexHealthMetrics metric) {

        if (this._metrics != null && metric != null) {
			   
			// Set latest validation metric in indexing state
			this._trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.INITIAL_INDEX, metric.getBaseMetrics()));
			
 	        HealthMetricType name = HealthMetricType.validation;

            LinkedHashMap<String,String> params = new LinkedHashMap<String, String>();
            params.put("datasource", this._trsDescription.getUrl() ); //$NON-NLS-1$
            params.put("datasource_label", this._trsDescription.getLabel() ); //$NON-NLS-1$
	        
	        
            JSONObject validationMetric = new JSONObject();
            long endTime = System.currentTimeMillis();
		    try {
		        if (metric.getDeletionMetrics() != null) {
		        	validationMetric.put( "deletionmetric", metric.getDeletionMetrics().toJSONObject() ); //$NON-NLS-1$
		        	validationMetric.put( "basemetric", metric.getBaseMetrics().toJSONObject() ); //$NON-NLS-1$
			        endTime =metric.getDeletionMetrics().getEndTime();
	            } else {
	            	validationMetric.put( "basemetric", metric.getBaseMetrics().toJSONObject() ); //$NON-NLS-1$
			        endTime = metric.getBaseMetrics().getEndTime();
	            }		    
			} catch (JSONException e) {
		        throw new IllegalArgumentException(e);
		    }
	        
	        HealthMetric m =  new HealthMetric( name,                                                
	                                            validationMetric.toString(false),   
	                                            Long.valueOf(endTime),                                                  
	                                            params );
	        this._metrics.push(m);      
        }
    }


    /**
     * Publishes deletion metrics as a clean event for CLEANUP or a remove event for REMOVE, timed
     * by the deletion end time.
     */
    private void writeRemoveMetric (DeletionTaskHealthMetrics metric, boolean isCleanup) {

        if (this._metrics != null && metric != null) {
			   
			// Set latest remove metric in indexing state
			this._trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.REMOVE, metric));
			
            LinkedHashMap<String,String> params = new LinkedHashMap<String, String>();
            params.put("datasource", this._trsDescription.getUrl() ); //$NON-NLS-1$
            params.put("datasource_label", this._trsDescription.getLabel() ); //$NON-NLS-1$

	        HealthMetric m =  new HealthMetric( isCleanup? HealthMetricType.clean :HealthMetricType.remove,                                                
	                                            metric.toString(false),                                                 
	                                            Long.valueOf( metric.getEndTime() ),                                                  
	                                            params );
	        this._metrics.push(m);
        }
    }
    
    /**
     * Records and publishes retry metrics under the retrytask type. Unlike change log metrics,
     * every run is pushed.
     */
    private void writeRetryTaskMetric(RetryTaskHealthMetrics metric) {

        if (this._metrics != null && metric != null) {

            // Set latest retry skipped metric in indexing state
			this._trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.RETRY_SKIPPED, metric));
          
            LinkedHashMap<String,String> params = new LinkedHashMap<String, String>();
            params.put("datasource", this._trsDescription.getUrl() ); //$NON-NLS-1$
            params.put("datasource_label", this._trsDescription.getLabel() ); //$NON-NLS-1$
	        
	        HealthMetric m =  new HealthMetric( HealthMetricType.retrytask,                                                
	                                            metric.toString(false),                                                 
	                                            Long.valueOf( metric.getEndTime() ),                                                  
	                                            params );
	        this._metrics.push(m);      
        }
    }
    
    /**
     * Exponential back-off algorithm.
     * Example: 1st busy: 1 minute delay, 2nd busy: 2 minutes delay, 3rd busy: 4 minutes delay, etc.
     */
    private long calculateBusyRetryDelay (TimeUnit resultUnit) {
        // The result is 2^(busyCount-1) minutes, and busyCount 0 also gives 1 minute. Example:
        // busyCount 4 gives 8 minutes, which is 480000 in TimeUnit.MILLISECONDS. The int cast caps
        // the minutes at Integer.MAX_VALUE for very large counts.
        int delayMinutes = this.busyCount > 0 ? (int)Math.pow( 2, this.busyCount-1) : 1;
        return resultUnit.convert(delayMinutes, TimeUnit.MINUTES);
    }


    /**
     * @param url   The URL of the data source
     * @param nodeName  Name of the node in the cluster
     * @return      The object name with which the metrics for a data source are registered.
     */
    public static ObjectName objectNameForIndexingAgentMetrics(String url, String nodeName) {
        if( url == null ) {
            throw new IllegalArgumentException( "url must not be null" ); //$NON-NLS-1$
        }
        if( nodeName == null ) {
            throw new IllegalArgumentException( "nodeName must not be null" ); //$NON-NLS-1$
        }
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put( "type", "IndexingAgentMetrics" ); //$NON-NLS-1$ //$NON-NLS-2$
        // The URL and node values are quoted because characters such as ':', '=' and ',' are not
        // allowed unquoted in an ObjectName value.
        table.put( "url", ObjectName.quote( url ) ); //$NON-NLS-1$
        table.put( "node", ObjectName.quote( nodeName ) ); //$NON-NLS-1$
        
        ObjectName oname;
        try {
            // ObjectName equality uses the canonical key order, so the Hashtable's iteration order
            // does not change the resulting name.
            oname = ObjectName.getInstance( "com.ibm.team.integration.lqe", table ); //$NON-NLS-1$
        } catch( MalformedObjectNameException e ) {
            // should not get here
            throw new IllegalArgumentException( e );
        }
        return oname;
    }

}
