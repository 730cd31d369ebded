/*
 * Runs a background loop that creates, drives and retires one indexing agent per TRS feed, for a
 * single node. It works in one of two modes chosen by the constructor: a map of dataset providers,
 * or a graph store provider with an optional lock that decides whether this node indexes at all.
 * start() schedules run() on a single-thread executor once per second. Each tick reads the feed
 * descriptions and states from the data sources, builds any missing state and agent, then reviews,
 * removes or winds down each agent. shutdownGracefully() only sets a flag, and a later tick stops
 * the executor once every agent is shut down or paused.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.IPgsGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.indexer.nls.Messages;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.ILock;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;

/**
 * Implementation of the indexer. When a data source is ready for review, its indexing agent is triggered to index new and changed 
 * lifecycle project members. 
 */
public class Indexer implements IIndexer,  Runnable {
	
	final static AtomicInteger _id = new AtomicInteger(0);

	private static final Log _logger = LogFactory.getLog(Indexer.class);
	
	// How often in seconds this Indexer will check to see
	// if anything has happened since it last checked
	private static final long REVIEW_INTERVAL = 1;
	
	private final IDataSources _dataSources;
	/**
	 * Non-null only in dataset-provider mode, and its nullness is what start, run, addTarget,
	 * removeTarget and getTargets test to pick the mode.
	 */
	private final Map<String, IDatasetProvider> _datasetProviders;
	/**
	 * Null in dataset-provider mode, so getTarget returns null there.
	 */
	private final IGraphStoreProvider _graphStoreProvider;
	private final String _nodeName;
	private final String appName;
	/**
	 * Null in dataset-provider mode, and may also be null in graph-store mode because that
	 * constructor does not check it; isIndexing then reports true.
	 */
	private final ILock _lock;
	private final HttpClient _httpClient;
	/**
	 * Keyed by TRS URL. A newly seen feed with no entry here gets no state and no agent until a
	 * factory is added.
	 */
	private final Map<String, IHttpContextFactory> _httpContextFactoryMap;
	/**
	 * The same instance is handed to every agent, so the setters below all write into this one
	 * shared config.
	 */
	private final IIndexerConfig _config;
	private final IAsynchronousDispatcher<HealthMetric> _metrics;
	private final IErrorIdProvider _errorIdProvider;
	
	/**
	 * Replaced by a new executor on each start().
	 */
	private ScheduledThreadPoolExecutor _executor;
	/**
	 * Starts true, so the indexer counts as shut down until start() has scheduled the loop.
	 */
	private final AtomicBoolean _shutdown = new AtomicBoolean(true);
	/**
	 * Set by shutdownGracefully and cleared by run only when termination finishes.
	 */
	private final AtomicBoolean _isTerminating = new AtomicBoolean(false);
	/**
	 * One agent per TRS URL, created lazily in run. A concurrent map allows entries to be removed
	 * while iterating, as run does when termination ends.
	 */
	ConcurrentHashMap<String,IIndexingAgent> _agents = new ConcurrentHashMap<>();
	private final File _tempDirectory;
	
	/**
	 * Dataset-provider mode. appName, metrics and tempDirectory are not null-checked here, unlike
	 * in the other constructor, which checks appName.
	 */
	public Indexer(IDataSources dataSources, Map<String, IDatasetProvider> datasetProviders, String nodeName, String appName, HttpClient httpClient, Map<String, IHttpContextFactory> httpContextFactoryMap, IIndexerConfig config, IAsynchronousDispatcher<HealthMetric> metrics, IErrorIdProvider errorIdProvider, File tempDirectory) {
		if (dataSources == null)
			throw new IllegalArgumentException("Argument dataSources must not be null"); //$NON-NLS-1$
		if (datasetProviders == null)
			throw new IllegalArgumentException("Argument datasetProviders must not be null"); //$NON-NLS-1$
		if (nodeName == null)
			throw new IllegalArgumentException("Argument nodeName must not be null"); //$NON-NLS-1$
		if (httpClient == null)
			throw new IllegalArgumentException("Argument httpClient must not be null"); //$NON-NLS-1$
		if (httpContextFactoryMap == null)
			throw new IllegalArgumentException("Argument httpContextFactoryMap must not be null"); //$NON-NLS-1$
		if (config == null)
			throw new IllegalArgumentException("Argument config must not be null"); //$NON-NLS-1$
		if (errorIdProvider == null)
			throw new IllegalArgumentException("Argument errorIdProvider must not be null"); //$NON-NLS-1$
		_dataSources = dataSources;
		_datasetProviders = datasetProviders;
		_nodeName = nodeName;
		this.appName = appName;
		_httpClient = httpClient;
		_httpContextFactoryMap = httpContextFactoryMap;
		_config = config;
		_metrics = metrics;
		_errorIdProvider = errorIdProvider;
		// Both are null in this mode, so isIndexing returns true and run never needs a lock.
		_graphStoreProvider = null;
		_lock = null;
		_tempDirectory = tempDirectory;
		
		_logger.debug("Initialized lifecycle data indexer"); //$NON-NLS-1$
	}
	
	/**
	 * Graph-store mode, in which the lock controls whether this node indexes.
	 */
	public Indexer(IDataSources dataSources, IGraphStoreProvider graphStoreProvider, String nodeName, String appName, HttpClient httpClient, Map<String, IHttpContextFactory> httpContextFactoryMap, IIndexerConfig config, IAsynchronousDispatcher<HealthMetric> metrics, IErrorIdProvider errorIdProvider, ILock lock, File tempDirectory) {
		if (dataSources == null)
			throw new IllegalArgumentException("Argument dataSources must not be null"); //$NON-NLS-1$
		if (graphStoreProvider == null)
			throw new IllegalArgumentException("Argument graphStoreProvider must not be null"); //$NON-NLS-1$
		if (nodeName == null)
			throw new IllegalArgumentException("Argument nodeName must not be null"); //$NON-NLS-1$
		if (appName == null)
			throw new IllegalArgumentException("Argument appName must not be null"); //$NON-NLS-1$
		if (httpClient == null)
			throw new IllegalArgumentException("Argument httpClient must not be null"); //$NON-NLS-1$
		if (httpContextFactoryMap == null)
			throw new IllegalArgumentException("Argument httpContextFactoryMap must not be null"); //$NON-NLS-1$
		if (config == null)
			throw new IllegalArgumentException("Argument config must not be null"); //$NON-NLS-1$
		if (errorIdProvider == null)
			throw new IllegalArgumentException("Argument errorIdProvider must not be null"); //$NON-NLS-1$
		_dataSources = dataSources;
		_datasetProviders = null;
		_nodeName = nodeName;
		this.appName = appName;
		_httpClient = httpClient;
		_httpContextFactoryMap = httpContextFactoryMap;
		_config = config;
		_metrics = metrics;
		_errorIdProvider = errorIdProvider;
		_graphStoreProvider = graphStoreProvider;
		_lock = lock;
		_tempDirectory = tempDirectory;
		
		_logger.debug("Initialized lifecycle data indexer"); //$NON-NLS-1$
	}
	
	/**
	 * Indicates whether the indexer is currently indexing.
	 * 
	 * @return true if no lock is configured or this node holds the lock
	 */
	@Override
	public synchronized boolean isIndexing() {
		// With no lock every tick proceeds. An IOException from the lock counts as not holding it,
		// so that tick is skipped.
		if (_lock == null) {
			return true; // no lock configured
		}
		try {
			boolean hasPgsLock = _lock.hasLock();
			_logger.trace("hasPgsLock: " + hasPgsLock); //$NON-NLS-1$
			return hasPgsLock;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Starts the indexer thread.
	 * @throws IllegalStateException 
	 */
	@Override
	public synchronized void start() throws IllegalStateException {
		// Refuses only while a graceful shutdown is still pending. Once run finishes terminating
		// it clears the flag and shuts the executor, so start is allowed again.
		if (isTerminating() && !_executor.isShutdown()) {
			throw new IllegalStateException(Messages.getServerString("Indexer.error.shutdown.invalidOperation")); //$NON-NLS-1$
		}
		// The mode decides the executor thread name suffix.
		String name = ( _datasetProviders != null) ? "-tdb" : "-pgs"; //$NON-NLS-1$ //$NON-NLS-2$
		_executor = ThreadUtil.createScheduledThreadPoolExecutor(new StringBuilder().append(Indexer.class.getSimpleName()).append(name).toString(), 1);
		// Stops queued delayed ticks from running after the executor is shut down.
		_executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);	
		// The first tick runs at once and then every second. run catches every Throwable, which
		// matters because a fixed-rate task that throws is never run again.
		_executor.scheduleAtFixedRate(this, 0, REVIEW_INTERVAL, TimeUnit.SECONDS);
		// Cleared only after the loop is scheduled, so isShutdown stays true if scheduling throws.
		_shutdown.compareAndSet(true, false);
		_logger.info(Messages.getServerString("Indexer.start")); //$NON-NLS-1$
	}
	
	/**
	 * Shuts down the indexer thread.
	 */
	@Override
	public synchronized void shutdown() {
		// Also runs when already shut down if a paused agent is not yet shut down. Graceful
		// termination leaves paused agents in the map, and this branch is how they get shut down.
		if (!isShutdown() || hasPausedActivity()) {
			_executor.shutdown();
			// shutdown threads of indexing agents
			shutdownAgents();
			_shutdown.compareAndSet(false, true);
			_logger.info(Messages.getServerString("Indexer.shutdown")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Returns true if any indexing agent has paused activity.
	 * 
	 * @return True if any agent has paused activity. 
	 */
	@Override
	public synchronized boolean hasPausedActivity() {
		for (IIndexingAgent agent : _agents.values()) {
			if (agent.isPaused()  && !agent.isShutdown()) { 
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Requests shutdown of the indexing engine. The request is processed by the indexer thread once 
	 * all indexing agents have completed or are paused.
	 */
	@Override
	public synchronized void shutdownGracefully() {
		// No effect once shut down. run sees the flag on its next tick.
		if (!_shutdown.get()) {
			_isTerminating.compareAndSet(false, true);
			_logger.info(Messages.getServerString("Indexer.shutdown.requested")); //$NON-NLS-1$
		}
	}
	
	/**
	 * @return true if the indexer had been shut down
	 */
	@Override
	public boolean isShutdown() {
		return _shutdown.get();
	}

	/**
	 * @return true if the indexer is in the process of shutting down
	 */	
	@Override
	public boolean isTerminating() {
		return _isTerminating.get();
	}
		
	/**
	 * Pauses indexing for an indexing agent
	 * 
	 * @param trsUrl TRS provider
	 * @throws IllegalStateException 
	 */
	@Override
	public synchronized void pause(String trsUrl) throws IllegalStateException {
		// A TRS URL with no agent is ignored silently.
		if (isTerminating()) {
			throw new IllegalStateException(Messages.getServerString("Indexer.error.shutdown.invalidPauseOperation")); //$NON-NLS-1$
		}
		if (isShutdown()) {
			throw new IllegalStateException(Messages.getServerString("Indexer.error.shutdown.previouslyShutdown"));  //$NON-NLS-1$
		}
		if (_agents.containsKey(trsUrl)) {
			IIndexingAgent agent = _agents.get(trsUrl);
			agent.pause();
		}
		
	}
	
	/**
	 * Indicates whether indexing of a TRS feed is paused.
	 * 
	 * @param trsUrl TRS provider
	 * @return true if the feed's indexing agent is paused
	 * @throws IllegalStateException 
	 */
	@Override
	public boolean isPaused(String trsUrl) {
		// Not synchronized and not blocked during termination. An unknown URL reports false.
		if (isShutdown()) {
			throw new IllegalStateException(Messages.getServerString("Indexer.error.shutdown.previouslyShutdown"));  //$NON-NLS-1$
		}
		if (_agents.containsKey(trsUrl)) {
			IIndexingAgent agent = _agents.get(trsUrl);
			return agent.isPaused();
		}
		return false;
	}
	
	/**
	 * Resumes indexing for a TRS feed
	 * 
	 * @param trsUrl TRS provider
	 * @throws IllegalStateException 
	 */
	@Override
	public synchronized void resume(String trsUrl) throws IllegalStateException {
		if (isTerminating()) {
			throw new IllegalStateException(Messages.getServerString("Indexer.error.shutdown.invalidResumeOperation")); //$NON-NLS-1$
		}
		if (isShutdown()) {
			throw new IllegalStateException(Messages.getServerString("Indexer.error.shutdown.previouslyShutdown"));  //$NON-NLS-1$
		}
		if (_agents.containsKey(trsUrl)) {
			IIndexingAgent agent = _agents.get(trsUrl);
			agent.resume();
		}
		
	}
	
	/**
	 * Adds a target dataset to the indexer for this indexer target.
	 * 
	 * @param id Dataset id
	 * @param target Dataset target
	 */
	@Override
	public synchronized void addTarget(String id, IDatasetProvider target) {
		// In graph-store mode targets are ignored. Here the shared map is updated and the target
		// is pushed to each existing agent; agents created later receive the map at construction.
		if (_datasetProviders == null) {
			return; // not used when implemented by pgs
		}
		_datasetProviders.put(id, target);
		for (IIndexingAgent agent: _agents.values()) {
			agent.addTarget(id, target);
		}
	}
	
	/**
	 * Removes a target dataset from the indexer for this indexer target.
	 * 
	 * @param id Dataset id
	 */
	@Override
	public synchronized void removeTarget(String id) {
		if (_datasetProviders == null) {
			return; // not used when implemented by pgs
		}
		_datasetProviders.remove(id);
		for (IIndexingAgent agent: _agents.values()) {
			agent.removeTarget(id);
		}
	}
	
	/**
	 * Retrieves the pgs target for this indexer.
	 * 
	 * @return Graph store provider
	 */
	@Override
	public IGraphStoreProvider getTarget() {
		return  _graphStoreProvider;
	}
	
	@Override
	public synchronized void run() {
		try {
			if (isShutdown()) return;
			if (!isIndexing()) return;
			
			// Any provider that fails to open aborts the whole tick, and the open is retried on
			// the next one.
			if (_datasetProviders != null) {
				for (IDatasetProvider dp: _datasetProviders.values()) {
					if (!dp.isOpen()) {
						try {
							dp.open();
						} catch (DatasetProviderException e) {
							_logger.error(MessageFormat.format(Messages.getServerString("Indexer.ds"), dp.getProviderName()), e.getCause()); //$NON-NLS-1$
							return;
						}
					}
				}
			} else if (_graphStoreProvider != null) {
				// The returned graph is discarded and a failure is ignored, so agents are still
				// reviewed.
				try {
					((IPgsGraphStoreProvider) _graphStoreProvider).getGraph();
				} catch (DatasetProviderException e) {
					// ignored
				}
			}
			
			// Removals are applied only after the loop over the feed descriptions, not during it.
			List<String> removals = new ArrayList<>();
			
			Map<String, ? extends ITrsDescription> trsDescMap = _dataSources.getTrsDescriptions();
			Map<String, ? extends ITrsIndexingState> trsStateMap = _dataSources.getTrsStates();
			for (String trsUrl: trsDescMap.keySet()) {
			
				ITrsDescription trsDescription = trsDescMap.get(trsUrl);
				// A null state means the feed has not been seen before.
				ITrsIndexingState trsState = trsStateMap.get(trsUrl);
				
				// Create trs state for new discovered TRS feeds
				if (trsState == null) {
					if( !_httpContextFactoryMap.containsKey(trsUrl)) {
						continue;
					}
				
					// A new feed whose requested operation is REMOVE never gets a state and is
					// removed straight away.
					IOperation op = trsDescription.getRequestedOperation();
				
					if ((op != null) && (op.getType() == IOperation.OpType.REMOVE)) {
						// Mark for removal
						if ((op != null) && (op.getType() == IOperation.OpType.REMOVE)) {
							removals.add(trsUrl);
						}
						continue;
					}
					// Feeds that reach here have a context factory and are not marked for removal.
					trsState = _dataSources.createTrsState(trsUrl);
				}
				
				IIndexingAgent agent = null;
				// Counts are refreshed once, just before the agent for this URL is first created.
				if (!_agents.containsKey(trsUrl)) {
					trsState.refreshCounts();
					
					// The factory is looked up on each call by the description's URL, so a factory
					// replaced in the map later is picked up.
					IHttpContextFactoryProvider httpContextFactoryProvider =
							new HttpContextFactoryProvider(_httpContextFactoryMap, trsDescription.getUrl());
					
					if (_datasetProviders != null) {
						agent = new IndexingAgent(trsDescription, trsState, _datasetProviders, _nodeName, 
								_httpClient, httpContextFactoryProvider, _config, _metrics, _errorIdProvider, _tempDirectory);
					} else {
						agent = new IndexingAgent(trsDescription, trsState,  _graphStoreProvider, _nodeName, 
								_httpClient, httpContextFactoryProvider, _config, _metrics, _errorIdProvider, _tempDirectory);
					}
						
					_agents.put(trsUrl, agent);
				} else {
					agent = _agents.get(trsUrl);
				}
				
				
				// An agent that is already shut down stays in the map and is never recreated, so
				// its feed is not reviewed again.
				if ((agent != null) && !agent.isShutdown()) {
					try {
						// latest operation was a completed removal
						if (isRemovable(trsState)) {
							agent.shutdown();
							removals.add(trsUrl);
						}
						else if (_isTerminating.get()) {	
							if (!agent.isPaused() ) {
								if (!agent.isCompleted()) {
									agent.requestCompletion();
									agent.review(trsDescription);
								} else {
									agent.shutdown();
								}
							}
						} else {
							agent.review(trsDescription);
						}
					} catch (Throwable th) {
						try {
							trsState.recordIndexingError(ITrsIndexingState.ErrorType.NONMEMBER_INDEXING, th, null, null);
						} catch(Throwable t) { // ignore
						}
						_logger.error(MessageFormat.format(Messages.getServerString("Indexer.error.review.datasourceState"), appName, trsDescription.getUrl()), th); //$NON-NLS-1$
					}
				}
			}
			
			if (removals != null) {
				for (String trsUrl: removals) {
					// Each removed feed is dropped both from the data sources and from the agent
					// map.
					_dataSources.remove(trsUrl);
					if (_agents.containsKey(trsUrl))
						_agents.remove(trsUrl);
					_logger.info(MessageFormat.format("Removed datasource {0}",trsUrl)); //$NON-NLS-1$
				}
			}
		
			// Termination ends only when every agent is shut down or paused. For example, with one
			// agent shut down and one paused it ends; with one still running it waits for a later
			// tick.
			if (_isTerminating.get()) {
				boolean doneTerminating = true;
				for (IIndexingAgent agent : _agents.values()) {
					if (!agent.isShutdown() && !agent.isPaused()) {
						doneTerminating = false;
						break;
					}	
				}
				if (doneTerminating) {
					// Remove all non-paused agents 
					for(Map.Entry<String, IIndexingAgent> entry: _agents.entrySet()) {
						if (!entry.getValue().isPaused()) {
							_agents.remove(entry.getKey());
						}
					}
					// Shutdown thread
					_executor.shutdown();
					// The flags change only after the executor is told to stop, so isShutdown
					// turns true and isTerminating false together at the end.
					_shutdown.compareAndSet(false, true);
					_isTerminating.compareAndSet(true, false);
					_logger.info(Messages.getServerString("Indexer.shutdown")); //$NON-NLS-1$
				}
			}
		} catch (IOException e) {
			_logger.error(Messages.getServerString("Indexer.io")); //$NON-NLS-1$
			_logger.debug(e);
		} catch (Throwable e) {
			_logger.error(Messages.getServerString("Indexer.fatal"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * True only when the stored latest operation is a REMOVE whose status is COMPLETED.
	 */
	private boolean isRemovable(ITrsIndexingState trsState) {
		IOperationStatus latestOp = trsState.getLatestOperation();
		
		if (	
				(latestOp != null) &&
				(latestOp.getType() == IOperation.OpType.REMOVE) &&
				(latestOp.getStatus() == IOperationStatus.OpStatus.COMPLETED)
			) {
			return true;
		}
		
		return false;
	}

	private void shutdownAgents() {
		for (IIndexingAgent agent : _agents.values()) {
			agent.shutdown();
		}
	}

	/**
	 * Each setter writes one key into the shared config that all agents hold.
	 */
	@Override
	public void setBatchSize(int size) {
		_config.set(IIndexerConfig.LQE_BATCH_SIZE, size);
	}

	@Override
	public void setBatchDescriptorQueueSize(int size) {
		_config.set(IIndexerConfig.LQE_WRITE_QUEUE_SIZE, size);
	}
	
	@Override
	public void setDeletionTaskQueryTimeout(int timeout) {
		_config.set(IIndexerConfig.LQE_DELETION_TASK_QUERY_TIMEOUT, timeout);
	}

	@Override
	public void setDeletionTaskQueryLimit(int limit) {
		_config.set(IIndexerConfig.LQE_DELETION_TASK_QUERY_LIMIT, limit);
	}

	@Override
	public void setDeletionTaskQueryRetries(int retries) {
		_config.set(IIndexerConfig.LQE_DELETION_TASK_QUERY_RETRY_ATTEMPTS, retries);
	}
	
	@Override
	public void setFetcherTaskQueueSize(int size) {
		_config.set(IIndexerConfig.LQE_PROCESS_QUEUE_SIZE, size);
	}

	@Override
	public void setNamedGraphUpdateQueueSize(int size) {
		_config.set(IIndexerConfig.LQE_BATCH_QUEUE_SIZE, size);
	}
	
	@Override
	public void setUseDynamicThreadCount(boolean useDynamicThreadCount) {
		_config.set(IIndexerConfig.LQE_USE_DYNAMIC_THREAD_COUNT, useDynamicThreadCount);
	}
	
	@Override
	public void setUseFetcherStrictSyntax(boolean useFetcherStrictSyntax) {
		_config.set(IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX, useFetcherStrictSyntax);
	}

	@Override
	public void setBatchesBetweenStatusWrites(int batchesBetweenStatusWrites) {
		_config.set(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES, batchesBetweenStatusWrites);
	}
	
	@Override
	public synchronized Collection<String> getTargets() {
		// In dataset-provider mode this is the map's live key set, so it reflects later addTarget
		// and removeTarget calls. In graph-store mode it is a new empty list.
		return (_datasetProviders != null) ? _datasetProviders.keySet() : new ArrayList<String>();
	}


	/**
	 * Binds one feed's URL to the shared factory map, so an agent can get its factory later
	 * without holding the map.
	 */
	private static class HttpContextFactoryProvider implements IHttpContextFactoryProvider {

		private final Map<String, IHttpContextFactory> httpContextFactoryMap;
		private final String key;
		
		public HttpContextFactoryProvider(Map<String, IHttpContextFactory> httpContextFactoryMap, String key) {
			this.httpContextFactoryMap = httpContextFactoryMap;
			this.key = key;
		}
		
		@Override
		public IHttpContextFactory getHttpContextFactory() {
			// Returns null once the key has been removed from the map.
			return httpContextFactoryMap.get(key);
		}
		
	}

	@Override
	public void setContentThresholdLength(int contentThresholdLength) {
		_config.set(IIndexerConfig.LQE_CONTENT_THRESHOLD_LENGTH, contentThresholdLength);
	}
	
	@Override
	public void setContentThresholdEnabled(boolean contentThresholdEnabled) {
		_config.set(IIndexerConfig.LQE_CONTENT_THRESHOLD_ENABLED, contentThresholdEnabled);
	}

	@Override
	public void setStringTruncationLength(int stringTruncationLength) {
		_config.set(IIndexerConfig.LQE_STRING_TRUNCATION_LENGTH, stringTruncationLength);
	}
	
	@Override
	public void setMaxTrsDownloadFiles(int maxTrsDownloadFiles) {
		_config.set(IIndexerConfig.LQE_MAX_TRSDOWNLOAD_FILES, maxTrsDownloadFiles);
	}
	
	@Override
	public void setFetchedPagesThreshold(int fetchedPagesThreshold) {
		_config.set(IIndexerConfig.LQE_FETCHED_PAGES_THRESHOLD, fetchedPagesThreshold);
	}

	@Override
	public void setMaxPreviousChangeEntries(int maxPreviousChangeEntries) {
		_config.set(IIndexerConfig.LQE_MAX_PREVIOUS_CHANGELOG_ENTRIES, maxPreviousChangeEntries);
	}
}
