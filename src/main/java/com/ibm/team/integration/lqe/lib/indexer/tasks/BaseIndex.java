/*
 * Runs the initial indexing of a TRS data source as a Callable that returns health metrics. It
 * first reads the base's cutoff event and first page of members. Member URLs then flow through
 * threaded stages joined by endable bounded queues: a background base-page reader fills the member
 * queue; this thread turns each member into a Fetcher task; FetcherFutureProcessor threads take
 * the fetch futures and feed the model queue; that queue is drained either by one Writer or by a
 * Batcher that feeds one BatchWriter. Each stage's queue is marked ended only after its producers
 * finish, so the stages drain in order from upstream to downstream. Shared counters, fetch
 * statistics and an abort flag set outside this thread feed the metrics written to the indexing
 * state. Success stores the cutoff event; any failure goes through cleanOnError, which aborts the
 * task controller, clears the queues, records failure metrics and stops every executor.
 */
package com.ibm.team.integration.lqe.lib.indexer.tasks;

import com.ibm.team.integration.lqe.lib.dataset.IGraphMetrics;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.TaskMetrics;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetMetrics;
import com.ibm.team.integration.lqe.lib.dataset.tdb.OutOfDiskSpaceException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpAcceptedException;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.indexer.DataSourceBusyException;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.indexer.ILatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.IResourceError;
import com.ibm.team.integration.lqe.lib.indexer.ISkipPolicy;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.indexer.LatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.SkipPolicy;
import com.ibm.team.integration.lqe.lib.indexer.common.EndableArrayBlockingQueue;
import com.ibm.team.integration.lqe.lib.indexer.common.EndableLinkedBlockingQueue;
import com.ibm.team.integration.lqe.lib.indexer.common.IQueueStats;
import com.ibm.team.integration.lqe.lib.indexer.error.RetryAdvisorForBaseIndexMembers;
import com.ibm.team.integration.lqe.lib.indexer.error.RetryAdvisorForTRSResource;
import com.ibm.team.integration.lqe.lib.indexer.metrics.BaseIndexHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.indexer.util.IndexerExceptionUtil;
import com.ibm.team.integration.lqe.lib.indexer.writer.BatchDescriptor;
import com.ibm.team.integration.lqe.lib.indexer.writer.BatchWriter;
import com.ibm.team.integration.lqe.lib.indexer.writer.BatchWriterUtils;
import com.ibm.team.integration.lqe.lib.indexer.writer.Batcher;
import com.ibm.team.integration.lqe.lib.indexer.writer.BatcherUtils;
import com.ibm.team.integration.lqe.lib.indexer.writer.IWriter;
import com.ibm.team.integration.lqe.lib.indexer.writer.Writer;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.trsparser.IBaseHandle;
import com.ibm.team.integration.lqe.lib.trsparser.ITRS;
import com.ibm.team.integration.lqe.lib.trsparser.ITRSMetricsTracker;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.InvalidTRSException;
import com.ibm.team.integration.lqe.lib.trsparser.TRSFactory;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchUtils;
import com.ibm.team.integration.lqe.lib.trsparser.reader.Fetcher;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.error.ExceptionUtil;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 *  Performs initial indexing of a TRS data source.
 */
public class BaseIndex extends AbstractTask implements Callable<BaseIndexHealthMetrics>, ITRSMetricsTracker {

	/**
	 * Static so the static helper shutdownFetcherFutureProcessors can log through it as well.
	 */
	static final Log             _logger = LogFactory.getLog(BaseIndex.class);

	private final HttpClient              _httpClient;
	
	private final IHttpContextFactory     _httpContextFactory;
	
	private final TRSFactory _trsFactory;

	private final ISkipPolicy _skipPolicy;

	/**
	 * Used for the root TRS resource, the cutoff event and the first page of base members.
	 */
	private final IRetryOnErrorAdvisor _trsResourceRetryAdvisor;
	/**
	 * Used for the base pages after the first, read by BaseMemberFetcher, and for each member
	 * fetch done by a Fetcher.
	 */
	private final IRetryOnErrorAdvisor _baseMemberRetryAdvisor;

	/**
	 * Shared with every FetcherFutureProcessor; throwIfMemberError turns a true value into a
	 * MemberException on this thread.
	 */
	private final AtomicBoolean _abortNow = new AtomicBoolean(false);
	
	/**
	 * When true, a fetch failure whose cause is an HttpAcceptedException is reported as
	 * DataSourceBusyException instead of as a fatal error.
	 */
	private final boolean allowBusy;

	/**
	 * Only created in batching mode; its batch count sets how often metrics are written.
	 */
	private Batcher                       _batcher;
	/**
	 * Null until call() builds the pipeline, in which case getWriterCount reports 0.
	 */
	private List<IWriter>                 _writers;

	private Future<Void> _batcherFuture;
	private List<Future<?>> _writerFutures;

	private ThreadPoolExecutor _writerExecutor;
	/**
	 * Stays null in non-batching mode; the shutdown helpers are passed whatever value it holds.
	 */
	private ThreadPoolExecutor _batcherExecutor;

	

	/**
	 * Desired number of fetcher and processor threads. It starts from the description, can be
	 * changed at any time by setFetcherCount, and is read once by call() when the pools are built.
	 */
	private final AtomicInteger _fetcherCount;
	private ThreadPoolExecutor _fetcherExecutor;
	private ThreadPoolExecutor _fetcherFutureExecutor;
	/**
	 * Kept as a field so cleanOnError can interrupt the base page reader with shutdownNow.
	 */
	private ThreadPoolExecutor _basePageFetcherTpe;

	/**
	 * Copy-on-write lists, because setFetcherCount may add or remove entries from another thread
	 * while call() iterates them.
	 */
	private List<Future<?>> fetcherFutures;
	private List<FetcherFutureProcessor> fetcherFuturesProcessors;
	

	/**
	 * Holds fetch futures in submission order. Its capacity comes from the process queue size.
	 */
	private EndableArrayBlockingQueue<Future<ITrsNamedModel>> _fetcherFutureQueue;
	/**
	 * Models ready for writing. In batching mode the Batcher reads them; otherwise the single
	 * Writer reads them directly.
	 */
	private EndableArrayBlockingQueue<ITrsNamedModel>     _batcherQueue;
	/**
	 * Only created in batching mode; it carries BatchDescriptors from the Batcher to the
	 * BatchWriter.
	 */
	private EndableArrayBlockingQueue<BatchDescriptor>    _writerQueue;
	/**
	 * Member URLs from every base page, filled by this thread and by BaseMemberFetcher.
	 */
	private EndableLinkedBlockingQueue<String> _memberQueue;

	/**
	 * The queue sizes are read only when call() creates the queues and executors. Changing them
	 * after that point has no effect on a running pipeline.
	 */
	protected AtomicInteger _batchQueueSize  = new AtomicInteger(
			IIndexerConfig.LQE_BATCH_QUEUE_SIZE.getDefaultValue().intValue());
	protected AtomicInteger _writeQueueSize = new AtomicInteger(
			IIndexerConfig.LQE_WRITE_QUEUE_SIZE.getDefaultValue().intValue());
	protected AtomicInteger _processQueueSize = new AtomicInteger(
			IIndexerConfig.LQE_PROCESS_QUEUE_SIZE.getDefaultValue().intValue());
	
	/**
	 * Read each time a Fetcher is created, so a change applies to members dispatched afterwards.
	 */
	protected AtomicBoolean _fetcherStrictSyntax = new AtomicBoolean(
			IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX.getDefaultValue().booleanValue());

	
	/**
	 * Set at the start of call(), so even a failure reports when indexing began.
	 */
	private final AtomicLong _startTime = new AtomicLong();

	private final AtomicLong        _skippedCount  = new AtomicLong();
	private final AtomicLong        _ignoredCount  = new AtomicLong();
	private final RunningStat _memberFetchStats   = new RunningStat(); 
	private final RunningStat _basePageFetchStats = new RunningStat(); 
	

	
	/**
	 * Empty while indexing runs. It holds the final metrics once doneProcessing or cleanOnError
	 * sets them, and getMetrics returns that value from then on.
	 */
	private final AtomicReference<BaseIndexHealthMetrics> _metricsReference = new AtomicReference<BaseIndexHealthMetrics>();

	
	/**
	 * Incremented for the first page in call() and for each later page in BaseMemberFetcher.
	 */
	private final AtomicLong _totalBaseMembers = new AtomicLong(0);


	/**
	 * Chooses the Batcher plus BatchWriter pipeline when true, or a single Writer when false.
	 */
	private final boolean isBatching;

	/**
	 * Constructor
	 *
	 * @param trsDescription      The description of the TRS to be indexed
	 * @param trsState            The state of the TRS to be indexed
	 * @param datasetProviders    Contains the set of datasets to target with the provided
	 *                            updates.
	 * @param httpClient          The HTTP client used for fetching the member resources.
	 * @param httpContextFactory  The HTTP context factory used for creating HTTP
	 *                            context for making HTTP requests
	 * @param trsFactory          The factory used to create the TRS handle
	 * @param taskController      The task controller the task will check
	 *                            for the abort condition.
	 * @param errorIdProvider     Provides error ids for the skip policy and retry advisors
	 * @param allowBusy           Whether a busy data source is reported as {@link DataSourceBusyException}
	 */
	public BaseIndex(final ITrsDescription           trsDescription
			      , final ITrsIndexingState              trsState
			      , final Collection<IGraphStoreProvider> datasetProviders
			      , final HttpClient               httpClient
			      , final IHttpContextFactory            httpContextFactory
			      , final TRSFactory         trsFactory
			      , final ITaskController                taskController
			      , final IErrorIdProvider				 errorIdProvider
			      , boolean allowBusy)
	{
		// Delegates with batching turned on.
		this(trsDescription, trsState, datasetProviders, httpClient, httpContextFactory,
				trsFactory, taskController, errorIdProvider, allowBusy, true);
	}
	
	public BaseIndex(final ITrsDescription           trsDescription
		      , final ITrsIndexingState              trsState
		      , final Collection<IGraphStoreProvider> providers
		      , final HttpClient               httpClient
		      , final IHttpContextFactory            httpContextFactory
		      , final TRSFactory         trsFactory
		      , final ITaskController                taskController
		      , final IErrorIdProvider				 errorIdProvider
		      , final boolean allowBusy
		      , final boolean isBatching) {
		// The superclass supplies _trsDescription, _trsState, _providers and _taskController,
		// which the lines below read.
		super(trsDescription, trsState, providers, taskController);
		if (httpClient == null) {
			throw new IllegalArgumentException("Argument httpClient must not be null");
		}
		if (httpContextFactory == null) {
			throw new IllegalArgumentException("Argument httpContextFactory must not be null");
		}
		if (trsFactory == null) {
			throw new IllegalArgumentException("Argument trsFactory must not be null");
		}
		_httpClient         = httpClient;
		_httpContextFactory = httpContextFactory;
		_trsFactory = trsFactory;
		this.allowBusy = allowBusy;
		this.isBatching = isBatching;
		// The skip policy and both retry advisors are built from the same description and error id
		// provider.
		this._skipPolicy = new SkipPolicy(_trsDescription, errorIdProvider);
		this._trsResourceRetryAdvisor = new RetryAdvisorForTRSResource(_trsDescription, errorIdProvider);
		this._baseMemberRetryAdvisor = new RetryAdvisorForBaseIndexMembers(_trsDescription, errorIdProvider);
		// May be zero or negative here; call() and setFetcherCount treat such counts as 1.
		this._fetcherCount = new AtomicInteger(_trsDescription.getMaxThreadsFetchBase());
	}

	/**
	 * This is the main method of the task. It fetches the base members of the TRS, fetches each
	 * member resource and writes it to the target datasets. When all members are written, the
	 * cutoff event of the base is recorded in {@link ITrsIndexingState}. If the TRS has no base
	 * members, only the cutoff event is recorded.
	 * <BR><BR>
	 * On error the task is aborted, the error is recorded and the exception is rethrown, e.g.:
	 * <UL>
	 *   <LI><IT>TaskAbortedException</IT> if the task is aborted by a request to the task controller.</LI>
	 *   <LI><IT>MemberException</IT> if an unrecoverable error occurs during the fetching, processing,
	 *       writing of a member resource.</LI>
	 *   <LI><IT>InvalidTRSException</IT> if the TRS is not valid.</LI>
	 *   <LI><IT>DataSourceBusyException</IT> if busy data sources are allowed and the data source is busy.</LI>
	 *   <LI><IT>OutOfDiskSpaceException</IT> if writing to a dataset fails.</LI>
	 * </UL>
	 *
	 * @return The final metrics of the task.
	 *
	 * @throws Exception If the indexing fails.
	 */
	@Override
	public BaseIndexHealthMetrics call() throws Exception {
		
		try {
			// Recorded before any fetch, so the metrics built on failure still carry a start time.
			_startTime.set(System.currentTimeMillis());
			
			_logger.info(MessageFormat.format(Messages.getServerString("BaseIndex.status.startInitialIndexing"), _trsDescription.getUrl()));

			// Record the INPROGRESS metrics
			updateMetrics();
			
			// Make sure the task wasn't aborted
			_taskController.checkpoint();
			
			// Clear any indexing errors recorded
			_trsState.clearIndexingErrors();

			// Adds operation headers to the root, base page and member requests. The list is empty
			// when no latest operation is known.
			Collection<Header> extraHeaders = createExtraHeaders();
			
			// Fetch the root TRS resource
			final ITRS trs = _trsFactory.create(_trsDescription.getUrl(), _httpContextFactory, _taskController, _trsResourceRetryAdvisor, null, _basePageFetchStats, null, this, extraHeaders);
			
			updateMetrics();
			

			// Grab the base resources handle
			IBaseHandle baseHandle = null;
			Set<String> members = null;
			// Read once and held until the end. It is written to state only after every member is
			// written, so no failure path ever stores it.
			String cutoffEvent = trs.getBaseResourcesHandle().getCutoffEvent(_trsResourceRetryAdvisor);
			
			try {
				baseHandle = trs.getBaseResourcesHandle();
				members = baseHandle.getMembers(_trsResourceRetryAdvisor);
				updateMetrics();
				// Shortcut for an empty base: no pipeline is built, the state is written as on the
				// normal success path, and doneProcessing reports success because no member was
				// skipped.
				if (members.isEmpty() && !baseHandle.hasNextPage()) {
					_trsState.setLastProcessed(null);
					_trsState.setCutoffEvent(cutoffEvent);
					_trsState.setPreviousLastProcessed(null);
					_trsState.setPreviousProcessedEntries(null);
					return doneProcessing(System.currentTimeMillis());
				}
				// Only the first page is counted here; BaseMemberFetcher counts the later pages.
				_totalBaseMembers.addAndGet(members.size());
			}
			catch (FetchException e) {
				// Only a direct cause is checked here. The future-based checks below look one
				// level deeper, because ExecutionException adds a wrapper.
				if (allowBusy && e.getCause() instanceof HttpAcceptedException) {
					throw new DataSourceBusyException();
				}
				throw e;
			}
			
			//record the size of the targeted graph (where applicable)
			for (IGraphStoreProvider target : _providers) {
				String name = target.getProviderName();
				TaskMetrics metric = _targetsMetrics.get(name);
				if (metric != null) {
					IGraphMetrics ds = target.getDatasetMetrics();
					if (ds instanceof DatasetMetrics) {
						metric.setStartSize(((DatasetMetrics)ds).getFsSize());
					}
				}
			}
			
			// Non-batching pipeline: one Writer takes models straight from _batcherQueue. That
			// queue is sized by the write queue size, and _writerQueue stays null.
			if (!isBatching) {
				final int writeCount = 1;
				_batcherQueue = new EndableArrayBlockingQueue<ITrsNamedModel>(_writeQueueSize.get());
				_writerExecutor = ThreadUtil.createThreadPoolExecutor(Writer.class.getSimpleName() + "[" + _trsDescription.getLabel() + "]", writeCount, false);
				_writerFutures = new ArrayList<Future<?>>(writeCount);
				_writers       = new ArrayList<IWriter>(writeCount);
			
				for (int i = 0; i < writeCount; i++) {
					IWriter writer = new Writer(_batcherQueue, _providers, _targetsMetrics, _taskController);
					_writers.add(writer);
					_writerFutures.add(_writerExecutor.submit(writer));
				}
			}
			else {
				// Batching pipeline: the Batcher groups models from _batcherQueue into descriptors
				// of _batchSize models, and one BatchWriter writes them from _writerQueue.
				_writerQueue = new EndableArrayBlockingQueue<BatchDescriptor>(_writeQueueSize.get());
				
				_writers = new ArrayList<IWriter>(1);
				IWriter writer = new BatchWriter(_writerQueue, _providers, _targetsMetrics, _taskController);
				_writers.add(writer);
				_writerExecutor = ThreadUtil.createThreadPoolExecutor(BatchWriter.class.getSimpleName() + "[" + _trsDescription.getLabel() + "]", 1, false);
				_writerFutures = new ArrayList<Future<?>>(1);
				_writerFutures.add(_writerExecutor.submit(writer));
				
				_batcherQueue = new EndableArrayBlockingQueue<ITrsNamedModel>(_batchQueueSize.get());
				_batcher = new Batcher(_batcherQueue, _writerQueue, _batchSize.get(), _taskController);
				
				_batcherExecutor = ThreadUtil.createThreadPoolExecutor(Batcher.class.getSimpleName() + "[" + _trsDescription.getLabel() + "]", 1, false);
				_batcherFuture = _batcherExecutor.submit(_batcher);
			}

			// Clamps to at least one thread; for example, a configured 0 runs with 1 fetcher and 1
			// processor.
			int fetcherCount = _fetcherCount.get();
			if (fetcherCount <= 0) {
				fetcherCount = 1;
			}
			// The work queue is bounded by the process queue size. The CallerRunsPolicy below
			// makes a submit on a full queue run the Fetcher on this thread, which throttles
			// dispatch instead of rejecting the member.
			_fetcherExecutor        = ThreadUtil.createLQEThreadPoolExecutor(Fetcher.class.getSimpleName() + "[" + _trsDescription.getLabel() + "]",
			                                                          fetcherCount, _useDynamicFetcherThreadCount.get(), new ArrayBlockingQueue<Runnable>(_processQueueSize.get()));
			_fetcherExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy() );
			
			// Bounded, so the member loop blocks in its offer loop when the processors fall
			// behind.
			_fetcherFutureQueue   = new EndableArrayBlockingQueue<Future<ITrsNamedModel>>(_processQueueSize.get());

			// Starts one processor for each fetcher thread; setFetcherCount keeps the two counts
			// equal later on.
			_fetcherFutureExecutor = ThreadUtil.createThreadPoolExecutor(FetcherFutureProcessor.class.getSimpleName() + "[" + _trsDescription.getLabel() + "]", fetcherCount, false);
			_fetcherFutureExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy() );
			fetcherFutures = new CopyOnWriteArrayList<Future<?>>();
			fetcherFuturesProcessors = new CopyOnWriteArrayList<FetcherFutureProcessor>();
			
			for (int i = 0; i < fetcherCount; i++) {
				// Each processor reads futures from _fetcherFutureQueue and is given _batcherQueue
				// as its output. It also shares the skip and ignore counters and the abort flag
				// with this task.
				FetcherFutureProcessor fetcherFutureProcessor = new FetcherFutureProcessor(_fetcherFutureQueue, _batcherQueue, _taskController, _trsState, _skipPolicy, _skippedCount, _ignoredCount, _abortNow);
				fetcherFuturesProcessors.add(fetcherFutureProcessor);
				fetcherFutures.add(_fetcherFutureExecutor.submit(fetcherFutureProcessor));
			}
			
			// Loop through the member resources until there are no more member resources to consume
			_memberQueue = new EndableLinkedBlockingQueue<String>(60000000);
			// The first page is queued from this thread before the background reader starts, so
			// those members are dispatched first.
			_memberQueue.addAll(members);
			
			// A single thread with a one-slot queue, because it only ever runs the one
			// BaseMemberFetcher below.
			ThreadPoolExecutor basePageFetcherTpe = ThreadUtil.createThreadPoolExecutor("Base member fetcher [" + _trsDescription.getLabel() + "]", 1, false, new ArrayBlockingQueue<Runnable>(1));
			_basePageFetcherTpe = basePageFetcherTpe;
			// The reader keeps paging through the same handle and marks _memberQueue ended after
			// the last page. Its Boolean result shows it finished normally.
			Future<Boolean> basePageFetcherFuture = basePageFetcherTpe.submit(new BaseMemberFetcher(baseHandle, _baseMemberRetryAdvisor, _memberQueue, _taskController, _totalBaseMembers));
			// now the basePageFetcher is running in background and we can read base page members as they are available.
			// This allows for better fetching / processing rates as we can start processing members before all the base pages
			// are read.
			boolean basePageFetcherConsumed = false;
			
			// The loop exits only when the queue is both ended and drained. If the reader fails
			// before marking the end, the failure surfaces through the isDone check below instead.
			for (;;) {
				if(_memberQueue.isEnded() && _memberQueue.isEmpty()) {
					break;
				}
				
				_taskController.checkpoint();
				
				throwIfMemberError();
				
				// Checks the reader without blocking. ExecutionException wraps the reader's
				// exception, so the busy test looks at the cause of that cause. Any other cause is
				// rethrown as-is, so the catch blocks below handle it by its real type.
				if (!basePageFetcherConsumed && basePageFetcherFuture.isDone()) {
					try {
						basePageFetcherConsumed = basePageFetcherFuture.get().booleanValue();
					}
					catch (ExecutionException e) {
						if (allowBusy && e.getCause().getCause() instanceof HttpAcceptedException) {
							throw new DataSourceBusyException();
						}
						else {
							throw e.getCause();
						}
					}
				}

				// The one-second timeout means the abort checkpoint, the member error flag and the
				// reader's state are rechecked at least once a second while the queue is empty.
				final String member = _memberQueue.poll(1, TimeUnit.SECONDS);

				if(member == null) {
					continue;
				}
				
				// One Fetcher per member. The content threshold is passed as null when the
				// threshold is disabled.
				Fetcher fetcher = new Fetcher(member, _httpClient, _httpContextFactory, _trsDescription.getUrl(), _trsDescription.getType(),
						_trsDescription.getTitle(), _trsDescription.getVersion(), _taskController, _baseMemberRetryAdvisor, null, _memberFetchStats,
						_fetcherStrictSyntax.get(), false, extraHeaders, _contentThresholdEnabled.get()? _contentThresholdLength: null, _stringTruncationLength, _tempDirectory, _fetchedPagesThreshold.get());
				
				// May run the fetch inline on this thread when the fetcher work queue is full,
				// because of the CallerRunsPolicy.
				Future<ITrsNamedModel>	fetcherFuture = _fetcherExecutor.submit(fetcher);
				
				// Retries the offer every second. Between attempts it checks the downstream
				// stages, because a dead batcher or writer would leave the future queue full
				// forever.
				while(true) {
					_taskController.checkpoint();

					if(_fetcherFutureQueue.offer(fetcherFuture, 1, TimeUnit.SECONDS)) {
						break;
					}
					
					// if we can't queue up the fetch task for processing, check to see if there was a processing or writer error that is keeping us blocked
					
					if(isBatching) {
						checkAlive(_batcherFuture);
					}
					checkAlive(_writerFutures);
				}
				
				// Metrics are written per member whenever the batch count is a multiple of the
				// interval, with 0 treated as 1. For example, with an interval of 5 and a batch
				// count of 10, every member dispatched updates metrics until batch 11 is produced.
				if (isBatching) {
					// check the batcher and writer for liveness and record the metrics every few batches
					
					checkAlive(_batcherFuture);
					checkAlive(_writerFutures);
					
					int batchStatusInterval = _batchesBetweenStatusWrites.get();
					batchStatusInterval = (batchStatusInterval == 0 ? 1 : batchStatusInterval);
					if (_batcher.getBatchCount() % batchStatusInterval == 0) {
						updateMetrics();
					}
				}
				else {
					// The same rule applies to the total written model count with a fixed interval
					// of 100, so a count of 0, 100, 200 and so on triggers an update.
					final int writesBetweenStatusWrites = 100;
					if (getWriterCount() % writesBetweenStatusWrites == 0) {
						updateMetrics();
					}
				}
			}

			// Blocks for the reader's result when the loop ended before it was consumed, so a
			// reader exception is still rethrown before the pipeline is drained.
			if (!basePageFetcherConsumed) {
				try {
					basePageFetcherConsumed = basePageFetcherFuture.get().booleanValue();
				}
				catch (ExecutionException e) {
					if (allowBusy && e.getCause().getCause() instanceof HttpAcceptedException) {
						throw new DataSourceBusyException();
					}
					else {
						throw e.getCause();
					}
				}
			}
			
			// At this point the members of the TRS were consumed but we might need to wait for them to finish writing
	
			// Record that we are done queuing up updates to the one or more writer threads
			_fetcherFutureQueue.markEnd();
			
			// Waits for each processor in turn. Each pass rechecks the abort flag and downstream
			// liveness before calling waitForCompletion, so a downstream failure can't leave this
			// wait hanging.
			for (Future<?> f :fetcherFutures) {
				while(!f.isDone()) {
					throwIfMemberError();
					
					if (isBatching) {
						checkAlive(_batcherFuture);
					}
					checkAlive(_writerFutures);
					waitForCompletion();
				}
			}
			throwIfMemberError();
			
			if (isBatching) {
				checkAlive(_batcherFuture);
			}
			checkAlive(_writerFutures);
			
			// Marked only after every processor is done, because the processors are the producers
			// of this queue.
			_batcherQueue.markEnd();
			
			// In batching mode the writer queue is ended only after the Batcher has finished
			// flushing into it.
			if (isBatching) {
				while(!_batcherFuture.isDone()) {
					checkAlive(_writerFutures);
					waitForCompletion();
				}
				_writerQueue.markEnd();
			}

			// The get() rethrows any writer failure as an ExecutionException, which the general
			// Exception handler below catches.
			for (Future<?> writerFuture : _writerFutures) {
				while(!writerFuture.isDone()) {
					waitForCompletion();
				}
			
				
				writerFuture.get();
			}
			
			// Executors are stopped from upstream to downstream, after all work has drained.
			ThreadUtil.shutdownExecutor(basePageFetcherTpe, 2, 300, "Base Page Fetcher"); //$NON-NLS-1$
			
			FetchUtils.shutdownFetchers(_fetcherExecutor);
			
			shutdownFetcherFutureProcessors(_fetcherFutureExecutor);
			
			
			BatcherUtils.shutdownBatcher(_batcherExecutor, _batcherFuture);
			
			
			// Used for both writer kinds, because _writerExecutor holds either a Writer or a
			// BatchWriter.
			BatchWriterUtils.shutdownBatchWriter(_writerExecutor, null);
			
			// A final check catches a member error flagged by a processor just before it exited.
			throwIfMemberError();
			
			// Remember the point at which the update ended so subsequent updates can
			// resume from this point.
			_trsState.setLastProcessed(null);
			// Storing the cutoff event while clearing the last processed entries marks the base as
			// complete for later change-log processing.
			_trsState.setCutoffEvent(cutoffEvent);
			_trsState.setPreviousLastProcessed(null);
			_trsState.setPreviousProcessedEntries(null);
			// Only these four error kinds are cleared on success.
			_trsState.clearIndexingErrors(ITrsIndexingState.ErrorType.MEMBER_ERROR,
					ITrsIndexingState.ErrorType.NONMEMBER_BASE,
					ITrsIndexingState.ErrorType.NONMEMBER_CHANGELOG,
					ITrsIndexingState.ErrorType.NONMEMBER_DELETION);
			
			//record the size of the targeted graph (where applicable)
			for (IGraphStoreProvider p : _providers) {
				// Mirrors the start-size loop, so both sizes exist for the same providers.
				TaskMetrics m = _targetsMetrics.get(p.getProviderName());
				if (m != null) {
					IGraphMetrics ds = p.getDatasetMetrics();
					if (ds instanceof DatasetMetrics) {
						m.setEndSize(((DatasetMetrics)ds).getFsSize());
					}
				}
			
			}
			
			return doneProcessing(System.currentTimeMillis());
		}
		catch(MemberException e) {
			// Unlike the other handlers, this one records no indexing error before cleaning up.
			_logger.error(MessageFormat.format(Messages.getServerString("BaseIndex.error.memberResource"), _trsDescription.getUrl()));
			cleanOnError(false);
			throw e;
		}
		catch (TaskAbortedException e) {
			_logger.error(MessageFormat.format(Messages.getServerString("BaseIndex.abort.initialIndexing"), _trsDescription.getUrl()), e); //$NON-NLS-1$
			try{
				// Recording failures are only logged, so cleanup and the rethrow still happen.
				_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, e, null, null);
			}
			catch (IOException e1) {
				_logger.error("", e1);
			}
			cleanOnError(false);
			throw e;
		}
		// The data source is busy: record the metrics without counting errors
		catch (DataSourceBusyException e) {
			// Passing true marks the metrics as busy: the status is warnings, the error count is 0
			// and queue metrics are left out.
			cleanOnError(true);
			throw e;
		}
		catch(FetchException e) 
		{
			_logger.error(MessageFormat.format(Messages.getServerString("BaseIndex.error.fatal"), _trsDescription.getUrl())); //$NON-NLS-1$
			try {
				// Records the underlying cause together with the failing URL and the retry
				// information from the exception.
				_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, e.getCause(), e.getUrl(), e.getAfterRetries());
			}
			catch (IOException e1) {
				_logger.error("", e1); //$NON-NLS-1$
			}
			cleanOnError(false);
			throw e;
		}
		catch(InvalidTRSException e) 
		{
			_logger.error(MessageFormat.format(Messages.getServerString("baseindex.invalid.trs"), _trsDescription.getUrl()), e); //$NON-NLS-1$
			try {
				_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, e, null, null);
			}
			catch (IOException e1) {
				_logger.error("", e1); //$NON-NLS-1$
			}
			cleanOnError(false);
			throw e;
		}
		//out of disk space errors are unrecoverable fatal errors, must abort index operation.
		catch(Exception e) {
			
			// Matches class names anywhere in the error chain. For example, a writer failure
			// wrapping a java.io.IOException is recorded and rethrown as OutOfDiskSpaceException
			// carrying the original as its cause.
			List<String> error = ExceptionUtil.errorChain(e);
			String[] expected = new String[]{"com.ibm.team.jis.lqe.dataset.DatasetProviderException", "java.io.IOException"};
			
			if(CollectionUtils.intersection(error, Arrays.asList(expected)).size()>0){
				String message = Messages.getServerString("baseindex.outofdiskspace");
				_logger.error(MessageFormat.format(message + ": {0}", _trsDescription.getUrl()), e);
					
				OutOfDiskSpaceException exception = new OutOfDiskSpaceException(message,e);	
				try {
					_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, exception, null, null);
				}
				catch (IOException e1) {
					_logger.error("", e1); //$NON-NLS-1$
				}
				cleanOnError(false);		
				
				throw exception;
			}
			
			_logger.error(MessageFormat.format(Messages.getServerString("BaseIndex.error.fatal"), _trsDescription.getUrl()), e); //$NON-NLS-1$
			try {
				_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, e, null, null);
			}
			catch (IOException e1) {
				_logger.error("", e1); //$NON-NLS-1$
			}
			cleanOnError(false);
			throw e;
		}
		catch(Throwable th) {
			_logger.error(MessageFormat.format(Messages.getServerString("BaseIndex.error.fatal"), _trsDescription.getUrl()), th); //$NON-NLS-1$
			try {
				_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, th, null, null);
			}
			catch (IOException e1) {
				_logger.error("", e1); //$NON-NLS-1$
			}
			cleanOnError(false);
			throw new Exception(th);
		}
	}

	@Override
	public void updateMetrics() {
		// Can run on the base page reader's thread and from the TRS layer through the tracker
		// interface, as well as on this thread.
		_trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.INITIAL_INDEX, getMetrics()));
	}
	
	/**
	 * Return the current metrics object used to record progress on first stage fetching and processing
	 * of the TRS member resources.
	 * @return The current metrics object used to record progress on first stage fetching and processing
	 *         of the TRS member resources.
	 */
	public BaseIndexHealthMetrics getMetrics() {
		// Once final metrics are stored, the same frozen object is returned. Until then a fresh
		// INPROGRESS snapshot is built on each call.
		if( _metricsReference.get() != null) {
			return _metricsReference.get();
		}
		
		return getMetricsInternal("INPROGRESS", false, 0, 0, null);
	}

	
	
	/**
	 * Resizes both pools and the processor set at runtime. Before call() builds the pools, only
	 * the stored count changes. The maximum is raised first so the core size never exceeds it:
	 * going from 4 to 8 sets max 8, core 8, max 8; going from 8 to 2 keeps max 8, sets core 2,
	 * then max 2. A delta of +2 submits two new processors, and a delta of -3 asks the three
	 * oldest processors to exit through cleanExit.
	 */
	@SuppressWarnings("boxing")
	public void setFetcherCount(int numberThreads) {

		int fetcherCount = numberThreads;
		if (fetcherCount <= 0) {
			fetcherCount = 1;
		}
		
		int oldCount = _fetcherCount.getAndSet(fetcherCount);
		
		if (oldCount == fetcherCount) {
			return;
		}
		
		if (_fetcherExecutor != null) {
			_fetcherExecutor.setMaximumPoolSize(Math.max(fetcherCount, _fetcherExecutor.getCorePoolSize()));
			_fetcherExecutor.setCorePoolSize(fetcherCount);
			_fetcherExecutor.setMaximumPoolSize(fetcherCount);
		}
		
		if (_fetcherFutureExecutor != null) {
			_fetcherFutureExecutor.setMaximumPoolSize(Math.max(fetcherCount, _fetcherFutureExecutor.getCorePoolSize()));
			_fetcherFutureExecutor.setCorePoolSize(fetcherCount);
			_fetcherFutureExecutor.setMaximumPoolSize(fetcherCount);
		}
		
		if (fetcherFutures == null || _fetcherFutureExecutor == null || fetcherFuturesProcessors == null) {
			return;
		}
		
		int delta = fetcherCount - oldCount;
			
		for (int i = 0; i < delta; i++) {
			FetcherFutureProcessor fetcherFutureProcessor = new FetcherFutureProcessor(_fetcherFutureQueue, _batcherQueue, _taskController, _trsState, _skipPolicy, _skippedCount, _ignoredCount, _abortNow);
			fetcherFuturesProcessors.add(fetcherFutureProcessor);
			fetcherFutures.add(_fetcherFutureExecutor.submit(fetcherFutureProcessor));
		}
			
		for (int i = 0; i < -delta; i++) {
			FetcherFutureProcessor p = fetcherFuturesProcessors.remove(0);
			p.cleanExit();
		}
		
	}

	/**
	 * Sets the size of <code>namedGraphQueue</code> used when asynchronous
	 * batch writes to Jena are enabled. 
	 * @param queueSize The size of <code>namedGraphQueue</code>.
	 */
	public void setNamedGraphUpdateQueueSize(int queueSize) {
		// In batching mode this sizes the model queue that the Batcher reads.
		_batchQueueSize.set(queueSize);
	}

	/**
	 * Sets the size of <code>batchDescriptorQueue</code>.
	 * @param queueSize The size of <code>batchDescriptorQueue</code>.
	 */
	public void setBatchDescriptorQueueSize(int queueSize) {
		// Sizes the BatchDescriptor queue in batching mode, and the model queue the single Writer
		// reads in non-batching mode.
		_writeQueueSize.set(queueSize);
	}
	
	/**
	 * Sets the size of <code>fetcherTaskQueue</code>.
	 * @param queueSize The size of <code>fetcherTaskQueue</code>.
	 */
	public void setFetcherTaskQueueSize(int queueSize) {
		// Bounds both the fetcher work queue and the future queue.
		_processQueueSize.set(queueSize);
	}
	

	/**
	 * Override the default value for parsing TRS compliance. 
	 * @param strictSyntax The new value for parsing TRS compliance.
	 */
	public void setFetcherStrictSyntax(boolean strictSyntax) {
		_fetcherStrictSyntax.set(strictSyntax);
	}
	
			
	
	/**
	 * The running statistics are cast to long, so fractional milliseconds are truncated; for
	 * example, a mean of 12.9 is reported as 12. Queue metrics are left out when the source is
	 * busy.
	 */
	private BaseIndexHealthMetrics getMetricsInternal(final String   status
			                    , final boolean busy
			                    , final long   endTime
			                    , final int    errorCount
			                    , final String errorInfo) {
		return new BaseIndexHealthMetrics(status
				                          , _startTime.get()
				                          , endTime
				                          , _memberFetchStats.getSampleSize()
				                          , (long)_memberFetchStats.getMin()
				                          , (long)_memberFetchStats.getMean()
				                          , (long)_memberFetchStats.getMax()
				                          , (long)_memberFetchStats.getStandardDeviation()
				                          , _skippedCount.get()
				                          , _ignoredCount.get()
				                          , errorCount
				                          , getWriterCount()
				                          , errorInfo
				                          , _totalBaseMembers.get()
				                          , _basePageFetchStats.getSampleSize()
				                          , (long)_basePageFetchStats.getMin()
				                          , (long)_basePageFetchStats.getMean()
				                          , (long)_basePageFetchStats.getMax()
				                          , (long)_basePageFetchStats.getStandardDeviation()
				                          , busy
				                          , busy? null: getQueueMetrics()
				                          , getOpsMetrics());
	}

	/**
	 * Sums the processed model counts of all writers, and returns 0 before the writers exist.
	 */
	private int getWriterCount() {
		if (_writers == null) {
			return 0;
		}
		int count = 0;
		for (IWriter writer : _writers) {
			count += writer.getProcessedModelCount();
		}
		return count;
	}
	
	/**
	 * In non-batching mode _writerQueue is null, so the keys are swapped: batcherQueue reports
	 * zeros, and writerQueue reports _batcherQueue, which is the queue the Writer reads.
	 */
	private String getQueueMetrics() {
		JSONObject json = new JSONObject();
		try {
			insertQueueMetrics(json, _memberQueue, "memberQueue");
			insertQueueMetrics(json, _fetcherFutureQueue, "fetcherQueue");
			if (isBatching) {
				insertQueueMetrics(json, _batcherQueue, "batcherQueue");
				insertQueueMetrics(json,  _writerQueue, "writerQueue");				
			}
			else {
				insertQueueMetrics(json,  _writerQueue, "batcherQueue");				
				insertQueueMetrics(json, _batcherQueue, "writerQueue");
			}
		}
		catch (JSONException e) {
			_logger.error("", e); //$NON-NLS-1$
		}
		return json.toString(false);
	}

	private String getOpsMetrics() {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, TaskMetrics> e : _targetsMetrics.entrySet()) {
			// Each provider's metrics go under TaskMetrics followed by the provider name. A
			// serialization failure for one entry is logged and the other entries are still added.
			String name = TaskMetrics.class.getSimpleName() + e.getKey();
			try {
				JSONObject m = e.getValue().toJson();
				json.put(name, m);
			}
			catch (JSONException ex) {
				_logger.error("", ex); //$NON-NLS-1$
			}
		}
		
		if (_logger.isDebugEnabled()) {
			_logger.debug(json.toString(true));
		}
		return json.toString(false);
	}

	
	private static void insertQueueMetrics(JSONObject json, IQueueStats queue, String name) throws JSONException {
		String size = name + "Size"; //$NON-NLS-1$
		String max  = name + "Max"; //$NON-NLS-1$
		// A queue not yet created, for example before call() builds the pipeline, is reported with
		// size and capacity 0.
		if (queue == null) {
			json.put(size, 0);
			json.put(max, 0);
			return;
		}
		json.put(size, queue.getSize());
		json.put(max, queue.getMaxCapacity());
	}
	
	/**
	 * Turns the shared abort flag into a MemberException on the calling thread.
	 */
	private void throwIfMemberError() throws MemberException {

		if (_abortNow.get()) {
			throw new MemberException();
		}
	}
	
	
	
	private void cleanOnError(boolean dataSourceBusy) {
		// Aborting first makes every stage that checks the controller stop. Clearing the queues
		// then frees producers blocked on full queues.
		if (!_taskController.isAborted()) {
			_taskController.abort();
		}
		
		if(_fetcherFutureQueue != null) {
			_fetcherFutureQueue.clear();
		}
		
		if(_batcherQueue != null) {
			_batcherQueue.clear();
		}
		
		if(_writerQueue != null) {
			_writerQueue.clear();
		}
		
		
		int errorCount = 0;
		JSONObject firstErrorJson = null;
		String status = "warnings"; //$NON-NLS-1$
		
		
		// For a real failure the error count is 1 for a base non-member error plus the member
		// error count. For example, one base error and 3 member errors give a count of 4, and the
		// base error is used as the first error.
		if (!dataSourceBusy) {
			status = "failed"; //$NON-NLS-1$
			// get 1st error to put in metric
			IResourceError firstError = null;
			
			if (_trsState.getBaseNonMemberError() != null) {
				firstError = _trsState.getBaseNonMemberError();
				errorCount++;
			}
			
			long memberCount = _trsState.getMemberErrorsCount();
			if (memberCount > 0) {
				errorCount += (int)memberCount;
			}
			
			// Falls back to the first stored member error when there is no base non-member error.
			if (firstError == null) {
				
				try {
					Map<String, IResourceError> errors = _trsState.getMemberErrors(0, 1);
					if (errors != null && !errors.isEmpty()) {
						firstError = errors.values().iterator().next();
					}
				}
				catch (JSONException e) {
					_logger.error("", e); //$NON-NLS-1$
				}
			}
			if (firstError != null) {
				firstErrorJson = IndexerExceptionUtil.toJsonObject(firstError, true, 5120);
			}
		}
		
		
		// Stored before the executors are shut down, so getMetrics returns final values straight
		// away.
		BaseIndexHealthMetrics metrics = getMetricsInternal(status, dataSourceBusy, System.currentTimeMillis(), errorCount, firstErrorJson == null? null: firstErrorJson.toString(false));
		
		_metricsReference.set(metrics);

		if(_logger.isTraceEnabled()) {
			if (dataSourceBusy) {
				_logger.trace("Base indexing did not complete because data source is busy"); //$NON-NLS-1$
			}
			else {
				_logger.trace(MessageFormat.format("Base indexing completed with error, after fetching {0} base pages. Average base page fetch time: {1} ms.", 
						_basePageFetchStats.getSampleSize(), _basePageFetchStats.getMean()));
			}
		}
		
		// Update the latest metrics reference prior to doing writer shutdown, so these updates are not delayed
		_trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.INITIAL_INDEX, metrics));
				
		if (_basePageFetcherTpe != null) {
			// Interrupts the base page reader, which may be blocked in a fetch or a queue offer.
			_basePageFetcherTpe.shutdownNow();
		}
		
		FetchUtils.shutdownFetchers(_fetcherExecutor);
		
		shutdownFetcherFutureProcessors(_fetcherFutureExecutor);
		
		BatcherUtils.shutdownBatcher(_batcherExecutor, _batcherFuture);
		
		BatchWriterUtils.shutdownBatchWriter(_writerExecutor, null);
	}

	/**
	 * Status rule: any skipped member gives warnings, or failed when the description does not
	 * continue with updates. For example, 3 skips with continueWithUpdate false give failed, and 0
	 * skips give success.
	 */
	private BaseIndexHealthMetrics doneProcessing(final long endTime) {
		String status = null;
		
		if (_skippedCount.get() > 0 && !_trsDescription.continueWithUpdate()) {
			status = "failed"; //$NON-NLS-1$
		}
		else {
			status = _skippedCount.get() > 0? "warnings": "success"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		BaseIndexHealthMetrics metrics = getMetricsInternal(status, false, endTime, 0, null);
		
		if(_logger.isTraceEnabled()) {
			_logger.trace(MessageFormat.format("Base indexing completed successfully, after fetching {0} base pages. Average base page fetch time: {1} ms.", 
					_basePageFetchStats.getSampleSize(), _basePageFetchStats.getMean()));
		}
		
		// put GC check here after base indexing is done
		if(metrics.getCommitted() > 0) {
			System.gc();
		}

		if(_logger.isInfoEnabled()) {
			_logger.info(MessageFormat.format(Messages.getServerString("BaseIndex.status.finishInitialIndexing"), _trsDescription.getUrl(), metrics.getCommitted(), (metrics.getEndTime()-metrics.getStartTime()))); //$NON-NLS-1$
		}
		
		_metricsReference.set(metrics);
		
		_trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.INITIAL_INDEX, metrics));
		
		return metrics;
	}

	/**
	 * An interrupt during shutdown is logged rather than rethrown, so the callers' remaining
	 * shutdown steps still run.
	 */
	private static void shutdownFetcherFutureProcessors(
			ThreadPoolExecutor fetcherFutureExecutor) {
		if (fetcherFutureExecutor != null) {
			try {
				ThreadUtil.shutdownExecutor(fetcherFutureExecutor, 2, 300, "Fetcher Future Executor"); //$NON-NLS-1$
			}
			catch (InterruptedException e) {
				_logger.error(Messages.getServerString("BaseIndex.error.fetcher.interrupted"), e);  //$NON-NLS-1$
			}
		}
	}

	/**
	 * Tags each request with the latest operation's id and an Index type. When there is no latest
	 * operation, no headers are added.
	 */
	private Collection<Header> createExtraHeaders() {
		IOperationStatus latestOp = _trsState.getLatestOperation();
		if (latestOp == null) {
			return Collections.<Header>emptyList();
		}
		
		Collection<Header> extraHeaders = new ArrayList<Header>(2);
		extraHeaders.add(new BasicHeader("X-LQE-OP-ID", latestOp.getUniqueId())); //$NON-NLS-1$
		extraHeaders.add(new BasicHeader("X-LQE-OP-TYPE", "Index")); //$NON-NLS-1$ //$NON-NLS-2$
		return extraHeaders;
	}


	/**
	 * Reads the remaining base pages in the background and feeds their members to the member
	 * queue, so member fetching can start before all pages are read.
	 */
	private class BaseMemberFetcher implements Callable<Boolean> {
		private final IBaseHandle baseHandle;
		private final IRetryOnErrorAdvisor retryAdvisor;
		private final EndableLinkedBlockingQueue<String> memberQueue;
		private final ITaskController taskController;
		private final AtomicLong totalMembers;

		public BaseMemberFetcher(IBaseHandle baseHandle, IRetryOnErrorAdvisor retryAdvisor, EndableLinkedBlockingQueue<String> memberQueue, ITaskController taskController, AtomicLong totalMembers) {
			this.baseHandle = baseHandle;
			this.retryAdvisor = retryAdvisor;
			this.memberQueue = memberQueue;
			this.taskController = taskController;
			this.totalMembers = totalMembers;
		}

		@Override
		public Boolean call() throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException, JSONException {
			// call() already took one page from this same handle before starting this task. The
			// loop continues until getMembers returns null.
			Set<String> members = baseHandle.getMembers(retryAdvisor);
			updateMetrics();	
			
			while(members != null)
			{
				totalMembers.addAndGet(members.size());
				for(String member: members) {
					// The one-second offer timeout lets the abort checkpoint run while the member
					// queue is full.
					for(;;) {
						taskController.checkpoint();
						if(memberQueue.offer(member, 1, TimeUnit.SECONDS)) {
							break;
						}
					}
				}
				members = baseHandle.getMembers(retryAdvisor);
				updateMetrics();	
			}
			
			// Reached only on normal completion. An exception leaves the queue unended and reaches
			// call() through this task's future.
			memberQueue.markEnd();
			return Boolean.TRUE;
		}
		
		

	}
}
