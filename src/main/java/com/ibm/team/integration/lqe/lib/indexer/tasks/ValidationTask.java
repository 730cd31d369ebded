/*
 * Checks whether the local default dataset holds every member of a TRS (tracked resource set) with
 * a current ETag, then refetches every member through the normal indexing pipeline. A TRSFetcher
 * thread reads the base pages and the change log into one URI-to-ETag map and feeds it into
 * _memberQueue. The main loop in call() takes each member, counts it as missing or outdated
 * against the default provider, and submits a Fetcher. FetcherFutureProcessors move fetched models
 * into _batcherQueue, which a Writer drains directly, or a Batcher drains into _writerQueue for a
 * BatchWriter. Shutdown ends each queue in pipeline order and waits for its consumers, while
 * _abortNow and the task controller carry failures between threads.
 */
package com.ibm.team.integration.lqe.lib.indexer.tasks;

import com.ibm.team.integration.lqe.lib.dataset.IGraphMetrics;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.TaskMetrics;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetMetrics;
import com.ibm.team.integration.lqe.lib.dataset.tdb.OutOfDiskSpaceException;
import com.ibm.team.integration.lqe.lib.httpclient.ResponseCopier;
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
import com.ibm.team.integration.lqe.lib.indexer.metrics.ValidationHealthMetrics;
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
import com.ibm.team.integration.lqe.lib.trsparser.ChangeKind;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeLogEntry;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeLogPatch;
import com.ibm.team.integration.lqe.lib.trsparser.IBaseHandle;
import com.ibm.team.integration.lqe.lib.trsparser.IChangeLogHandle;
import com.ibm.team.integration.lqe.lib.trsparser.ITRS;
import com.ibm.team.integration.lqe.lib.trsparser.ITRSMetricsTracker;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.InvalidTRSException;
import com.ibm.team.integration.lqe.lib.trsparser.RollbackDetectedException;
import com.ibm.team.integration.lqe.lib.trsparser.TRSFactory;
import com.ibm.team.integration.lqe.lib.trsparser.TruncatedChangeLogException;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchUtils;
import com.ibm.team.integration.lqe.lib.trsparser.reader.Fetcher;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.utils.DynamicLogRollFileAppender;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.TimeDiff;
import com.ibm.team.integration.lqe.lib.utils.ZipUtils;
import com.ibm.team.integration.lqe.lib.utils.error.ExceptionUtil;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * 
 * A task that verifies if the local datasets contain all the base resources as well as the resources
 * in the change log.
 * 
 * 1. Reads the base of the TRS, copying the pages to a temporary directory for diagnostics
 * 2. Reads the Change Log, also copying its pages
 * 3. Zips the copied pages into the log directory
 * 4. Checks each resource from the base and change log against the local default
 *    dataset and fetches it
 *    
 */
public class ValidationTask extends AbstractTask implements
		Callable<ValidationHealthMetrics>, ITRSMetricsTracker {
	/** Validation Task logs the validation messages in a separate logger.	 */
	private final Logger _logger;

    /**
     * SimpleDateFormat pattern for the timestamp in each diagnostics zip name; cleanTrsDirectory
     * orders old zips by this text.
     */
    private static final String TSTAMP = "yyyyMMddHHmmssS"; //$NON-NLS-1$
    /** Encoding used for URL-encoding the TRS URL into file names. */
    public static final String UTF8_ENCODING = "UTF-8";  //$NON-NLS-1$

	private final HttpClient _httpClient;
	private final IHttpContextFactory _httpContextFactory;
	private final TRSFactory _trsFactory;

	/**
	 * Passed to every FetcherFutureProcessor to decide which failed members are skipped, which
	 * feeds _skippedCount.
	 */
	private final ISkipPolicy _skipPolicy;
	/**
	 * Governs retries of TRS pages (base and change log) fetched through the ITRS object built in
	 * call().
	 */
	private final IRetryOnErrorAdvisor _trsResourceRetryAdvisor;
	/**
	 * Governs retries of individual member fetches; handed to each Fetcher created in the main
	 * loop.
	 */
	private final IRetryOnErrorAdvisor _baseMemberRetryAdvisor;
	
	/**
	 * A task that reads the member URIs and ETags of the TRS and queues them
	 */
	private class TRSFetcher implements Callable<Boolean> {
		private final ITRS trs;
		private final EndableLinkedBlockingQueue<UriEtag> memberQueue;
		private final ITaskController taskController;
		private final AtomicLong totalMembers;
		/**
		 * Shared with the outer task; set once any non-patch change entry carries an after-ETag,
		 * which turns on warnings for members without ETags and allows doneProcessing to store a
		 * new last-processed entry.
		 */
		private final AtomicBoolean publishesETag;
		/**
		 * May be null, in which case no pages are copied, no subdirectories are switched and no
		 * zip is produced.
		 */
		private final ResponseCopier copier;
		private final File zipDir;
		
		public TRSFetcher(ITRS trs, EndableLinkedBlockingQueue<UriEtag> memberQueue,
				ITaskController taskController, AtomicLong totalMembers,AtomicBoolean publishesETag,
				ResponseCopier copier, File zipDir) {
			this.trs = trs;
			this.memberQueue = memberQueue;
			this.taskController = taskController;
			this.totalMembers = totalMembers;
			this.publishesETag = publishesETag;
			this.copier = copier;
			this.zipDir = zipDir;
		}
		
		/**
		 * Reads the whole TRS into memory before queueing anything, so the main loop sees no
		 * members until both base and change log are fully read. markEnd is reached only on
		 * success; on any exception the queue stays open and the main loop learns of the failure
		 * through this task's Future.
		 */
		@Override
		public Boolean call() throws TaskAbortedException, FetchException, InvalidTRSException,
				InterruptedException, IOException, JSONException, RollbackDetectedException, TruncatedChangeLogException {
			_logger.info(MessageFormat.format(Messages.getServerString("ValidationTask.status.startReadingTRS"), //$NON-NLS-1$
					_trsDescription.getUrl()));
			long startTime = System.currentTimeMillis();

			Map<String, String> members = readTRS(trs);

			long endTime = System.currentTimeMillis();
			_logger.info(MessageFormat.format(Messages.getServerString("ValidationTask.status.finishReadingTRS"), //$NON-NLS-1$
					_trsDescription.getUrl(), members.size(), (endTime - startTime), TimeDiff.computeDiff(
							startTime, endTime)));
			updateMetrics();
			
			// Counts members after change-log deletions have been applied, so this is the size of
			// the resulting set, not the number of base entries read.
			totalMembers.addAndGet(members.size());
			
			// Offer with a timeout so that an abort is noticed while the queue is full
			for (Map.Entry<String, String> entry : members.entrySet()) {
				UriEtag member;
				// Each retry calls checkpoint first, so an abort raises TaskAbortedException
				// instead of looping forever on a full queue; a new UriEtag is built per attempt
				// but holds the same values.
				do {
					taskController.checkpoint();
					member = new UriEtag(entry.getKey(), entry.getValue());
				} while (!memberQueue.offer(member, 1, TimeUnit.SECONDS));
			}
			
			updateMetrics();

			// Must follow the last offer: the main loop exits only when the queue is both ended
			// and empty, so ending it earlier could drop members still being offered.
			memberQueue.markEnd();
			
			return true;
		}

		/**
		 * Steps must run in this order: the cutoff event comes from the base, the base pages are
		 * accumulated, then the change log is read starting from the entry matching that cutoff,
		 * and its creations, modifications and deletions are applied on top of the base map.
		 */
		private Map<String, String> readTRS(ITRS trs) throws TaskAbortedException,
				FetchException, InvalidTRSException, InterruptedException, IOException, 
				RollbackDetectedException, TruncatedChangeLogException {
			
			IChangeLogHandle changeLogHandle = trs.getChangeLogHandle();
			Map<String, String> allUris = new HashMap<String, String>();
			IBaseHandle baseHandle = trs.getBaseResourcesHandle();
			
			// Written on the fetcher thread and read later by doneProcessing on the main thread;
			// the main thread calls get() on this task's Future first, which makes the write
			// visible.
			_cutOffEvent = baseHandle.getCutoffEvent(null /* baseSyntaxExceptionHandler */);
			
			if (_cutOffEvent == null) {
				throw new InvalidTRSException(MessageFormat.format(Messages
					.getServerString("ValidationTask.baselog.cutoffevent.missing.error"), //$NON-NLS-1$
					_trsDescription.getUrl()));
			}

			Map<String, String> base = 
				baseHandle.getMembersWithEtags(null /* baseSyntaxExceptionHandler */);
			updateMetrics();
			File originalDir = null;
			// Keeps the original copy directory so it can later be zipped and deleted as a whole,
			// while later page copies go into a base-pages subdirectory of it.
			if (copier != null) {
				originalDir = copier.getCopyDirectory();
				copier.changeCopyDirectory(new File(originalDir, Messages
					.getServerString("TrsDownload.base.pages"))); //$NON-NLS-1$
			}
			// A null page result ends the base; putAll lets a later page overwrite an earlier ETag
			// for the same URI, and checkpoint between pages lets an abort stop a long base read.
			while (base != null) {
				allUris.putAll(base);
				_taskController.checkpoint();
				base = baseHandle.getMembersWithEtags(null /* baseSyntaxExceptionHandler */);
				updateMetrics();
			}

			// Without a change-log entry for the base's cutoff event, the base cannot be joined to
			// the change log, so the TRS is rejected as invalid.
			ChangeLogEntry changeLogEntryForCutoffevent = changeLogHandle.findChangeLogEntryForCutoffEvent(_cutOffEvent, 
					null /*changeLogSyntaxExceptionHandler */);

			if (changeLogEntryForCutoffevent == null) {
				throw new InvalidTRSException(MessageFormat.format(Messages
					.getServerString("ValidationTask.changelog.cutoffevententry.missing.error"), //$NON-NLS-1$
					_trsDescription.getUrl()));
			}
			
			AtomicLong totalChangeLogEntries = new AtomicLong(0L);
			if(copier != null) {
				copier.changeCopyDirectory(new File(originalDir, Messages
					.getServerString("TrsDownload.change.log.pages"))); //$NON-NLS-1$
			}
			_logger.info(MessageFormat.format(Messages
				.getServerString("ValidationTask.status.startReadingChangeLog"), //$NON-NLS-1$
				_trsDescription.getUrl()));
			// Passes a counter for the number of entries read and the state's last processed
			// entry; the returned list is applied in order below.
			LinkedList<ChangeLogEntry> changeEntries = changeLogHandle.getChangeEntries(changeLogEntryForCutoffevent,
 null /* after */,
					totalChangeLogEntries, null /* changeLogSyntaxExceptionHandler */, _trsState.getLastProcessed(),
					null /* TRSMetricsTracker */);
			updateMetrics();

			// Applies entries in list order on top of the base. Example: base has A with ETag e1,
			// then a modification of A with e2 and a deletion of A leave A absent; a creation of B
			// with no after-ETag adds B mapped to null.
			for (ChangeLogEntry currentChangeEntry : changeEntries) {
				String uri = currentChangeEntry.getChangedURI();
				String eTag = currentChangeEntry.getAfterEtag();
				
				if (eTag != null) {
					// Patch entries do not count as evidence that the server publishes ETags, even
					// when they carry one.
					if (!(currentChangeEntry instanceof ChangeLogPatch)) {
						publishesETag.set(true);
					}
				}
				
				if (currentChangeEntry.getKind() == ChangeKind.CREATION
						|| currentChangeEntry.getKind() == ChangeKind.MODIFICATION) {
					allUris.put(uri, eTag);
				} else if (currentChangeEntry.getKind() == ChangeKind.DELETION) {
					allUris.remove(uri);
				}				
			}
			
			// Keeps the last entry as a candidate for the new last-processed marker;
			// doneProcessing applies it only on a first run and only when ETags are published.
			if (! changeEntries.isEmpty()) {
				_newLastProcessed = changeEntries.getLast();
			}
			
			// Zipping also deletes originalDir in its finally block, so the copied pages are
			// removed after the zip attempt whether or not it succeeds.
			if (zipDir != null && copier != null) {
				createDownloadFile(originalDir);
			}
			
			return allUris;
		}
		
		/**
		 * Creates a zip file of the downloaded pages in the zip directory. Earlier
		 * zip files are moved to the trs sub-directory, which is pruned to the download
		 * file limit. The download directory is deleted afterwards.
		 */
        private void createDownloadFile(File originalDir) {
            // Example: for a URL-encoded prefix P-, existing P-*.zip files in zipDir move into
            // zipDir/trs, that directory is pruned to _maxTrsDownloadFiles, then a new
            // P-<timestamp>.zip of originalDir is written. Any failure is logged as a warning and
            // never ends the validation.
            try {
                // Obtains the Prefix
                String prefix = URLEncoder.encode(_trsDescription.getUrl(), UTF8_ENCODING) + "-"; //$NON-NLS-1$
                // Assumes the type of compression
                String suffix = ".zip"; //$NON-NLS-1$
                // Each of the zipDir's .zip files
                FileFilter fileFilter = new WildcardFileFilter(prefix + "*" + suffix); //$NON-NLS-1$
                File[] files = zipDir.listFiles(fileFilter);
                if (files.length > 0) {
                    // Move all the files to the trs sub-directory
                    File trsDir = new File(zipDir, "trs"); //$NON-NLS-1$
                    for (File file : files) {
                        // The true argument creates the trs directory on first use.
                        FileUtils.moveFileToDirectory(file, trsDir, true);
                    }
                    // Clean the storage
                    cleanTrsDirectory(prefix, suffix, _maxTrsDownloadFiles.get());
                }
                // Zip Timestamp
                SimpleDateFormat sdf = new SimpleDateFormat(TSTAMP);
                // Compressed file name
                File zip = new File(zipDir, prefix + sdf.format(new Date()) + suffix);
                // Diagnostics Files
                ZipUtils.zip(originalDir, zip, "trs" /* directory */); //$NON-NLS-1$
            } catch (Exception e) {
                _logger.warn(Messages.getServerString("ValidationTask.unable.zipfile"), e); //$NON-NLS-1$
            } finally {
                try {
                    // Runs even when zipping fails, so copied pages never pile up in the temp
                    // directory.
                    FileUtils.deleteDirectory(originalDir);
                } catch (Exception e) {
                    _logger.warn(MessageFormat.format(Messages.getServerString("ValidationTask.temp.dir.delete.error"), originalDir.getPath())); //$NON-NLS-1$
                }
            }
        }
       

		/**
		 * Cleans the directory by deleting files that are no longer needed.
		 */
		private void cleanTrsDirectory(final String prefix, final String suffix,final int maxNumberOfFiles) {
			// Example: with a limit of 3 and five matching zips, files are sorted ascending by the
			// text between prefix and suffix and the first two are deleted, leaving three; a limit
			// of 0 deletes all of them, and five or fewer files with a limit of 5 deletes none.
			File trsDir = new File(zipDir, "trs"); //$NON-NLS-1$
			try {
				FileFilter fileFilter = new WildcardFileFilter(prefix + "*" + suffix);
		        File[] files = trsDir.listFiles(fileFilter);
		        if (files.length > maxNumberOfFiles) {
		        	// Sort files by timestamp
		        	Arrays.sort(files, new Comparator<File>() {
						@Override
						public int compare(File o1, File o2) {
							return o1.getName().replace(prefix, "").replace(suffix, "").compareTo(o2.getName().replace(prefix, "").replace(suffix, ""));
						}
		        	});
		        	// Delete older files
		        	int index = 0;
		        	while (index < files.length && files.length - index > maxNumberOfFiles) {
		        		File file = files[index];
		        		// The result of delete is not checked; a file that cannot be deleted is
		        		// still counted as removed.
		        		file.delete();
		        		++index;
		        	}
		        }
			} catch (Exception e) {
				_logger.warn(MessageFormat.format(Messages
						.getServerString("ValidationTask.trs.dir.clean.error"), trsDir.getPath()), e);
			}			
		}
	}

	/**
	 * Shared with every FetcherFutureProcessor; once set, throwIfMemberError makes the main thread
	 * stop with MemberException.
	 */
	private final AtomicBoolean _abortNow = new AtomicBoolean(false);
	/**
	 * When true, an HttpAcceptedException two causes deep in the TRS fetcher's failure becomes
	 * DataSourceBusyException, which ends validation without recording an error.
	 */
	private final boolean allowBusy;
	
	private Batcher _batcher;
	private List<IWriter> _writers;
	private Future<Void> _batcherFuture;
	/**
	 * Starts at the description's maximum base fetch threads; setFetcherCount may change it at any
	 * time, and call() reads it once when building the executors.
	 */
	private final AtomicInteger _fetcherCount;
	private List<Future<?>> _writerFutures;
	private ThreadPoolExecutor _writerExecutor;
	private ThreadPoolExecutor _batcherExecutor;
	
	private ThreadPoolExecutor _fetcherExecutor;
	private ThreadPoolExecutor _fetcherFutureExecutor;
	private ThreadPoolExecutor _trsFetcherExecutor;
	
	/**
	 * Both lists are replaced with copy-on-write lists in call(), because setFetcherCount may add
	 * or remove entries from another thread while call() iterates them.
	 */
	private List<Future<?>> fetcherFutures;
	private List<FetcherFutureProcessor> fetcherFuturesProcessors;
	
	/**
	 * Pipeline queues: _memberQueue carries TRS members to the main loop, _fetcherFutureQueue
	 * carries fetch futures to the processors, _batcherQueue carries models to the Batcher or
	 * single Writer, and _writerQueue carries batches to the BatchWriter when batching.
	 */
	private EndableArrayBlockingQueue<Future<ITrsNamedModel>> _fetcherFutureQueue;
	private EndableArrayBlockingQueue<ITrsNamedModel> _batcherQueue;
	private EndableArrayBlockingQueue<BatchDescriptor> _writerQueue;
	private EndableLinkedBlockingQueue<UriEtag> _memberQueue;
	
	/**
	 * Size of the batch queue
	 */
	protected AtomicInteger _batchQueueSize = new AtomicInteger(
			IIndexerConfig.LQE_BATCH_QUEUE_SIZE.getDefaultValue().intValue());
	
	/**
	 * Size of the write queue
	 */
	protected AtomicInteger _writeQueueSize = new AtomicInteger(
			IIndexerConfig.LQE_WRITE_QUEUE_SIZE.getDefaultValue().intValue());
	
	/**
	 * Size of the process queue
	 */
	protected AtomicInteger _processQueueSize = new AtomicInteger(
			IIndexerConfig.LQE_PROCESS_QUEUE_SIZE.getDefaultValue().intValue());
	
	/**
	 * Strict Syntax
	 */
	protected AtomicBoolean _fetcherStrictSyntax = new AtomicBoolean(
			IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX.getDefaultValue().booleanValue());
	
	/**
	 * Max number of files in the download directory
	 */
	protected AtomicInteger _maxTrsDownloadFiles = new AtomicInteger(
			IIndexerConfig.LQE_MAX_TRSDOWNLOAD_FILES.getDefaultValue().intValue());
	
	/**
	 * The time that validation started at.
	 */
	private final AtomicLong _startTime = new AtomicLong();
	
	/**
	 * Number of resources skipped due to errors
	 */
	private final AtomicLong _skippedCount = new AtomicLong();
	/**
	 * Number of resources skipped due to ignored types
	 */
	private final AtomicLong _ignoredCount = new AtomicLong();
	/**
	 * Running statistics about the time it took to fetch members
	 */
	private final RunningStat _memberFetchStats = new RunningStat();
	/**
	 * Running statistics about the time it took to fetch base pages
	 */
	private final RunningStat _pageFetchStats = new RunningStat();
	/**
	 * The metrics of the completed validation task.
	 */
	private final AtomicReference<ValidationHealthMetrics> _metricsReference = 
		new AtomicReference<ValidationHealthMetrics>();
	
	/**
	 * The total member count read from the base and change log of the TRS.
	 */
	private final AtomicLong _totalBaseMembers = new AtomicLong(0L);

	/**
	 * Chooses between a single Writer fed by _batcherQueue and a Batcher plus BatchWriter pair;
	 * fixed at construction.
	 */
	private final boolean isBatching;
	
	/**
	 * The provider named "default"; stays null when there is none, and then every member is
	 * counted as missing.
	 */
	private IGraphStoreProvider _defaultProvider = null;
	
	private IConfigurationsProvider _configDataProvider = null;
	
	private final AtomicLong _missingCount = new AtomicLong(0L);
	
	private final AtomicLong _outdatedCount = new AtomicLong(0L);
	
	private final AtomicBoolean _publishesETag = new AtomicBoolean(false);
	
	/**
	 * Written by TRSFetcher.readTRS; doneProcessing stores it in the state only when the state has
	 * no cutoff event and no last-processed entry.
	 */
	private String _cutOffEvent = null;
	
	private ChangeLogEntry _newLastProcessed = null;
	
	/**
	 * Constructor
	 * 
	 * @param trsDescription
	 *            The description of the TRS
	 * @param trsState
	 *            A state of the TRS indexing 
	 * @param datasetProviders
	 *            Collection of IGraphStoreProvider
	 * @param httpClient
	 *            The HTTP Client configuration to use to process the request.
	 * @param httpContextFactory
	 *            The HTTP Context factory used for requests.
	 * @param trsFactory
	 *            the TRS factory.
	 * @param taskController
	 *            controller used to abort/rollback the task due to user interaction.
	 * @param errorIdProvider
	 *            provider of error ids used by the skip policy and retry advisors.
	 */
	public ValidationTask(ITrsDescription trsDescription, ITrsIndexingState trsState,
			Collection<IGraphStoreProvider> datasetProviders, HttpClient httpClient,
			IHttpContextFactory httpContextFactory, TRSFactory trsFactory, ITaskController taskController,
			IErrorIdProvider errorIdProvider, boolean allowBusy) {
			// Delegates with batching turned on.
			this(trsDescription, trsState, datasetProviders, httpClient, httpContextFactory, trsFactory,
				taskController, errorIdProvider, allowBusy, true);
		}

	/**
	 * Constructor that also chooses whether the fetched models are batched before being written.
	 *
	 */
	public ValidationTask(ITrsDescription trsDescription, ITrsIndexingState trsState,
			Collection<IGraphStoreProvider> providers, HttpClient httpClient,
			IHttpContextFactory httpContextFactory, TRSFactory trsFactory, ITaskController taskController,
			IErrorIdProvider errorIdProvider, boolean allowBusy, boolean isBatching) {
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

		_httpClient = httpClient;
		_httpContextFactory = httpContextFactory;
		_trsFactory = trsFactory;
		
		this.allowBusy = allowBusy;
		this.isBatching = isBatching;
			
		// Each policy and advisor uses the error-id provider to classify failures for this TRS.
		_skipPolicy = new SkipPolicy(_trsDescription, errorIdProvider);
		_trsResourceRetryAdvisor = new RetryAdvisorForTRSResource(_trsDescription, errorIdProvider); 
		_baseMemberRetryAdvisor = new RetryAdvisorForBaseIndexMembers(_trsDescription, errorIdProvider);
		
		// Takes the first provider named "default"; its configuration data provider is later used
		// to check selections ETags.
		for (IGraphStoreProvider target : _providers) {
			if (target.getProviderName().equals("default")) { //$NON-NLS-1$
				_defaultProvider = target;
				
				_configDataProvider = target.getConfigurationDataProvider();
				
				break;
			}
		}
		
		String logFileName;
		try {
			// The URL-encoded TRS URL names this task's own rolling log file; getZipDir later puts
			// zips next to that file.
			logFileName = URLEncoder.encode(_trsDescription.getUrl(), UTF8_ENCODING);
		} catch (UnsupportedEncodingException e) {
			// Fallback name built from the current time when the encoding is unavailable.
			logFileName = new StringBuilder("val").append(System.currentTimeMillis()).toString(); //$NON-NLS-1$
		}
		_logger = (new DynamicLogRollFileAppender(Logger.getLogger(ValidationTask.class), logFileName)).getLogger();

		_fetcherCount = new AtomicInteger(_trsDescription.getMaxThreadsFetchBase());
	}
	
	/**
	 * Change the limit on the number of files in the download directory.
	 * 
	 * @param maxTrsDownloadFiles The max number of files.
	 */
	public void setMaxTrsDownloadFiles(int maxTrsDownloadFiles) {
		_maxTrsDownloadFiles.set(maxTrsDownloadFiles);
	}

	@Override
	public ValidationHealthMetrics call() throws Exception {
		// Phases: prepare copying and zipping, build the TRS object, start writers (and batcher),
		// fetchers and processors, start TRSFetcher, classify and submit each member, then end
		// each queue in order and wait for its consumers. Each catch block records the failure if
		// needed and calls cleanOnError before rethrowing.
		try	{
			// captures the start validation task metric
			_startTime.set(System.currentTimeMillis());
			
			_logger.info(MessageFormat.format(
					Messages.getServerString("ValidationTask.status.startValidation"), //$NON-NLS-1$
					_trsDescription.getUrl()));

			File zipDir = null;
			
			// Copying pages only makes sense if the copies can be zipped, so a missing zip
			// directory also turns off copying.
			ResponseCopier copier = createCopier();
			if (copier != null) {
				zipDir = getZipDir();
				if (zipDir == null) {
					// suppress zip if there is no place to store it
					copier = null;
				}
			}
			updateMetrics();

			_taskController.checkpoint();

            Collection<Header> extraHeaders = createExtraHeaders();

            // create TRS object
			ITRS trs = _trsFactory.create(
				_trsDescription.getUrl(), 
				_httpContextFactory, 
				_taskController, 
				_trsResourceRetryAdvisor, 
				copier /* responseCopier */,
				_pageFetchStats /* pageFetchStats */, 
				_pageFetchStats /* pageFetchStats */, 
				this /* tracker */,
				extraHeaders);
			updateMetrics();

			// Start sizes are recorded only for providers that already have a TaskMetrics entry
			// and whose metrics are DatasetMetrics; the same rule sets end sizes on success.
			for (IGraphStoreProvider target : _providers) {
				String name = target.getProviderName();
				TaskMetrics metric = _targetsMetrics.get(name);
				if (metric != null) {
					IGraphMetrics ds = target.getDatasetMetrics();
					if (ds instanceof DatasetMetrics) {
						metric.setStartSize(((DatasetMetrics) ds).getFsSize());
					}
				}
			}
			
			// Without batching, one Writer consumes _batcherQueue directly; the queue is sized by
			// the write-queue setting, and there is no Batcher or _writerQueue.
			if (!isBatching) {
				int writeCount = 1;

				_batcherQueue = new EndableArrayBlockingQueue<ITrsNamedModel>(_writeQueueSize.get());
				
				_writerExecutor = ThreadUtil.createThreadPoolExecutor(
						Writer.class.getSimpleName() + "[" //$NON-NLS-1$
						+ _trsDescription.getLabel() + "]", //$NON-NLS-1$
						writeCount, false /* prestart */);
				_writerFutures = new ArrayList<Future<?>>(writeCount);
				_writers = new ArrayList<IWriter>(writeCount);
				for (int i = 0; i < writeCount; ++i) {
					IWriter writer = new Writer(_batcherQueue, _providers, _targetsMetrics, _taskController);
					_writers.add(writer);
					_writerFutures.add(_writerExecutor.submit(writer));
				}
			} else {
				// With batching, consumers start before any producer: the BatchWriter reads
				// _writerQueue, and the Batcher groups models from _batcherQueue into batches of
				// _batchSize.
				_writerQueue = new EndableArrayBlockingQueue<BatchDescriptor>(_writeQueueSize.get());
				
				_writers = new ArrayList<IWriter>(1);
				IWriter writer = new BatchWriter(_writerQueue, _providers, _targetsMetrics, _taskController);
				_writers.add(writer);
				_writerExecutor = ThreadUtil.createThreadPoolExecutor(
						BatchWriter.class.getSimpleName() + "[" //$NON-NLS-1$
						+ _trsDescription.getLabel() + "]", //$NON-NLS-1$
						1, false /* prestart */);
				_writerFutures = new ArrayList<Future<?>>(1);
				_writerFutures.add(_writerExecutor.submit(writer));

				_batcherQueue = new EndableArrayBlockingQueue<ITrsNamedModel>(_batchQueueSize.get());
				_batcher = new Batcher(_batcherQueue, _writerQueue, _batchSize.get(), _taskController);
				
				_batcherExecutor = ThreadUtil.createThreadPoolExecutor(
						Batcher.class.getSimpleName() + "[" //$NON-NLS-1$
						+ _trsDescription.getLabel() + "]", //$NON-NLS-1$
						1, false /* prestart */);
				_batcherFuture = _batcherExecutor.submit(_batcher);
			}

			int fetcherCount = _fetcherCount.get();
			// A zero or negative count is clamped to one thread.
			if (fetcherCount <= 0) {
				fetcherCount = 1;
			}
			_fetcherExecutor = ThreadUtil.createLQEThreadPoolExecutor(
					Fetcher.class.getSimpleName() + "[" //$NON-NLS-1$
					+ _trsDescription.getLabel() + "]", //$NON-NLS-1$
					fetcherCount, //coreSize
					_useDynamicFetcherThreadCount.get(), //dynamicSize
					new ArrayBlockingQueue<Runnable>(_processQueueSize.get()));
			// With a bounded work queue, CallerRunsPolicy makes the main thread run a fetch itself
			// when the queue is full, which slows the intake of members instead of rejecting them.
			_fetcherExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
	        _fetcherFutureQueue = new EndableArrayBlockingQueue<Future<ITrsNamedModel>>(_processQueueSize.get());
			
	        _fetcherFutureExecutor = ThreadUtil.createThreadPoolExecutor(
					FetcherFutureProcessor.class.getSimpleName() + "[" //$NON-NLS-1$
					+ _trsDescription.getLabel() + "]", //$NON-NLS-1$
					fetcherCount, false /* prestart */);
			_fetcherFutureExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
			
			fetcherFutures = new CopyOnWriteArrayList<Future<?>>();
			fetcherFuturesProcessors = new CopyOnWriteArrayList<FetcherFutureProcessor>();
			// One processor per fetcher thread, each draining _fetcherFutureQueue into
			// _batcherQueue and sharing the skip counters and _abortNow.
			for (int i = 0; i < fetcherCount; ++i) {
				FetcherFutureProcessor fetcherFutureProcessor = new FetcherFutureProcessor(
					_fetcherFutureQueue, _batcherQueue, _taskController, _trsState,
					_skipPolicy, _skippedCount, _ignoredCount, _abortNow);
				fetcherFuturesProcessors.add(fetcherFutureProcessor);
				fetcherFutures.add(_fetcherFutureExecutor.submit(fetcherFutureProcessor));
			}
			
			// Effectively unbounded for member intake; TRSFetcher still offers with a timeout so
			// it stays abortable.
			_memberQueue = new EndableLinkedBlockingQueue<UriEtag>(60000000);
			
			ThreadPoolExecutor trsFetcherTpe = ThreadUtil.createThreadPoolExecutor(
				"TRS uri fetcher [" //$NON-NLS-1$
				+ _trsDescription.getLabel() + "]", //$NON-NLS-1$
				1 /* size */, false /* prestart */,
				new ArrayBlockingQueue<Runnable>(1));

			_trsFetcherExecutor = trsFetcherTpe;
			Future<Boolean> trsFetcherFuture = trsFetcherTpe.submit(new TRSFetcher(
				trs, _memberQueue, _taskController, _totalBaseMembers, _publishesETag, copier, zipDir));
			// Ensures the TRS fetcher's result is retrieved only once, either inside the loop or
			// after it.
			boolean trsFetcherConsumed = false; // set once the result of the TRS fetcher has been retrieved

			while (true) {
				// Exit only when TRSFetcher has ended the queue and all members are taken; because
				// markEnd follows the last offer, no member is lost.
				if ((_memberQueue.isEnded() && _memberQueue.isEmpty()) ) {
					break;
				}

				_taskController.checkpoint();

				throwIfMemberError();

				// Surfaces a TRSFetcher failure as soon as its Future is done: the underlying
				// cause is rethrown, or, with allowBusy, a busy signal becomes
				// DataSourceBusyException. A cause without a cause simply fails the instanceof
				// test.
				if (!trsFetcherConsumed && trsFetcherFuture.isDone()) {
					try {
						trsFetcherConsumed = trsFetcherFuture.get();
					} catch (ExecutionException e) {
						if (allowBusy && e.getCause().getCause() instanceof HttpAcceptedException) {
							throw new DataSourceBusyException();
						}
						throw e.getCause();
					}
				}

				// A timed poll keeps the checkpoint, member-error and TRSFetcher checks running at
				// least once a second while the queue is empty.
				UriEtag member = _memberQueue.poll(1, TimeUnit.SECONDS); 
				if (member == null) {
					continue;
				}
				
				boolean isInIndex = false;
				boolean isUpToDate = false;
				
				// Example: member ETag x and index ETag x means up to date; an index ETag of null
				// or y means outdated; a member without an ETag cannot be compared and counts as
				// up to date, with a warning if the TRS is known to publish ETags.
				if (_defaultProvider != null && _defaultProvider.containsNamedModel(member.uri)) {
					isInIndex = true;
					if (member.eTag == null) {
						isUpToDate = true;
						if (_publishesETag.get()) {
							_logger.warn(MessageFormat.format(
								Messages.getServerString("ValidationTask.resourceWithoutETag"), 
								member.uri));
						}
					} else {
						String indexETag = _defaultProvider.getETag(member.uri);
						if (indexETag != null && member.eTag.equals(indexETag)) {
							isUpToDate = true;
						}
					}

					// Selections artifacts also need a selections ETag from the configuration
					// provider: if none is found the member is treated as missing, and if one is
					// found it must also equal the member ETag.
					if (_defaultProvider.isSelectionsArtifact(member.uri)) {
						String selectionsETag = _configDataProvider == null ? null : 
							_configDataProvider.getSelectionsETag(member.uri);
						if (selectionsETag != null) {
							if (member.eTag == null) {
								_logger.warn(MessageFormat.format(
									Messages.getServerString("ValidationTask.resourceWithoutETag"),
									member.uri));
							} else {
								isUpToDate = isUpToDate && member.eTag.equals(selectionsETag);
							}
						} else {
							isInIndex = false;
						}
					}
				}
				
				// Missing and outdated members are counted separately, and their recorded errors
				// are cleared so the refetch below starts without earlier errors.
				if (!isInIndex) {
					_missingCount.incrementAndGet();
					_logger.warn(MessageFormat.format(
						Messages.getServerString("ValidationTask.missingResource"), 
						member.uri));
					this._trsState.clearErrorsForResource(member.uri);
				} else if (!isUpToDate) {
					_outdatedCount.incrementAndGet();
					_logger.warn(MessageFormat.format(
						Messages.getServerString("ValidationTask.outdatedResource"), 
						member.uri));
					this._trsState.clearErrorsForResource(member.uri);
				}
				
				String uri = member.uri;
				HttpClient client = _httpClient;
				IHttpContextFactory factory = _httpContextFactory;
				String url = _trsDescription.getUrl();
				String type = _trsDescription.getType();
				String title = _trsDescription.getTitle();
				int version = _trsDescription.getVersion();
				ITaskController controller = _taskController;
				IRetryOnErrorAdvisor advisor = _baseMemberRetryAdvisor;
				RunningStat stat = _memberFetchStats;
				boolean strictSyntax = _fetcherStrictSyntax.get();
				// Every member is fetched whatever its state; this flag tells the Fetcher whether
				// the index already holds a current copy.
				boolean currentlyUpToDate = isInIndex && isUpToDate;
				
				Fetcher fetcher = new Fetcher(
						uri, client, factory, url, type, title, version, controller, advisor, 
						null /* responseCopier */, stat, strictSyntax, currentlyUpToDate,
						extraHeaders,
						_contentThresholdEnabled.get()? _contentThresholdLength : null,
						_stringTruncationLength, _tempDirectory, _fetchedPagesThreshold.get());
				
				Future<ITrsNamedModel> fetcherFuture = _fetcherExecutor.submit(fetcher);

				// Offers the future with a timeout; on each timeout the consumers are checked so a
				// dead Batcher or Writer raises an error instead of blocking this loop forever.
				while (true) {
					_taskController.checkpoint();
					
					if (_fetcherFutureQueue.offer(fetcherFuture, 1, TimeUnit.SECONDS)) {
						if (isBatching) {
							checkAlive(_batcherFuture);
							checkAlive(_writerFutures);
							
							int batchStatusInterval = _batchesBetweenStatusWrites.get();
							// A configured interval of 0 is treated as 1 to avoid a modulo by
							// zero; with an interval of 10, metrics publish whenever the batch
							// count is 0, 10, 20 and so on, and again for each member while the
							// count stays there.
							batchStatusInterval = (batchStatusInterval == 0) ? 1 : batchStatusInterval;
							if (_batcher.getBatchCount() % batchStatusInterval == 0) {
								updateMetrics();
							}
						} else {
							// Without batching, metrics publish whenever the total of written
							// models is a multiple of 100, including 0.
							final int writesBetweenStatusWrites = 100;
							if (getWriterCount() % writesBetweenStatusWrites == 0) {
								updateMetrics();
							}
						}
						
						break;
					} else {
						if (isBatching) {
							checkAlive(_batcherFuture);
						}
						checkAlive(_writerFutures);
					}
				}
			}

			// Covers the case where the loop ended before its done-check retrieved TRSFetcher's
			// result, so that failure or success is always observed.
			if (!trsFetcherConsumed) {
				try {
					trsFetcherConsumed = trsFetcherFuture.get();
				} catch (ExecutionException e) {
					if (allowBusy && e.getCause().getCause() instanceof HttpAcceptedException) {
						throw new DataSourceBusyException();
					}
					throw e.getCause();
				}
			}
			
			// Shutdown step 1: ending the fetch-future queue lets each processor drain it and
			// finish.
			_fetcherFutureQueue.markEnd();

			// Waits on each processor while checking for member errors and dead consumers, so a
			// failure downstream is not masked by waiting.
			for (Future<?> f : fetcherFutures) {
				while (true) {
					if (f.isDone()) {
						break;
					}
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

			// Step 2 runs only after all processors are done, so no model is added after the end
			// mark; with batching the Batcher must finish before _writerQueue is ended.
			_batcherQueue.markEnd();
			if (isBatching) {
				while (true) {
					if (_batcherFuture.isDone()) {
						break;
					}
					checkAlive(_writerFutures);
					waitForCompletion();
				}
				_writerQueue.markEnd();
			}
			
			for (Future<?> writerFuture : _writerFutures) {
				while (true) {
					if (writerFuture.isDone()) {
						break;
					}
					waitForCompletion();
				}
				// get() rethrows any failure from a writer after it has finished.
				writerFuture.get();
			}
			
			ThreadUtil.shutdownExecutor(trsFetcherTpe, 2, 5L * 60L /* timeToWaitInSeconds */, "Base Page Fetcher");
			FetchUtils.shutdownFetchers(_fetcherExecutor);

			shutdownFetcherFutureProcessors(_fetcherFutureExecutor);
			BatcherUtils.shutdownBatcher(_batcherExecutor, _batcherFuture);
			BatchWriterUtils.shutdownBatchWriter(_writerExecutor, null /* toolkitContext */);
			
			throwIfMemberError();
			
			// A completed validation clears the non-member errors of the base, indexing, change
			// log and deletion kinds.
			_trsState.clearIndexingErrors(ITrsIndexingState.ErrorType.NONMEMBER_BASE,
				ITrsIndexingState.ErrorType.NONMEMBER_INDEXING,
				ITrsIndexingState.ErrorType.NONMEMBER_CHANGELOG, ITrsIndexingState.ErrorType.NONMEMBER_DELETION);
			
			for (IGraphStoreProvider p : _providers) {
				TaskMetrics m = _targetsMetrics.get(p.getProviderName());
				if (m != null) {
					IGraphMetrics ds = p.getDatasetMetrics();
					if (ds instanceof DatasetMetrics) {
						m.setEndSize(((DatasetMetrics) ds).getFsSize());
					}
				}
			}
			
			return doneProcessing(System.currentTimeMillis());
			
		} catch (MemberException e) {
			// Just clean up; no non-member error is recorded
			_logger.error(MessageFormat.format(
				Messages.getServerString("ValidationTask.error.memberResource"), _trsDescription.getUrl())); //$NON-NLS-1$

			cleanOnError(false /* dataSourceBusy */);

			throw e;
		} catch (TaskAbortedException e) {
			// Task was aborted
			_logger.error(MessageFormat.format(
				Messages.getServerString("ValidationTask.abort.validation"), _trsDescription.getUrl()), e); //$NON-NLS-1$

			try {
				_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, e, null /* fetchUrl */, 
					null /* afterRetries */);
			} catch (IOException e2) {
				_logger.error("", e2); //$NON-NLS-1$
			}

			cleanOnError(false /* dataSourceBusy */);
			
			throw e;
		} catch (DataSourceBusyException e) {
			// data source busy; clean up without recording an error
			cleanOnError(true /* dataSourceBusy */);
			
			throw e;
		} catch (FetchException e) {
			_logger.error(MessageFormat.format(
				Messages.getServerString("ValidationTask.error.fatal"), _trsDescription.getUrl()));
			
			
			try {
				_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, e.getCause(),
					e.getUrl(), e.getAfterRetries());
			} catch (IOException e2) {
				_logger.error("", e2); //$NON-NLS-1$
			}
			
			cleanOnError(false /* dataSourceBusy */);
			
			throw e;
		} catch (InvalidTRSException e) {
			_logger.error(MessageFormat.format(
					Messages.getServerString("ValidationTask.invalid.trs"), //$NON-NLS-1$
					_trsDescription.getUrl()), e);
			
			
			try {
				_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, e,
					null /* fetchUrl */, null /* afterRetries */);
			} catch (IOException e2) {
				_logger.error("", e2); //$NON-NLS-1$
			}
			
			cleanOnError(false /* dataSourceBusy */);
			
			throw e;
		} catch (Exception e) {
			// catch:
			// com.ibm.team.jis.lqe.dataset.DatasetProviderException (out of disk space)
			// java.io.IOException (subclass of this is out of disk space)
			List<String> error = ExceptionUtil.errorChain(e);
			String[] expected = { "com.ibm.team.jis.lqe.dataset.DatasetProviderException", "java.io.IOException"};
			if (CollectionUtils.intersection(error, Arrays.asList(expected)).size() > 0) {
				String message = Messages.getServerString("ValidationTask.outofdiskspace"); //$NON-NLS-1$
				_logger.error(MessageFormat.format(message + ": {0}" , _trsDescription.getUrl()), e);

				OutOfDiskSpaceException exception = new OutOfDiskSpaceException(message, e);
				
				try {
					_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, exception, null /* fetchUrl */, null /* afterRetries */);
				} catch (IOException e2) {
					_logger.error("", e2); //$NON-NLS-1$
				}
				
				cleanOnError(false /* dataSourceBusy */);
				
				throw exception;
			} else {
				_logger.error(MessageFormat.format(Messages.getServerString("ValidationTask.error.fatal"), //$NON-NLS-1$
						_trsDescription.getUrl()), e);

				try {
					_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, e, null /* fetchUrl */, null /* afterRetries */);
				} catch (IOException e2) {
					_logger.error("", e2); //$NON-NLS-1$
				}

				cleanOnError(false /* dataSourceBusy */);
				
				throw e;
			}
		} catch (Throwable th) {
			_logger.error(MessageFormat.format(Messages.getServerString("ValidationTask.error.fatal"), //$NON-NLS-1$
					_trsDescription.getUrl()), th);
			
			try {
				_trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_BASE, th, null /* fetchUrl */, 
					null /* afterRetries */);
			} catch (IOException e2) {
				_logger.error("", e2); //$NON-NLS-1$
			}

			cleanOnError(false /* dataSourceBusy */);
			
			throw new Exception(th);
		} finally {
			// Detaches this task's log file appenders on every exit path.
			_logger.removeAllAppenders();
		}
	}
	
	/**
	 * Gets a location of the directory to store zip file
	 */
	private File getZipDir() {
		// Looks only at the first appender of this task's logger; the zip directory is the parent
		// of its log file. Returns null when there is no appender, the appender does not write to
		// a file, the directory cannot be created, or any exception occurs.
		File zipDir = null;

		try {
			Enumeration allAppenders = _logger.getAllAppenders();
			if (allAppenders.hasMoreElements()) {
				Object appender = allAppenders.nextElement();
	            if (appender instanceof FileAppender) {
	            	File logFile = new File(((FileAppender) appender).getFile());
	            	zipDir = logFile.getParentFile();
	            	// The exists check is repeated after a failed mkdirs so a directory created at
	            	// the same moment by another thread or process still counts as usable.
	            	if (!zipDir.exists() && !zipDir.mkdirs() && !zipDir.exists()) {
	            		_logger.warn(MessageFormat.format(
	            				Messages.getServerString("ValidationTask.unable.create.zipdir"), zipDir.getPath()));
	            		zipDir = null; // suppress zip if there is no place to store it
	            	}
	            } else {
	            	_logger.warn(Messages.getServerString("ValidationTask.lognofileappender"));
	            }
			}

		} catch (Exception e) {
			_logger.warn(Messages.getServerString("ValidationTask.exception.create.zipdir"), e);
		}
		
		return zipDir;
	}
	
	/**
	 * Gets a ResponseCopier instance to use.
	 * 
	 * @return ResponseCopier object or null, if an exception occurs
	 */
	private ResponseCopier createCopier() {
		// Copies go under the system temp directory in a random UUID subdirectory per run, so
		// concurrent validations do not mix their pages; returns null when the directory cannot be
		// created or an exception occurs.
		ResponseCopier copier = null;
		
		try {
			File trsDumps = new File(FileUtils.getTempDirectory(), "trsDumps"); //$NON-NLS-1$
			if (!trsDumps.exists() && !trsDumps.mkdirs() && !trsDumps.exists()) {
              	_logger.warn(MessageFormat.format(
              			Messages.getServerString("ValidationTask.temp.dir.create.error"), trsDumps.getPath())); //$NON-NLS-1$
              	trsDumps = null; // suppress copy if there is no place to store it
			}

			if (trsDumps != null) {
				File downloadDir = new File(trsDumps, UUID.randomUUID().toString());
				copier = new ResponseCopier(downloadDir, _trsDescription.getUrl(), ".txt"); //$NON-NLS-1$
			}

		} catch (Exception e) {
			_logger.warn(Messages.getServerString("ValidationTask.exception.create.copier"), e);
		}
		
		return copier;
	}
	
	
	@Override
	public void updateMetrics() {
		// Publishes the current snapshot as an INITIAL_INDEX metric; also called by the TRS parser
		// through the tracker interface.
		_trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.INITIAL_INDEX, getMetrics()));
	}
	
	public ValidationHealthMetrics getMetrics() {
		// Once cleanOnError or doneProcessing has stored final metrics they are returned
		// unchanged; until then an in-progress snapshot with no end time and no errors is built.
		if (_metricsReference.get() != null) {
			return _metricsReference.get();
		}
		
		return getMetricsInternal("INPROGRESS", false, 0L, 0/*errors*/, null /*firstErrorJson*/);
	}

	/**
	 * Sets the number of fetcher threads for this task. This can be changed dynamically.
	 * 
	 * @param numberThreads number of fetcher threads to use
	 */
	public void setFetcherCount(int numberThreads) {
		// Before call() builds its executors only the stored count changes, and call() reads it
		// then. Later changes resize both pools and add or retire processors by the difference.
		int fetcherCount = numberThreads;
		if (fetcherCount <= 0) {
			fetcherCount = 1;
		}
		int oldCount = _fetcherCount.getAndSet(fetcherCount);
		
		if (oldCount == fetcherCount) {
			return;
		}
		
		if (_fetcherExecutor != null) {
			// Pool bounds must stay consistent with core at most maximum, hence this order.
			// Example 4 to 8: max becomes 8, core 8, max 8. Example 8 to 2: max stays 8, core
			// becomes 2, then max 2.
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
		
		// Example: from 2 to 5 adds three processors; from 5 to 3 removes the two oldest from the
		// list and asks each to exit cleanly.
		int delta = fetcherCount - oldCount;
		for (int i = 0; i < delta; ++i) {
			FetcherFutureProcessor fetcherFutureProcessor = new FetcherFutureProcessor(
				_fetcherFutureQueue, _batcherQueue, _taskController, _trsState,
				_skipPolicy, _skippedCount, _ignoredCount, _abortNow);
			fetcherFuturesProcessors.add(fetcherFutureProcessor);
			fetcherFutures.add(_fetcherFutureExecutor.submit(fetcherFutureProcessor));
		}

		for (int i = 0; i < -delta; ++i) {
			FetcherFutureProcessor p = fetcherFuturesProcessors.remove(0);
			p.cleanExit();
		}
	}
	
	/**
	 * Sets the named model update queue size for this task. This can be changed dynamically.
	 * 
	 * @param queueSize size of the batch queue
	 */
	public void setNamedGraphUpdateQueueSize(int queueSize) {
		_batchQueueSize.set(queueSize);
	}

	/**
	 * Sets the write queue size for this task. This can be changed dynamically.
	 * 
	 * @param queueSize size of the write queue
	 */
	public void setBatchDescriptorQueueSize(int queueSize) {
		_writeQueueSize.set(queueSize);
	}
	
	/**
	 * Sets the process queue size for this task. This can be changed dynamically.
	 * 
	 * @param queueSize size of the process queue
	 */
	public void setFetcherTaskQueueSize(int queueSize) {
		_processQueueSize.set(queueSize);
	}

	/**
	 * Sets the strict Syntax.
	 * 
	 * @param strictSyntax for this task. This can be changed dynamically.
	 */
	public void setFetcherStrictSyntax(boolean strictSyntax) {
		_fetcherStrictSyntax.set(strictSyntax);
	}
	
	/**
	 * A busy result leaves out queue metrics; every other field comes from the shared counters and
	 * running statistics.
	 */
	private ValidationHealthMetrics getMetricsInternal(String status, boolean busy, long endTime, int errorCount,
		String errorInfo) {
		return new ValidationHealthMetrics(status, _startTime.get(), endTime, _memberFetchStats.getSampleSize(), 
			(long) _memberFetchStats.getMin(), (long) _memberFetchStats.getMean(), (long) _memberFetchStats.getMax(), 
			(long) _memberFetchStats.getStandardDeviation(), _skippedCount.get(), _ignoredCount.get(), 
			errorCount, getWriterCount(), errorInfo, _totalBaseMembers.get(), _pageFetchStats.getSampleSize(), 
			(long) _pageFetchStats.getMin(), (long) _pageFetchStats.getMean(), 
			(long) _pageFetchStats.getMax(), (long) _pageFetchStats.getStandardDeviation(), busy, 
			busy? null : getQueueMetrics(), getOpsMetrics(), _missingCount.get(), _outdatedCount.get());
	}

	/**
	 * Totals the models processed by all writers; 0 before call() creates them.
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
	 * Records the size and capacity of each pipeline queue; a queue not created in this mode
	 * reports 0 for both.
	 */
	private String getQueueMetrics() {
		JSONObject json = new JSONObject();
		try {
			insertQueueMetrics(json, _memberQueue, "memberQueue");
			insertQueueMetrics(json, _fetcherFutureQueue, "fetcherQueue");
			if (isBatching) {
				insertQueueMetrics(json, _batcherQueue, "batcherQueue");
				insertQueueMetrics(json, _writerQueue, "writerQueue");
			} else {
				insertQueueMetrics(json, _writerQueue, "batcherQueue");
				insertQueueMetrics(json, _batcherQueue, "writerQueue");
			}
		
		} catch (JSONException e) {
			_logger.error("", e); //$NON-NLS-1$
		}
		
		return json.toString(false /*indentFactor*/);
	}
	
	/**
	 * Keys are TaskMetrics followed by the provider name; a provider whose metrics fail to
	 * serialize is logged and left out.
	 */
	private String getOpsMetrics() {
		JSONObject json = new JSONObject();

		for (Map.Entry<String, TaskMetrics> e : _targetsMetrics.entrySet()) {
			String name = TaskMetrics.class.getSimpleName() + e.getKey();
			try {
				JSONObject m = e.getValue().toJson();
				json.put(name, m);
			} catch (JSONException ex) {
				_logger.error("", ex); //$NON-NLS-1$
			}				
		}
		
		if (_logger.isDebugEnabled()) {
			_logger.debug(json.toString(true /*print*/));
		}
		
		return json.toString(false /*indentFactor*/);
	}
	
	private static void insertQueueMetrics(JSONObject json, IQueueStats queue, String name) throws JSONException {
		String size = name + "Size";
		String max = name + "Max";
		if (queue == null) {
			json.put(size, 0);
			json.put(max, 0);
		} else {
			json.put(size, queue.getSize());
			json.put(max, queue.getMaxCapacity());
		}
	}
	
	/**
	 * Lets the main thread turn a failure seen by a processor into MemberException.
	 */
	private void throwIfMemberError() throws MemberException {
		if (_abortNow.get()) {
			throw new MemberException();
		}
	}
	
	/**
	 * Aborting first makes every worker's checkpoint stop it; clearing the queues releases
	 * producers blocked on full queues. The final metrics are stored before the executors are shut
	 * down, so getMetrics reports them right away.
	 */
	private void cleanOnError(boolean dataSourceBusy) {
		
		if (!_taskController.isAborted()) {
			_taskController.abort();
		}
			
		if (_fetcherFutureQueue != null) {
			_fetcherFutureQueue.clear();
		}

		if (_batcherQueue != null) {
			_batcherQueue.clear();
		}
		
		if (_writerQueue != null) {
			_writerQueue.clear();
		}
		
		// Example: a recorded base non-member error plus 3 member errors gives errorCount 4, and
		// the base error becomes the reported first error.
		int errorCount = 0;
		JSONObject firstErrorJson = null;
		String status = "warnings";
		if (!dataSourceBusy) {
			status = "failed";
			
			IResourceError firstError = null;
			
			if (_trsState.getBaseNonMemberError() != null) {
				firstError = _trsState.getBaseNonMemberError();
				++errorCount;
			}
			
			long memberCount = _trsState.getMemberErrorsCount();
			if (memberCount > 0L) { 
				errorCount += memberCount;
			}
			
			// With no base error, the first member error (offset 0, count 1) is reported instead.
			if (firstError == null) {
				try {
					Map<String, IResourceError> errors = _trsState.getMemberErrors(0, 1);
					if (errors != null && !errors.isEmpty()) {
						firstError = errors.values().iterator().next();
					}
				} catch (JSONException e) {
					_logger.error("", e); //$NON-NLS-1$
				}
			}

			if (firstError != null) {
				firstErrorJson = IndexerExceptionUtil.toJsonObject(firstError, true, 5 * 1024);
			}
		}

		ValidationHealthMetrics metrics = getMetricsInternal(status, dataSourceBusy, System.currentTimeMillis(), errorCount,
				firstErrorJson == null ? null : firstErrorJson.toString(false /*indentFactor*/));
		_metricsReference.set(metrics);

		if (_logger.isTraceEnabled()) {
			if (dataSourceBusy) {
				_logger.trace("Validation did not complete because data source is busy");
			} else {
				_logger.trace(MessageFormat.format(
					"Validation completed with error, after fetching {0} base pages. " //$NON-NLS-1$
					+ "Average base page fetch time: {1} ms.", 
					_pageFetchStats.getSampleSize(), _pageFetchStats.getMean()));
			}
		}

		_trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.INITIAL_INDEX,
				metrics));

		FetchUtils.shutdownFetchers(_fetcherExecutor);
		shutdownFetcherFutureProcessors(_fetcherFutureExecutor);
		BatcherUtils.shutdownBatcher(_batcherExecutor, _batcherFuture);
		BatchWriterUtils.shutdownBatchWriter(_writerExecutor, null /* toolkitContext */);
		if (_trsFetcherExecutor != null) {
			_trsFetcherExecutor.shutdownNow();
		}
	}

	/**
	 * Status: skipped members with continueWithUpdate off make it failed; skipped members
	 * otherwise make it warnings; no skips means success.
	 */
	private ValidationHealthMetrics doneProcessing(long endTime) {
		String status = null;
		
		if (_skippedCount.get() > 0 && !_trsDescription.continueWithUpdate()) {
			status = "failed";
		} else {
			status = (_skippedCount.get() > 0) ? "warnings" : "success";
		}

		ValidationHealthMetrics metrics = getMetricsInternal(status, false, endTime, 0, null);
			
		if (_logger.isTraceEnabled()) {
			_logger.trace(MessageFormat.format(
				"Validation completed successfully, after fetching {0} base pages. " //$NON-NLS-1$
				+ "Average base page fetch time: {1} ms.", 
				_pageFetchStats.getSampleSize(), _pageFetchStats.getMean()));
		}

		// A garbage collection is requested only when something was committed.
		if (metrics.getCommitted() > 0) {
			// Suggest GC
			System.gc();
		}

		if (_logger.isInfoEnabled()) {
			_logger.info(MessageFormat.format(
					Messages.getServerString("ValidationTask.status.finishValidation"), //$NON-NLS-1$
					_trsDescription.getUrl(), 
					metrics.getCommitted(), 
					(metrics.getEndTime() - metrics.getStartTime()),
					_missingCount.get(), _outdatedCount.get(),
					TimeDiff.computeDiff(metrics.getStartTime(), metrics.getEndTime())));
			
			if (_missingCount.get() > 0 || _outdatedCount.get() > 0) {
				if (_skippedCount.get() > 0) {
					_logger.info(MessageFormat.format(
						Messages.getServerString("ValidationTask.status.finishFetchResults.warnings"),
						_trsDescription.getUrl(), _missingCount.get() + _outdatedCount.get(), 
						getUpdatedResourceCount(), _skippedCount.get(), _ignoredCount.get()));
				} else {
					_logger.info(MessageFormat.format(
						Messages.getServerString("ValidationTask.status.finishFetchResults.successful"),
						_trsDescription.getUrl(), _missingCount.get() + _outdatedCount.get(), 
						getUpdatedResourceCount(), _ignoredCount.get()));
				}
			} else {
				_logger.info(MessageFormat.format(
						Messages.getServerString("ValidationTask.status.finishFetchResults.noChanges"),
						_trsDescription.getUrl()));
			}
		}

		_metricsReference.set(metrics);

		_trsState.setLatestTaskMetric(new LatestTaskMetric(ILatestTaskMetric.Type.INITIAL_INDEX,
				metrics));
		
		ChangeLogEntry lastProcessed = _trsState.getLastProcessed();
		String cutoffEvent = _trsState.getCutoffEvent();
		
		// The cutoff event and new last-processed entry are saved only when the state has neither,
		// i.e. no earlier run has set them; the last-processed entry also requires published ETags
		// and a non-empty change log.
		if (lastProcessed == null && cutoffEvent == null) {
			if (_cutOffEvent != null) {
				_trsState.setCutoffEvent(_cutOffEvent);
			}
			if (_publishesETag.get() && _newLastProcessed != null) {
				_trsState.setLastProcessed(_newLastProcessed);
				_trsState.setPreviousLastProcessed(null);
				_trsState.setPreviousProcessedEntries(null);
			}
		}
		
		return metrics;
	}

	private void shutdownFetcherFutureProcessors(ThreadPoolExecutor fetcherFutureExecutor) {
		if (fetcherFutureExecutor != null) {
			try {
				ThreadUtil.shutdownExecutor(fetcherFutureExecutor, 2, 5L * 60L /* timeToWaitInSeconds */, "Fetcher Future Executor");
			} catch (InterruptedException e) {
				_logger.error(
					Messages.getServerString("ValidationTask.error.fetcher.interrupted"), e);
			}
		}
	}
	
	/**
	 * Example: 5 missing and 3 outdated with 1 skipped and 2 ignored gives 5 updated resources.
	 */
	private long getUpdatedResourceCount() {
		return _missingCount.get() + _outdatedCount.get() - _skippedCount.get() - _ignoredCount.get();
	}
	
    private Collection<Header> createExtraHeaders()
    {
        // With no latest operation no headers are sent; otherwise each request carries the
        // operation id and a Validate type.
        IOperationStatus latestOp = this._trsState.getLatestOperation();
        if (latestOp == null) {
          return Collections.emptyList();
        }
        Collection<Header> extraHeaders = new ArrayList<Header>(2);
        extraHeaders.add(new BasicHeader("X-LQE-OP-ID", latestOp.getUniqueId()));
        
        extraHeaders.add(new BasicHeader("X-LQE-OP-TYPE", "Validate"));
        
        return extraHeaders;
    }
    
	/**
	 * Pairs a member URI with its ETag from the TRS; the ETag may be null. Equality and hash also
	 * include the enclosing task, so pairs from different tasks never match.
	 */
	private class UriEtag {
		public String uri;
		public String eTag;
		
		public UriEtag(String uri, String eTag) {
			this.uri = uri;
			this.eTag = eTag;
		}

		private ValidationTask getOuterType() {
			return ValidationTask.this;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((eTag == null) ? 0 : eTag.hashCode());
			result = prime * result + ((uri == null) ? 0 : uri.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UriEtag other = (UriEtag) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (eTag == null) {
				if (other.eTag != null)
					return false;
			} else if (!eTag.equals(other.eTag))
				return false;
			if (uri == null) {
				if (other.uri != null)
					return false;
			} else if (!uri.equals(other.uri))
				return false;
			return true;
		}
	}
}
