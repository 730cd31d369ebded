/*
 * Indexes new entries of a TRS change log into the graph stores, resuming from the stored
 * last-processed entry or, when there is none, from a stored cutoff event. Each entry becomes one
 * of three jobs: a patch applied directly, a delete, or a fetch of the resource. Results are
 * grouped into batches and passed through a bounded queue to one background BatchWriter. While
 * entries are being processed, the stored position moves forward only when the writer marks a
 * checkpoint batch as processed. Afterwards the task refetches rejected patches and skipped
 * resources with fresh writers, and saves a window of entries so the next run can find entries
 * that appeared late. A PatchListener follows commit and rejection callbacks for the resources
 * this run touched, and every exit publishes health metrics to the shared ITrsIndexingState.
 */
package com.ibm.team.integration.lqe.lib.indexer.tasks;

import com.hp.hpl.jena.graph.NodeFactory;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.TaskMetrics;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IArtifactChangeListener;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.tdb.OutOfDiskSpaceException;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.IgnoredResourceException;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.indexer.ILatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.IResourceError;
import com.ibm.team.integration.lqe.lib.indexer.ISkipPolicy;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.indexer.LatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.NeedsInitialIndexException;
import com.ibm.team.integration.lqe.lib.indexer.SkipPolicy;
import com.ibm.team.integration.lqe.lib.indexer.common.EndableArrayBlockingQueue;
import com.ibm.team.integration.lqe.lib.indexer.error.RetryAdvisorForChangeLogMembers;
import com.ibm.team.integration.lqe.lib.indexer.error.RetryAdvisorForTRSResource;
import com.ibm.team.integration.lqe.lib.indexer.metrics.ChangeLogTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.indexer.util.IndexerExceptionUtil;
import com.ibm.team.integration.lqe.lib.indexer.writer.BatchDescriptor;
import com.ibm.team.integration.lqe.lib.indexer.writer.BatchWriter;
import com.ibm.team.integration.lqe.lib.indexer.writer.BatchWriterUtils;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.model.NamedModelBuilder;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeKind;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeLogEntry;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeLogPatch;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.trsparser.ITRS;
import com.ibm.team.integration.lqe.lib.trsparser.ITRSMetricsTracker;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.RollbackDetectedException;
import com.ibm.team.integration.lqe.lib.trsparser.TRSFactory;
import com.ibm.team.integration.lqe.lib.trsparser.TrsParserConstants;
import com.ibm.team.integration.lqe.lib.trsparser.TruncatedChangeLogException;
import com.ibm.team.integration.lqe.lib.trsparser.reader.CreationPatchFetcher;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchUtils;
import com.ibm.team.integration.lqe.lib.trsparser.reader.Fetcher;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.trspatch.InvalidPatchException;
import com.ibm.team.integration.lqe.lib.trspatch.RDFPatchException;
import com.ibm.team.integration.lqe.lib.trspatch.RDFPatchUtils;
import com.ibm.team.integration.lqe.lib.utils.LqeLogFileAppender;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.error.ExceptionUtil;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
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
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Runs once as a Callable that returns the final health metrics. The same instance is also handed
 * to the TRS handle as its ITRSMetricsTracker, so the handle can trigger updateMetrics while it
 * reads the feed.
 */
public class ChangeLogTask extends AbstractTask implements Callable<ChangeLogTaskHealthMetrics>, ITRSMetricsTracker {
    private static final Logger _logger = Logger.getLogger(ChangeLogTask.class);
    private final HttpClient _httpClient;
    private final IHttpContextFactory _httpContextFactory;
    private final TRSFactory _trsFactory;
    private final ISkipPolicy _skipPolicy;
    private final IRetryOnErrorAdvisor _trsResourceRetryAdvisor;
    private final IRetryOnErrorAdvisor _changeLogMemberRetryAdvisor;
    /**
     * Consumes _writerQueue on the writer thread. Each retry phase replaces it with a new writer,
     * and getMetricsInternal takes the committed count from whichever writer is current.
     */
    BatchWriter _writer;
    /**
     * Future of the current writer run. It is polled during the main loop, and after markEnd it is
     * awaited until done; get() rethrows a writer failure as ExecutionException.
     */
    Future<Void> _writerFuture;
    /**
     * Single-thread pool created in call. The main-pass writer and every retry-phase writer run on
     * it.
     */
    ThreadPoolExecutor _writerExecutor;
    /**
     * Stays null when at most one fetch thread is configured; every fetch then runs inline on the
     * calling thread.
     */
    ThreadPoolExecutor _fetcherExecutor;
    /**
     * Bounded hand-off between this thread and the writer. markEnd tells the writer that no more
     * batches will come.
     */
    EndableArrayBlockingQueue<BatchDescriptor> _writerQueue;
    /**
     * Capacity used for each new writer queue, read at the moment the queue is built, so a change
     * made between phases applies to the next queue.
     */
    protected AtomicInteger _batchDescriptorQueueSize = new AtomicInteger(IIndexerConfig.LQE_WRITE_QUEUE_SIZE.getDefaultValue().intValue());
    private static final int WRITE_LAST_PROCESSESED_AFTER = 1000;
    /**
     * Number of models sent in full batches before a checkpoint is queued for persisting the
     * position. With a batch size of 100 and the default 1000, every tenth full batch yields one
     * checkpoint.
     */
    private final AtomicInteger _writeLastProcessedAfter = new AtomicInteger(WRITE_LAST_PROCESSESED_AFTER);
    /**
     * Set when call starts, so that in-progress snapshots already carry a start time.
     */
    private final AtomicLong _startTime = new AtomicLong();
    /**
     * Deletion entries turned into delete models during this run.
     */
    private final AtomicLong _deleteCount = new AtomicLong();
    /**
     * Patches queued directly without a fetch; patches whose base resource must be fetched are not
     * counted here.
     */
    private final AtomicLong _patchCount = new AtomicLong();
    /**
     * Member fetch failures that the skip policy accepted; any such failure makes the final status
     * "warnings".
     */
    private final AtomicLong _skippedCount = new AtomicLong();
    /**
     * Resources whose fetch ended in IgnoredResourceException; they are dropped from the batch and
     * their recorded errors are cleared.
     */
    private final AtomicLong _ignoredCount = new AtomicLong();
    /**
     * Shared with PatchListener, which raises it once per newly rejected resource and lowers it
     * when that resource is later committed. A non-zero value makes the final status "warnings".
     */
    private final AtomicLong _rejectedCount = new AtomicLong();
    /**
     * Entries that missing-entry detection added back into this run.
     */
    private final AtomicLong _recoveredCount = new AtomicLong();
    /**
     * Timing of member resource fetches, fed by every Fetcher and CreationPatchFetcher.
     */
    private final RunningStat _updateFetchStats = new RunningStat();
    /**
     * Timing of change-log segment reads, handed to the TRS handle at creation.
     */
    private final RunningStat _changeLogFetchStats = new RunningStat();
    /**
     * Holds the final metrics once the run has succeeded or failed; until then getMetrics builds a
     * fresh in-progress snapshot on each call.
     */
    private final AtomicReference<ChangeLogTaskHealthMetrics> _metricsReference = new AtomicReference<>();
    /**
     * Running total of change-log entries. The feed read adds to it, and each recovered entry adds
     * one more.
     */
    private final AtomicLong _totalChangeLogEntries = new AtomicLong(0l);
    protected AtomicBoolean _fetcherStrictSyntax = new AtomicBoolean(IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX.getDefaultValue().booleanValue());
    /**
     * Upper bound on how many entries from one run may be saved as the comparison window for the
     * next run; when a run reads more than this, no window is saved.
     */
    protected AtomicInteger _maxPreviousChangeEntries = new AtomicInteger(IIndexerConfig.LQE_MAX_PREVIOUS_CHANGELOG_ENTRIES.getDefaultValue().intValue());

    public ChangeLogTask(ITrsDescription trsDescriptor, ITrsIndexingState trsState,
            Collection<IGraphStoreProvider> providers, HttpClient httpClient, IHttpContextFactory httpContextFactory,
            TRSFactory trsFactory, ITaskController taskController, IErrorIdProvider errorIdProvider) {
        this(trsDescriptor, trsState, providers, httpClient, httpContextFactory, trsFactory, taskController, errorIdProvider, true);
    }

    /**
     * Fails fast with IllegalArgumentException on a null HTTP client, context factory or TRS
     * factory. The skip policy and both retry advisors are built from _trsDescription, which the
     * super call supplies.
     */
    public ChangeLogTask(ITrsDescription trsDescriptor, ITrsIndexingState trsState,
            Collection<IGraphStoreProvider> providers, HttpClient httpClient, IHttpContextFactory httpContextFactory,
            TRSFactory trsFactory, ITaskController taskController, IErrorIdProvider errorIdProvider, boolean isBatching) {
        super(trsDescriptor, trsState, providers, taskController);
        if (httpClient == null) {
            throw new IllegalArgumentException("Argument httpClient must not be null");
        }
        if (httpContextFactory == null) {
            throw new IllegalArgumentException("Argument httpContextFactory must not be null");
        }
        if (trsFactory == null) {
            throw new IllegalArgumentException("Argument trsFactory must not be null");
        }
        _httpClient = httpClient;
        _httpContextFactory = httpContextFactory;
        _trsFactory = trsFactory;
        _skipPolicy = new SkipPolicy(_trsDescription, errorIdProvider);
        _trsResourceRetryAdvisor = new RetryAdvisorForTRSResource(_trsDescription, errorIdProvider);
        _changeLogMemberRetryAdvisor = new RetryAdvisorForChangeLogMembers(_trsDescription, errorIdProvider);
    }

    /**
     * Runs the phases strictly in order: read the feed, detect entries missing from the last run,
     * process entries in batches, drain the writer, refetch rejected patches, refetch skipped
     * resources, then persist the position and the comparison window. Each phase that writes waits
     * for its writer to finish before the next phase starts a new one. On any failure,
     * cleanOnError aborts the controller and stops the executors before the exception leaves; the
     * finally block always unregisters the listener and detaches the per-TRS log.
     */
    @Override
    public ChangeLogTaskHealthMetrics call() throws Exception {
        Selections dev = new Selections();
        PatchListener patchListener = null;
        IConfigurationsProvider configDataProvider = null;
        Logger trsLog = null;
        try {
            // The start time is set before the first updateMetrics so that the in-progress
            // snapshot published immediately afterwards has a start time.
            _startTime.set(System.currentTimeMillis());
            dev.debug("ChangeLogTask starting Changelog processing for " + _trsDescription.getUrl());
            updateMetrics();
            _trsState.setChangeLogProcessingInProgress(true);
            ChangeLogEntry lastProcessed = _trsState.getLastProcessed();
            String cutoffEvent = _trsState.getCutoffEvent();
            // With neither a last processed entry nor a cutoff event there is no position to
            // resume from. The exception goes to the failure handling below, which records it as a
            // change-log error.
            if (lastProcessed == null && cutoffEvent == null) {
                throw new NeedsInitialIndexException("Last processed entry and cutoff event are null");
            }
            dev.debug(lastProcessed != null ? "ChangeLogTask previous last processed change log entry is: " + lastProcessed.toString() : "ChangeLogTask getting entries up to the cutoff event: " + cutoffEvent);
            // Lets an abort that was requested earlier stop the task before any feed is read.
            _taskController.checkpoint();
            String logFileName;
            // The per-TRS log file name comes from the URL-encoded TRS URL; if UTF-8 were
            // unavailable, a timestamp name would be used instead.
            try {
                logFileName = "trs-" + URLEncoder.encode(_trsDescription.getUrl(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logFileName = "trs-" + System.currentTimeMillis();
            }
            Level logLevel = getTrsLogLevel(_trsDescription.trsLog());
            // trsLog stays null when the configured level is missing or unrecognised, because
            // getTrsLogLevel maps both cases to OFF; every trsLog use below checks for null.
            trsLog = !logLevel.equals(Level.OFF) ? new LqeLogFileAppender(_logger, logFileName, logLevel).getLogger() : null;

            if (trsLog != null) {
                trsLog.debug(lastProcessed != null ? "ChangeLogTask previous last processed change log entry is: " + lastProcessed.toString() : "ChangeLogTask getting entries up to the cutoff event: " + cutoffEvent);
            }
            // Clears errors left by earlier runs for member errors and the two non-member kinds.
            // Skipped-resource and rejected-patch records are left in place, because the retry
            // phases below read them.
            _trsState.clearIndexingErrors(ITrsIndexingState.ErrorType.MEMBER_ERROR, ITrsIndexingState.ErrorType.NONMEMBER_INDEXING, ITrsIndexingState.ErrorType.NONMEMBER_CHANGELOG);                                
            Collection<Header> extraHeaders = createExtraHeaders();
            // The handle reports segment fetch timings into _changeLogFetchStats and reports
            // progress back to this task as the tracker.
            ITRS trs = _trsFactory.create(_trsDescription.getUrl(), _httpContextFactory, _taskController, _trsResourceRetryAdvisor, null, null, _changeLogFetchStats, this, extraHeaders);
            // The sentinel entry asks to restart from the entry matching the base resources'
            // cutoff event. Previous entries are dropped because they no longer describe the span
            // before the new position. If no entry matches, the change log is read from the
            // stored cutoff event.
            if (lastProcessed != null && lastProcessed.equals(ChangeLogEntry.RESET_LAST_PROCESSED_TO_CUTOFF)) {
                // Resolves the sentinel by finding the feed entry for the base resources' current
                // cutoff event. If none matches, lastProcessed becomes null and the read below
                // falls back to the stored cutoff event.
                lastProcessed = trs.getChangeLogHandle().findChangeLogEntryForCutoffEvent(trs.getBaseResourcesHandle().getCutoffEvent(_trsResourceRetryAdvisor), _trsResourceRetryAdvisor);
                if (lastProcessed != null) {
                    _trsState.setLastProcessed(lastProcessed);
                    _trsState.setPreviousLastProcessed(null);
                    _trsState.setPreviousProcessedEntries(null);
                }
            }
            // Reads the entries after lastProcessed. When lastProcessed is null, the stored cutoff
            // event bounds the read instead. The read also adds to the running entry total.
            LinkedList<ChangeLogEntry> changes = trs.getChangeLogHandle().getChangeEntries(lastProcessed, _trsResourceRetryAdvisor, _totalChangeLogEntries, trsLog, null, cutoffEvent);
            // Keeps the list exactly as read from the feed. If recovered entries are prepended
            // later, this is first replaced by a clone, so the saved comparison window never
            // includes recovered entries.
            LinkedList<ChangeLogEntry> originalChanges = changes;

            // Ends early when there is nothing new and no rejected patch or skipped resource is
            // waiting for a retry; no writer, pool or listener is created in that case.
            if (changes.isEmpty() && _trsState.getRejectedPatchCount() == 0 && _trsState.getSkippedResourcesCount() == 0) {
                return doneProcessing(System.currentTimeMillis());
            }

            updateMetrics();
            // Only the first provider that exposes a configuration provider gets a listener. The
            // listener tracks the URIs in changes at this point; URIs added later must be added to
            // myChanges explicitly, as the recovery and retry code does.
            for (IGraphStoreProvider target : _providers) {
                configDataProvider = target.getConfigurationDataProvider();
                if (configDataProvider != null) {
                    patchListener = new PatchListener(_trsState, _rejectedCount, changes, trsLog);
                    configDataProvider.registerListener(patchListener);
                    break;
                }
            }
            // Without a listener, patch commits and rejections in this run are not tracked, and
            // the rejected-patch retry phase below does not run.
            if (patchListener == null) {
                String m = MessageFormat.format(Messages.getServerString("ChangelogTask.warn.indexerTarget"),
                        _trsDescription.getUrl());
                _logger.warn(m);
            }
            // The writer thread drains this queue until markEnd is called; the queue capacity
            // limits how far the reading loop can run ahead of the writes.
            _writerQueue = new EndableArrayBlockingQueue<BatchDescriptor>(_batchDescriptorQueueSize.get());
            _writer = new BatchWriter(_writerQueue, _providers, _targetsMetrics, _taskController);
            _writerExecutor = ThreadUtil.createThreadPoolExecutor(
                    new StringBuilder().append(BatchWriter.class.getSimpleName()).append("[").append(_trsDescription.getLabel()).append("]").toString(), 1, false);
            _writerFuture = _writerExecutor.submit(_writer);
            boolean runInSameThread = true;
            // A non-positive thread count is treated as 1. With one thread, each fetch runs
            // inline, so processSubmitted only ever sees futures that have already completed.
            int fetcherCount = _trsDescription.getMaxThreadsChangeLog();
            if (fetcherCount <= 0) {
                fetcherCount = 1;
            }
            // Above one thread, fetches are submitted to a pool, and whether the pool resizes
            // itself follows the dynamic-thread flag.
            if (fetcherCount > 1) {
                runInSameThread = false;
                _fetcherExecutor = ThreadUtil.createThreadPoolExecutor(
                        new StringBuilder().append(Fetcher.class.getSimpleName()).append("[").append(_trsDescription.getLabel()).append("]").toString(), fetcherCount, _useDynamicFetcherThreadCount.get());
            }
            // Last entry that produced work. It is persisted only after every phase has finished
            // without an exception.
            ChangeLogEntry newLastProcessed = null;
            // Number of models in full batches since the last checkpoint was queued; it is
            // compared with _writeLastProcessedAfter.
            int submittedCount = 0;
            List<Processable> processables = new ArrayList<Processable>();
            // Checkpoints of entry and batch descriptor, in submission order. The head is moved
            // into the stored position once the writer marks its batch processed.
            LinkedBlockingQueue<Submitted> submitted = new LinkedBlockingQueue<Submitted>();
            // Metrics are refreshed every (setting + 1) full batches; with a setting of 4, that is
            // every fifth batch.
            int updateStatusBatchPeriod = _batchesBetweenStatusWrites.get() + 1;
            int batches = 0;

            // Builds the order-number listing only when debug is on for the per-TRS log, because
            // it walks every entry.
            if (trsLog != null && trsLog.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer("Processing changelogs with order numbers: [");
                for (ChangeLogEntry currentChangeEntry : changes) {
                    sb.append(currentChangeEntry.getOrder());
                    sb.append(", ");
                }
                sb.append("]");
                trsLog.debug(sb.toString());
            }

            // LQE detection of missing TRS changelog entries
            ChangeLogEntry previousLastEntry = _trsState.getPreviousLastProcessed();

            // Runs only when the previous run saved a comparison window. It compares the entries
            // the feed now reports for that span with the entries that were processed then.
            if (previousLastEntry != null) {
                try {
                    LinkedList<ChangeLogEntry> previousChangesTrsState = _trsState.getPreviousProcessedEntries();
                    int sizeTrsState = previousChangesTrsState.size();
                    // Re-reads the feed from the saved start entry, with lastProcessed passed as
                    // the extra bound that the main read leaves null, to get the feed's current
                    // view of the span.
                    LinkedList<ChangeLogEntry> previousChangesTrsFeed = trs.getChangeLogHandle().getChangeEntries(previousLastEntry, _trsResourceRetryAdvisor, null, trsLog, lastProcessed, null);
                    int sizeTrsFeed = previousChangesTrsFeed.size();
                    int indexFeed = 0;
                    int indexState = 0;
                    // URIs of patches found missing; later patches of those resources were applied
                    // on top of a gap, so they must be replayed too.
                    Set<String> patches = new HashSet<String>();
                    // Collected newest-first by add(0, ...). Prepending each one to changes then
                    // restores oldest-first order at the front.
                    LinkedList<ChangeLogEntry> discrepancies = new LinkedList<ChangeLogEntry>();

                    // Merge walk over two lists sorted by compareTo. For example, feed [5,6,7] and
                    // state [5,7] give: 5 matches, 6 is smaller than 7 and so is missing and
                    // queued, 7 matches. The walk stops when either list is exhausted, so entries
                    // left over in the longer list are not examined.
                    while (indexFeed < sizeTrsFeed && indexState < sizeTrsState) {
                        ChangeLogEntry entryTrsFeed = previousChangesTrsFeed.get(indexFeed);
                        ChangeLogEntry entryTrsState = previousChangesTrsState.get(indexState);
                        int compare = entryTrsFeed.compareTo(entryTrsState);

                        if (compare == 0) {
                            indexFeed++;
                            indexState++;
                            // reprocess later patches of a resource that has a missing patch
                            if (entryTrsFeed instanceof ChangeLogPatch && patches.contains(entryTrsFeed.getChangedURI())) {
                                _logger.warn(MessageFormat.format(Messages.getServerString("ChangelogTask.warn.reprocessPatch"),
                                        entryTrsFeed.toString()));
                                // A matching patch whose resource already had a missing patch is
                                // replayed, so that the resource's patches run again in feed
                                // order.
                                discrepancies.add(0, entryTrsFeed);
                            }
                        } else if (compare < 0) {
                            // The feed has an entry that the previous run never processed, so it
                            // is queued for reprocessing.
                            _logger.warn(MessageFormat.format(Messages.getServerString("ChangelogTask.warn.missingEvent"),
                                    entryTrsFeed.toString()));
                            indexFeed++;
                            discrepancies.add(0, entryTrsFeed);
                            if (entryTrsFeed instanceof ChangeLogPatch) {
                                patches.add(entryTrsFeed.getChangedURI());
                                // Adds the URI to the listener's set so that commits and
                                // rejections of the replayed patch are tracked.
                                if (patchListener != null) {
                                    patchListener.myChanges.add(entryTrsFeed.getChangedURI());
                                }
                            }
                        } else {
                            // An entry that was processed before but no longer appears in the feed
                            // is only logged; nothing is undone.
                            _logger.warn(MessageFormat.format(Messages.getServerString("ChangelogTask.warn.extraEvent"),
                                    entryTrsState.toString()));
                            indexState++;
                        }
                    }

                    if (discrepancies.size() > 0) {
                        // Holds the URIs of non-patch entries in this run. A missing entry for
                        // such a resource is not added back, because a full create, modify or
                        // delete for it is already queued after it.
                        Set<String> changesUris = new HashSet<String>();
                        for (ChangeLogEntry entry : changes) {
                            if (!(entry instanceof ChangeLogPatch)) {
                                changesUris.add(entry.getChangedURI());
                            }
                        }
                        originalChanges = (LinkedList<ChangeLogEntry>) changes.clone();
                        // Iterating newest-first and prepending each entry yields oldest-first
                        // order: discrepancies [8,6] become changes [6,8,...]. Each added entry
                        // raises both the total and the recovered counts.
                        for (ChangeLogEntry change : discrepancies) {
                            if (!changesUris.contains(change.getChangedURI())) {
                                if (_logger.isDebugEnabled()) {
                                    _logger.debug(String.format("Process flagged missing changeLog event for resource %s; " + "Reprocessing changeLog event %s",
                                            change.getChangedURI(), change.toString()));
                                }

                                changes.add(0, change);
                                _totalChangeLogEntries.getAndIncrement();
                                _recoveredCount.getAndIncrement();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure during detection is logged and processing goes on with the list
                    // as it stands at that point.
                    _logger.warn(MessageFormat.format(Messages.getServerString("ChangelogTask.warn.unableToProcessPreviousEntries"),
                            e));
                }
            }

            // Each entry yields at most one processable. An entry whose kind matches none of the
            // branches is skipped and does not move newLastProcessed.
            for (ChangeLogEntry change : changes) {
                // Checked once per entry, so an abort is noticed between entries rather than only
                // between batches.
                _taskController.checkpoint();
                dev.parsed(change);
                if (trsLog != null && trsLog.isTraceEnabled()) {
                    trsLog.trace("Processing changelog: " + change.toString());
                }
                if (change instanceof ChangeLogPatch) {
                    ChangeLogPatch pchange = (ChangeLogPatch) change;
                    try {
                        // Parses the patch lines only to validate them. An RDFPatchException is
                        // recorded as a MEMBER_PATCH error for the resource, and the entry still
                        // moves newLastProcessed.
                        RDFPatchUtils.getPatchLineListFromPatchLine(NodeFactory.createURI(pchange.getChangedURI()),
                                pchange.getPatchString());
                        ITrsNamedModel patch = new NamedModelBuilder(change.getChangedURI())
                        .trsUrl(_trsDescription.getUrl()).trsVersion(_trsDescription.getVersion())
                        .patchString(pchange.getPatchString()).beforeEtag(pchange.getBeforeEtag())
                        .afterEtag(pchange.getAfterEtag()).createdFrom(pchange.getCreatedFrom()).patch();
                        // A patch built on another resource cannot be applied alone when that base
                        // is missing from a provider or was deleted earlier in this run; the
                        // creation fetcher is used instead.
                        if (patchNeedsFetch(patch, change, changes)) {
                            CreationPatchFetcher fetcher = new CreationPatchFetcher(patch,
                                    patch.getCreatedFrom(), _httpClient, _httpContextFactory,
                                    _trsDescription.getUrl(), _trsDescription.getVersion(), _taskController,
                                    _changeLogMemberRetryAdvisor, null, _updateFetchStats,
                                    _fetcherStrictSyntax.get(), extraHeaders,
                                    _contentThresholdEnabled.get() ? _contentThresholdLength : null,
                                            _stringTruncationLength, _tempDirectory, _fetchedPagesThreshold.get());
                            Future<ITrsNamedModel> future;
                            // An inline FutureTask keeps any fetch exception inside the future, so
                            // failures surface in processSubmitted the same way as pooled fetches.
                            if (runInSameThread) {
                                FutureTask<ITrsNamedModel> task = new FutureTask<ITrsNamedModel>(fetcher);
                                future = task;
                                task.run();
                            } else {
                                future = _fetcherExecutor.submit(fetcher);
                            }
                            processables.add(new Processable(future));
                        } else {
                            // The patch itself is the update; no HTTP request is made for it.
                            processables.add(new Processable(patch));
                            _patchCount.incrementAndGet();
                        }
                    } catch (RDFPatchException e) {
                        _trsState.recordIndexingError(ITrsIndexingState.ErrorType.MEMBER_PATCH, e, change.getChangedURI(), 0);
                    } catch (DatasetProviderException e) {
                        // Thrown when checking a provider for the base resource; the resource is
                        // recorded as skipped, so the skipped-retry phase of a later run can pick
                        // it up.
                        _trsState.recordIndexingError(ITrsIndexingState.ErrorType.MEMBER_SKIPPED, e.getCause(), change.getChangedURI(), 0);
                    }
                } else if (change.getKind() == ChangeKind.CREATION || change.getKind() == ChangeKind.MODIFICATION) {
                    // Creations and modifications fetch the resource's current representation; the
                    // entry carries no content.
                    Fetcher fetcher = new Fetcher(change.getChangedURI(), _httpClient, _httpContextFactory,
                            _trsDescription.getUrl(), _trsDescription.getType(), _trsDescription.getTitle(),
                            _trsDescription.getVersion(), _taskController, _changeLogMemberRetryAdvisor, null, _updateFetchStats,
                            _fetcherStrictSyntax.get(), extraHeaders, _contentThresholdEnabled.get() ? _contentThresholdLength : null, _stringTruncationLength, _tempDirectory, _fetchedPagesThreshold.get());
                    Future<ITrsNamedModel> future;
                    if (runInSameThread) {
                        FutureTask<ITrsNamedModel> task = new FutureTask<ITrsNamedModel>(fetcher);
                        future = task;
                        task.run();
                    } else {
                        future = _fetcherExecutor.submit(fetcher);
                    }
                    processables.add(new Processable(future));
                } else if (change.getKind() == ChangeKind.DELETION) {
                    // A delete needs no fetch, only a model that names the resource.
                    ITrsNamedModel delete = new NamedModelBuilder(change.getChangedURI()).delete();
                    processables.add(new Processable(delete));
                    _deleteCount.incrementAndGet();
                } else {
                    continue;
                }
                // Set for every entry that reached this point, including patches whose parse
                // failed and was recorded above.
                newLastProcessed = change;
                // A batch is sent when exactly _batchSize entries are pending. processSubmitted
                // waits for every fetch in the batch, so with inline fetching the batch is already
                // complete.
                if (processables.size() == _batchSize.get()) {
                    BatchDescriptor descriptor = processSubmitted(processables);
                    submittedCount += processables.size();
                    // A null descriptor means no model in the batch survived. The count is not
                    // reset, so the next non-null batch becomes the checkpoint. For example, with
                    // batch 100 and threshold 1000, the tenth full batch queues a checkpoint
                    // carrying the current entry.
                    if (descriptor != null) {
                        if (submittedCount >= _writeLastProcessedAfter.get()) {
                            submitted.offer(new Submitted(change, descriptor));
                            submittedCount = 0;
                        }
                    }
                    processables = new ArrayList<Processable>();
                    batches++;
                    if (batches % updateStatusBatchPeriod == 0) {
                        updateMetrics();
                    }
                }
                // Moves at most one processed checkpoint per entry, which keeps the stored
                // position close to what the writer has committed.
                updateLastProcessedFromSubmitted(submitted);
                // Checks the writer's future on every entry so a writer failure shows up during
                // reading rather than only after the loop.
                checkAlive(_writerFuture);
            }
            // The last partial batch is written without a checkpoint; its position is stored only
            // at the end of call.
            if (processables.size() > 0) {
                processSubmitted(processables);
                processables = new ArrayList<Processable>();
            }

            // markEnd lets the writer finish after draining the queue. Checkpoints keep being
            // consumed while waiting, and get() raises any writer failure.
            _writerQueue.markEnd();
            while (!_writerFuture.isDone()) {
                waitForCompletion();
                updateLastProcessedFromSubmitted(submitted);
            }
            _writerFuture.get();

            // refetch rejected patches
            long minutesBeforeRefetching = _trsDescription.getMinutesBeforeRefetchingInvalidUpdates();
            // Converts minutes to milliseconds: 30 minutes gives 1,800,000 ms. Only rejections
            // older than now minus this are retried, except for the refetch-now set.
            long waitBeforeRetrying = minutesBeforeRefetching * 60L * 1000L;
            long rejectedCount = _trsState.getRejectedPatchCount();
            // Runs when the listener asked for immediate refetches or the stored state still has
            // rejected patches. The previous writer has ended, so a new queue and writer are
            // created the first time there is work.
            if (patchListener != null && (!patchListener.refetchableNow.isEmpty() || rejectedCount != 0L)) {
                boolean initializeWriter = true;
                // refetchable now
                for (String resourceUri : patchListener.refetchableNow) {
                    // The writer is created lazily so that a phase with nothing to refetch starts
                    // no writer thread.
                    if (initializeWriter) {
                        _writerQueue = new EndableArrayBlockingQueue<BatchDescriptor>(_batchDescriptorQueueSize.get());
                        _writer = new BatchWriter(_writerQueue, _providers, _targetsMetrics, _taskController);
                        _writerFuture = _writerExecutor.submit(_writer);
                        initializeWriter = false;
                    }
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(String.format("Process flagged changeLog patch event for resource %s; " + "Refetching resource",
                                resourceUri));
                    }
                    Fetcher fetcher = new Fetcher(resourceUri, _httpClient, _httpContextFactory, _trsDescription.getUrl(),
                            _trsDescription.getType(), _trsDescription.getTitle(), _trsDescription.getVersion(),
                            _taskController, _changeLogMemberRetryAdvisor, null, _updateFetchStats, _fetcherStrictSyntax.get(),
                            extraHeaders, _contentThresholdEnabled.get() ? _contentThresholdLength : null, _stringTruncationLength, _tempDirectory, _fetchedPagesThreshold.get());
                    Future<ITrsNamedModel> future;
                    if (runInSameThread) {
                        FutureTask<ITrsNamedModel> task = new FutureTask<ITrsNamedModel>(fetcher);
                        future = task;
                        task.run();
                    } else {
                        future = _fetcherExecutor.submit(fetcher);
                    }
                    processables.add(new Processable(future));
                }

                // Page size for reading rejected resources; it comes from a system property and
                // defaults to 1000.
                int blockSize = Integer.valueOf(System.getProperty("lqe.indexer.retryInvalidUpdates.blocksize", "1000"));
                long ts = System.currentTimeMillis() - waitBeforeRetrying;

                // Pages through rejected resources, passing ts as the time bound and then moving
                // it to the timestamp of the last URL returned. The number of pages is bounded by
                // the count read earlier: 2500 rejected with a page size of 1000 gives at most
                // three pages, and an empty page ends the loop sooner.
                for (int i = 0; i < rejectedCount; i += blockSize) {
                    Set<Entry<String, Long>> rejectedPatchResourcesUrls = _trsState.getRejectedPatchResourcesUrls(ts, blockSize).entrySet();
                    if (rejectedPatchResourcesUrls.size() == 0) {
                        break;
                    }
                    if (initializeWriter) {
                        _writerQueue = new EndableArrayBlockingQueue<BatchDescriptor>(_batchDescriptorQueueSize.get());
                        _writer = new BatchWriter(_writerQueue, _providers, _targetsMetrics, _taskController);
                        _writerFuture = _writerExecutor.submit(_writer);
                        initializeWriter = false;
                    }
                    for (Entry<String, Long> e : rejectedPatchResourcesUrls) {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug(String.format("Process flagged changeLog patch event for resource %s; " + "Refetching resource",
                                    e.getKey()));
                        }
                        // Adds the URL to the listener's set so that a successful commit of the
                        // refetched resource clears its rejection.
                        patchListener.myChanges.add(e.getKey());
                        Fetcher fetcher = new Fetcher(e.getKey(), _httpClient, _httpContextFactory, _trsDescription.getUrl(),
                                _trsDescription.getType(), _trsDescription.getTitle(), _trsDescription.getVersion(),
                                _taskController, _changeLogMemberRetryAdvisor, null, _updateFetchStats, _fetcherStrictSyntax.get(),
                                extraHeaders,
                                _contentThresholdEnabled.get() ? _contentThresholdLength : null, _stringTruncationLength, _tempDirectory, _fetchedPagesThreshold.get());
                        Future<ITrsNamedModel> future;
                        if (runInSameThread) {
                            FutureTask<ITrsNamedModel> task = new FutureTask<ITrsNamedModel>(fetcher);
                            future = task;
                            task.run();
                        } else {
                            future = _fetcherExecutor.submit(fetcher);
                        }
                        processables.add(new Processable(future));
                        ts = e.getValue();
                    }
                }
                // Every refetch of this phase, from both the refetch-now set and the stored
                // rejections, goes to the writer as a single batch.
                if (processables.size() > 0) {
                    processSubmitted(processables);
                    processables = new ArrayList<Processable>();
                }

                // Checkpoints consumed here still come only from the main pass; retry batches
                // never move the stored position.
                _writerQueue.markEnd();
                while (!_writerFuture.isDone()) {
                    waitForCompletion();
                    updateLastProcessedFromSubmitted(submitted);
                }
                _writerFuture.get();
            }

            // SKIPPED errors, retry only certain types of errors
            long skippedCount = _trsState.getSkippedResourcesCount();
            // Retries skipped resources recorded earlier, but only for the error codes listed as
            // retryable. Other skipped entries stay recorded.
            if (skippedCount > 0) {
                int blockSize = Integer.valueOf(System.getProperty("lqe.indexer.retrySkipped.blocksize", "1000"));
                // Uses the same delay as rejected patches, so a resource skipped moments ago is
                // not fetched again straight away.
                long ts = System.currentTimeMillis() - waitBeforeRetrying;
                boolean initializeWriter = true;

                for (int retryable : TrsParserConstants.SKIPPED_RETRYABLES) {
                    long olderThan = ts;

                    // Pages by timestamp for each retryable code: olderThan moves to the timestamp
                    // of the last URL returned, and the loop ends when a page comes back empty.
                    Map<String, Long> urls = _trsState.getSkippedResourcesUrls(olderThan, blockSize, retryable);
                    while (!urls.isEmpty()) {
                        for (Entry<String, Long> entry : urls.entrySet()) {
                            String url = entry.getKey();
                            if (initializeWriter) {
                                _writerQueue = new EndableArrayBlockingQueue<BatchDescriptor>(_batchDescriptorQueueSize.get());
                                _writer = new BatchWriter(_writerQueue, _providers, _targetsMetrics, _taskController);
                                _writerFuture = _writerExecutor.submit(_writer);
                                initializeWriter = false;
                            }
                            if (_logger.isDebugEnabled()) {
                                _logger.debug(String.format("Process skipped resource %s; Refetching resource", url));
                            }
                            if (patchListener != null) {
                                patchListener.myChanges.add(url);
                            }
                            // Checked per URL, because a long list of skipped resources could
                            // otherwise delay an abort.
                            _taskController.checkpoint();
                            // Clears the old errors first, so a new failure is recorded fresh and
                            // a success leaves no stale skipped entry.
                            _trsState.clearErrorsForResource(url);
                            Fetcher fetcher = new Fetcher(url, _httpClient, _httpContextFactory, _trsDescription.getUrl(),
                                    _trsDescription.getType(), _trsDescription.getTitle(), _trsDescription.getVersion(),
                                    _taskController, _changeLogMemberRetryAdvisor, null, _updateFetchStats,
                                    _fetcherStrictSyntax.get(), extraHeaders, _contentThresholdEnabled.get() ? _contentThresholdLength : null, _stringTruncationLength, _tempDirectory, _fetchedPagesThreshold.get());
                            Future<ITrsNamedModel> future;
                            if (runInSameThread) {
                                FutureTask<ITrsNamedModel> task = new FutureTask<ITrsNamedModel>(fetcher);
                                future = task;
                                task.run();
                            } else {
                                future = _fetcherExecutor.submit(fetcher);
                            }
                            processables.add(new Processable(future));
                            olderThan = entry.getValue();
                        }
                        // The next page is requested before the current one is written; each page
                        // goes to the writer as its own batch.
                        urls = _trsState.getSkippedResourcesUrls(olderThan, blockSize, retryable);
                        if (processables.size() > 0) {
                            processSubmitted(processables);
                            processables = new ArrayList<Processable>();
                        }
                    }
                }
                // If no URL was found, this marks the end of the already finished queue and the
                // wait returns at once.
                _writerQueue.markEnd();
                while (!_writerFuture.isDone()) {
                    waitForCompletion();
                }
                _writerFuture.get();
            }
            // The position is stored only after the main pass and both retry phases have finished
            // their writes.
            if (newLastProcessed != null) {
                _trsState.setLastProcessed(newLastProcessed);
                dev.debug("Updated last processed change log entry to " + newLastProcessed.toString());

                // lastProcessed is null on a run that started from a cutoff event or whose reset
                // found no entry; such a run has no starting point for a window.
                if (lastProcessed == null) {
                    _logger.debug("First ChangeLogTask. Previous entries will NOT be stored.");
                    _trsState.setPreviousLastProcessed(null);
                    _trsState.setPreviousProcessedEntries(null);
                } else if (originalChanges.size() <= _maxPreviousChangeEntries.get()) {
                    // Saves the start entry and the entries as read from the feed, so the next run
                    // can compare them. With a limit of 500, a run of 120 entries is saved and a
                    // run of 800 is not.
                    _trsState.setPreviousLastProcessed(lastProcessed);
                    _logger.debug("Updated previous last processed change log entry to " + lastProcessed.toString());
                    _trsState.setPreviousProcessedEntries(originalChanges);
                    _logger.debug("Updated previous processed entries, size " + originalChanges.size());
                } else {
                    _logger.debug("Number of processed entries (" + originalChanges.size()
                            + ") is higher than the threshold (" + _maxPreviousChangeEntries.get()
                            + "). Previous entries will NOT be stored.");
                    _trsState.setPreviousLastProcessed(null);
                    _trsState.setPreviousProcessedEntries(null);
                }
            }
            // Stops the pool and the writer executor; the listener is unregistered here and again
            // in finally.
            if (_fetcherExecutor != null) {
                FetchUtils.shutdownFetchers(_fetcherExecutor);
            }
            BatchWriterUtils.shutdownBatchWriter(_writerExecutor, _writerFuture);
            if (configDataProvider != null && patchListener != null) {
                configDataProvider.unregisterListener(patchListener);
            }
            // After success, member errors and change-log errors from this run are cleared, while
            // skipped and patch errors remain for later retries.
            _trsState.clearIndexingErrors(ITrsIndexingState.ErrorType.MEMBER_ERROR, ITrsIndexingState.ErrorType.NONMEMBER_CHANGELOG);
            return doneProcessing(System.currentTimeMillis());
        } catch (MemberException e) {
            // A MemberException comes from processSubmitted after a member error was already
            // recorded, so it is rethrown without being recorded again.
            cleanOnError();
            throw e;
        } catch (ExecutionException e) {
            cleanOnError();
            throw e;
        } catch (TaskAbortedException e) {
            // An abort is expected and is logged only at debug; cleanOnError still publishes
            // "failed" metrics.
            _logger.debug(MessageFormat.format(
                    Messages.getServerString("ChangelogTask.error.abortRequested"), _trsDescription.getUrl()));
            cleanOnError();
            throw e;
        } catch (FetchException e) {
            // A feed fetch failure is recorded as a change-log error with the failing URL and its
            // retry count.
            _logger.error(MessageFormat.format(
                    Messages.getServerString("ChangelogTask.error.fatalError.abortRequested"), _trsDescription.getUrl()), e);
            try {
                _trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_CHANGELOG, e.getCause(), e.getUrl(), e.getAfterRetries());
            } catch (IOException e2) {
                _logger.error("", e2);
            }
            cleanOnError();
            throw e;
        } catch (Exception e) {
            // handle disk space problems
            List<String> error = ExceptionUtil.errorChain(e);
            // If either class name appears in the error chain, the error is treated as lack of
            // disk space and an OutOfDiskSpaceException is thrown instead of the original; any
            // IOException in the chain qualifies.
            String[] expected = {"com.ibm.team.jis.lqe.dataset.DatasetProviderException", "java.io.IOException"};
            if (CollectionUtils.intersection(error, Arrays.asList(expected)).size() > 0) {
                String message = Messages.getServerString("changelog.outofdiskspace");
                _logger.error(MessageFormat.format(message + ": {0}", _trsDescription.getUrl()), e);
                OutOfDiskSpaceException exception = new OutOfDiskSpaceException(message, e);

                try {
                    _trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_CHANGELOG, exception, null, null);
                } catch (IOException ex) {
                    _logger.error("", ex);
                }

                cleanOnError();
                throw exception;
            }

            // Set, by assignment inside the format call, only for the three named exception types,
            // so those errors are recorded against the TRS URL; any other error is recorded with
            // no URL.
            String uri = null;
            if (e instanceof TruncatedChangeLogException) {
                _logger.error(
                        MessageFormat.format(Messages.getServerString("ChangelogTask.error.truncatedChangelog"),
                                uri = _trsDescription.getUrl()), e);
            } else if (e instanceof RollbackDetectedException) {
                _logger.error(
                        MessageFormat.format(Messages.getServerString("ChangelogTask.error.rollbackDetected"),
                                uri = _trsDescription.getUrl()), e);
            } else if (e instanceof NeedsInitialIndexException) {
                _logger.error(
                        MessageFormat.format(Messages.getServerString("ChangelogTask.error.failedFindLastProcessedEntry"),
                                uri = _trsDescription.getUrl()), e);
            } else {
                _logger.error(
                        MessageFormat.format(Messages.getServerString("ChangelogTask.error.fatalError.abortRequested"),
                                _trsDescription.getUrl()), e);
            }
            try {
                _trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_CHANGELOG, e, uri, null);
            } catch (IOException e2) {
                _logger.error("", e2);
            }
            cleanOnError();
            throw e;
        } catch (Throwable th) {
            // Errors and other non-Exception throwables are recorded and then wrapped in an
            // Exception to fit the signature of call.
            _logger.error(
                    MessageFormat.format(Messages.getServerString("ChangelogTask.error.fatalError.abortRequested"),
                            _trsDescription.getUrl()), th);
            try {
                _trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_CHANGELOG, th, null, null);
            } catch (IOException e) {
                _logger.error("", e);
            }
            cleanOnError();
            throw new Exception(th);
        } finally {
            // Runs on every exit; removing the appenders releases the per-TRS log file before the
            // next run creates it again.
            dev.debug("ChangeLogTask finished Changelog processing for " + _trsDescription.getUrl());
            if (configDataProvider != null && patchListener != null) {
                configDataProvider.unregisterListener(patchListener);
            }
            if (trsLog != null) {
                trsLog.removeAllAppenders();
            }
        }
    }

    /**
     * Publishes the current snapshot as the latest CHANGE_LOG metric. Until the run ends, this is
     * an "INPROGRESS" snapshot with an end time of 0.
     */
    @Override
    public void updateMetrics() {
        _trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.CHANGE_LOG, getMetrics()));
    }

    /**
     * Decides whether a patch needs its base resource fetched. A patch with no createdFrom never
     * does. It does when any provider lacks the base model, or when a DELETION of the base appears
     * before this entry in changes. The scan stops at this entry, so later deletes are ignored:
     * for changes [delete X, patch created from X], the patch needs a fetch. A provider lookup
     * failure propagates as DatasetProviderException.
     */
    private boolean patchNeedsFetch(ITrsNamedModel patch, ChangeLogEntry change, LinkedList<ChangeLogEntry> changes)
    throws DatasetProviderException {
        if (patch.getCreatedFrom() == null) {
            return false;
        }
        // has the base resource been stored
        for (IGraphStoreProvider target : _providers) {
            if (!target.containsNamedModel(patch.getCreatedFrom())) {
                return true;
            }
        }

        // was the base resource deleted earlier in this batch
        for (ChangeLogEntry c : changes) {
            if (c.equals(change)) {
                break;
            }
            if (c.getKind().equals(ChangeKind.DELETION)) {
                if (c.getChangedURI().equals(patch.getCreatedFrom())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Non-positive values are ignored, so the threshold stays at its previous value.
     */
    public void setWriteLastProcessedAfter(int committedCount) {
        if (committedCount > 0) {
            _writeLastProcessedAfter.set(committedCount);
        }
    }

    public void setFetcherStrictSyntax(boolean strictSyntax) {
        _fetcherStrictSyntax.set(strictSyntax);
    }

    /**
     * Once the run has ended, every call returns the same final object; before that, each call
     * builds a new in-progress snapshot.
     */
    public ChangeLogTaskHealthMetrics getMetrics() {
        return _metricsReference.get() != null ? _metricsReference.get() : getMetricsInternal("INPROGRESS", 0, 0, null);
    }

    /**
     * Applies to queues created after the call; a queue that already exists keeps its capacity.
     */
    public void setBatchDescriptorQueueSize(int queueSize) {
        _batchDescriptorQueueSize.set(queueSize);
    }

    /**
     * Combines local counters, fetch statistics, the current writer's committed count (0 before
     * any writer exists) and the skipped and rejected totals stored in the state.
     */
    private ChangeLogTaskHealthMetrics getMetricsInternal(String status, long endTime, int errorCount,
            String errorInfo) {
        return new ChangeLogTaskHealthMetrics(status, _startTime.get(), endTime, _updateFetchStats.getSampleSize(),
                (long) _updateFetchStats.getMin(), (long) _updateFetchStats.getMean(),
                (long) _updateFetchStats.getMax(), (long) _updateFetchStats.getStandardDeviation(), _patchCount.get(),
                _deleteCount.get(), _skippedCount.get(), _ignoredCount.get(), errorCount,
                _writer == null ? 0 : _writer.getProcessedModelCount(), errorInfo, _totalChangeLogEntries.get(),
                        _trsState.getSkippedResourcesCount(), _trsState.getRejectedPatchCount(),
                        _changeLogFetchStats.getSampleSize(), (long) _changeLogFetchStats.getMin(),
                        (long) _changeLogFetchStats.getMean(), (long) _changeLogFetchStats.getMax(),
                        (long) _changeLogFetchStats.getStandardDeviation(), _rejectedCount.get(), _recoveredCount.get());
    }

    /**
     * Waits on each fetch in list order and collects the models that survive. Ignored resources
     * are counted and have their errors cleared. Skippable fetch failures are recorded and
     * counted. Any other fetch failure is recorded and then raised as MemberException, which ends
     * the whole run. Returns the descriptor of the queued batch, or null for an empty input or
     * when no model survived.
     */
    private BatchDescriptor processSubmitted(Collection<Processable> processables)
            throws TaskAbortedException, InterruptedException, ExecutionException, MemberException {
        if (processables == null) {
            throw new IllegalArgumentException("Argument processables must not be null");
        }
        if (processables.size() == 0) {
            return null;
        }
        List<ITrsNamedModel> updates = new ArrayList<ITrsNamedModel>();
        for (Processable processable : processables) {
            if (processable != null && processable.isFuture()) {
                Future<ITrsNamedModel> future = processable._future;
                try {
                    ITrsNamedModel update = FetchUtils.processFetchFuture(future, _taskController);
                    if (update != null) {
                        updates.add(update);
                    }
                } catch (IgnoredResourceException e) {
                    _ignoredCount.incrementAndGet();
                    try {
                        if (_trsState != null) {
                            _trsState.clearErrorsForResource(e.getUrl());
                        }
                    } catch (IOException e2) {
                        _logger.error(Messages.getServerString("FetcherFuture.error.recordError"), e2);
                    }
                } catch (FetchException e) {
                    try {
                        if (_skipPolicy.isSkippable(e.getCause())) {
                            _trsState.recordIndexingError(ITrsIndexingState.ErrorType.MEMBER_SKIPPED,
                                    e.getCause(), e.getUrl(), e.getAfterRetries());
                            _skippedCount.incrementAndGet();
                        } else {
                            _trsState.recordIndexingError(ITrsIndexingState.ErrorType.MEMBER_ERROR,
                                    e.getCause(), e.getUrl(), e.getAfterRetries());
                            _logger.error(MessageFormat.format(
                                    Messages.getServerString("ChangelogTask.error.processingMemberResource"),
                                    e.getUrl(), _trsDescription.getUrl()));
                            throw new MemberException(e);
                        }
                    } catch (IOException e2) {
                        _logger.error(Messages.getServerString("ChangelogTask.error.loggingError"), e2);
                    }
                }
            } else if (processable != null && processable.isUpdate()) {
                updates.add(processable._update);
            }
        }
        if (updates.size() > 0) {
            return BatchWriterUtils.writeAsBatch(updates, _writerQueue, _taskController);
        }
        return null;
    }

    /**
     * Moves only the head checkpoint, and only when the writer has marked it processed. Later
     * checkpoints wait even if they are done, so the stored position never skips past an unwritten
     * batch. Because the position has moved, the saved comparison window is cleared.
     */
    private void updateLastProcessedFromSubmitted(LinkedBlockingQueue<Submitted> submitted) throws InterruptedException {
        if (submitted.size() > 0) {
            Submitted lastCommitted = null;
            if (submitted.peek() != null && submitted.peek()._descriptor.isProcessed()) {
                lastCommitted = submitted.take();
            }
            if (lastCommitted != null) {
                _trsState.setLastProcessed(lastCommitted._change);
                // reset previous last processed
                _trsState.setPreviousLastProcessed(null);
                _trsState.setPreviousProcessedEntries(null);
            }
        }
    }

    /**
     * Builds and publishes "failed" metrics and then stops all work. Pending batches in the queue
     * are discarded, and both executors are shut down.
     */
    private void cleanOnError() {
        int errorCount = 0;
        IResourceError firstError = null;
        // The error count is 1 for a stored change-log error plus the number of member errors. For
        // example, a change-log error and 3 member errors give 4.
        if (_trsState.getChangeLogNonMemberError() != null) {
            firstError = _trsState.getChangeLogNonMemberError();
            errorCount++;
        }
        long memberCount = _trsState.getMemberErrorsCount();
        if (memberCount > 0) {
            errorCount += memberCount;
        }
        // Without a change-log error, the first stored member error is reported instead.
        if (firstError == null) {
            try {
                // Lets try to get the top error...
                Map<String, IResourceError> errors = _trsState.getMemberErrors(0, 1);
                if (errors != null && !errors.isEmpty()) {
                    firstError = errors.values().iterator().next();
                }
            } catch (JSONException e) {
                _logger.error("", e);
            }
        }
        JSONObject firstErrorJson = null;
        if (firstError != null) {
            // Converts the first error to JSON with a size limit before it is stored in the
            // metrics.
            firstErrorJson = IndexerExceptionUtil.toJsonObject(firstError, true, 5120);
        }
        ChangeLogTaskHealthMetrics metrics = getMetricsInternal("failed", System.currentTimeMillis(), errorCount,
                firstErrorJson == null ? null : firstErrorJson.toString(false));
        _metricsReference.set(metrics);
        if (_logger.isTraceEnabled()) {
            _logger.trace(MessageFormat.format("Change log processing completed with error, after fetching {0} segments. Average segment fetch time: {1} ms.",
                    _changeLogFetchStats.getSampleSize(), _changeLogFetchStats.getMean()));
        }
        _trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.CHANGE_LOG, metrics));
        // Abort all pending requests
        if (!_taskController.isAborted()) {
            _taskController.abort();
        }
        if (_writerQueue != null) {
            _writerQueue.clear();
        }
        FetchUtils.shutdownFetchers(_fetcherExecutor);
        BatchWriterUtils.shutdownBatchWriter(_writerExecutor, _writerFuture);
    }

    private ChangeLogTaskHealthMetrics doneProcessing(long endTime) {
        // The status depends only on this run's counters: any skipped fetch or outstanding
        // rejected patch gives "warnings".
        String status = _skippedCount.get() > 0 || _rejectedCount.get() > 0 ? "warnings" : "success";
        ChangeLogTaskHealthMetrics metrics = getMetricsInternal(status, endTime, 0, null);
        if (_logger.isTraceEnabled()) {
            _logger.trace(MessageFormat.format("Change log processing completed successfuly, after fetching {0} segments. Average segment fetch time: {1} ms.",
                    _changeLogFetchStats.getSampleSize(), _changeLogFetchStats.getMean()));
        }
        // Dataset providers are invalidated only when the writer committed at least one model.
        if (metrics.getCommitted() > 0) {
            try {
                for (IGraphStoreProvider provider : _providers) {
                    if (provider instanceof IDatasetProvider) {
                        ((IDatasetProvider) provider).invalidate();
                    }
                }
            } catch (DatasetProviderException e) {
                _logger.warn(
                        MessageFormat.format(Messages.getServerString("ChangelogTask.error.finishingChangelogProcessing"),
                                _trsDescription.getUrl()), e.getCause());
            }
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Finished change log processing for " + _trsDescription.getUrl() + ". " + "Processed "
                    + metrics.getCommitted() + " resources in " + (metrics.getEndTime() - metrics.getStartTime())
                    + " ms");
        }
        _metricsReference.set(metrics);
        _trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.CHANGE_LOG, metrics));
        // Attaches each target's TaskMetrics as JSON under "TaskMetrics" plus the target key. This
        // is the object already stored in the metrics reference, so the entries are visible
        // through getMetrics.
        for (Entry<String, TaskMetrics> e : _targetsMetrics.entrySet()) {
            String name = new StringBuilder().append(TaskMetrics.class.getSimpleName()).append(e.getKey()).toString();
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
    }

    /**
     * Maps the configured text to a log4j level. A null or unrecognised value gives OFF, which
     * turns the per-TRS log off: "DEBUG" gives DEBUG, while an unrecognised word gives OFF.
     */
    private static Level getTrsLogLevel(String level) {
        if (level == null) {
            return Level.OFF;
        } else {
            return Level.toLevel(level, Level.OFF);
        }
    }

    /**
     * When an initial index or reindex event has just been completed, add some headers to the fetch HTTP requests.
     */
    private Collection<Header> createExtraHeaders() {
        // Headers are returned only when the latest operation is INITIAL_INDEXING or REINDEX and
        // the latest task metric is of type INITIAL_INDEX. They carry the operation's unique id
        // and the fixed type "Index"; every other case yields an empty list.
        IOperationStatus latestOp = _trsState.getLatestOperation();
        if (latestOp == null) {
            return Collections.emptyList();
        }
        IOperation.OpType type = latestOp.getType();
        if (!type.equals(IOperation.OpType.INITIAL_INDEXING) && !type.equals(IOperation.OpType.REINDEX)) {
            return Collections.emptyList();
        }
        ILatestTaskMetric metric = _trsState.getLatestTaskMetric();
        if (metric == null) {
            return Collections.emptyList();
        }
        if (metric.getType().equals(ILatestTaskMetric.Type.INITIAL_INDEX)) {
            Collection<Header> extraHeaders = new ArrayList<Header>(2);
            extraHeaders.add(new BasicHeader("X-LQE-OP-ID", latestOp.getUniqueId()));
            extraHeaders.add(new BasicHeader("X-LQE-OP-TYPE", "Index"));
            return extraHeaders;
        }
        return Collections.emptyList();
    }

    /**
     * Read once at the end of call, when deciding whether to save the comparison window.
     */
    public void setMaxPreviousChangeEntries(int maxPreviousChangeEntries) {
        _maxPreviousChangeEntries.set(maxPreviousChangeEntries);
    }

    /**
     * Holds either a pending fetch or a ready model. Each constructor sets one field and leaves
     * the other null, and processSubmitted ignores an entry in which both are null.
     */
    private static class Processable {
        public final Future<ITrsNamedModel> _future;
        public final ITrsNamedModel _update;

        public Processable(Future<ITrsNamedModel> future) {
            _future = future;
            _update = null;
        }

        public Processable(ITrsNamedModel update) {
            _update = update;
            _future = null;
        }

        public boolean isFuture() {
            if (_future != null) {
                return true;
            }
            return false;
        }

        public boolean isUpdate() {
            if (_update != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Pairs the last entry of a checkpointed batch with that batch's descriptor. When the writer
     * marks the descriptor processed, the entry becomes the stored last processed entry.
     */
    private static class Submitted {
        public final ChangeLogEntry _change;
        public final BatchDescriptor _descriptor;

        public Submitted(ChangeLogEntry change, BatchDescriptor descriptor) {
            _change = change;
            _descriptor = descriptor;
        }
    }

    /**
     * Debug logging under its own logger category, separate from the task's main logger.
     */
    private static final class Selections {
        private final static Log log = LogFactory.getLog(
                new StringBuilder().append(ChangeLogTask.class.getName()).append(".").append(Selections.class.getSimpleName())
                .toString());

        void debug(String m) {
            if (!log.isDebugEnabled()) {
                return;
            }
            log.debug(m);
        }

        /**
         * The placeholders are numbered out of argument order; the argument list decides which
         * value fills each slot.
         */
        void parsedPatch(ChangeLogPatch p) {
            if (!log.isDebugEnabled()) {
                return;
            }
            log.debug(MessageFormat.format(
                    "ChangeLogTask parsed changelog patch from TRS. order: {3} id: {5} Resource: {0} beforeEtag: {1} afterEtag: {2} patchline: {4}",
                    p.getChangedURI(), p.getBeforeEtag(), p.getAfterEtag(), p.getOrder(), p.getPatchString(),
                    p.getIdentifier()));
        }

        void parsed(ChangeLogEntry change) {
            // Only entries whose URI contains "selection", in any case, are logged; all others
            // return immediately.
            if (!change.getChangedURI().toLowerCase().contains("selection")) {
                return;
            }
            if (!log.isDebugEnabled()) {
                return;
            }
            if (change instanceof ChangeLogPatch) {
                parsedPatch((ChangeLogPatch) change);
            } else {
                log.debug(MessageFormat.format(
                        "ChangeLogTask parsed changelog event from TRS. order: {1} id: {2} Resource: {0}",
                        change.getChangedURI(), change.getOrder(), change.getIdentifier()));
            }
        }
    }

    /**
     * Receives commit and rejection callbacks from the configuration provider. It only acts on
     * URIs in myChanges, so changes made by other tasks leave this run's error records and
     * counters untouched.
     */
    private static class PatchListener implements IArtifactChangeListener {
        private final ITrsIndexingState trsState;
        /**
         * Rejected resources that had no current etag; the task refetches them in full during the
         * same run.
         */
        private final Set<String> refetchableNow = new ConcurrentSkipListSet<String>();
        /**
         * Resources that are currently rejected. Adding and removing here keeps rejectedCount to
         * at most one increment per resource.
         */
        private final Set<String> current = new ConcurrentSkipListSet<String>();
        private final AtomicLong rejectedCount;
        /**
         * Resources this run may report on. The task adds more URIs while the listener is
         * registered, which is why a concurrent set is used.
         */
        private final Set<String> myChanges;
        private final Logger trsLog;

        /**
         * Clears only the patch error of a tracked resource and lowers the shared count if the
         * resource was marked rejected. An IOException is rethrown unchecked to the caller of the
         * callback.
         */
        private boolean clearRejectedPatch(String selectionsUrl) {
            if (!myChanges.contains(selectionsUrl)) {
                return false;
            }
            try {
                trsState.clearErrorsForResource(selectionsUrl, ITrsIndexingState.ErrorType.MEMBER_PATCH);
                if (current.remove(selectionsUrl)) {
                    rejectedCount.decrementAndGet();
                }
                return true;
            } catch (IOException e) {
                // shouldn't happen
                throw new RuntimeException(e);
            }
        }

        /**
         * Used after a full update or removal, so every recorded error for the resource is
         * cleared, not only patch errors.
         */
        private boolean clearResource(String selectionsUrl) {
            if (!myChanges.contains(selectionsUrl)) {
                return false;
            }
            try {
                trsState.clearErrorsForResource(selectionsUrl);
                if (current.remove(selectionsUrl)) {
                    rejectedCount.decrementAndGet();
                }
                return true;
            } catch (IOException e) {
                // shouldn't happen
                throw new RuntimeException(e);
            }
        }

        /**
         * Records an InvalidPatchException as a patch error. current.add returns true only the
         * first time, so rejecting the same resource twice raises the count once.
         */
        private boolean trackRejectedPatch(String selectionsUrl, String message, boolean immediateRefetch) {
            if (!myChanges.contains(selectionsUrl)) {
                return false;
            }
            try {
                trsState.recordIndexingError(ITrsIndexingState.ErrorType.MEMBER_PATCH,
                        new InvalidPatchException(message), selectionsUrl, 0);
                if (current.add(selectionsUrl)) {
                    rejectedCount.incrementAndGet();
                }
                if (immediateRefetch) {
                    refetchableNow.add(selectionsUrl);
                }
                return true;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private PatchListener(ITrsIndexingState trsState, AtomicLong _rejectedCount, List<ChangeLogEntry> changes, Logger trsLog) {
            this.trsState = trsState;
            this.rejectedCount = _rejectedCount;
            this.trsLog = trsLog;
            // Sized from the initial entry list; recovered and retried URIs are added to it later.
            myChanges = ConcurrentHashMap.newKeySet(changes.size());
            // only resources changed by this run are tracked
            for (ChangeLogEntry c : changes) {
                myChanges.add(c.getChangedURI());
            }
        }

        /**
         * A full update overwrites earlier state, so every error for the resource is cleared.
         */
        @Override
        public void resourceUpdated(String selectionsUrl) {
            if (clearResource(selectionsUrl)) {
                if (trsLog != null) {
                    trsLog.trace("Successful commit of artifact update: " + selectionsUrl);
                }
            }
        }

        /**
         * A removal also clears all errors, because there is nothing left to repair.
         */
        @Override
        public void resourceRemoved(String resourceUrl) {
            if (clearResource(resourceUrl) && (trsLog != null)) {
                trsLog.trace("Successful commit of artifact removal: " + resourceUrl);
            }
        }

        /**
         * A successful patch clears only the patch error for the resource.
         */
        @Override
        public void resourcePatched(String resourceUrl, String etag) {
            if (clearRejectedPatch(resourceUrl) && (trsLog != null)) {
                trsLog.trace("Successful commit of artifact patch: " + resourceUrl + " with etag: " + etag);
            }
        }

        /**
         * If the current etag already equals the patch's after-etag, the change is already present
         * and is treated as success. Otherwise the rejection is recorded, and an immediate refetch
         * is requested only when the current etag is null. For example, current "b" with after "b"
         * clears the error; current null records it and refetches the resource in this run.
         */
        @Override public void resourcePatchRejected(String resourceUrl, String currentEtag, String beforeEtag,
                String afterEtag) {
            if (currentEtag != null && currentEtag.equals(afterEtag)) {
                if (clearRejectedPatch(resourceUrl) && (trsLog != null)) {
                    trsLog.trace("Ignoring artifact patch: " + resourceUrl + " with etags: " + "current="
                            + currentEtag + " before=" + beforeEtag + " after=" + afterEtag);
                }
            } else {
                trackRejectedPatch(resourceUrl,
                        MessageFormat.format(Messages.getServerString("ChangelogTask.ArtEtagsDoNotMatch"),
                                resourceUrl, currentEtag, beforeEtag, afterEtag), currentEtag == null);
                if (trsLog != null) {
                    trsLog.trace("Rejecting artifact patch: " + resourceUrl + " with etags: " + "current="
                            + currentEtag + " before=" + beforeEtag + " after=" + afterEtag);
                }
            }
        }

    }
}
