/*
 * Serves one data partition kept in a Jena TDB directory, optionally mirrored into a Lucene text
 * index: it opens and locks the location, runs SPARQL queries with result caching, load checks and
 * per-graph access filtering, and applies batches of named-graph changes, including etag-guarded
 * patches. Every operation gets its own TDB transaction on a per-thread Dataset, opened and closed
 * by the begin/end methods under a fair master read-write lock and, for writes and backups, a
 * second fair lock. Resource-group and configuration maps keyed by node id are refreshed after
 * each commit and feed later query filters. Metrics and suspension logic share that lock.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.GraphUtil;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.engine.QueryEngineFactory;
import com.hp.hpl.jena.sparql.engine.QueryEngineRegistry;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIteratorBase;
import com.hp.hpl.jena.sparql.pfunction.PropertyFunctionRegistry;
import com.hp.hpl.jena.sparql.util.Context;
import com.hp.hpl.jena.tdb.StoreConnection;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.tdb.base.file.Location;
import com.hp.hpl.jena.tdb.nodetable.NodeTable;
import com.hp.hpl.jena.tdb.nodetable.NodeTupleTable;
import com.hp.hpl.jena.tdb.store.DatasetGraphTDB;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.hp.hpl.jena.tdb.sys.SystemTDB;
import com.hp.hpl.jena.tdb.sys.TDBInternal;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.DatasetUtil;
import com.ibm.team.integration.lqe.lib.dataset.GraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.IGraphCountProvider;
import com.ibm.team.integration.lqe.lib.dataset.ILuceneIndexBuilder;
import com.ibm.team.integration.lqe.lib.dataset.IQuadFilterFactory;
import com.ibm.team.integration.lqe.lib.dataset.IRunningQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.ITdbDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;
import com.ibm.team.integration.lqe.lib.dataset.RunningQueryStatus;
import com.ibm.team.integration.lqe.lib.dataset.TaskMetrics;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.RemoteSelectionsPropertyFunctionFactory;
import com.ibm.team.integration.lqe.lib.dataset.lucene.LQEAnalyzer;
import com.ibm.team.integration.lqe.lib.dataset.lucene.LuceneIndexBuilder;
import com.ibm.team.integration.lqe.lib.dataset.lucene.LuceneSearchFunctionEval;
import com.ibm.team.integration.lqe.lib.dataset.lucene.LuceneUtil;
import com.ibm.team.integration.lqe.lib.dataset.nls.Messages;
import com.ibm.team.integration.lqe.lib.dataset.pgs.CounterName;
import com.ibm.team.integration.lqe.lib.dataset.pgs.ImportMetrics;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryResultCache;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryResultCacheEntry;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryExchange;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryExecutionWrapper;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryRejectedException;
import com.ibm.team.integration.lqe.lib.dataset.query.ServiceUtil;
import com.ibm.team.integration.lqe.lib.dataset.query.load.QueryLoadMetric;
import com.ibm.team.integration.lqe.lib.dataset.query.load.QueryLoadSummaryMetric;
import com.ibm.team.integration.lqe.lib.dataset.util.ConstructUtils;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.dataset.util.IFTSVocabulary;
import com.ibm.team.integration.lqe.lib.dataset.util.LockFile;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.IHealthMetricsMBean;
import com.ibm.team.integration.lqe.lib.health.load.ILoadProvider;
import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;
import com.ibm.team.integration.lqe.lib.httpclient.IHttpClientProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.model.util.ModelConstants;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.resourcegroups.BasicResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGConstants;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupType;
import com.ibm.team.integration.lqe.lib.trspatch.RDFPatchUtils;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.utils.IReadableStat;
import com.ibm.team.integration.lqe.lib.utils.RunningStatTransactionManager;
import com.ibm.team.integration.lqe.lib.utils.RunningStatType;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.security.Principal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;
import org.apache.lucene.search.BooleanQuery;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Each instance owns one TDB location and its lock file, and holds it between open and close. It
 * is also a JMX notification listener for heap thresholds and exposes metrics and tuning setters
 * through its management interfaces.
 */
@SuppressWarnings("restriction")
public class TdbDatasetProvider extends GraphStoreProvider implements ITdbDatasetProvider, NotificationListener, ITdbMetricsMXBean, IHealthMetricsMBean {
	/**
	 * Read once at class load from the lqe.indexing.compareEtag system property, default false.
	 * When true, change detection reads only the stored etag; when false, it loads the whole
	 * indexed graph and compares models.
	 */
	private static final boolean useEtagCompare = Boolean.valueOf(System.getProperty("lqe.indexing.compareEtag", Boolean.FALSE.toString())); //$NON-NLS-1$
    private static final String PRED_OSLC_CONFIG_SELECTS = "http://open-services.net/ns/config#selects"; //$NON-NLS-1$
    /**
     * Created inside the TDB directory while the provider is open; its presence at open time is
     * taken as a sign of an abnormal shutdown, and backups delete the copied file.
     */
    private static final String LOCK_FILE_NAME = "lqe.lock";  //$NON-NLS-1$
    private static final Log _log = LogFactory.getLog(TdbDatasetProvider.class);

	/**
	 * Tenured memory pool found at construction; null when none exists, in which case heap
	 * suspension cannot be enabled.
	 */
	protected final MemoryPoolMXBean _memPool;
	
	/**
	 * True only between a successful open and close; online operations check it after taking the
	 * shared lock and fail with a closed-dataset error when it is false.
	 */
	protected final AtomicBoolean _isOpen = new AtomicBoolean(false);
	/**
	 * Set by compare-and-set so that at most one suspension runs at a time; the counters below
	 * record how suspensions ended and what triggered them.
	 */
	protected final AtomicBoolean _suspensionPending = new AtomicBoolean(false);
	protected final AtomicLong _suspensionCompletions = new AtomicLong(0L);
	protected final AtomicLong _suspensionTimeouts = new AtomicLong(0L);
	protected final AtomicLong _suspensionErrors = new AtomicLong(0L);
	
	protected final AtomicLong _heapSuspensions = new AtomicLong(0L);
	protected final AtomicLong _stackSuspensions = new AtomicLong(0L);
	
	/**
	 * Last snapshot built by getTxnState; the metrics methods read it without touching the store
	 * connection again.
	 */
	protected final AtomicReference<TdbTxnState> _lastKnownTxnState = new AtomicReference<TdbTxnState>();
	
	/**
	 * Made on open; null before the first open, which getTxnState treats as no transaction state.
	 */
	protected StoreConnection		   _storeConn;
	/**
	 * Guards both counters below so the increment and the running maximum change together; the
	 * volatile modifier only covers the unsynchronized reads.
	 */
	protected final Object _concurrentQueriesLock = new Object();
	protected volatile long _maxConcurrentQueries = 0L;
	protected volatile long _concurrentQueries = 0L;

	/**
	 * Read from the lqe.testDiscoverResourceGroups system property; when false, the
	 * discovered-groups map stays empty after open.
	 */
	private static final boolean _discoverGroups;
	/**
	 * Selects each distinct object of the access-context or tracked-resource-set-provider
	 * predicates across all graphs; discoverResourceGroups turns each URI result into a resource
	 * group.
	 */
	private static final String RG_DISCOVERY_SPARQL = "SELECT DISTINCT ?rg { "+
			"{ ?s <" + "http://open-services.net/ns/core/acc#accessContext"+ "> ?rg . }"+
			"UNION "+
			"{ ?s <" + "http://jazz.net/ns/trs#TrackedResourceSetProvider"+ "> ?rg . }}"; //$NON-NLS-1$
	/**
	 * Cleared and refilled only during open; passed to the exchange and the quad filter factory on
	 * every query.
	 */
	private final Map<String,IResourceGroup> _discoveredGroups = new HashMap<String,IResourceGroup>();
	private static final Property PROPERTY_ACCESS_CONTEXT;
	private static final Property PROPERTY_TRS_PROVIDER;
	private static final Property PROPERTY_METRIC_CONFIGURATION;
	private final IGraphCountProvider _graphCountProvider;
	
	static {
		TdbInitializer.init();
		_discoverGroups = Boolean.valueOf(System.getProperty("lqe.testDiscoverResourceGroups", "false")); //$NON-NLS-1$
		
		PROPERTY_ACCESS_CONTEXT = ResourceFactory.createProperty("http://open-services.net/ns/core/acc#accessContext"); //$NON-NLS-1$
		PROPERTY_TRS_PROVIDER = ResourceFactory.createProperty("http://jazz.net/ns/trs#TrackedResourceSetProvider"); //$NON-NLS-1$
		PROPERTY_METRIC_CONFIGURATION = ResourceFactory.createProperty("http://jazz.net/ns/lqe/metric#configuration"); //$NON-NLS-1$
	}
	
	/**
	 * When the provider is garbage collected, removes it from the memory notification listeners so
	 * that heap notifications no longer reach a dead instance.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		DatasetUtil.unregisterMemoryNotificationListener(this);
	}
	
	/**
	 * Takes the exclusive offline lock so no operation can run while the store comes up, then
	 * re-checks isOpen because another caller may have opened it while this one waited. Order
	 * matters: Lucene and the store connection first, then the open flag is set, because the
	 * node-map and graph-count steps that follow begin read operations, and those refuse to start
	 * while the flag is false. Listeners are notified only after the lock is released.
	 */
	@Override
	public synchronized void open() throws DatasetProviderException {
		if (_log.isDebugEnabled()) {
			_log.debug("Opening dataset provider"); //$NON-NLS-1$
		}
		
		beginOfflineOp();
		try {
			if (isOpen()) { // Check again
				return;
			}
			
			if (_log.isDebugEnabled()) {
				_log.debug("Provider: " + getProviderVersion()); //$NON-NLS-1$
			}
			
			try {
				openLuceneIndexBuilder();
				openDataset();
				
				_isOpen.set(true);
				
				discoverResourceGroups();
				initNodeRGs();
				initNodeGCs();
				getTxnState();
				startMetricTimer();
			} catch (DatasetProviderException e) {
				throw e;
			} catch (Exception e) {
				// A non-provider exception after partial startup closes everything again so the
				// location lock and store connection are not left held.
				close();
				throw (e instanceof DatasetProviderException) ? (DatasetProviderException)e : new DatasetProviderException(e);
			}
		} finally {
			endOfflineOp();
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Dataset provider is open"); //$NON-NLS-1$
		}
		
		notifyOpen();
	}
	
	/**
	 * Creates a daemon timer and a fresh collector, runs one update at once so metrics exist
	 * immediately, then repeats it every period. The period is in seconds, so 300 schedules the
	 * first repeat after 300000 ms and then every 300000 ms.
	 */
	private void startMetricTimer()
	{
		synchronized (_metricsTimerLock) {
			if (_log.isDebugEnabled()) {
				_log.debug("Starting metrics timer. period=" + _metricsGraphCountPeriod); //$NON-NLS-1$
			}
			_metricsTimer = new Timer("TdbDatasetProviderMetrics", true); //$NON-NLS-1$
			final long metricsTimerPeriod = _metricsGraphCountPeriod*1000L;
			final MetricsCollector collector = new MetricsCollector();
			_metricsCollector.set(collector);
			collector.update();
			_metricsTimer.schedule(collector, metricsTimerPeriod, metricsTimerPeriod);
		}
	}

	/**
	 * Stops the metrics timer before taking the offline lock, then waits for every running
	 * operation to end before shutting Lucene and TDB. The finally block clears the open flag and
	 * pending stat updates and notifies listeners even when a close step fails; the early return
	 * when already closed also passes through it.
	 */
	@Override
	public synchronized void close() throws DatasetProviderException {
		if (_log.isDebugEnabled()) {
			_log.debug("Closing dataset provider"); //$NON-NLS-1$
		}
		
		try {
			stopMetricTimer();
		} catch (Exception e) {
			_log.error(e);
		}
		
		beginOfflineOp();
		try {
			if (!isOpen()) { // Check again
				return;
			}
			
			if (_log.isDebugEnabled()) {
				_log.debug(MessageFormat.format("Closing config helper", fDirectory)); //$NON-NLS-1$
			}
		
			if (_log.isDebugEnabled()) {
				_log.debug(MessageFormat.format("Stopping TDB [location={0}]", fDirectory)); //$NON-NLS-1$
			}
			
			try {
				// The dataset is closed in a finally so the TDB location and lock file are
				// released even if the Lucene index fails to close.
				closeLuceneIndexBuilder();
			} finally {
				closeDataset();
			}
			
			if (_log.isDebugEnabled()) {
				_log.debug(MessageFormat.format("Stopped TDB [location={0}]", fDirectory)); //$NON-NLS-1$
			}
		} finally {
			_isOpen.set(false);
			endOfflineOp();
			fReadStatManager.clearPendingUpdates();
			fWriteStatManager.clearPendingUpdates();
			if (_log.isDebugEnabled()) {
				_log.debug("Dataset provider closed"); //$NON-NLS-1$
			}
			
			notifyClosed();
		}
	}

	/**
	 * Does nothing if the timer was never started. Closing the collector first lets it record a
	 * last update and then marks it finalized, so later calls return the cached count without
	 * reading the store.
	 */
	private void stopMetricTimer()
	{
		synchronized (_metricsTimerLock) {
			if (_metricsTimer != null) {
				if (_log.isDebugEnabled()) {
					_log.debug("Stopping metrics timer"); //$NON-NLS-1$
				}
				_metricsCollector.get().close();
				_metricsTimer.cancel();
			}
		}
	}
	
	/**
	 * Lucene is opened and closed only when a text index location was configured at construction.
	 */
	private void openLuceneIndexBuilder() throws DatasetProviderException {
		if (_log.isDebugEnabled()) {
			_log.debug("Opening lucene index builder"); //$NON-NLS-1$
		}
		if (fLuceneEnabled) {
			getLuceneIndexBuilder().open();
		}
	}
	
	private void closeLuceneIndexBuilder() throws DatasetProviderException {
		if (_log.isDebugEnabled()) {
			_log.debug("Closing lucene index builder"); //$NON-NLS-1$
		}
		
		if (fLuceneEnabled) {
			getLuceneIndexBuilder().close();
		}
	}
	
	/**
	 * StoreConnection.make binds this directory for the process; the file lock taken afterwards
	 * guards the location against another process using it.
	 */
	private void openDataset() throws DatasetProviderException {
		if (_log.isDebugEnabled()) {
			_log.debug(MessageFormat.format("Starting TDB [location={0}]", fDirectory)); //$NON-NLS-1$
		}
		
		try {
			//Get Store Connection to bind and start Dataset
			_storeConn =  StoreConnection.make(fDirectory);
		} catch (Exception e) {
			throw new DatasetProviderException(e);
		}
		lockTdbLocation();
	}
	
	/**
	 * Reverses openDataset: closes the base dataset, releases the connection for the location,
	 * then removes the file lock.
	 */
	private void closeDataset() throws DatasetProviderException {
		if (_log.isDebugEnabled()) {
			_log.debug(MessageFormat.format("Closing TDB [location={0}]", fDirectory)); //$NON-NLS-1$
		}
		_storeConn.getBaseDataset().close();
		//Release access to this Dataset Location 
		StoreConnection.release(new Location(fDirectory));
		unlockTdbLocation();
	}
	
	/**
	 * No lock file configured means no locking. If the file already exists before locking, the
	 * last run did not shut down cleanly, so an error is logged and a startup warning metric is
	 * pushed. Any failure to lock, or a lock that is not exclusive, releases whatever was taken
	 * and fails the open with a dataset state error.
	 */
	private void lockTdbLocation() throws DatasetProviderException {
		LockFile fsLock = getLocationLock();
		if (fsLock == null) {
			return;
		}
		
		try {
			if (fsLock.exists()) {
                String msg = Messages.getServerString("TdbDatasetProvider.abnormalShutdown"); //$NON-NLS-1$
				_log.error(MessageFormat.format(msg, fDirectory));
				writeStartupMetric(new StartupMetric("warnings", System.currentTimeMillis())); //$NON-NLS-1$
			}
			
			fsLock.lock();
		} catch (Exception e) {
			try {fsLock.unlock(false);} catch (Exception e2) {}
            throw new DatasetStateException(MessageFormat.format(Messages.getServerString("TdbDatasetProvider.lockFailure"), fDirectory), e); //$NON-NLS-1$
		}
		
		if (fsLock.isExclusive() == false) {
			try {fsLock.unlock(false);} catch (Exception e) {}
            throw new DatasetStateException(MessageFormat.format(Messages.getServerString("TdbDatasetProvider.invalidLock"), fDirectory)); //$NON-NLS-1$
		}
		if (_log.isDebugEnabled()) {
			_log.debug(MessageFormat.format("Acquired LQE Dataset Lock [location={0}]", fDirectory)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Unlocks with true, then treats a lock still reported as held as an invalid state; both
	 * failures surface as dataset state errors from close.
	 */
	private void unlockTdbLocation() throws DatasetProviderException {
		LockFile fsLock = getLocationLock();
		if (fsLock == null) {
			return;
		}
		
		try {
			fsLock.unlock(true);
		} catch (Exception e) {
			throw new DatasetStateException(MessageFormat.format(Messages.getServerString("TdbDatasetProvider.lockFailure"), fDirectory), e); //$NON-NLS-1$
		}
		
		if (fsLock.isLocked()) {
            throw new DatasetStateException(MessageFormat.format(Messages.getServerString("TdbDatasetProvider.invalidLock"), fDirectory)); //$NON-NLS-1$
		}
		
		if (_log.isDebugEnabled()) {
			_log.debug(MessageFormat.format("Released LQE Dataset Lock [location={0}]", fDirectory)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Only the Lucene index has anything to invalidate; without a text index this is a no-op.
	 */
	@Override
	public void invalidate() throws DatasetProviderException {
		if (fLuceneEnabled) {
			getLuceneIndexBuilder().invalidate();
		}
	}
	
	/**
	 * Sum in bytes of the TDB directory and, when enabled, the Lucene directory, read from disk
	 * without taking any lock.
	 */
	@Override
	public long sizeOf() {
		long size = FileUtils.sizeOfDirectory(new File(fDirectory));
		if (fLuceneEnabled) {
			size += FileUtils.sizeOfDirectory(new File(fLuceneLocation));
		}
		return size;
	}
	
	@Override
	public String getProviderName() {
		return _dataPartitionConfig.getName();
	}
	
	/**
	 * Runs under a read-only operation, which shares the write lock, so no batch of graph changes
	 * can run during the copy while ordinary queries still can. The TDB files go to
	 * destination/indexTdb without the lock file, and Lucene files to destination/textIndex
	 * without its write.lock, so the copy can be opened on its own. On failure the indexTdb copy
	 * is emptied before the error is rethrown.
	 */
	@Override
	public void backup(File destination) throws DatasetProviderException {
		if (destination == null) {
			throw new IllegalArgumentException("Invalid arguments for copy operation");
		}
		
		File srcDir = new File(fDirectory);
		File destDir = new File(destination, "indexTdb"); //$NON-NLS-1$
		
		beginReadOnlyOp();
		try {
			if (_log.isDebugEnabled()) {
				_log.debug(MessageFormat.format("Copying TDB [location={0} destination={1}]", fDirectory,destDir.getAbsolutePath())); //$NON-NLS-1$
			}
			FileUtils.copyDirectory(srcDir, destDir);
			if (_log.isDebugEnabled()) {
				_log.debug(MessageFormat.format("Copied TDB [location={0} destination={1}]", fDirectory,destDir.getAbsolutePath())); //$NON-NLS-1$
			}
			FileUtils.deleteQuietly(new File(destDir, LOCK_FILE_NAME));
			
			if (fLuceneEnabled) {
				File luceneSrcDir = new File(fLuceneLocation);
                File luceneDestDir = new File(destination, "textIndex"); //$NON-NLS-1$
				
				if (_log.isDebugEnabled()) {
					_log.debug(MessageFormat.format("Copying Lucene [location={0} destination={1}]", fLuceneLocation,luceneDestDir.getAbsolutePath())); //$NON-NLS-1$
				}
				FileUtils.copyDirectory(luceneSrcDir, luceneDestDir);
				if (_log.isDebugEnabled()) {
					_log.debug(MessageFormat.format("Copied Lucene [location={0} destination={1}]", fLuceneLocation,luceneDestDir.getAbsolutePath())); //$NON-NLS-1$
				}
				FileUtils.deleteQuietly(new File(luceneDestDir, "write.lock")); //$NON-NLS-1$
			}
		} catch (Exception e) {
			try {
				FileUtils.cleanDirectory(destDir);
			} catch (IOException e1) {
				_log.warn(MessageFormat.format(Messages.getServerString("TdbDatasetProvider.failedCleaningDestination"), destDir), e1); //$NON-NLS-1$
			}
			throw new DatasetProviderException(e);
		} finally {
			endReadOnlyOp();
		}
	}

	/**
	 * Each exchange is wired to this partition's name, query config, metrics, cache, resource
	 * group stores and running-query registry.
	 */
	@Override
	public QueryExchange createQueryExchange() {
		return new QueryExchange(fName, fQueryConfig, fMetrics, fErrorIdProvider, _queryResultCache, _rgProvider, _rgpStore, _userGroupStore, runningQueriesProvider);
	}
	

	@Override
	public void execute(QueryExchange exchange) throws DatasetProviderException {
		_execute(exchange);
	}
	
	protected QueryExchange createQueryExchange(String sparql, Principal user, Set<String> groups, boolean isFTS) {
		QueryExchange exchange = createQueryExchange();
		exchange.setQueryString(sparql);
		exchange.setUser(user);
		exchange.setUserGroupIds(groups);
		exchange.setFTS(isFTS);
		return exchange;
	}
	
	/**
	 * Builds the execution the way the ARQ factory does: result variables are fixed, a null
	 * context falls back to the global ARQ context, and the engine factory registry picks an
	 * engine for this query and dataset graph. The result also records the user and the creating
	 * thread. No matching engine is an IllegalStateException.
	 */
	protected static QueryExecutionTdb createQueryExecution(Principal user, Query query, Dataset dataset, Context context) {
		query.setResultVars();
		if ( context == null )
		    context = ARQ.getContext() ;
		
		DatasetGraph dsg = null ;
		if ( dataset != null )
		    dsg = dataset.asDatasetGraph() ;
		
		QueryEngineFactory f = QueryEngineRegistry.get().find(query, dsg, context);
		if ( f == null )
		    throw new IllegalStateException("Failed to find a QueryEngineFactory for query: "+query);
		
		return new QueryExecutionTdb(user, Thread.currentThread(), query, dataset, context, f) ;
	}

	/**
	 * The exchange is returned only when execute succeeds; on a runtime or provider exception it
	 * is closed here before the exception is rethrown, so the caller never receives a failed
	 * exchange.
	 */
	@Override
	public QueryExchange runQuery(String sparql, Principal user,
			Set<String> userGroupIds) throws DatasetProviderException {
		final QueryExchange exchange = createQueryExchange(sparql, user, userGroupIds, false);
		try {
			execute(exchange);
		} catch (RuntimeException e) {
			// Automatically close on error
			exchange.close();
			throw e;
		} catch(DatasetProviderException e) {
			exchange.close();
			throw e;
		}
		
		return exchange;
	}
	
	/**
	 * Same as the group-aware variant but with no user groups and a per-call timeout, in seconds,
	 * that replaces the configured SPARQL timeout.
	 */
	@Override
	public QueryExchange runQuery(String sparql, Principal user, long timeout) throws DatasetProviderException {
		final QueryExchange exchange = createQueryExchange(sparql, user, null, false);
		exchange.setTimeoutOverride(timeout);
		try {
			execute(exchange);
		} catch (RuntimeException e) {
			// Automatically close on error
			exchange.close();
			throw e;
		} catch(DatasetProviderException e) {
			exchange.close();
			throw e;
		}
		
		return exchange;
	}

	/**
	 * Marks the exchange as full-text search, which makes _execute install the Lucene property
	 * functions when a text index exists.
	 */
	@Override
	public QueryExchange runFTS(String sparql, Principal user, Set<String> userGroupIds) throws DatasetProviderException {
		final QueryExchange exchange = createQueryExchange(sparql, user, userGroupIds, true);
		try {
			execute(exchange);
		} catch (RuntimeException e) {
			// Automatically close on error
			exchange.close();
			throw e;
		} catch(DatasetProviderException e) {
			exchange.close();
			throw e;
		}
		
		return exchange;
	}
	
	/**
	 * Runs one query from cache check to result. Internal queries, meaning no user or the internal
	 * user's name, bypass the cache, load rejection and running-query bookkeeping. A valid cache
	 * hit returns before any transaction is opened. Otherwise a read operation is begun and stays
	 * open past this method: the execution wrapper's close ends it, so a streamed result can still
	 * be read from TDB. Every failure is recorded on the exchange before being rethrown.
	 */
	private QueryExchange _execute(QueryExchange exchange) throws DatasetProviderException {
		if (exchange == null) {
			throw new IllegalArgumentException("exchange must not be null");
		}
		
		if (_log.isDebugEnabled()) {
			_log.debug(MessageFormat.format("Executing Query: user={0} fts={1} sparql={2}",
					(exchange.getUser() == null) ? "null" : exchange.getUser().getName(), exchange.isFTS(), exchange.getQueryString())); //$NON-NLS-1$
		}

		try {
	        final boolean isInternal = (exchange.getUser() == null || DatasetConstants.INTERNAL_USER.getName().equals(exchange.getUser().getName()));
			
            LoadLevel load = (_loadProvider != null) ? _loadProvider.getLoad() : LoadLevel.UNKNOWN;
            exchange.setLoad(load);
            IQueryResultCacheEntry queryResultCacheEntry =  null;
            // Keys of the permitted resource groups are part of the cache key, so users with
            // different group access never share cached results.
            Set<String> prg = exchange.getPermittedResourceGroups(_discoveredGroups).keySet();
            boolean queryCaching = _queryResultCache != null && fQueryConfig.get(IQueryConfig.LQE_QUERY_RESULT_CACHING_ENABLED);
			if (!isInternal && queryCaching && exchange.useResultCache()) {
					queryResultCacheEntry = _queryResultCache.getCachedQueryResult(exchange.getQueryString(), prg, exchange.isFTS(), exchange.getGlobalConfigScope(), false);
					// An expired entry is deleted from the cache as well as ignored, so the next
					// run stores a fresh one.
					if(isExpired(queryResultCacheEntry, load, isInternal)){
						_queryResultCache.deleteCachedQueryResult(exchange.getQueryString(), prg, exchange.isFTS(), exchange.getGlobalConfigScope());
						queryResultCacheEntry = null;
					}
					
			}

			// if query result is found, then just return.
			if (isValidEntry(queryResultCacheEntry, exchange)) {
				exchange.setCachedResult(queryResultCacheEntry);
				return exchange;
			}
			// Throw error if system under load and not queued requests
			if (!isInternal && fQueryConfig.get(IQueryConfig.LQE_QUERY_LOAD_ENABLED) && load.equals(LoadLevel.HIGH)) {
                throw new QueryProviderException(Messages.getServerString("TdbDatasetProvider.highLoad")); //$NON-NLS-1$
            }
			
			long elapsed = 0,
					concurrentQueries = 0,
					maxConcurrentQueries = 0;

			// QUERY_WAIT measures how long beginReadOp waits for the shared lock and a read
			// transaction; the counter update happens inside that window.
			fReadStatManager.startStat(RunningStatType.QUERY_WAIT);
			beginReadOp();
			synchronized (_concurrentQueriesLock) {
				concurrentQueries = ++_concurrentQueries;
				maxConcurrentQueries = _maxConcurrentQueries = Math.max(_maxConcurrentQueries, concurrentQueries);
			}
			
			elapsed = fReadStatManager.stopStat(RunningStatType.QUERY_WAIT);
			
			if (_log.isTraceEnabled()) {
				_log.trace("Had to wait " + elapsed + " ms to begin TDB query."); //$NON-NLS-1$
			}
			
            // Timeouts are in seconds and -1 means none; an override on the exchange wins over the
            // configured value.
            final long timeout = (exchange.getTimeoutOverride() == null) ? fQueryConfig.get(IQueryConfig.LQE_SPARQL_QUERY_TIMEOUT) : exchange.getTimeoutOverride();
            exchange.setThreadId(Thread.currentThread().getId());
			if (!isInternal) {
				RunningQueryStatus status = exchange.setRunningMetrics(concurrentQueries, maxConcurrentQueries, timeout, prg, false);
				// Another identical query is already running. If caching applies and tracing is
				// off, this call waits for that run and returns its cached result, or is rejected
				// when none was stored; either way the read operation is ended here because no
				// execution wrapper will exist to end it.
				if (status != null && status.isAlreadyRunning()) {
					if(!exchange.shouldTraceConfigs() && timeout != -1 && exchange.useResultCache() && queryCaching){
						exchange.blockIfRunning(status.getKey());
		    			queryResultCacheEntry = _queryResultCache.getCachedQueryResult(exchange.getQueryString(), prg,exchange.isFTS(), exchange.getGlobalConfigScope(), false);
		    			if(queryResultCacheEntry != null){
		    				exchange.setCachedResult(queryResultCacheEntry);
		    				endReadOp();
							return exchange;
		    			} else{
		    				endReadOp();
		    				throw new QueryRejectedException();
		    			}
					} else {
						exchange.setRunningMetrics(concurrentQueries, maxConcurrentQueries, timeout, prg, true);
					}
				}
			}
    		
    			// QUERY_TIME starts here and is stopped by the wrapper's close, so it covers both
    			// execution and the caller's reading of the result.
    			fReadStatManager.startStat(RunningStatType.QUERY_TIME);
				Dataset ds = getThreadDataset();
				Query query = null;
				QueryExecutionWrapper qexec = null;
				
    			try {
    				query = exchange.getQuery();
    				// The anonymous close undoes, in order, the quad filter metrics, the engine
    				// close, the concurrent counter and read operation, and the timing stat, each
    				// in its own try so one failure cannot skip the later releases.
    				qexec = new QueryExecutionWrapper(createQueryExecution(exchange.getUser(), query, ds, null)) {
                        @Override
                        public void close() {
                        	try {
                        		exchange.setQuadFilterMetrics(_quadFilterFactory.getMetrics(exchange.getQuadFilter()));
                        	} catch(Exception e) {
                        		_log.warn(e);
                    		}
                        	
							try {
								super.close();
							} catch(Exception e) {
								_log.warn(e);
							}
							
							try {
								synchronized (_concurrentQueriesLock) {
									--_concurrentQueries;
								}
								endReadOp();
							} catch(Exception e) {
								_log.warn(e);
							}
							
							try {
								long elapsed = fReadStatManager.stopStat(RunningStatType.QUERY_TIME);
								if (_log.isTraceEnabled()) {
									_log.trace("Took " + elapsed + " ms to execute TDB query."); //$NON-NLS-1$
								}
								fReadStatManager.commitUpdates();
							} catch(Exception e) {
								_log.debug(e);
							}
						}
                        
                        // The timeout is stored on the exchange as well as applied to the engine,
                        // so the exchange can report it.
                        @Override
                        public void setTimeout(long timeout) {
                        	exchange.setTimeout(timeout);
                        	super.setTimeout(timeout);
                        }
                    };
                    
                    exchange.setQueryExcecution(qexec);
				} catch (Exception e){
					try {
    					synchronized (_concurrentQueriesLock) {
    						--_concurrentQueries;
    					}
    					endReadOp();
					} catch(Exception e2) {
						_log.warn(e2);
					}
					
					try {
						elapsed = fReadStatManager.stopStat(RunningStatType.QUERY_TIME);
						if (_log.isTraceEnabled()) {
							_log.trace("Execution of TDB query failed with exception in " + elapsed + " ms."); //$NON-NLS-1$
						}
						fReadStatManager.commitUpdates();
					} catch(Exception e2) {
						_log.debug(e2);
					}

					throw e;
				}
    			
				// Converts seconds to milliseconds, for example 120 becomes 120000; -1 leaves the
				// engine without a timeout.
				if (timeout != -1L) {
					final long timeoutMs = timeout*1000L;
					qexec.setTimeout(timeoutMs);
				}
				
				// The query context carries the user, HTTP factories and metric URIs that the
				// federated service helpers read later, and turns on the union default graph so an
				// unnamed pattern sees all named graphs.
				Context qcontext = qexec.getContext();
	            ServiceUtil.initFederatedQueryFlag(qcontext);
	            ServiceUtil.setUserPrincipal(qcontext, exchange.getUser());
				ServiceUtil.setHttpContextFactory(qcontext, _sparqlHttpContextFactory);
				ServiceUtil.setHttpClientProvider(qcontext, _sparqlHttpClientProvider);
				ServiceUtil.setMetricUri(qcontext, exchange.getMetricUri());
				ServiceUtil.setMetricDateUri(qcontext, exchange.getMetricDateUri());
				ServiceUtil.setMetricConfigUri(qcontext, exchange.getGlobalConfigScope());
               	qcontext.set(TDB.symUnionDefaultGraph, true);
               	// Full-text queries get the Lucene property function registry and a query-mode
               	// analyzer; every other query gets the default registry, which may hold the remote
               	// selections function.
               	if (fLuceneEnabled && exchange.isFTS()) {
               		PropertyFunctionRegistry.set(qcontext, fFtsPFunctionRegistry);
               		
               		QueryContext.init(
                			qcontext, 
                			fQueryConfig, 
                			fLuceneLocation, 
                			new LQEAnalyzer(LQEAnalyzer.Mode.QUERY, _locale, _expandUmlaut)
                	);
               	} else {
               		PropertyFunctionRegistry.set(qcontext, fDefaultPFunctionRegistry);
               	}

                final Principal user = exchange.getUser();
               	// The node table is placed in the context because the quad filter works on node
               	// ids; installing it under the TDB tuple filter symbol makes TDB drop disallowed
               	// quads before the query sees them. The filter receives the node-to-group and
               	// node-to-configuration maps built by open and by writes.
               	if (_quadFilterFactory != null) {
               		qcontext.set(
                    	DatasetConstants.symNodeTable, 
                        TDBInternal.getDatasetGraphTDB(ds).getQuadTable().getNodeTupleTable().getNodeTable()
               		);
               	
	            	Filter<Tuple<NodeId>> quadFilter = _quadFilterFactory.createQuadFilter(
	               			fQueryConfig, fHttpContextFactoryMap, ds, user, exchange, _discoveredGroups, _nodeRGs, 
	               						getConfigurationDataProvider() == null ? null : getConfigurationDataProvider(),
	               									!exchange.includeInternalProperties() && _filterInternalProperties, _nodeGCs);
	               	if (quadFilter != null) {
	               		qcontext.set(SystemTDB.symTupleFilter, quadFilter);
	               		
	               		exchange.setQuadFilter(quadFilter);
	               	}
               	}
               	
				// The thread id is passed to the query iterator hook both before execution and in
				// the finally block, whatever the outcome.
				final long threadId = Thread.currentThread().getId();
				try {
					QueryIteratorBase.lqeResumeThread(threadId);
					
	        		if (query.isSelectType()) {
	        			Object o = qexec.execSelect();
	        			// The select result is made rewindable when caching is on or streaming is
	        			// off, so it can be read again after the first pass; otherwise it streams
	        			// from the open TDB transaction.
	        			if (fQueryConfig.get(IQueryConfig.LQE_QUERY_RESULT_CACHING_ENABLED) || !fQueryConfig.get(IQueryConfig.LQE_SPARQL_STREAM_RESULTS)) {
		        			o = ResultSetFactory.makeRewindable((ResultSet) o);
	        			}
	        			exchange.setResult((ResultSet)o);
	        		} else if (query.isAskType()) {
	        			exchange.setResult(qexec.execAsk());
	        		} else if (query.isConstructType()) {
	        			Model resultModel = ModelUtil.createDefaultModel();
	        			qexec.execConstruct(resultModel);
	        			exchange.setResult(resultModel);
	        		} else if (query.isDescribeType()) {
	        			Model resultModel = ModelUtil.createDefaultModel();
	        			qexec.execDescribe(resultModel);
	        			exchange.setResult(resultModel);
	        		}
				} catch(AuthorizationRequiredException e) {
					throw e;
				} catch (Exception e) {
					throw new QueryProviderException(e);
				} finally {
					QueryIteratorBase.lqeResumeThread(threadId);
				}

			return exchange;
				
		} catch(AuthorizationRequiredException e) {
			exchange.setError(e);
			throw e;
		} catch(DatasetProviderException e) {
			exchange.setError(e);
			throw e;
		} catch (Exception e) {
			exchange.setError(e);
			throw new QueryProviderException(e);
		}
	}
	
		/**
		 * A cached run counts as fast when its recorded end minus start time in ms is below the
		 * configured fast-query limit.
		 */
		private boolean isFastQuery(
				IQueryResultCacheEntry queryResultCacheEntry) {
			final long exeTime = queryResultCacheEntry.getEndTime().getTime()
	                - queryResultCacheEntry.getStartTime().getTime();
			if (exeTime < fQueryConfig
					.get(IQueryConfig.LQE_FAST_QUERY_LIMIT)) {
				return true;
			}
			return false;
		}

		/**
		 * Null entries are never expired. For non-internal queries with load checks on, high load
		 * keeps every entry and medium load keeps slow ones, so only fast queries are re-run.
		 * Otherwise an entry expires once now passes its end time plus the configured seconds;
		 * with 300 seconds, a run ending at T expires after T + 300000 ms.
		 */
		private boolean isExpired(IQueryResultCacheEntry queryResultCacheEntry, LoadLevel load, boolean isInternal) {
			if(queryResultCacheEntry == null)
				return false;
			if(!isInternal && fQueryConfig.get(IQueryConfig.LQE_QUERY_LOAD_ENABLED)){
				if(load.equals(LoadLevel.HIGH))
					return false; //never expires if system under load
            	if(load.equals(LoadLevel.MEDIUM)) //only fast queries expire if system under medium load.
                	if(!isFastQuery(queryResultCacheEntry))
                		return false;
			}
			
			final Timestamp now = new Timestamp(System.currentTimeMillis());
            Timestamp expiration = new Timestamp(queryResultCacheEntry.getEndTime().getTime()
            										+ TimeUnit.SECONDS.toMillis(fQueryConfig.get(IQueryConfig.LQE_QUERY_RESULT_CACHE_EXPIRATION_SECONDS)));
			 return now.after(expiration);
		}

		/**
		 * An entry stored without tracing counts cannot serve a request that needs configuration
		 * tracing, whether asked by the exchange or by config.
		 */
		private boolean isValidEntry(
				IQueryResultCacheEntry queryResultCacheEntry, QueryExchange exchange) {
			if (queryResultCacheEntry == null) {
				return false;
			}
			
            if (!queryResultCacheEntry.containsTracingCounts() && (exchange.shouldTraceConfigs() || fQueryConfig.get(IQueryConfig.LQE_QUERY_TRACE_CONFIGS))) {
                return false;
            }
			
			return true;
		}

		/**
		 * Wraps the lookup in its own read operation, so it must not be called from a thread that
		 * already holds one; setThreadDataset would refuse the second dataset.
		 */
		@Override
		public boolean containsNamedModel(String name)
				throws DatasetProviderException {
			if (name == null) {
				throw new IllegalArgumentException("name must not be null");
			}
			
			beginReadOp();
			try {
				final DatasetGraph dsg = getThreadDatasetGraph();
				return dsg.containsGraph(asUriNode(name));
			}
			finally {
				endReadOp();
			}
		}
		
		/**
		 * The graph is copied into a new model before the read transaction ends, so the caller can
		 * use the result after endReadOp; a null graph gives null.
		 */
		@Override
		public Model getNamedModel(String name) throws DatasetProviderException {
			if (name == null) {
				throw new IllegalArgumentException("name must not be null");
			}
			
			beginReadOp();
			try {
				final DatasetGraph dsg = getThreadDatasetGraph();

				final Graph g = dsg.getGraph(asUriNode(name));
				return asModel(g);
			}
			finally {
				endReadOp();
			}
		}
		
		@Override
		public void updateNamedModels(List<ITrsNamedModel> modelUpdates) throws DatasetProviderException {
			updateNamedModels(modelUpdates, null);
		}
		
		
		
		/**
		 * Debug tracer for one change. Nothing is logged unless the Selections logger has debug
		 * on, even for lines that go to the main logger. Patches log their etags and patch line to
		 * both loggers; other changes log to the main logger unless the resource name contains
		 * selection, in which case only the Selections logger gets them.
		 */
		private static void dump (final ITrsNamedModel modelUpdate, final boolean containsGraph, final String partition, 
				final String indexedEtag, final Model indexedModel, final boolean etagCompare) {
			if (Selections.log.isDebugEnabled() == false)
	            return;

	        if (modelUpdate.isPatch()) {
				final String message = MessageFormat.format("TdbDatasetProvider[{5}] processing patch. Resource: {0} beforeEtag: {1} afterEtag: {2} createFrom: {9} foundInTdb: {4} patchline: {3} updateByEtagCompare: {8} indexedEtag: {6} indexedModelFound: {7}", 
	            		modelUpdate.getName(), modelUpdate.getBeforeEtag(), modelUpdate.getAfterEtag(), modelUpdate.getPatchString(), containsGraph, partition, indexedEtag, (indexedModel != null), etagCompare, modelUpdate.getCreatedFrom());
	            Selections.log.debug(message);
	            _log.debug(message);
	        } else {
	        	if(!modelUpdate.getName().toLowerCase().contains("selection")) //$NON-NLS-1$
	        	{
	        		_log.debug(MessageFormat.format("TdbDatasetProvider[{0}] processing change event. Resource: {1} foundInTdb: {2} updateByEtagCompare: {3} indexedEtag: {4} indexedModelFound: {5}", 
	            		partition, modelUpdate.getName(), containsGraph, etagCompare, indexedEtag, (indexedModel != null)));
	        		return;
	        	}
	        	
	        	Selections.log.debug(MessageFormat.format("TdbDatasetProvider processing change event. Resource: {0} foundInTdb: {1}, updateByEtagCompare: {4} indexedEtag: {2} indexedModelFound: {3}", 
	            		modelUpdate.getName(), containsGraph, indexedEtag, (indexedModel != null), etagCompare));
	        }
	    }
		
		
		/**
		 * Logs only for resource names containing selection, ignoring case, and only to the
		 * Selections logger.
		 */
		private static void debug(final String message, final String resource) {
			if (Selections.log.isDebugEnabled() == false)
	            return;
	        
	        if(!resource.toLowerCase().contains("selection")) //$NON-NLS-1$
	        	return;
	        	
	        Selections.log.debug(message);
		}
		
		private static void patched(final ITrsNamedModel modelUpdate, final String resourceETag) {
			if(Selections.log.isDebugEnabled() == false)
				return;
			
			Selections.log.debug(MessageFormat.format("TdbDatasetProvider patched resource: {0} Etag updated from {1} to {2}", 
					modelUpdate.getName(), resourceETag, modelUpdate.getAfterEtag()));
		}
		
		private static void recovered(final ITrsNamedModel modelUpdate, final String resourceETag) {
			if(Selections.log.isDebugEnabled() == false)
				return;
			
			Selections.log.debug(MessageFormat.format("TdbDatasetProvider mismatch. Ignored patch because up to date. Resource: {0} currentEtag: {1} beforeEtag: {2} afterEtag: {3}", 
					modelUpdate.getName(), resourceETag, modelUpdate.getBeforeEtag(), modelUpdate.getAfterEtag()));
		}
		
		private static void missing(final ITrsNamedModel modelUpdate) {
			if(Selections.log.isDebugEnabled() == false)
				return;
		
			Selections.log.debug(MessageFormat.format("TdbDatasetProvider mismatch. ETag not found. Resource: {0} beforeEtag: {1} afterEtag: {2}", 
					modelUpdate.getName(), modelUpdate.getBeforeEtag(), modelUpdate.getAfterEtag()));
		}
		
		private static void mismatch(final ITrsNamedModel modelUpdate, final String resourceETag) {
			if(Selections.log.isDebugEnabled() == false)
				return;
		
			Selections.log.debug(MessageFormat.format("TdbDatasetProvider mismatch. Resource: {0} currentEtag: {1} beforeEtag: {2} afterEtag: {3}", 
					modelUpdate.getName(), resourceETag, modelUpdate.getBeforeEtag(), modelUpdate.getAfterEtag()));
		}
		
		/**
		 * Applies a batch of changes in one write transaction. For each change it finds the etag
		 * currently indexed, applies a patch when its before-etag matches, deletes or replaces the
		 * graph, and records node-id updates and removals for the resource-group and configuration
		 * maps. The maps and listeners are updated only after the commit succeeds, so they never
		 * describe data that was rolled back; any failure aborts the whole batch. Counters go to
		 * the collector and the optional task metrics even when processing fails.
		 */
		@Override
	public void updateNamedModels(List<ITrsNamedModel> modelUpdates, TaskMetrics metrics) throws DatasetProviderException {
	        final List<NotificationEvent> notifications;
	        long deltaGraphs = 0, deltaUpdates = 0;
	        long graphAdds = 0;
	        long graphRemoves = 0;
	        long graphUpdates = 0;
	        long graphSkips = 0;
	        final String partitionName = _dataPartitionConfig.getName();
		
		if (modelUpdates == null) {
			throw new IllegalArgumentException("namedModels must not be null");
		}
		
		if (_log.isDebugEnabled()) {
			_log.debug("Updating named models for " + getProviderName() + ". count=" + modelUpdates.size());
		}

		beginWriteOp();
		try {
			final DatasetGraphTDB dsg = TDBInternal.getDatasetGraphTDB(getThreadDataset());
			final NodeTable nodeTable = dsg.getQuadTable().getNodeTupleTable().getNodeTable();

			final Map<NodeId, String> updatedNodeRGs = new HashMap<NodeId, String>(modelUpdates.size());
			final Set<NodeId> removedNodes = new HashSet<NodeId>();
			final Map<NodeId, String> updatedNodeGCs = new HashMap<NodeId, String>(modelUpdates.size());
			notifications = new ArrayList<NotificationEvent>(modelUpdates.size());

			fWriteStatManager.startStat(RunningStatType.GRAPH_PROCESSING);
			try {
				for (ITrsNamedModel modelUpdate : modelUpdates) {
					// update named model
					final Node g = asUriNode(modelUpdate.getName());
					
					boolean updatedNamedModel = false;
					boolean updatePatch = false;
					
					final boolean containsGraph = dsg.containsGraph(g);
					boolean unappliedPatch = false;
					
					// Validation changes are skipped in every partition except the one named
					// version.
					if (modelUpdate.isValidate() && !partitionName.equals("version")) {
						++graphSkips;
						continue;
					}

					Model indexedModel = null;
					String indexedEtag = null;
					
					
					// The etag is read from the existing graph unless it is being deleted; for a
					// replace patch whose target graph is absent it is read from the graph it is
					// created from, so paths A and B both compare against indexedEtag.
					String uriOfGraphToLoad = null;
					if (containsGraph && !modelUpdate.isDelete()) {						
						uriOfGraphToLoad = g.getURI();
					} else if (!containsGraph && modelUpdate.isPatch() //related to block A and patches in blockC
							&& modelUpdate.isReplace() && modelUpdate.getCreatedFrom() != null) {
						uriOfGraphToLoad = modelUpdate.getCreatedFrom();
					}
					
					if (uriOfGraphToLoad != null && !modelUpdate.isValidate()) {			
						
						final Node uriNodeOfGraphToLoad = asUriNode(uriOfGraphToLoad);

						// Read the indexed etag either from the loaded graph or directly from the etag property
						if(!useEtagCompare){
							indexedModel = asModel(dsg.getGraph(uriNodeOfGraphToLoad));
							NodeIterator ni = indexedModel.listObjectsOfProperty(indexedModel.getResource(uriOfGraphToLoad), DatasetConstants.TRS_ETAG_PROPERTY);
							if (ni.hasNext()) {
								indexedEtag = ni.next().asLiteral().getValue().toString();
							}
							ni.close();
						}else{//just find etag from tdb
							final ExtendedIterator<Node> iterator = GraphUtil.listObjects(dsg.getGraph(uriNodeOfGraphToLoad), uriNodeOfGraphToLoad, DatasetConstants.TRS_ETAG_PROPERTY.asNode());
							if (iterator.hasNext()) {
								indexedEtag = iterator.next().getLiteral().toString();
								
							}
							iterator.close();
						}
					}
					
					dump(modelUpdate, containsGraph, _dataPartitionConfig.getName(), indexedEtag, indexedModel, useEtagCompare);
	
					// A. CHECK IF GRAPH IS IN THE TDB, FETCH BEFORE-ETAG VALUE, CHECK IF MATCHES, APPLY PATCH TO IT
					if (modelUpdate.isPatch() && containsGraph) {
						if(indexedEtag != null && indexedEtag.equals(modelUpdate.getBeforeEtag())){
							if (_log.isDebugEnabled()) {
								_log.debug("Path: modelUpdate.isPatch() && containsGraph");
								_log.debug("Patching named graph: " + g.getURI());
								_log.debug("Patch line" + modelUpdate.getPatchString());
								_log.debug(" Which Partition: " + _dataPartitionConfig.getName());
								_log.debug(" resourceETag: " + indexedEtag);
								_log.debug(" beforeETag: " + modelUpdate.getBeforeEtag());
								_log.debug(" afterETag: " + modelUpdate.getAfterEtag());
							}
							
							//retrieve the current graph
							Graph newG = null;
		                     
		                    // For a partition whose location contains shapeTdb, the current graph
		                    // is read from the default TDB location in a separate read transaction
		                    // and copied, and the etag quads in this partition are switched from
		                    // before to after.
		                    if(_dataPartitionConfig.getTdbLocation().contains("shapeTdb")){
		                     
			                    Dataset ds = TDBFactory.createDataset(_dataPartitionConfig.getDefaultTdbLocation());
		
		                        ds.begin(ReadWrite.READ);
		                        try {
		                        	DatasetGraphTDB defaultDsg = TDBInternal.getDatasetGraphTDB(ds);
		                        	Model m = ModelUtil.createDefaultModel().add(ModelFactory.createModelForGraph(defaultDsg.getGraph(g)));
		                        	newG = m.getGraph();
		                        	
		                        } catch (Exception e) {
		                            ds.abort();
		                            if (_log.isDebugEnabled()){
		                            	_log.debug("Error while getting the graph from the default index");
		                            }
		                            
		                            _log.error(e.getMessage(), e);
		                        } finally {
		                            ds.end();
		                        }
		                        
		                     //find and remove the existing etag quad
								Quad beforeEtagQuad = new Quad(g, g, DatasetConstants.TRS_ETAG_PROPERTY.asNode(), ResourceFactory.createPlainLiteral(modelUpdate.getBeforeEtag()).asNode());
								Quad afterEtagQuad = new Quad(g, g, DatasetConstants.TRS_ETAG_PROPERTY.asNode(), ResourceFactory.createPlainLiteral(modelUpdate.getAfterEtag()).asNode());
	
								dsg.delete(beforeEtagQuad);
								dsg.add(afterEtagQuad);
	
								
								
		                    }else{//other ldx pipelines
								newG = dsg.getGraph(g);
		                    }
						

							//apply the patch to the retrived graph
							RDFPatchUtils.updateGraph(modelUpdate.getPatchString(), newG, g);

							//double check the etag is updated in the model
							//if not, then update it
							newG.remove(g, DatasetConstants.TRS_ETAG_PROPERTY.asNode(), ResourceFactory.createPlainLiteral(modelUpdate.getBeforeEtag()).asNode());
							newG.add(new Triple(g, DatasetConstants.TRS_ETAG_PROPERTY.asNode(), ResourceFactory.createPlainLiteral(modelUpdate.getAfterEtag()).asNode()));
							
							//update the modelUpdate for future work
							modelUpdate.setModel(asModel(newG));
							patched(modelUpdate, indexedEtag);
						} else { 
							if(indexedEtag != null && indexedEtag.equals(modelUpdate.getAfterEtag())){
								recovered(modelUpdate, indexedEtag);
								notifications.add(GraphStoreProvider.NotificationEvent.forUnappliedPatch(modelUpdate, indexedEtag));
								unappliedPatch = true;
							}else{
								_log.debug("Path: modelUpdate.isPatch() && containsGraph");
								if(indexedEtag == null){
									missing(modelUpdate);
									notifications.add(GraphStoreProvider.NotificationEvent.forUnappliedPatch(modelUpdate, null));
									unappliedPatch = true;
									
								} else {
									mismatch(modelUpdate, indexedEtag);
									notifications.add(GraphStoreProvider.NotificationEvent.forUnappliedPatch(modelUpdate, indexedEtag));
									unappliedPatch = true;
								}
								
								_log.debug(" Which Partition: " + _dataPartitionConfig.getName());
							}
						}
					} // <-- end A if
	
					// Node ids of deleted graphs are dropped from any pending map updates in this
					// batch and queued for removal from the shared maps.
					if (modelUpdate.isDelete() && containsGraph) {
						if (_log.isDebugEnabled()) {
							_log.debug("Removing named graph: " + g.getURI());
							_log.debug(" Which Partition: " + _dataPartitionConfig.getName());
						}
						NodeId gNodeId = nodeTable.getNodeIdForNode(g);
						removedNodes.add(gNodeId);
						updatedNodeRGs.remove(gNodeId);
						updatedNodeGCs.remove(gNodeId);
						dsg.removeGraph(g);
						--deltaGraphs;
						++graphRemoves;
					}
	
					// B. check if the graph is new and it is a patch					
					if (modelUpdate.isPatch() && modelUpdate.isReplace() && !containsGraph) {
						ITrsNamedModel nmp = modelUpdate;
						final String fromUri = nmp.getCreatedFrom();
						if (fromUri != null) {
							final Node fromG = asUriNode(fromUri);
							if (dsg.containsGraph(fromG)) {
								if(indexedEtag != null && indexedEtag.equals(nmp.getBeforeEtag())){
									if (_log.isDebugEnabled()) {
										_log.debug("Path: dsg.containsGraph(fromG)");
										_log.debug("Patching named graph: " + g.getURI() + " from: " + fromG.getURI());
										_log.debug("Patch line" + nmp.getPatchString());
										_log.debug(" Which Partition: " + _dataPartitionConfig.getName());
										_log.debug(" resourceETag: " + indexedEtag);
										_log.debug(" beforeETag: " + nmp.getBeforeEtag());
										_log.debug(" afterETag: " + nmp.getAfterEtag());
									}
									final Graph newG = asModel(dsg.getGraph(fromG)).getGraph();
									
									RDFPatchUtils.updateGraph(nmp.getPatchString(), newG, fromG);
									nmp.setModel(asModel(newG));
									patched(nmp, indexedEtag);
								} else {
									if(indexedEtag != null && indexedEtag.equals(nmp.getAfterEtag())){
										recovered(nmp, indexedEtag);
										notifications.add(GraphStoreProvider.NotificationEvent.forUnappliedPatch(modelUpdate, indexedEtag));
										unappliedPatch = true;
									}else{

										_log.debug("Path: dsg.containsGraph(fromG)");
										if(indexedEtag == null){
											missing(nmp);
											notifications.add(GraphStoreProvider.NotificationEvent.forUnappliedPatch(modelUpdate, null));
											unappliedPatch = true;
										} else {
											mismatch(nmp, indexedEtag);
											notifications.add(GraphStoreProvider.NotificationEvent.forUnappliedPatch(modelUpdate, indexedEtag));
											unappliedPatch = true;
										}
										
										_log.debug(" Which Partition: " + _dataPartitionConfig.getName());
									}
								}
								
							} else if(nmp.hasModel()) { //C. The patch is in the incoming message, patch it and set the ModelUpdate
								
								final Graph newG = nmp.getModel().getGraph();
								final ExtendedIterator<Node> iterator = GraphUtil.listObjects(newG, fromG, DatasetConstants.TRS_ETAG_PROPERTY.asNode());
								Node resourceETag = null;
								if (iterator.hasNext()) {
									resourceETag = iterator.next();
								}
								iterator.close();
								if(resourceETag != null && resourceETag.getLiteral().toString().equals(nmp.getBeforeEtag())){
									if (_log.isDebugEnabled()) {
										_log.debug("The patch eTag was null or a mismatch");
										
										_log.debug("Path: nmp.hasModel()");
										_log.debug("Patching named graph: " + g.getURI() + " from fetched: " + fromG.getURI());
										
										_log.debug("Patch line" + nmp.getPatchString());
										_log.debug(" Which Partition: " + _dataPartitionConfig.getName());
										_log.debug(" resourceETag: " + resourceETag.getLiteral().toString());
										_log.debug(" beforeETag: " + nmp.getBeforeEtag());
										_log.debug(" afterETag: " + nmp.getAfterEtag());
									}

									newG.remove(fromG, DatasetConstants.TRS_ETAG_PROPERTY.asNode(), resourceETag);
									RDFPatchUtils.updateGraph(nmp.getPatchString(), newG, fromG);
									nmp.setModel(asModel(newG));
									patched(nmp, resourceETag.getLiteral().toString());
								} else {
									if(resourceETag != null && resourceETag.getLiteral().toString().equals(nmp.getAfterEtag())){
										recovered(nmp, resourceETag.getLiteral().toString());
										notifications.add(GraphStoreProvider.NotificationEvent.forUnappliedPatch(modelUpdate, resourceETag.getLiteral().toString()));
										unappliedPatch = true;
									}else{
										_log.debug("Path: nmp.hasModel()");
										_log.debug("Patching named graph: " + g.getURI() + " from fetched: " + fromG.getURI());
										if(resourceETag == null){
											missing(nmp);
											notifications.add(GraphStoreProvider.NotificationEvent.forUnappliedPatch(modelUpdate, null));
											unappliedPatch = true;
										} else {
											mismatch(nmp, resourceETag.getLiteral().toString());
											notifications.add(GraphStoreProvider.NotificationEvent.forUnappliedPatch(modelUpdate, resourceETag.getLiteral().toString()));
											unappliedPatch = true;
										}	
										_log.debug(" Which Partition: " + _dataPartitionConfig.getName());
									}
								}
							}
						} // <-- C fromURI Block
					} 
					
					NodeId gNodeId = null;
					Model modelToIndex = null;

					if (modelUpdate.hasModel()) {
						final String askFilter = _dataPartitionConfig.getAskFilter();
	                    if (_log.isDebugEnabled()) {
	                        _log.debug("Updating named graph: " + g.getURI());
	                        _log.debug(" in model: " + modelUpdate.getName());
	                        _log.debug(" askFilter: " + (askFilter == null));
	                        _log.debug(" Which Partition: " + _dataPartitionConfig.getName());
	                        _log.debug(" is _configDataProvider == null: " + (getConfigurationDataProvider() == null ? "is null" : "not null"));
	                        if( getConfigurationDataProvider() != null )
	                            _log.debug(" modelUpdate.isRdfType(DatasetConstants.TYPE_OSLC_CONFIG_SELECTIONS): " + modelUpdate.isRdfType("http://open-services.net/ns/config#Selections"));
	                        _log.debug(" is askFilter == null : " + (askFilter == null ? "is null" : "not null"));
	                        if( askFilter != null )
	                            _log.debug(" askFilter query : " + (QueryExecutionFactory.create(askFilter, modelUpdate.getModel()).execAsk() ? "true" : "false"));
	                    }
	                    
						// ConstructUtils decides what part of the change is indexed in this
						// partition; null means this partition keeps nothing of it.
						modelToIndex = ConstructUtils.getModelToIndex(modelUpdate, _dataPartitionConfig, _removeTempProperties); 
						
						if(modelToIndex != null)
						{
								//There is a model, but may still be able to do no more.
							final boolean modifiedInTdb;
							
							// A new graph is always written. For a stored graph the compare
							// helpers decide, and may update only the etag or version quad in
							// place; false means the graph is kept and the change is still counted
							// as an update.
							modifiedInTdb = !containsGraph || ((useEtagCompare) ? modifyGraphWithQuadsEtag(dsg, g, indexedEtag, modelToIndex, getProviderName(), modelUpdate.isValidate()) :
																modifyGraphWithQuadsCompare(dsg, g, indexedModel, modelToIndex, getProviderName(), modelUpdate.isValidate()));
							
							if(!modifiedInTdb)
							{
								++graphUpdates;
							}
							else
							{
								// Replacement is remove-then-add. For example, replacing a stored
								// graph with a replace change gives graphRemoves 1, graphAdds 1
								// and deltaGraphs -1 + 1 = 0, while a replace of a new graph gives
								// deltaGraphs +1.
								if (containsGraph) {
									gNodeId = nodeTable.getNodeIdForNode(g);
									removedNodes.add(gNodeId);
									updatedNodeRGs.remove(gNodeId);
									updatedNodeGCs.remove(gNodeId);
									dsg.removeGraph(g);
									--deltaGraphs;
									++graphRemoves;
								}

								// Set state id on graph
								modelToIndex.removeAll(null, DatasetConstants.LQE_GRAPHSTATEID_PROPERTY, null);
								modelToIndex.add(ResourceFactory.createResource(g.getURI()), DatasetConstants.LQE_GRAPHSTATEID_PROPERTY,
										ResourceFactory.createTypedLiteral(UUID.randomUUID().toString()));

								// Always put graph into TDB
								dsg.addGraph(g, modelToIndex.getGraph());
								++graphAdds;
								// Update RG map
								gNodeId = nodeTable.getAllocateNodeId(g);
								removedNodes.remove(gNodeId);
								updatedNodeRGs.put(gNodeId, getGraphRG(modelUpdate.getName(), modelToIndex));
								Map<NodeId, String> subjectRGs = getSubjectRGs(modelToIndex, nodeTable);
								if (!subjectRGs.isEmpty()) {
									updatedNodeRGs.putAll(subjectRGs);
								}
								removedNodes.removeAll(subjectRGs.keySet());
								String graphGc = getGraphGC(modelUpdate.getName(), modelToIndex);
								if (graphGc != null) {
									updatedNodeGCs.put(gNodeId, graphGc);
								}
								if (modelUpdate.isReplace()) {
									++deltaGraphs;
								}
								updatedNamedModel = true;
							}
						} else {
							final String uri = g.getURI();
							debug("TdbDatasetProvider not putting named graph in tdb: " + uri, uri);							
							++graphSkips;
						}
					} else {
						final String uri = g.getURI();
						debug("TdbDatasetProvider not putting named graph in tdb because there is no model: " + uri, uri);						
						++graphSkips;
					}
					
					if(_log.isDebugEnabled() && modelUpdate.isPatch() && modelUpdate.hasModel()){
						final ExtendedIterator<Node> iterator = GraphUtil.listObjects(dsg.getGraph(g), g, DatasetConstants.TRS_ETAG_PROPERTY.asNode());
						Node resourceETag = null;
						if (iterator.hasNext()) {
							resourceETag = iterator.next();
						}
						iterator.close();
						if (resourceETag != null) {
							_log.debug("The AfterEtag set is : " + resourceETag.getLiteral().toString());
						}
					}
					// After a replace patch the stored graph is left with exactly one etag, the
					// after-etag: every existing etag quad on the graph subject is deleted first.
					if (modelUpdate.isPatch() // replace all etag properties with the after etag
							&& modelUpdate.isReplace()
							&& modelUpdate.hasModel() && dsg.containsGraph(g)) {
						Quad beforeEtagQuad = new Quad(g, g, DatasetConstants.TRS_ETAG_PROPERTY.asNode(), Node.ANY);
						dsg.delete(beforeEtagQuad);
						Quad afterEtagQuad = new Quad(g, g, DatasetConstants.TRS_ETAG_PROPERTY.asNode(), ResourceFactory.createPlainLiteral(modelUpdate.getAfterEtag()).asNode());
						dsg.add(afterEtagQuad);
					}
					
					if (updatedNamedModel) {
						if (_log.isDebugEnabled()) {
							_log.debug("Updating lucene index: " + g.getURI());
						}
						if (fLuceneEnabled) {
							getLuceneIndexBuilder().updateNamedModel(modelUpdate.getName(), modelToIndex);
						}
						++deltaUpdates;	
					}
					if (updatePatch) {
						if (_log.isDebugEnabled()) {
							_log.debug("Updating lucene index: " + g.getURI());
						}
						if (fLuceneEnabled) {
							getLuceneIndexBuilder().updatePatch(modelUpdate, g);
						}
						++deltaUpdates;	
					}
					// A change that produced an unapplied-patch notification does not also get an
					// applied one; every other change, including skips, gets one with the node id,
					// or null when no graph was written.
					if(!unappliedPatch){
						notifications.add(GraphStoreProvider.NotificationEvent.forAppliedChange(modelUpdate, gNodeId));
					}
				}
			} finally {
				long elapsed = fWriteStatManager.stopStat(RunningStatType.GRAPH_PROCESSING);
				if (_log.isTraceEnabled()) {
					_log.trace("Graph processing took " + elapsed + " ms.");
				}
				
				final MetricsCollector collector = _metricsCollector.get();
				if (collector != null) {
					collector.update(deltaGraphs, deltaUpdates);
				}
				
				if (metrics != null) {
					metrics.add(CounterName.GraphAdd, graphAdds);
					metrics.add(CounterName.GraphRemove, graphRemoves);
					metrics.add(CounterName.GraphUpdate, graphUpdates);
					metrics.add(CounterName.GraphSkip, graphSkips);
					metrics.add(CounterName.Artifact, modelUpdates.size());
				}
			} 
				
			if (_log.isDebugEnabled()) {
				_log.debug("Commiting named model update.");
			}
			
			// Write to dataset
			commitWriteOp();
			
			updateNodeRGs(updatedNodeRGs, removedNodes);
			updateNodeGCs(updatedNodeGCs, removedNodes);
			notifyListeners(notifications);
		} catch (DatasetProviderException e) {
			try {
				abortWriteOp();
			} catch (Exception e1) {
				_log.error(e1.getMessage(), e1);
			}
			throw e;
		} catch (Exception e) {
			try {
				abortWriteOp();
			} catch (Exception e1) {
				_log.error(e1.getMessage(), e1);
			}
			throw new DatasetProviderException(e);
		} finally {
			endWriteOp();
			
			try {
				fWriteStatManager.commitUpdates();
			} catch(Throwable t) {
				if (_log.isDebugEnabled()) {
					_log.debug(t);
				}
			} 
			
			if (_log.isDebugEnabled()) {
				_log.debug("Named model update complete.");
			}
		}
	}

	/**
	 * Partitions named shapes or history always have their graphs replaced, so the compare helpers
	 * return true for them without looking at etags or content.
	 */
	private boolean isAlwaysReplacingNamedGraphs() {
		final String name = getProviderName();
		if("shapes".equals(name)) {
			return true;
		}
		if("history".equals(name)) {
			return true;
		}
		return false;
	}

	
	/**
	 * Returns true when the graph must be rewritten. Validation only replaces the version quad and
	 * keeps the graph. A missing new or stored etag, or two different etags, forces a rewrite;
	 * equal etags keep the graph and only rewrite the etag quad from the new model.
	 */
	private boolean modifyGraphWithQuadsEtag(final DatasetGraphTDB dsg, final Node g, final String eTag, final Model modelToIndex, final String name, final boolean isValidate) {
		boolean modifyGraph = true;
		if(isAlwaysReplacingNamedGraphs()){
			return modifyGraph;
		}
		String graphUri = g.getURI();
		
		if (isValidate) {
			updateInternalQuad(dsg, g, DatasetConstants.LQE_VERSION_PROPERTY, modelToIndex);
			return !modifyGraph;
		}
		
		NodeIterator ni = modelToIndex.listObjectsOfProperty(modelToIndex.getResource(graphUri), DatasetConstants.TRS_ETAG_PROPERTY);
		String newEtag = null;
		if (ni.hasNext()) {
			newEtag = ni.next().asLiteral().getValue().toString();
		}
		ni.close();
		
		if(newEtag == null) {
			return modifyGraph;
		}
		
		if (eTag == null) {
			if (_log.isTraceEnabled()) {	
				_log.trace("Old Model Etag not found for graph: " + graphUri);
			}
			return modifyGraph;
		} else {
			final String currentEtag = eTag;
			if (currentEtag.equals(newEtag) == false) {
				if (_log.isTraceEnabled()) {
					_log.trace("Etags didn't match. (Old Model Etag " + currentEtag + " New Model Etag " + newEtag + ") for graph: " + graphUri);
				}
				return modifyGraph;
			} else {
				updateInternalQuad(dsg, g, DatasetConstants.TRS_ETAG_PROPERTY, modelToIndex);
				return !modifyGraph;
			}
		}
	}
	
	/**
	 * Returns true when the graph must be rewritten. Both models are copied so the originals stay
	 * untouched, then the etag, graph-state id and, outside the version partition, version stamp
	 * are removed from each before comparing. Different content means rewrite, except in the
	 * version partition, which keeps its graph and only updates the version quad. Same content
	 * keeps the graph and, if the etags differ, only the etag quad is replaced; for example stored
	 * etag a and new etag b over identical triples keeps the graph and stores b.
	 */
	private boolean modifyGraphWithQuadsCompare(final DatasetGraphTDB dsg, final Node g, final Model indexedModel, final Model newModel, final String name, final boolean isValidate) {
		boolean modifyGraph = true;
		if(isAlwaysReplacingNamedGraphs()){
			return modifyGraph;
		}
		final String graphUri = g.getURI();
		
		if (isValidate) {
			updateInternalQuad(dsg, g, DatasetConstants.LQE_VERSION_PROPERTY, newModel);
			return !modifyGraph;
		}
			
		if (indexedModel == null) {
			 return modifyGraph;
		}
		
		if (indexedModel.isEmpty()) {
			return modifyGraph;
		}
		
		Model modelToIndex = ModelUtil.createModelCopy(newModel);
		Model currentModel = ModelUtil.createModelCopy(indexedModel);
		
		Statement s;
		Resource currentRes = currentModel.getResource(graphUri);
		String currentEtag = "";
		// Only the first etag statement is read and removed; the empty-string default means a
		// missing etag compares equal only to another missing one.
		StmtIterator itr = currentModel.listStatements(currentRes, DatasetConstants.TRS_ETAG_PROPERTY, (RDFNode) null);
		if (itr.hasNext() == true) {
			s = itr.next();
			currentEtag = s.getObject().asLiteral().getValue().toString();
			currentModel.remove(s);
		}
		itr.close();

		Resource newRes = modelToIndex.getResource(graphUri);
		String newEtag = "";
		itr = modelToIndex.listStatements(newRes, DatasetConstants.TRS_ETAG_PROPERTY, (RDFNode) null);
		if (itr.hasNext() == true) {
			s = itr.next();
			newEtag = s.getObject().asLiteral().getValue().toString();
			modelToIndex.remove(s);
		}
		itr.close();

		//remove GraphStateID, since it isn't comparable between indexed and ELMS model
		itr = currentModel.listStatements(currentRes, DatasetConstants.LQE_GRAPHSTATEID_PROPERTY, (RDFNode) null);
		if (itr.hasNext() == true) {
			currentModel.remove(itr.next());
		}
		itr.close();
		
		itr = modelToIndex.listStatements(newRes, DatasetConstants.LQE_GRAPHSTATEID_PROPERTY, (RDFNode) null);
		if (itr.hasNext() == true) {
			modelToIndex.remove(itr.next());
		}
		itr.close();
		
		//remove versioning time stamps, since it isn't comparable between indexed and ELMS model
		if(!getProviderName().equals("version")){
			
					
			itr = currentModel.listStatements(currentRes, DatasetConstants.LQE_VERSION_PROPERTY, (RDFNode) null);
			if (itr.hasNext() == true) {
				currentModel.remove(itr.next());
			}
			
			itr = modelToIndex.listStatements(newRes, DatasetConstants.LQE_VERSION_PROPERTY, (RDFNode) null);
			if (itr.hasNext() == true) {
				modelToIndex.remove(itr.next());
			}
			
		}
		
		// Compare models
		//perform a model comparison which doesnt need to be isomorphic due to blank node labels
		if (currentModel.isIsomorphicWith(modelToIndex) == false && ModelUtil.normalize(currentModel).isIsomorphicWith(ModelUtil.normalize(modelToIndex)) == false) {
			
			//the version partition keeps its graph and only updates the version quad
			if(name.equals("version")){
				updateInternalQuad(dsg, g, DatasetConstants.LQE_VERSION_PROPERTY, newModel);
				return !modifyGraph;
			}
			
			return modifyGraph;
		}
		
		


		// if different etags
		if (currentEtag.equals(newEtag) == false) {
			updateInternalQuad(dsg, g, DatasetConstants.TRS_ETAG_PROPERTY, newModel);
		} 
		return !modifyGraph;
	}
	
	/**
	 * Deletes every quad with this predicate on the graph's own subject, then adds the first value
	 * the new model has for it; when the model has none, the property is simply removed.
	 */
	private void updateInternalQuad(DatasetGraphTDB dsg, Node g, Property pred, Model modelToIndex) {
		String graphUri = g.getURI();
		// find the new value of the property
		Resource newRes = modelToIndex.getResource(graphUri);
		Statement s = null;
		StmtIterator itr = modelToIndex.listStatements(newRes, pred, (RDFNode) null);
		if (itr.hasNext() == true) {
			s = itr.next();
		}
		itr.close();

		//delete ALL of the previous values
		Node predNode = pred.asNode();
		dsg.deleteAny(g, g, predNode, Node.ANY);
		if(s != null) {
			dsg.add(new Quad(g, g, predNode, s.getObject().asNode()));
		}
	}
	
	/**
	 * Opens its own read operation and returns the first etag literal of the graph's own subject,
	 * or null when none is stored.
	 */
	@Override
	public String getETag(String uri) throws DatasetProviderException{
		
		beginReadOp();
		String indexedEtag = null;
		try {
			final Node uriNodeOfGraphToLoad = asUriNode(uri);
			final DatasetGraphTDB dsg = TDBInternal.getDatasetGraphTDB(getThreadDataset());
			final ExtendedIterator<Node> iterator = GraphUtil.listObjects(dsg.getGraph(uriNodeOfGraphToLoad), uriNodeOfGraphToLoad, DatasetConstants.TRS_ETAG_PROPERTY.asNode());
			if (iterator.hasNext()) {
				indexedEtag  = iterator.next().getLiteral().toString();
			}
			
			iterator.close();
			return indexedEtag;
		} finally {
			endReadOp();
		}
	
	}
	
	/**
	 * True only when some rdf:type object in the graph is the Selections type and none is the
	 * UnboundSelections type; types that are not URIs are ignored.
	 */
	@Override
	public boolean isSelectionsArtifact(String uri) throws DatasetProviderException{
		final String UNBOUND = "http://open-services.net/ns/config#UnboundSelections";
		final String SELECTIONS = "http://open-services.net/ns/config#Selections";
		
		beginReadOp();
		try {
			final Node uriNodeOfGraphToLoad = asUriNode(uri);
			final DatasetGraphTDB dsg = TDBInternal.getDatasetGraphTDB(getThreadDataset());
			final Graph g = dsg.getGraph(uriNodeOfGraphToLoad);
			if(g == null)
				return false;
			
			//assume false
			boolean selectionsFound = false;
			boolean unboundFound = false;

			final ExtendedIterator<Triple> iterator = g.find(Node.ANY,ModelConstants.RDF_TYPE.asNode(), Node.ANY);
			while(iterator.hasNext()) {
				final Triple t = iterator.next();
				String type = t.getObject().isURI() ? t.getObject().getURI() : null;
				if(SELECTIONS.equals(type)){
					selectionsFound = true;
					continue;
				}
				if(UNBOUND.equals(type)){
					unboundFound = true;
				}
			}
			//selections found, unbounds not found
			return (selectionsFound && !unboundFound);
		} finally {
			endReadOp();
		}
	}

	/**
	 * Maps each subject carrying the subject access-context property to that property's URI value.
	 * getAllocateNodeId may add subject nodes to the node table, which is why this runs inside the
	 * write transaction. Literal values are skipped.
	 */
	private Map<NodeId, String> getSubjectRGs(Model model, NodeTable nodeTable) {
		Map<NodeId, String> subjectRGs = new HashMap<>();
		if (model.contains(null, DatasetConstants.LQE_SUBJECT_ACCESS_CONTEXT_PROPERTY)) {
			for (  StmtIterator stmtIter = model.listStatements((Resource) null, DatasetConstants.LQE_SUBJECT_ACCESS_CONTEXT_PROPERTY, (String) null); stmtIter.hasNext();) {
				Statement stmt = stmtIter.next();
				Resource subject = stmt.getSubject();
				RDFNode obj = stmt.getObject();
				Node subjectNode = null;
				if (subject.isAnon()) {
					subjectNode = asAnonNode(subject.getId());
				} else {
					subjectNode = asUriNode(subject.getURI());
				}
				if (obj.isResource()) {
					subjectRGs.put(nodeTable.getAllocateNodeId(subjectNode), obj.asResource().getURI());
				}
			}
			return subjectRGs;
		}
		return subjectRGs;
	}
		
	/**
	 * The access-context value wins over the tracked-resource-set provider; with neither, the
	 * graph belongs to the default index group.
	 */
	private String getGraphRG(String graphName, Model model) {
		if (graphName == null) {
			throw new IllegalArgumentException("graphName must not be null");
		}
		if (model == null) {
			throw new IllegalArgumentException("model must not be null");
		}
		
		final Resource graph = model.createResource(graphName);
		if (graph.hasProperty(PROPERTY_ACCESS_CONTEXT)) {
			return graph.getPropertyResourceValue(PROPERTY_ACCESS_CONTEXT).getURI();
		}
		if (graph.hasProperty(PROPERTY_TRS_PROVIDER)) {
			return graph.getPropertyResourceValue(PROPERTY_TRS_PROVIDER).getURI();
		}
		return RGConstants.DEFAULT_INDEX_GROUP_ID;
	}

	/**
	 * Returns the configuration URI of the graph's own subject, or null so the caller records no
	 * configuration for it.
	 */
	private String getGraphGC(String graphName, Model model) {
		if (graphName == null) {
			throw new IllegalArgumentException("graphName must not be null");
		}
		if (model == null) {
			throw new IllegalArgumentException("model must not be null");
		}
		
		final Resource graph = model.createResource(graphName);
		if (graph.hasProperty(PROPERTY_METRIC_CONFIGURATION)) {
			return graph.getPropertyResourceValue(PROPERTY_METRIC_CONFIGURATION).getURI();
		}
		return null;
	}
	
	/**
	 * Applies updates first, skipping entries already holding the same value, then removals; a
	 * node id in both sets ends up removed, which is why the write path clears re-added ids from
	 * the removal set.
	 */
	private void updateNodeRGs(Map<NodeId, String> updatedNodeRGs, Set<NodeId> removedNodes) {
		for (Map.Entry<NodeId, String> entry : updatedNodeRGs.entrySet()) {
			String currentRG = _nodeRGs.get(entry.getKey());
			if (currentRG != null && currentRG.equals(entry.getValue())) {
				continue;
			}
			_nodeRGs.put(entry.getKey(), entry.getValue());
			
			if (_log.isDebugEnabled()) {
				_log.debug(MessageFormat.format("Updated Graph RG nodeid={0} rg={1}", entry.getKey(), entry.getValue()));	
			}
		}
		for (NodeId removedGraph: removedNodes) {
			_nodeRGs.remove(removedGraph);
			if (_log.isDebugEnabled()) {
				_log.debug(MessageFormat.format("Removed Graph RG nodeid={0}", removedGraph));	
			}
		}
	}

	/**
	 * Same update-then-remove rule as updateNodeRGs, applied to the node-to-configuration map.
	 */
	private void updateNodeGCs(Map<NodeId, String> updatedNodeRGs, Set<NodeId> removedNodes) {
		for (Map.Entry<NodeId, String> entry : updatedNodeRGs.entrySet()) {
			String currentRG = _nodeGCs.get(entry.getKey());
			if (currentRG != null && currentRG.equals(entry.getValue())) {
				continue;
			}
			_nodeGCs.put(entry.getKey(), entry.getValue());
			
			if (_log.isDebugEnabled()) {
				_log.debug(MessageFormat.format("Updated Graph RG nodeid={0} rg={1}", entry.getKey(), entry.getValue()));	
			}
		}
		for (NodeId removedGraph: removedNodes) {
			_nodeGCs.remove(removedGraph);
			if (_log.isDebugEnabled()) {
				_log.debug(MessageFormat.format("Removed Graph RG nodeid={0}", removedGraph));	
			}
		}
	}
	
	/**
	 * Copies the graph's triples into a new default model, so the result no longer depends on the
	 * transaction that produced the graph.
	 */
	private Model asModel(Graph g) {
		if (g == null) return null;
		return ModelUtil.createDefaultModel().add(ModelFactory.createModelForGraph(g));
	}
	
	private Node asUriNode(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name must not be null");
		}
		return NodeFactory.createURI(name);
	}
	
	private Node asAnonNode(AnonId anonId) {
		return NodeFactory.createAnon(anonId);
	}
	
	//*************************************************************************
	//ITdbMetricsMXBean
	//*************************************************************************
	
	@Override
	public void resetDatasetMetrics() {
		fReadStatManager.clearStats();
		fWriteStatManager.clearStats();
	}
	
	/**
	 * The graph count comes from the collector, which may open a read operation if it has not been
	 * initialized yet. Lucene stats are -1 when no text index exists, and an empty transaction
	 * state is used before any snapshot was taken. The two query counters are read together under
	 * their lock.
	 */
	@Override
	public DatasetMetrics getDatasetMetrics() {
		final long graphCount = _metricsCollector.get().getGraphCount();
		final String version = getProviderVersion();
		final String mode = SystemTDB.fileMode().toString();
		final long fsSize = FileUtils.sizeOfDirectory(new File(fDirectory));

		final long queryCount = QueryExchange.getQueryCount();
		final long queryFailureCount = QueryExchange.getQueryFailureCount();
		
		final long queryWaitTimeAvg = (long) getQueryWaitStat().getMean();
		final long queryWaitTimeStdDev = (long) getQueryWaitStat().getStandardDeviation();

		final long queryTimeAvg = (long) getQueryStat().getMean();
		final long queryTimeStdDev = (long) getQueryStat().getStandardDeviation();

		final long readCount = getReadWaitStat().getSampleSize();
		
		final long readWaitTimeAvg = (long) getReadWaitStat().getMean();
		final long readWaitTimeStdDev = (long) getReadWaitStat().getStandardDeviation();

		final long readTimeAvg = (long) getReadStat().getMean();
		final long readTimeStdDev = (long) getReadStat().getStandardDeviation();

		final long writeCount = getWriteWaitStat().getSampleSize();
		
		final long writeWaitTimeAvg = (long) getWriteWaitStat().getMean();
		final long writeWaitTimeStdDev = (long) getWriteWaitStat().getStandardDeviation();

		final long writeTimeAvg = (long) getWriteStat().getMean();
		final long writeTimeStdDev = (long) getWriteStat().getStandardDeviation();
		
		final long graphProcessingTimeAvg = (long) getGraphStat().getMean();
		final long graphProcessingTimeStdDev = (long) getGraphStat().getStandardDeviation();
		
		final long tdbSyncTimeAvg = (long) getSyncStat().getMean();
		final long tdbSyncTimeStdDev = (long) getSyncStat().getStandardDeviation();
		
		final long luceneWriteTimeAvg = (getLuceneStat() == null) ? -1L : (long) getLuceneStat().getMean();
		final long luceneWriteTimeStdDev = (getLuceneStat() == null) ? -1L : (long) getLuceneStat().getStandardDeviation();
		
		final long concurrentQueries;
		final long maxConcurrentQueries;
		synchronized (_concurrentQueriesLock) {
			concurrentQueries = _concurrentQueries;
			maxConcurrentQueries = _maxConcurrentQueries;
		}
		
		String canonicalPath = fDirectory;
		try {
			canonicalPath = new File(fDirectory).getCanonicalPath();
		} catch (IOException e) {
			_log.error(e.getMessage(), e);
		}
		
		TdbTxnState txnState = _lastKnownTxnState.get();
		if (txnState == null) {
			txnState = new TdbTxnState();
		}
		
		return new DatasetMetrics(
				canonicalPath, 
				version, 
				graphCount, 
				fsSize, 
				queryCount,
				queryFailureCount,
				queryWaitTimeAvg,
				queryWaitTimeStdDev,
				queryTimeAvg,
				queryTimeStdDev,
				readCount,
				readWaitTimeAvg,
				readWaitTimeStdDev,
				readTimeAvg,
				readTimeStdDev,
				writeCount,
				writeWaitTimeAvg,
				writeWaitTimeStdDev,
				writeTimeAvg,
				writeTimeStdDev,
				graphProcessingTimeAvg,
				graphProcessingTimeStdDev,
				tdbSyncTimeAvg,
				tdbSyncTimeStdDev,
				luceneWriteTimeAvg,
				luceneWriteTimeStdDev,
				txnState.activeReaders,
				txnState.activeWriters,
				txnState.finishedReaders,
				txnState.committedWriters,
				txnState.abortedWriters,
				txnState.pendingWritebacks,
				txnState.suspensionPending,
				txnState.suspensionCompletions,
				txnState.suspensionTimeouts,
				txnState.suspensionErrors,
				txnState.heapSuspensions,
				txnState.stackSuspensions,
				concurrentQueries,
				maxConcurrentQueries,
				mode
		);
	}
	
	/**
	 * Reads the metrics and then clears the read and write statistics, so the next call reports
	 * only what happens afterwards.
	 */
	@Override
	public DatasetMetrics atomicGetAndResetMetrics() {
		DatasetMetrics metrics = getDatasetMetrics();
		resetDatasetMetrics();
		return metrics;
	}
	
	@Override
	public QueryLoadMetric getQueryLoadMetrics() {
		return queryLoadMetric.get();
	}
	
	@Override
	public QueryLoadSummaryMetric getLastQueryLoadSummary() {
		return lastQueryLoadSummary.get();
	}


	@Override
	public boolean isOpen() { return _isOpen.get(); }

	/**
	 * No dispatcher means metrics are dropped silently; graph update metrics are tagged with the
	 * partition name.
	 */
	private void writeGraphUpdateMetrics(GraphUpdateMetrics metric) {
		if (metric == null || fMetrics == null) return;
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("partition",  fName);
		final HealthMetric m = new HealthMetric(HealthMetricType.graphupdates, metric.toString(false), metric.getEndTime(), params);
		fMetrics.push(m);
	}
	
	private void writeStartupMetric(StartupMetric metric) {
		if (metric == null || fMetrics == null) return;
		final HealthMetric m = new HealthMetric(HealthMetricType.diagnostic, metric.toString(false), metric.getEndTime());
		fMetrics.push(m);
	}
	
	private void writeSuspensionMetric(SuspensionMetric metric) {
		if (metric == null || fMetrics == null) return;
		final HealthMetric m = new HealthMetric(HealthMetricType.suspension, metric.toString(false), metric.getTimeFinished());
		fMetrics.push(m);
	}
	
	/**
	 * Keeps a running graph count and update count for the partition. The first update after open
	 * takes the count from the graph count provider or, failing that, by counting graphs in TDB.
	 * Writes then adjust it by deltas rather than recounting. A metric is pushed only when
	 * something changed since the last push.
	 */
	protected final class MetricsCollector extends TimerTask {
		private volatile long graphCount = 0L;
		private volatile long updateCount = 0L;
		private volatile boolean writeMetric = true;
		private volatile boolean initialized = false;
		private volatile boolean finalized = false;
		
		public synchronized long getGraphCount() {
			return update();
		}
		
		@Override
		public void run() {
			update();
		}
		
		public synchronized void close() {
			try {
				update();
			} finally {
				finalized = true;
			}
		}
		
		/**
		 * Negative deltas are ignored while the count is zero, so an uninitialized count never
		 * goes below zero; for example count 0 with delta -2 stays 0, and count 5 with delta -2
		 * becomes 3. Positive update deltas mark the metric for the next push.
		 */
		public synchronized void update(long deltaGraphs, long deltaUpdates) {
			if ((deltaGraphs != 0L) && (graphCount != 0L || deltaGraphs >= 0L)) {
				graphCount += deltaGraphs;
				writeMetric = true;
			}
			if (deltaUpdates > 0L) {
				updateCount += deltaUpdates;
				writeMetric = true;
			}
		}
		
		/**
		 * Once closed or finalized, returns the last count without touching the store.
		 * Initialization uses the provider's stored count unless the lqe.recalcGraphCount property
		 * is true or the provider returns null or 0; a failure leaves initialized false so the
		 * next tick retries.
		 */
		protected synchronized long update() {
			if (finalized || !isOpen()) {
				return graphCount;
			}
		
			getTxnState();
			
			if (!initialized) {
				try {
					beginReadOp();
					final boolean recalcGraphCount = Boolean.valueOf(System.getProperty("lqe.recalcGraphCount", "false"));
					final Long latestGraphCount = (_graphCountProvider == null || recalcGraphCount) ? null : _graphCountProvider.getGraphCount(fName);
					graphCount = (latestGraphCount == null || latestGraphCount == 0L) ? getThreadDatasetGraph().size() : latestGraphCount;
					
					initialized = true;
					writeMetric = true;
					
					if (_log.isDebugEnabled()) {
						_log.debug("Initial graph count: " + graphCount);
					}
				} catch (Exception e) {
					// IGNORE, will try next update
					if (_log.isDebugEnabled()) {
						_log.debug("Error initializing graph count. Will retry.", e);
					}
				} finally {
					endReadOp();
					try {
						fReadStatManager.commitUpdates();
					} catch (Throwable t) {
						if (_log.isDebugEnabled()) {
							_log.debug(t);
						}
					} 
				}
			}
		
			if (writeMetric) {
				try {
					writeGraphUpdateMetrics(new GraphUpdateMetrics(System.currentTimeMillis(), updateCount, graphCount, QueryExchange.getQueryCount(), QueryExchange.getQueryFailureCount(), _lastKnownTxnState.get()));
					if (_log.isDebugEnabled()) {
						_log.debug(MessageFormat.format("Graph Updates={0} Count={1}",updateCount, graphCount)); //$NON-NLS-1$
					}
				} catch (Exception e) {
					// IGNORE
					if (_log.isDebugEnabled()) {
						_log.debug("Error reporting graph count metrics.", e);
					}
				} finally {
					writeMetric = false;
				}
			}
			
			return graphCount;
		}
	}

	public ILuceneIndexBuilder getLuceneIndexBuilder() {
		return fLuceneIndexer;
	}
	
	/**
	 * Streams every named graph to the consumer inside one read operation, timing each fetch; the
	 * counter is incremented for every name, including those with no model.
	 */
	@Override
	public void consumeModels(BiConsumer<String, Model> consumer, AtomicLong count) throws DatasetProviderException {
		beginReadOp();
		try {
			final Dataset d = getThreadDataset();
    		for (Iterator<String> names = d.listNames(); names.hasNext();) {
    			final long start = System.currentTimeMillis();
    			final String name = names.next();

    				Model model = d.getNamedModel(name);
    				if (model != null) {
    					consumer.accept(name, model);
    				}
    			
    			ImportMetrics.report("TdbDatasetProvider:fetch", System.currentTimeMillis() - start);
        		count.incrementAndGet();
    		}
		} finally {
			endReadOp();
		}
	}

	/**
	 * Rebuilds the text index from every named graph inside a write operation, which keeps other
	 * writers and backups out; returns 0 at once when Lucene is disabled. The count includes names
	 * with no model. The commit runs in a finally so graphs indexed before a failure are still
	 * flushed.
	 */
	public long reindexLucene(IMonitor monitor) throws DatasetProviderException {
		if (!fLuceneEnabled) {
			return 0;
		}
	
		beginWriteOp();
		try {
			try {
				final Dataset d = getThreadDataset();
				final ILuceneIndexBuilder lucene = getLuceneIndexBuilder();
				long count = 0;
	    		for (Iterator<String> names = d.listNames(); names.hasNext();) {
	    			String name = names.next();

	    			Model model = d.getNamedModel(name);
					if (model != null) {
						lucene.updateNamedModel(name, model);
					}
				
	    			++count;
	    			if (monitor != null) {
	    				monitor.setMessage(MessageFormat.format(Messages.getServerString("Lucene20Handler.status"), count)); //$NON-NLS-1$
	    			}
	    		}
	    	
				return count;
			} finally {
				// commit whatever was indexed, also on failure
				commitWriteOp();
			}
		} finally {
			endWriteOp();
			try {
				fWriteStatManager.commitUpdates();
			} catch(Throwable t) {
				if (_log.isDebugEnabled()) {
					_log.debug(t);
				}
			}
		}
	}
	
	//*************************************************************************
	//Threading Helpers
	//*************************************************************************
	
	// Thread based type for concurrency
	private final ThreadLocal<Dataset> _threadDataset = new ThreadLocal<Dataset>() {
		@Override protected Dataset initialValue() { return (Dataset) null; }
		@Override public Dataset get() { return super.get(); }
		@Override public void remove() { super.remove(); }
		@Override public void set (Dataset value) { super.set(value); }
	};
	
	private void setThreadDataset(Dataset ds) {
		if (_threadDataset.get() != null) throw new IllegalStateException("Dataset already allocated for thread.");
		_threadDataset.set(ds);
	}
	
	private void unsetThreadDataset() {
		if (_threadDataset.get() == null) throw new IllegalStateException("Dataset has not been allocated for thread.");
		_threadDataset.remove();
	}
	
	private Dataset getThreadDataset() {
		final Dataset ds = _threadDataset.get();
		if (ds == null) throw new IllegalStateException("Dataset has not been allocated for thread.");
		return ds;
	}
	
	private DatasetGraphTDB getThreadDatasetGraph() {
		return TDBInternal.getDatasetGraphTDB(getThreadDataset());
	}
	
	//*************************************************************************
	//Locking
	//*************************************************************************
	
	private final ReadWriteLock _masterLock = new ReentrantReadWriteLock(true);
	/**
	 * Fair lock held by write operations and read-only operations such as backups, so that at most
	 * one of them runs at a time; ordinary reads and queries do not take it.
	 */
	private final ReentrantLock _readOnlyLock = new ReentrantLock(true);
	
	private Lock getOnlineLock() {
		return _masterLock.readLock();
	}
	
	private Lock getOfflineLock() {
		return _masterLock.writeLock();
	}
	
	private LockFile getLocationLock() {
		return fLocationLock;
	}
	
	/**
	 * Reads the TDB version from the library's properties resource, trying the system class loader
	 * and then this class's loader, with the context loader switched to the system loader and
	 * restored afterwards. On failure the error is logged and the version part of the result is
	 * the text null.
	 */
	@Override
	public String getProviderVersion() {
		String version = null;
		final ClassLoader ctxClassloader = Thread.currentThread().getContextClassLoader();
		Exception ex = null;
		try {
			Properties prop = new Properties();
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("org/apache/jena/tdb/tdb-properties.xml"); //$NON-NLS-1$
			if (is == null) {
				is = TdbDatasetProvider.class.getClassLoader().getResourceAsStream("org/apache/jena/tdb/tdb-properties.xml"); //$NON-NLS-1$
			}
			
			prop.loadFromXML(is);
			version = prop.getProperty("org.apache.jena.tdb.version"); //$NON-NLS-1$
		} catch (Exception e) {
			ex = e;
		} finally {
			Thread.currentThread().setContextClassLoader(ctxClassloader);
		}
		
		if (ex != null) {
            _log.error(Messages.getServerString("TdbDatasetProvider.failGetVersion"), ex); //$NON-NLS-1$
		}
		return "TDB" + " " + version; //$NON-NLS-1$
	}
	
	//*************************************************************************
	//Wrapped Stats
	//*************************************************************************

	private final RunningStatTransactionManager fReadStatManager;
	private final RunningStatTransactionManager fWriteStatManager;
	
	private IReadableStat getQueryStat() {
		return fReadStatManager.getStat(RunningStatType.QUERY_TIME);
	}
	
	private IReadableStat getQueryWaitStat() {
		return fReadStatManager.getStat(RunningStatType.QUERY_WAIT);
	}

	private IReadableStat getReadStat() {
		return fReadStatManager.getStat(RunningStatType.READ_TIME);
	}
	
	private IReadableStat getReadWaitStat() {
		return fReadStatManager.getStat(RunningStatType.READ_WAIT);
	}
	
	private IReadableStat getWriteStat() {
		return fWriteStatManager.getStat(RunningStatType.WRITE_TIME);
	}
	
	private IReadableStat getWriteWaitStat() {
		return fWriteStatManager.getStat(RunningStatType.WRITE_WAIT);
	}
	
	private IReadableStat getLuceneStat() {
		return (fLuceneEnabled) ? fLuceneIndexer.getWriteStat() : null;
	}
	
	private IReadableStat getSyncStat() {
		return fWriteStatManager.getStat(RunningStatType.TDB_SYNC);
	}
	
	private IReadableStat getGraphStat() {
		return fWriteStatManager.getStat(RunningStatType.GRAPH_PROCESSING);
	}
	
	//*************************************************************************
	//Operation Management
	//*************************************************************************


	public void finalizeReadMetrics() {
		fReadStatManager.commitUpdates();
	}
	public void finalizeWriteMetrics() {
		fWriteStatManager.commitUpdates();
	}

	/**
	 * Begins a read: shared online lock, a new Dataset on the directory, a READ transaction, the
	 * thread slot and the READ_TIME stat. Each nested catch undoes only the steps already done, in
	 * reverse order, so a failure leaves neither lock nor transaction held; the cause is wrapped
	 * in a provider exception.
	 */
	public void beginReadOp() throws DatasetProviderException {
		if (_log.isDebugEnabled()) {
			_log.debug("beginReadOp");
		}
		
		try {
			beginOnlineOp();
			try
			{
				Dataset ds = TDBFactory.createDataset(fDirectory);
				try
				{
					ds.begin(ReadWrite.READ);
					try
					{
						setThreadDataset(ds);
						try
						{
							fReadStatManager.startStat(RunningStatType.READ_TIME);
							//Do nothing below this line upon success
						}
						catch(Throwable t)
						{
							_log.debug(t);
							try {unsetThreadDataset();} catch(Throwable t2) {_log.debug(t2);}
							throw t;
						}
					}
					catch(Throwable t)
					{
						try {ds.end();} catch(Throwable t2) {_log.debug(t2);}
						throw t;
					}
				}
				catch(Throwable t)
				{
					try {ds.close();} catch(Throwable t2) {_log.debug(t2);}
					throw t;
				}
			}
			catch(Throwable t)
			{
				try {endOnlineOp();} catch(Throwable t2) {_log.debug(t2);}
				throw t;
			}
		}
		catch(Throwable t) {
			throw new DatasetProviderException(Messages.getServerString("TdbDatasetProvider.errorStartingReadOp"), t);
		}
	}
	
	/**
	 * Releases in the reverse order of beginReadOp. Each step has its own try, so a failure in
	 * one, such as no dataset on this thread, is logged at debug and the later releases still
	 * happen.
	 */
	public void endReadOp() {
		if (_log.isDebugEnabled()) {
			_log.debug("endReadOp");
		}
	
		try {
			final long elapsed = fReadStatManager.stopStat(RunningStatType.READ_TIME);
			if (_log.isTraceEnabled()) {
				_log.trace("Read operation completed in " + elapsed + " ms.");
			}
		}
		catch(Throwable t) {
			_log.debug(t);
		}
		
		try {
			final Dataset ds = getThreadDataset();
			
			try {ds.end();} catch(Throwable t) {_log.debug(t);}
			try {ds.close();} catch(Throwable t) {_log.debug(t);}
		} catch(Throwable t) {
			_log.debug(t);
		}
		
		try {unsetThreadDataset();} catch(Throwable t) {_log.debug(t);}
		try {endOnlineOp();} catch(Throwable t) {_log.debug(t);}
	}
	
	
	/**
	 * Like beginReadOp but first takes the read-only lock, which excludes writers; used by backup.
	 */
	public void beginReadOnlyOp() throws DatasetProviderException {
		if (_log.isDebugEnabled()) {
			_log.debug("beginReadOnlyOp");
		}
		
		try {
			_readOnlyLock.lock();
			try {
				beginOnlineOp();
				try
				{
					Dataset ds = TDBFactory.createDataset(fDirectory);
					try
					{
						ds.begin(ReadWrite.READ);
						try
						{
							setThreadDataset(ds);
							try
							{
								fReadStatManager.startStat(RunningStatType.READ_TIME);
								//Do nothing below this line upon success
							}
							catch(Throwable t)
							{
								_log.debug(t);
								try {unsetThreadDataset();} catch(Throwable t2) {_log.debug(t2);}
								throw t;
							}
						}
						catch(Throwable t)
						{
							try {ds.end();} catch(Throwable t2) {_log.debug(t2);}
							throw t;
						}
					}
					catch(Throwable t)
					{
						try {ds.close();} catch(Throwable t2) {_log.debug(t2);}
						throw t;
					}
				}
				catch(Throwable t)
				{
					try {endOnlineOp();} catch(Throwable t2) {_log.debug(t2);}
					throw t;
				}
			}
			catch(Throwable t) {
				try {_readOnlyLock.unlock();} catch(Throwable t2) {_log.debug(t2);}
				throw t;
			}
		} catch(Throwable t) {
			_log.debug(t);
			throw new DatasetProviderException(Messages.getServerString("TdbDatasetProvider.errorStartingReadOnlyOp"), t);
		}
	}
	
	/**
	 * Releases the thread dataset before the read-only lock and the online lock, each step guarded
	 * so one failure cannot keep a lock held.
	 */
	public void endReadOnlyOp() {
		if (_log.isDebugEnabled()) {
			_log.debug("endReadOnlyOp");
		}
	
		try {
			final long elapsed = fReadStatManager.stopStat(RunningStatType.READ_TIME);
			if (_log.isTraceEnabled()) {
				_log.trace("Read operation completed in " + elapsed + " ms.");
			}
		}
		catch(Throwable t) {
			_log.debug(t);
		}
		
		try {
			final Dataset ds = getThreadDataset();
			
			try {ds.end();} catch(Throwable t) {_log.debug(t);}
			try {ds.close();} catch(Throwable t) {_log.debug(t);}
		} catch(Throwable t) {
			_log.debug(t);
		}
		
		try {unsetThreadDataset();} catch(Throwable t) {_log.debug(t);}
		try {_readOnlyLock.unlock();} catch(Throwable t) {_log.debug(t);}
		try {endOnlineOp();} catch(Throwable t) {_log.debug(t);}
	}
	
	/**
	 * Begins a write: read-only lock, shared online lock, Dataset and WRITE transaction, thread
	 * slot and WRITE_TIME stat, undoing earlier steps in reverse on failure. WRITE_WAIT, closed in
	 * the finally, measures the time spent acquiring all of them, whether or not they succeed.
	 */
	public void beginWriteOp() throws DatasetProviderException {
		if (_log.isDebugEnabled()) {
			_log.debug("beginWriteOp");
		}
	
		try {
			try
			{
				fWriteStatManager.startStat(RunningStatType.WRITE_WAIT);
				_readOnlyLock.lock();
				try {
					beginOnlineOp();
					try
					{
						Dataset ds = TDBFactory.createDataset(fDirectory);
						try
						{
							ds.begin(ReadWrite.WRITE);
							try
							{
								setThreadDataset(ds);
								try
								{
									fWriteStatManager.startStat(RunningStatType.WRITE_TIME);
									//Do nothing below this line upon success
								}
								catch(Throwable t)
								{
									_log.debug(t);
									try {unsetThreadDataset();} catch(Throwable t2) {_log.debug(t2);}
									throw t;
								}
							}
							catch(Throwable t)
							{
								try {ds.end();} catch(Throwable t2) {_log.debug(t2);}
								throw t;
							}
						}
						catch(Throwable t)
						{
							try {ds.close();} catch(Throwable t2) {_log.debug(t2);}
							throw t;
						}
					}
					catch(Throwable t)
					{
						try {endOnlineOp();} catch(Throwable t2) {_log.debug(t2);}
						throw t;
					}
				}
				catch(Throwable t) {
					try {_readOnlyLock.unlock();} catch(Throwable t2) {_log.debug(t2);}
					throw t;
				}
				finally
				{
					try
					{
						long elapsed = fWriteStatManager.stopStat(RunningStatType.WRITE_WAIT);
						if (_log.isTraceEnabled()) {
							_log.trace("Had to wait " + elapsed + " ms to begin write operation.");
						}
					}
					catch(Throwable t) {
						_log.debug(t);
					}
				}
			}
			catch(Throwable t) {
				_log.debug(t);
				throw t;
			}
		} catch(Throwable t) {
			throw new DatasetProviderException(Messages.getServerString("TdbDatasetProvider.errorStartingWriteOp"), t);
		}
	}

    @SuppressWarnings({ "deprecation", "unused" })
	public void commitWriteOp() throws DatasetProviderException {
		if (_log.isDebugEnabled()) {
			_log.debug("commitWriteOp");
		}
	
		try {fWriteStatManager.startStat(RunningStatType.TDB_SYNC);} catch(Throwable t) {_log.debug(t);}
		try {
			getThreadDataset().commit();
		} catch(Throwable t) {
			_log.debug(t);
			throw new DatasetProviderException("commitWriteOp error", t);
		} finally {
			try {
				long elapsed = fWriteStatManager.stopStat(RunningStatType.TDB_SYNC);
				if (_log.isTraceEnabled()) {
					_log.trace("Committing write operation to TDB took " + elapsed + " ms.");
				}
			}
			catch(Throwable t) {
				_log.debug(t);
			}
		}
		
		try {
			if (fLuceneEnabled) {
				getLuceneIndexBuilder().flush();
			}
		} catch(Throwable t) {
			_log.debug(t);
			throw new DatasetProviderException("commitWriteOp error", t);
		}
	}
	
	/**
	 * Aborts only when the thread's dataset is still in a transaction.
	 */
	public void abortWriteOp() throws DatasetProviderException {
		if (_log.isDebugEnabled()) {
			_log.debug("abortWriteOp");
		}
		
		try {
			if (getThreadDataset().isInTransaction()) {
				getThreadDataset().abort();
			}
		} catch(Throwable t) {
			_log.debug(t);
			throw new DatasetProviderException("abortWriteOp error", t);
		}
	}
	
	/**
	 * Releases in the reverse order of beginWriteOp. Then, when stack suspension is on, pending
	 * writebacks at or above the limit with no suspension pending start one; with a limit of 10, a
	 * state of 12 pending writebacks triggers it.
	 */
	public void endWriteOp() {
		if (_log.isDebugEnabled()) {
			_log.debug("endWriteOp");
		}
		
		try {
			final long elapsed = fWriteStatManager.stopStat(RunningStatType.WRITE_TIME);
			if (_log.isTraceEnabled()) {
				_log.trace("Write operation completed in " + elapsed + " ms.");
			}
		}
		catch(Throwable t) {
			_log.debug(t);
		}
		
		try {getThreadDataset().end();} catch(Throwable t) {_log.debug(t);}
		try {getThreadDataset().close();} catch(Throwable t) {_log.debug(t);}
		try {unsetThreadDataset();} catch(Throwable t) {_log.debug(t);}
		try {endOnlineOp();} catch(Throwable t) {_log.debug(t);}
		try {_readOnlyLock.unlock();} catch(Throwable t) {_log.debug(t);}
		try
		{
			if(_stackSuspensionEnabled)
			{
				final TdbTxnState txnState = getTxnState();
				if(
						txnState.pendingWritebacks >= _maxPendingWritebacks && 
						!_suspensionPending.get()
				)
				{
					handleQueuedCommitLimitExceeded();
				}
			}
		}catch(Throwable t) {_log.debug(t);}
	}
	
	/**
	 * Takes the shared lock first and checks the open flag under it, so close cannot finish
	 * between the check and the operation; when closed, the lock is released before throwing.
	 */
	public void beginOnlineOp() throws DatasetStateException {
		if (_log.isDebugEnabled()) {
			_log.debug("beginOnlineOp");
		}
	
		getOnlineLock().lock();
		if (!isOpen()) {
			getOnlineLock().unlock();
			throw new DatasetClosedException();
		}
	}
	
	public void endOnlineOp() {
		if (_log.isDebugEnabled()) {
			_log.debug("endOnlineOp");
		}
	
		getOnlineLock().unlock();
	}
	
	/**
	 * Blocks until every online operation has ended; new online operations wait until
	 * endOfflineOp.
	 */
	private void beginOfflineOp() {
		if (_log.isDebugEnabled()) {
			_log.debug("beginOfflineOp");
		}
		
		getOfflineLock().lock();
	}
	
	/**
	 * Attempts to start an offline op within the duration provided.
	 * 
	 * @param time the maximum time to wait
	 * @param unit the unit of the time argument
	 * @return true if the offline lock was acquired
	 * @throws InterruptedException if interrupted while waiting
	 */
	public boolean beginOfflineOp(final long time, final TimeUnit unit) throws InterruptedException {
		// Returns false when the exclusive lock could not be taken in time.
		if (_log.isDebugEnabled()) {
			_log.debug(MessageFormat.format("beginOfflineOp timeout={0}s",unit.toSeconds(time)));
		}
		return getOfflineLock().tryLock(time, unit);		
	}
	
	public void endOfflineOp() {
		if (_log.isDebugEnabled()) {
			_log.debug("endOfflineOp");
		}
	
		getOfflineLock().unlock();
	}
	//*************************************************************************
	//TdbManagementMXBean Methods
	//*************************************************************************

	

	
	@Override
	public void setFtsMaxClauses(int ftsMaxClauses) {
		// Lucene's clause limit is a static setting, so this affects every BooleanQuery in the
		// process, not just this partition.
		BooleanQuery.setMaxClauseCount(ftsMaxClauses);
	}
	
	@Override
	public void setMaxPendingWritebacks(int maxPendingWritebacks) {
		_maxPendingWritebacks = maxPendingWritebacks;
	}
	
	@Override
	public void setSuspendTimeout(int suspendTimeout) {
		_suspendTimeoutSeconds = suspendTimeout;
	}
	
	/**
	 * The threshold is stored and, while open with a known pool, applied at once; otherwise it is
	 * applied the next time heap suspension is enabled.
	 */
	@Override
	public void setHeapUsageThreshold(float threshold) {
		this._heapUsageThreshold = threshold;
		if (isOpen() && _memPool != null) {
			DatasetUtil.setHeapUsageThreshold(_memPool, this._heapUsageThreshold);
		}
	}
	
	/**
	 * The new period in seconds takes effect by replacing the timer and collector; the collector
	 * being replaced records a final update on close.
	 */
	@Override
    public void setMetricsGraphCountPeriod(long metricsGraphCountPeriod) {
	    _metricsGraphCountPeriod = metricsGraphCountPeriod;
	    
	    synchronized (_metricsTimerLock) {
	        stopMetricTimer();
	        startMetricTimer();
	    }
	}
	
	@Override
	public void setRemoveTempProperties(boolean remove) {
		_removeTempProperties = remove;
	}

	@Override
	public void setFilterInternalProperties(boolean filter) {
		_filterInternalProperties = filter;
	}

	@Override
	public void setHeapSuspensionEnabled(boolean enabled) {
		if(enabled)
		{
			enableHeapSuspension();
		}
		else
		{
			disableHeapSuspension();
		}
	}
	
	@Override
	public void setStackSuspensionEnabled(boolean enabled) {
		this._stackSuspensionEnabled = enabled;
	}

	@Override
	public void updateQueryConfig(final IQueryConfig updatedConfig) {
		fQueryConfig = updatedConfig;
	}
	
	@Override
	public IDataPartitionConfig getDataPartitionConfig() {
		return _dataPartitionConfig;
	}
	/**
	 * Nothing to remove when no configuration provider exists or the URL is null.
	 */
	@Override
	public void removeTrsConfigurationData(final String trsUrl) {
		if(getConfigurationDataProvider() == null || trsUrl == null)
			return;
		
		getConfigurationDataProvider().deleteTrsSelections(trsUrl);
	}

	@Override
	public void updateDataPartitionConfig(final IDataPartitionConfig dataPartitionConfig) {
		_dataPartitionConfig = dataPartitionConfig;
	}

	//*************************************************************************
	//Resource Group Discovery
	//*************************************************************************

	private void discoverResourceGroups() {
		_discoveredGroups.clear();
		if (_discoverGroups) {
			_log.debug("Discovering Resource Groups");
			final Dataset ds = TDBFactory.createDataset(fDirectory);
			try {
				QueryExecution qexec = null;
				ds.begin(ReadWrite.READ);
				try {
					QueryIteratorBase.lqeResumeThread(Thread.currentThread().getId());
					qexec = QueryExecutionFactory.create(RG_DISCOVERY_SPARQL, ds);
					final ResultSet rs = qexec.execSelect();
					while (rs.hasNext()) {
						final QuerySolution sln = rs.nextSolution();
						final Resource rg = sln.getResource("rg");
						if (rg.isURIResource()) {
							final String groupId = rg.getURI();
							_log.debug("Discovered Resource Group: " + groupId);
							_discoveredGroups.put(groupId, new BasicResourceGroup(groupId, RGConstants.DEFAULT_INDEX_GROUP_ID, null, null, null, ResourceGroupType.DATASOURCE));
						}
					}
				} catch (Throwable t) {
					_log.debug("Error discovering resource groups", t);
				} finally {
					if (qexec != null) {
						qexec.close();
					}
					ds.end();
				}
			} finally {
				ds.close();
			}
		}
	}

	/**
	 * Builds the node-to-group map from the store. Access-context graphs are scanned before
	 * tracked-resource-set provider graphs, and since findNodeProperties keeps the first value per
	 * node, access context wins for a graph that has both; subject access contexts are keyed by
	 * subject node. Errors are logged at debug and leave a partial map.
	 */
	private void initNodeRGs() {
		_log.debug("Discovering Node RGs");
		_nodeRGs.clear();
		final Dataset ds = TDBFactory.createDataset(fDirectory);
		try {
			ds.begin(ReadWrite.READ);
			try {
				final NodeTupleTable nodeTupleTable = TDBInternal.getDatasetGraphTDB(ds).getQuadTable().getNodeTupleTable();
				final NodeTable nodeTable = nodeTupleTable.getNodeTable();
				final NodeId accessContextPropertyId = nodeTable.getNodeIdForNode(NodeFactory.createURI("http://open-services.net/ns/core/acc#accessContext"));
				findGraphRGs(accessContextPropertyId, nodeTupleTable, _nodeRGs);
				final NodeId trsProviderPropertyId = nodeTable.getNodeIdForNode(NodeFactory.createURI("http://jazz.net/ns/trs#TrackedResourceSetProvider"));
				findGraphRGs(trsProviderPropertyId, nodeTupleTable, _nodeRGs);
				final NodeId subjectAccessContextPropertyId = nodeTable.getNodeIdForNode(NodeFactory.createURI("http://jazz.net/ns/lqe#subjectAccessContext"));
				findSubjectRGs(subjectAccessContextPropertyId, nodeTupleTable, _nodeRGs);
			} catch (Throwable t) {
				_log.debug("Error discovering resource groups", t);
			} finally {
				ds.end();
			}
		} finally {
			ds.close();
		}
	}

	/**
	 * Builds the node-to-configuration map from each graph-level metric configuration value, in
	 * its own read transaction, with the same first-value-wins rule.
	 */
	private void initNodeGCs() {
		_log.debug("Discovering Node GCs");
		_nodeGCs.clear();
		final Dataset ds = TDBFactory.createDataset(fDirectory);
		try {
			ds.begin(ReadWrite.READ);
			try {
				final NodeTupleTable nodeTupleTable = TDBInternal.getDatasetGraphTDB(ds).getQuadTable().getNodeTupleTable();
				final NodeTable nodeTable = nodeTupleTable.getNodeTable();
				final NodeId metricGCPropertyId = nodeTable.getNodeIdForNode(NodeFactory.createURI("http://jazz.net/ns/lqe/metric#configuration"));
				findNodeProperties(metricGCPropertyId, nodeTupleTable, _nodeGCs, 0);
				_log.debug("Finished building Graph RG Map");
			} catch (Throwable t) {
				_log.debug("Error discovering resource groups", t);
			} finally {
				ds.end();
			}
		} finally {
			ds.close();
		}
	}

	private void findGraphRGs(NodeId pNodeId, NodeTupleTable nodeTupleTable, Map<NodeId, String> graphRGs) {
		findNodeProperties(pNodeId, nodeTupleTable, graphRGs, 0);
	}

	// Maps the node at the given quad position to the URI value of the given property
	private void findNodeProperties(NodeId pNodeId, NodeTupleTable nodeTupleTable, Map<NodeId, String> nodeValues, int pos) {
		_log.debug("Building Graph RG Map");
		if (!NodeId.NodeDoesNotExist.equals(pNodeId)) {
			final Iterator<Tuple<NodeId>> quads = nodeTupleTable.find(new NodeId[]{NodeId.NodeIdAny, NodeId.NodeIdAny, pNodeId, NodeId.NodeIdAny});
			while (quads.hasNext()) {
				final Tuple<NodeId> quad = quads.next();
				final NodeId graphId = quad.get(pos);
				if (quad.size() == 4 && !nodeValues.containsKey(graphId)) {
					final Node value = nodeTupleTable.getNodeTable().getNodeForNodeId(quad.get(3));
					if (value.isURI()) {
						nodeValues.put(graphId, value.getURI());
						if (_log.isDebugEnabled()) {
							_log.debug(MessageFormat.format("Discovered Graph RG nodeid={0} rg={1}", graphId, value.getURI()));
						}
					}
				}
			}
		}
		_log.debug("Finished building Graph RG Map");
	}

	private void findSubjectRGs(NodeId pNodeId, NodeTupleTable nodeTupleTable, Map<NodeId, String> graphRGs) {
		findNodeProperties(pNodeId, nodeTupleTable, graphRGs, 1);
	}

	@Override
	public boolean includeVocabularies() {
		return _dataPartitionConfig.includeVocabularies();
	}

	/**
	 * Caches incoming query load and query event metrics for the getters above; returns true for
	 * those two types, false for any other type or a payload that is not valid JSON.
	 */
	@Override
	public boolean processMetric(HealthMetric metric) {
		try {
			switch (metric.getType()) {
			case queryLoad:
				queryLoadMetric.set(new QueryLoadMetric(new JSONObject((String) metric.getPayload())));
				return true;
			case queryEvt:
				lastQueryLoadSummary.set(new QueryLoadSummaryMetric(new JSONObject((String) metric.getPayload())));
				break;
			default:
				return false;
			}
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
	
	//*************************************************************************
	//Suspension
	//*************************************************************************
	protected volatile boolean _removeTempProperties;
	protected volatile boolean _filterInternalProperties;
	protected volatile boolean _stackSuspensionEnabled;
	protected volatile long _maxPendingWritebacks;
	protected volatile long _suspendTimeoutSeconds;
	protected volatile float _heapUsageThreshold;
	protected volatile long _metricsGraphCountPeriod;
	protected Object _metricsTimerLock = new Object();
	protected Timer _metricsTimer = null;
	/**
	 * Starts with a collector that was never scheduled, so the write path and metric getters have
	 * one to use before the first open.
	 */
	protected AtomicReference<MetricsCollector> _metricsCollector = new AtomicReference<MetricsCollector>(new MetricsCollector());
	
	/**
	 * Builds a new snapshot from the store connection's transaction manager plus the suspension
	 * counters, stores it as the last known state and returns it; before the first open it stores
	 * and returns null.
	 */
	public TdbTxnState getTxnState()
	{
		final TdbTxnState txnState = _storeConn == null ? null : new TdbTxnState(
					_storeConn.getTransMgrState(),
					_suspensionPending.get(),
					_suspensionCompletions.get(),
					_suspensionTimeouts.get(),
					_suspensionErrors.get(),
					_heapSuspensions.get(),
					_stackSuspensions.get()
		);
		
		_lastKnownTxnState.set(txnState);
		
		return txnState;
	}
	
	/**
	 * Without a tenured pool the call fails with the list of pools found; otherwise the threshold
	 * is set on the pool and this provider is registered for memory notifications.
	 */
	private void enableHeapSuspension()
	{
		if(_memPool == null)
		{
			final JSONArray pools = new JSONArray();
			DatasetUtil.enumPools(pools);
			throw new IllegalStateException(
					"Tenured pool not found. Unable to monitor heap usage. " + pools.toString()
			);
		}
		
		DatasetUtil.setHeapUsageThreshold(_memPool, _heapUsageThreshold);
		DatasetUtil.registerMemoryNotificationListener(this);
	}
	
	private void disableHeapSuspension()
	{
		DatasetUtil.unregisterMemoryNotificationListener(this);
	}
	
	/**
	 * Reacts only to collection threshold exceeded notifications while open, counting a heap
	 * suspension and recording the pool information in the suspension metric.
	 */
	@Override
	public void handleNotification(Notification notification, Object handback)
	{
		final String notifType = notification.getType();

		if( MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(notifType) && isOpen())
		{
			_heapSuspensions.incrementAndGet();
			final SuspensionMetric metric = new SuspensionMetric(Messages.getServerString("TdbDatasetProvider.heapUsageExceeded")); //$NON-NLS-1$
			final CompositeData cd = (CompositeData)notification.getUserData();
			final MemoryNotificationInfo info = MemoryNotificationInfo.from(cd);
			metric.setMemoryNotificationInfo(info);
			suspendDataset(metric);
		}
	}
	
	protected void handleQueuedCommitLimitExceeded()
	{
	    _stackSuspensions.incrementAndGet();
		suspendDataset(new SuspensionMetric(Messages.getServerString("TdbDatasetProvider.writebackLimitExceeded")));
	}
	
	/**
	 * The body skips work when a suspension is already pending. Otherwise it snapshots the state,
	 * waits up to the timeout for the exclusive lock, which drains all running operations, flushes
	 * the store connection while holding it, and records completion or timeout. The metric is
	 * written and the pending flag cleared in a finally; unexpected errors are counted and logged.
	 */
	protected void suspendDataset(final SuspensionMetric metric)
	{
		final Thread thread = new Thread("Dataset Suspender"){ //$NON-NLS-1$
			@Override
			public void run()
			{
				try
				{
					if(!_suspensionPending.compareAndSet(false, true))
					{
						return; // suspension already pending
					}
					
					_log.warn(MessageFormat.format(Messages.getServerString("TdbDatasetProvider.suspendingDataset"), metric.getReason()));

					metric.setMemoryPool(_memPool);
					metric.setTxnState(getTxnState());
					
					try
					{
						metric.setStarted();
						if(beginOfflineOp(_suspendTimeoutSeconds, TimeUnit.SECONDS))
						{
							try
							{
								metric.setSuspended();
								_suspensionCompletions.incrementAndGet();
								_log.warn(Messages.getServerString("TdbDatasetProvider.datasetSuspended"));
								_storeConn.flush();
							}
							finally
							{
								endOfflineOp();
							}
						}
						else
						{
							_suspensionTimeouts.incrementAndGet();
							metric.setTimeoutElapsed();
							_log.error(Messages.getServerString("TdbDatasetProvider.datasetSuspensionTimeout"));
						}
					}
					finally
					{
						try
						{
							writeSuspensionMetric(metric);
						}
						catch(Throwable t)
						{
							_log.error(Messages.getServerString("TdbDatasetProvider.errorWritingSuspensionMetric") + metric.toString(), t); //$NON-NLS-1$
						}
						_suspensionPending.set(false);
					}
				}
				catch(Throwable t)
				{
					_suspensionErrors.incrementAndGet();
					metric.setError(t.getMessage());
					_log.error(Messages.getServerString("TdbDatasetProvider.datasetSuspensionError"), t);
				}
			}
		};
		
		thread.run();
	}
	
	/**
	 * Delegates to the full constructor with no resource group stores, load provider or SPARQL
	 * HTTP support.
	 */
	public TdbDatasetProvider(IDataPartitionConfig dataPartitionConfig, IDatasetProviderConfig datasetProviderConfig,
			IQueryConfig queryConfig, 
			Map<String, IHttpContextFactory> httpContextFactoryMap,
			IAsynchronousDispatcher<HealthMetric> metrics,
			IGraphCountProvider graphCountProvider,
			IQuadFilterFactory quadFilterFactory, 
			IErrorIdProvider errorIdProvider,
    		final IQueryResultCache queryResultCache,
    		final IConfigurationsProvider configDataProvider,
    		final IRunningQueryProvider runningQueryProvider) {
		this(dataPartitionConfig, datasetProviderConfig, queryConfig, httpContextFactoryMap, metrics, graphCountProvider, quadFilterFactory, errorIdProvider, null, null, null, null, queryResultCache, configDataProvider, runningQueryProvider, null, null);
	}
	
	public TdbDatasetProvider(IDataPartitionConfig dataPartitionConfig, IDatasetProviderConfig datasetProviderConfig,
			IQueryConfig queryConfig, 
			Map<String, IHttpContextFactory> httpContextFactoryMap,
			IAsynchronousDispatcher<HealthMetric> metrics,
			IGraphCountProvider graphCountProvider,
			IQuadFilterFactory quadFilterFactory, 
			IErrorIdProvider errorIdProvider,
			IResourceGroupProvider rgProvider,
			IResourceGroupPermissionsStore rgpStore,
			IUserGroupStore userGroupStore,
			ILoadProvider loadProvider,
			final IQueryResultCache queryResultCache,
    		final IConfigurationsProvider configDataProvider,
    		final IRunningQueryProvider runningQueryProvider,
    		final IHttpClientProvider sparqlHttpClientProvider,
    		final IHttpContextFactory sparqlHttpContextFactory) {
		// Lucene is enabled exactly when the partition has a text index location; the write
		// statistics include LUCENE_WRITE only then, and the FTS registry gets the text-match
		// function only then. The default registry holds the remote selections function only when
		// a configuration provider is given. Heap suspension is enabled here when configured,
		// which throws if no tenured pool exists.
		super(configDataProvider);
		fQueryConfig = queryConfig;

		fName = dataPartitionConfig.getName();
		fDirectory = dataPartitionConfig.getTdbLocation();
		_log.warn(String.format("The TDB Mode for partition %s is set to %s", fName, SystemTDB.fileMode()));
		if (_log.isDebugEnabled()) {
			_log.debug("TDB Location: " + fDirectory); //$NON-NLS-1$
		}
	    fLuceneLocation = dataPartitionConfig.getTextIndexLocation();
		if (_log.isDebugEnabled()) {
			_log.debug("Lucene Location: " + fLuceneLocation); //$NON-NLS-1$
		}
		_dataPartitionConfig = dataPartitionConfig;
		fLuceneEnabled = (dataPartitionConfig.getTextIndexLocation() != null);
		if (_log.isDebugEnabled()) {
			_log.debug("Lucene Enabled: " + fLuceneEnabled); //$NON-NLS-1$
		}
		fDefaultPFunctionRegistry = new PropertyFunctionRegistry();
		if (configDataProvider != null) {
			fDefaultPFunctionRegistry.put(PRED_OSLC_CONFIG_SELECTS, new RemoteSelectionsPropertyFunctionFactory(configDataProvider));
		}
		fFtsPFunctionRegistry = new PropertyFunctionRegistry();
		
		fReadStatManager = new RunningStatTransactionManager(
				RunningStatType.READ_WAIT,
				RunningStatType.READ_TIME,
				RunningStatType.QUERY_WAIT,
				RunningStatType.QUERY_TIME
		);
		List<RunningStatType> writeStats = new ArrayList<RunningStatType>(5);
		writeStats.add(RunningStatType.WRITE_WAIT);
		writeStats.add(RunningStatType.WRITE_TIME);
		writeStats.add(RunningStatType.TDB_SYNC);
		writeStats.add(RunningStatType.GRAPH_PROCESSING);
		if (fLuceneEnabled) {
			writeStats.add(RunningStatType.LUCENE_WRITE);
		}
		fWriteStatManager = new RunningStatTransactionManager(writeStats.toArray(new RunningStatType[0]
		));
		
		if (fLuceneEnabled) {
			fFtsPFunctionRegistry.put(IFTSVocabulary.TEXT_MATCH_PROPERTY.getURI(), LuceneSearchFunctionEval.class);
	
			fLuceneIndexer = new LuceneIndexBuilder(datasetProviderConfig.get(IDatasetProviderConfig.LQE_FTS_LANG), new File(fLuceneLocation), fWriteStatManager);
		} else {
			fLuceneIndexer = null;
		}
	
		// Enable the union default graph with the system class loader as context class loader
		final ClassLoader ctxClassloader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			TDB.getContext().set(TDB.symUnionDefaultGraph, true);
		} finally {
			Thread.currentThread().setContextClassLoader(ctxClassloader);
		}
		
		// The lock file is opened with mode rws; locking itself happens on open.
		fLocationLock = new LockFile(new File(fDirectory, LOCK_FILE_NAME), "rws");  //$NON-NLS-1$
		fHttpContextFactoryMap = httpContextFactoryMap;
		
		fMetrics = metrics;
		fErrorIdProvider = errorIdProvider;

		BooleanQuery.setMaxClauseCount(datasetProviderConfig.get(IDatasetProviderConfig.LQE_FTS_MAX_CLAUSES));
		_maxPendingWritebacks = datasetProviderConfig.get(IDatasetProviderConfig.LQE_TDB_MAX_PENDING_WRITEBACKS);
		_suspendTimeoutSeconds = datasetProviderConfig.get(IDatasetProviderConfig.LQE_TDB_SUSPEND_TIMEOUT_SECONDS);
		_heapUsageThreshold = datasetProviderConfig.get(IDatasetProviderConfig.LQE_TDB_HEAP_USAGE_THRESHOLD);
		_metricsGraphCountPeriod = datasetProviderConfig.get(IDatasetProviderConfig.LQE_METRICS_GRAPH_COUNT_PERIOD);

		_stackSuspensionEnabled = datasetProviderConfig.get(IDatasetProviderConfig.LQE_TDB_STACK_SUSPENSION_ENABLED);
		_removeTempProperties = datasetProviderConfig.get(IDatasetProviderConfig.LQE_TDB_REMOVE_TEMP_PROPERTIES);
		_filterInternalProperties = datasetProviderConfig.get(IDatasetProviderConfig.LQE_TDB_FILTER_INTERNAL_PROPERTIES);
		_memPool = DatasetUtil.getTenuredPool();
		
		if(datasetProviderConfig.get(IDatasetProviderConfig.LQE_TDB_HEAP_SUSPENSION_ENABLED))
		{
			enableHeapSuspension();
		}
		
		_locale = LuceneUtil.getLocale(datasetProviderConfig.get(IDatasetProviderConfig.LQE_FTS_LANG));
		_expandUmlaut = true;
		
		_quadFilterFactory = quadFilterFactory;
		
		_graphCountProvider = graphCountProvider;
		
		_queryResultCache = queryResultCache;
		
		_rgProvider = rgProvider;
		_rgpStore = rgpStore;
		_userGroupStore = userGroupStore;
		
		_loadProvider = loadProvider;
		runningQueriesProvider = runningQueryProvider;
		
		_sparqlHttpClientProvider = sparqlHttpClientProvider;
		_sparqlHttpContextFactory = sparqlHttpContextFactory;
	}
			
	
	/**
	 * A separate logger named after this class plus .Selections, so tracing of selections changes
	 * can be switched on without the main debug log.
	 */
	private static final class Selections {
        private static final Log log = LogFactory.getLog(TdbDatasetProvider.class.getName() + "." + Selections.class.getSimpleName()); //$NON-NLS-1$
    }
	private final String fName;
	private final String fDirectory;
	private final String fLuceneLocation;
	private final boolean fLuceneEnabled;
	private final Locale _locale;
	private final boolean _expandUmlaut;
	private final PropertyFunctionRegistry fDefaultPFunctionRegistry;
	private final PropertyFunctionRegistry fFtsPFunctionRegistry;
	private final ILuceneIndexBuilder fLuceneIndexer;
	private final IAsynchronousDispatcher<HealthMetric> fMetrics;
	private final IErrorIdProvider fErrorIdProvider;
	private final IQuadFilterFactory _quadFilterFactory;
	/**
	 * Graph or subject node id to resource group URI, read by the quad filter on every query and
	 * changed only by open and committed writes; sized for 10000 entries.
	 */
	private final ConcurrentHashMap<NodeId, String> _nodeRGs = new ConcurrentHashMap<NodeId, String>(10000, 0.75f, 1);
	private final ConcurrentHashMap<NodeId, String> _nodeGCs = new ConcurrentHashMap<NodeId, String>(10000, 0.75f, 1);
	private final IResourceGroupProvider _rgProvider;
	private final IResourceGroupPermissionsStore _rgpStore;
	private final IUserGroupStore _userGroupStore;
	
	private final ILoadProvider _loadProvider;
	private final LockFile fLocationLock;
	private final Map<String, IHttpContextFactory> fHttpContextFactoryMap;
	/**
	 * Not final so updateQueryConfig can swap it; queries already running keep the settings they
	 * have read.
	 */
	private IQueryConfig fQueryConfig;
	private final IQueryResultCache _queryResultCache;
	private IDataPartitionConfig _dataPartitionConfig;
	private final IHttpContextFactory _sparqlHttpContextFactory;
	private final IHttpClientProvider _sparqlHttpClientProvider;
	
	private final AtomicReference<QueryLoadMetric> queryLoadMetric = new AtomicReference<>();
	private final AtomicReference<QueryLoadSummaryMetric> lastQueryLoadSummary = new AtomicReference<>();
	private final IRunningQueryProvider runningQueriesProvider;
}
