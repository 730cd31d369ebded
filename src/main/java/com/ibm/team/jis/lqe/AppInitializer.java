/*
 * Brings the application up from a servlet context and takes it down again, keeping every shared
 * object as a ServletContext attribute that later steps look up by name. initialize opens the JDBC
 * data source and key-value stores, runs any requested restore and fills the store readers. It
 * then starts an upgrade, waits in configuration mode until inbound auth is set, or calls
 * initializeAuth and initializeServices. initializeServices starts background services in a set
 * run-level order, and later steps read attributes written by earlier ones, such as lqe.metrics,
 * lqe.rgProvider and lqe.loadMonitor. Services recorded through registerService are stopped by
 * shutdown newest first, after the validation schedulers and before PGS, the dataset providers and
 * the HTTP connection managers are closed.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.auth.sdk.BearerTokenProviderFactory;
import com.ibm.team.integration.lqe.lib.backup.BackupScheduler;
import com.ibm.team.integration.lqe.lib.backup.RestoreTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.backup.impl.RestoreException;
import com.ibm.team.integration.lqe.lib.backup.impl.RestoreTask;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rest.PagingApiExecutor;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConnection;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryResultCache;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryResultCache;
import com.ibm.team.integration.lqe.lib.dataset.tdb.TdbConfigDataProvider;
import com.ibm.team.integration.lqe.lib.dataset.tdb.TdbDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.history.HistoryJobFactory;
import com.ibm.team.integration.lqe.lib.history.HistoryMetric;
import com.ibm.team.integration.lqe.lib.history.HistoryMetricExecutionScheduler;
import com.ibm.team.integration.lqe.lib.history.IHistoryAdvisor;
import com.ibm.team.integration.lqe.lib.history.PgsHistoryDispatcher;
import com.ibm.team.integration.lqe.lib.history.TdbHistoryDispatcher;
import com.ibm.team.integration.lqe.lib.httpclient.IHttpClientProvider;
import com.ibm.team.integration.lqe.lib.httpclient.util.HttpClientUtil;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.cba.CbaHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.cba.ICbaCredentialsProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.jsa.JsaHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.OAuthHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthConsumerProperties;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.indexer.Indexer;
import com.ibm.team.integration.lqe.lib.indexer.NodeOperation;
import com.ibm.team.integration.lqe.lib.jdbc.DerbyProperties;
import com.ibm.team.integration.lqe.lib.jdbc.JDBCTracker;
import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.AcsyncTaskStateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.kvstore.reader.KVStoreBufferedReader;
import com.ibm.team.integration.lqe.lib.kvstore.utils.HistoryScrubbingService;
import com.ibm.team.integration.lqe.lib.kvstore.utils.ScrubberFactory;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.nodeutils.heartbeat.Heartbeat;
import com.ibm.team.integration.lqe.lib.nodeutils.heartbeat.NodeStatusProvider;
import com.ibm.team.integration.lqe.lib.nodeutils.lock.KVLock;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.NodeKey;
import com.ibm.team.integration.lqe.lib.notify.IMailer;
import com.ibm.team.integration.lqe.lib.notify.INotificationConfig;
import com.ibm.team.integration.lqe.lib.notify.INotifier;
import com.ibm.team.integration.lqe.lib.notify.Notifier;
import com.ibm.team.integration.lqe.lib.pgs.importer.IPgsImporter;
import com.ibm.team.integration.lqe.lib.pgs.maintenance.MaintenanceScheduler;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.usergroup.ILDAPConnectionStore;
import com.ibm.team.integration.lqe.lib.usergroup.IUserDetailsService;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.usergroup.IUserSearchService;
import com.ibm.team.integration.lqe.lib.usergroup.LDAPConnectionStore;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupStore;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupSynchronizer;
import com.ibm.team.integration.lqe.lib.usergroup.event.IEvent;
import com.ibm.team.integration.lqe.lib.usergroup.event.KVEvent;
import com.ibm.team.integration.lqe.lib.utils.ILock;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.integration.lqe.lib.utils.service.AsyncDispatcher;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.service.IBackgroundService;
import com.ibm.team.integration.lqe.lib.utils.service.ISynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.service.OnceEveryDaySchedule;
import com.ibm.team.integration.lqe.lib.utils.service.SyncDispatcher;
import com.ibm.team.jis.lqe.acp.AcpCacheManager;
import com.ibm.team.jis.lqe.acsync.AccessContextSynchronizer;
import com.ibm.team.jis.lqe.auth.inbound.AuthConfigHelper;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthHandler;
import com.ibm.team.jis.lqe.auth.inbound.cba.CbaPrincipal;
import com.ibm.team.jis.lqe.auth.inbound.cba.InboundContainerBasedAuthHandler;
import com.ibm.team.jis.lqe.auth.inbound.jtsdelegated.InboundJtsDelegatedAuthHandler;
import com.ibm.team.jis.lqe.backup.BackupAdvisor;
import com.ibm.team.jis.lqe.backup.BackupConfigListener;
import com.ibm.team.jis.lqe.backup.BackupListener;
import com.ibm.team.jis.lqe.backup.BackupStateListener;
import com.ibm.team.jis.lqe.backup.BackupUtils;
import com.ibm.team.jis.lqe.backup.RestoreAdvisor;
import com.ibm.team.jis.lqe.backup.TitanRestoreAdvisor;
import com.ibm.team.jis.lqe.compaction.CompactionConfigKey;
import com.ibm.team.jis.lqe.compaction.CompactionConfigListener;
import com.ibm.team.jis.lqe.compaction.CompactionController;
import com.ibm.team.jis.lqe.compaction.CompactionScheduler;
import com.ibm.team.jis.lqe.compaction.CompactionStateKey;
import com.ibm.team.jis.lqe.compaction.CompactionStateListener;
import com.ibm.team.jis.lqe.compaction.CompactionUtils;
import com.ibm.team.jis.lqe.config.pojo.AppConfig;
import com.ibm.team.jis.lqe.config.pojo.BackupConfig;
import com.ibm.team.jis.lqe.config.pojo.BackupState;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.DatasetProviderConfig;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfigKey;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricExecutionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IndexerConfig;
import com.ibm.team.jis.lqe.config.pojo.NotificationConfig;
import com.ibm.team.jis.lqe.config.pojo.QueryConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.props.JtsPropertySynchronizer;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.config.utils.LQEFileConfigurationBuilder;
import com.ibm.team.jis.lqe.config.utils.ReleaseConfigException;
import com.ibm.team.jis.lqe.config.utils.ReleaseConfigFileHelper;
import com.ibm.team.jis.lqe.dataset.RegistryHelper;
import com.ibm.team.jis.lqe.dataset.tdb.LQETripleStoreBuilder;
import com.ibm.team.jis.lqe.dataset.tdb.RunningQueryProvider;
import com.ibm.team.jis.lqe.discovery.DiscoveredPropertySynchronizer;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.health.load.DatasetHealthMetricCondenser;
import com.ibm.team.jis.lqe.health.load.IndexerHealthMetricCondenser;
import com.ibm.team.jis.lqe.health.load.LoadCondenser;
import com.ibm.team.jis.lqe.health.load.LoadMonitor;
import com.ibm.team.jis.lqe.health.load.PgsHealthMetricCondenser;
import com.ibm.team.jis.lqe.health.load.QueryHealthMetricCondenser;
import com.ibm.team.jis.lqe.health.load.QueryLoadCondenser;
import com.ibm.team.jis.lqe.health.load.QueryLoadMonitor;
import com.ibm.team.jis.lqe.health.load.QueryLoadNotifier;
import com.ibm.team.jis.lqe.health.load.RogueQueryMonitor;
import com.ibm.team.jis.lqe.health.metrics.DatasetAndMemoryHealthMetricsReporter;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricFormatterFactory;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsCouch;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsKV;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsNotifier;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.health.metrics.MBeanMetricsDestination;
import com.ibm.team.jis.lqe.health.metrics.MaintenanceActivityMXBeanImpl;
import com.ibm.team.jis.lqe.health.metrics.PgsMetricsReporter;
import com.ibm.team.jis.lqe.health.metrics.SysInfoHealthMetric;
import com.ibm.team.jis.lqe.health.metrics.SystemInfoMetricsMXBeanImpl;
import com.ibm.team.jis.lqe.health.ntp.SystemClockMonitor;
import com.ibm.team.jis.lqe.heartbeat.HeartbeatConfigListener;
import com.ibm.team.jis.lqe.history.CloudantHistoryDispatcher;
import com.ibm.team.jis.lqe.history.HistoryAdvisor;
import com.ibm.team.jis.lqe.history.HistoryConfigListener;
import com.ibm.team.jis.lqe.history.HistoryJobUtils;
import com.ibm.team.jis.lqe.history.HistoryMetricExecutionConfigListener;
import com.ibm.team.jis.lqe.history.PartitionConfigFactory;
import com.ibm.team.jis.lqe.history.jobs.MetricConfigFactory;
import com.ibm.team.jis.lqe.http.HttpClientFactory;
import com.ibm.team.jis.lqe.http.HttpClientManager;
import com.ibm.team.jis.lqe.http.HttpContextFactoryUtil;
import com.ibm.team.jis.lqe.http.JtsOAuthAccessTokenProvider;
import com.ibm.team.jis.lqe.indexer.DataSources;
import com.ibm.team.jis.lqe.indexer.HttpContextFactoryMapListener;
import com.ibm.team.jis.lqe.indexer.IndexerUtil;
import com.ibm.team.jis.lqe.indexer.TrsDescription;
import com.ibm.team.jis.lqe.license.ILicenseChecker;
import com.ibm.team.jis.lqe.license.JtsLicenseChecker;
import com.ibm.team.jis.lqe.maintenance.RetryAssignLicenses;
import com.ibm.team.jis.lqe.maintenance.RetryException;
import com.ibm.team.jis.lqe.maintenance.RetryRoleMapping;
import com.ibm.team.jis.lqe.maintenance.RetryService;
import com.ibm.team.jis.lqe.maintenance.RetrySyncMetricsShapes;
import com.ibm.team.jis.lqe.maintenance.RetrySysInfoMetricCreation;
import com.ibm.team.jis.lqe.maintenance.upgrade.IVersion;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeController;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeUtil;
import com.ibm.team.jis.lqe.maintenance.upgrade.VersionUtil;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.notifications.JtsMailer;
import com.ibm.team.jis.lqe.notifications.NotificationConfigListener;
import com.ibm.team.jis.lqe.pgs.maintenance.MaintenanceAdvisor;
import com.ibm.team.jis.lqe.pgs.maintenance.MaintenanceConfig;
import com.ibm.team.jis.lqe.pgs.maintenance.MaintenanceConfigListener;
import com.ibm.team.jis.lqe.pgs.maintenance.MaintenanceUtils;
import com.ibm.team.jis.lqe.resourcegroups.AccessContextListFetcher;
import com.ibm.team.jis.lqe.resourcegroups.AccessContextRGPListener;
import com.ibm.team.jis.lqe.resourcegroups.AccessContextRGProvider;
import com.ibm.team.jis.lqe.resourcegroups.DataSourceRGPListener;
import com.ibm.team.jis.lqe.resourcegroups.DataSourceRGProvider;
import com.ibm.team.jis.lqe.resourcegroups.ResourceGroupProvider;
import com.ibm.team.jis.lqe.trsdownload.DownloadService;
import com.ibm.team.jis.lqe.usergroup.JtsUserDetailsService;
import com.ibm.team.jis.lqe.usergroup.JtsUserSearchService;
import com.ibm.team.jis.lqe.usergroup.UserGroupSynchronizerListener;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;
import com.ibm.team.jis.lqe.util.KVFactory;
import com.ibm.team.jis.lqe.util.LQEErrorIdProvider;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.ObjectNameFactory;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.validation.DataSourcesListener;
import com.ibm.team.jis.lqe.validation.ValidationScheduler;
import com.ibm.team.jis.lqe.vocab.VocabularySynchonizer;
import com.ibm.team.jis.lqe.vocab.VocabularyUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.security.Principal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.jena.atlas.lib.AlarmClock;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Contains methods to initialize the application.
 */
@SuppressWarnings("deprecation")
public class AppInitializer {

	/**
	 * Highest run level that is started when debug logging is enabled.
	 */
	private static final int DEBUG_RUN_LEVEL = 
		Integer.parseInt(
				System.getProperty("lqe.debug.runlevel","100"));
    
	private static final Log logger = LogFactory.getLog(AppInitializer.class.getName());
    
    public static final boolean PGS = false;
    

    /**
     * Shared between initialize, which sets it once from the JDBC checks, and
     * importSettingsFromReleaseConfig, which reads it later. It is true only when no legacy
     * version was found and the key-value tables were created during this start.
     */
    private static final AtomicBoolean isNewInstall = new AtomicBoolean(false);
    
    /**
     * All of these background services should be shutdown during application close.
     * The list is set up so that services are shutdown in the reverse order that they are started.
     */
    private static List<IBackgroundService> _services = new CopyOnWriteArrayList<IBackgroundService>();
    
    /**
     * Inserts at index 0 rather than appending, so the list runs newest first. For example,
     * registering the metrics dispatcher and then the indexer yields [indexer, dispatcher], and
     * shutdown stops the indexer before the dispatcher it was given. The debug line logs the class
     * and identity hash so start and stop entries can be matched.
     */
    static void registerService(IBackgroundService service) {
    	logger.debug(MessageFormat.format("Registered service: {0} [{1}]", service.getClass().getCanonicalName(), Integer.toHexString(service.hashCode()))); //$NON-NLS-1$
    	_services.add(0, service);
    }
    
    /**
     * Called at the end of shutdown so that a later initialize in the same class loader starts
     * with an empty list and does not stop the old services a second time.
     */
    static void clearServices() {
    	_services.clear();
    }
    
    /**
     * Returns a read-only view over the live list. Because the backing list is copy-on-write, a
     * loop over it sees a snapshot, and a service registered during that loop is not visited.
     */
    static List<IBackgroundService> getServices() {
    	return Collections.unmodifiableList(_services);
    }

	/**
	 * Runs once at context start, and the order of its steps matters. The node id must exist
	 * before anything reads lqe.node.id. The restore runs before the readers are created and
	 * filled, so their first cache load comes after it. The upgrade check runs before any service
	 * touches the data. The method leaves lqe.appState at INIT_FAILED or UPGRADE_MODE when an
	 * upgrade is due, at CONFIGURATION_MODE when auth is missing or configMode is set, and
	 * otherwise at INIT_IN_PROGRESS until initializeServices sets READY_FOR_BUSINESS.
	 */
	public static void initialize (ServletContext sc, Properties dbProperties) throws Exception {
        DerbyProperties.setForContextPath(sc.getContextPath());

		// JDBC
		DataSource _ds = JDBCUtilities.lookupDataSource("java:comp/env/jdbc/LQEDB", dbProperties);
		// Published right away so later steps, such as the TdbConfigDataProvider set up in
		// initializeDatasetAndIndexer, can fetch the data source from the context.
		sc.setAttribute("lqe.jdbcDataSource", _ds);
		// A null result means the legacy blob configuration holds no version, which is treated as
		// the absence of legacy tables. In that case the upgrade checks below pass appVersion as
		// the fallback.
		IVersion legacyVersion = VersionUtil.getVersionFromLegacyStorage(_ds, "LQE_BLOB_CONFIG");
		boolean noLegacyTables = (legacyVersion == null);
		
		// Determine the table names
		String contextPath = sc.getContextPath();
		// Table names depend on the context path. They are published because the dataset step
		// reads the selection table names back from lqe.tableNames.
		TableNames tableNames = KVFactory.determineTableNames(_ds, contextPath);
		sc.setAttribute("lqe.tableNames", tableNames);
		// Keep this result: together with noLegacyTables it decides isNewInstall, and both
		// release-config imports in this class are gated on that.
		boolean createKVTables = KVFactory.ensureTables(_ds, tableNames);
		
		// LQE.properties
		ILqeFileConfiguration fileConfig = (ILqeFileConfiguration)sc.getAttribute("lqe.fileconfig");
		// Example: a fresh database gives legacyVersion null and createKVTables true, so the
		// result is true. A database carried over from the legacy layout has a version, so the
		// result is false even if the key-value tables are created now.
		isNewInstall.set(noLegacyTables && createKVTables);
		
		//JDBC BE storage creation
		Map<IKeyValueStoreId, IKeyValueStore<? extends IKeyValueStoreId>> kvStores = KVFactory.createStores(_ds, tableNames);
		sc.setAttribute("lqe.kv.stores", kvStores);
		IKeyValueStore<ConfigStoreId> configKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IVersion appVersion = (IVersion)sc.getAttribute("lqe.appVersion");
		File dataDir = (File)sc.getAttribute("lqe.appDataDirectory");
		// Compares the stored data against the running appVersion. When no legacy version exists,
		// appVersion itself is passed as the previous version.
		UpgradeUtil.requiresAppUpgrade(configKVStore, appVersion, legacyVersion == null? appVersion : legacyVersion);
		
		// On a full restore the node id is taken from the backup
		if (isFullRestore(fileConfig)) {
			NodeUtil.restoreNodeId(sc, RestoreTask.getNodeIdOfBackup(dataDir));
		} else {
			// Reached when lqe.restore is unset or when lqe.restore.node is true, so a node-level
			// restore keeps this node's own id. processRestore later gives the node restore
			// advisor both the backup's id and this one.
			NodeUtil.setupNodeId(sc);
		}
		
		
		
		// Set up the PGS node id
		NodeUtil.setupPgsNodeId(configKVStore);
		// Read only after the branch above, so it holds the restored or newly set-up id.
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		if (fileConfig != null) {
			// lqe.datasets.tdb and lqe.datasets.pgs act as one-shot switches. Each is copied into
			// this node's entry in the config store, removed from the file, and the file is saved,
			// so the next start does not apply it again.
			if (fileConfig.containsKey("lqe.datasets.tdb")) {
				NodeUtil.setNodeIndexing(configKVStore, nodeId, fileConfig.getBoolean("lqe.datasets.tdb"));
				fileConfig.clearProperty("lqe.datasets.tdb");
				fileConfig.save();
			}
			
			if (fileConfig.containsKey("lqe.datasets.pgs")) {
				NodeUtil.setNodePgsIndexing(configKVStore, nodeId, fileConfig.getBoolean("lqe.datasets.pgs"));
				fileConfig.clearProperty("lqe.datasets.pgs");
				fileConfig.save();
			}
		}
		
		
		// Import settings from release config for new install
		ILqeFileConfiguration fileAppConfig = LQEFileConfigurationBuilder.buildReleaseConfiguration(contextPath, "lqe.releaseconfig.properties");
		// On a new install only the inbound auth part of the release config is imported here,
		// because auth decides whether initialization proceeds. The rest is imported by
		// importSettingsFromReleaseConfig once auth is set up. On an existing install the file is
		// left alone and a warning is logged.
		if (fileAppConfig != null) {
			if (isNewInstall.get()) {
				ReleaseConfigFileHelper.importInboundAuthConfig(fileAppConfig, configKVStore);
			} else {
				logger.warn(Messages.getServerString("ReleaseConfigFile.notProcessing")); //$NON-NLS-1$
			}
		}
		
		
		// Run a restore if requested
		RestoreTaskHealthMetrics metric = processRestore(_ds, fileConfig, dataDir, sc);
		
		// Initialize the storage buffers
		logger.trace("Initializing storage buffers."); //$NON-NLS-1$
		// The cast through a raw Map lets the reader map returned by KVFactory be typed with
		// wildcard reader values. The readers are created only after processRestore has run.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Map<IKeyValueStoreId, IKVStoreReader<?>> readers = (Map<IKeyValueStoreId, IKVStoreReader<?>>) (Map) KVFactory.createReaders(kvStores);
		sc.setAttribute("lqe.kv.readers", readers);
		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		
		// Wait to finish loading all storage buffers.
		for (IKVStoreReader<?> reader : readers.values()) {
			// Each refreshCache call loads its store into the reader before start-up continues, so
			// the AppConfig read just below reflects stored values.
			reader.refreshCache();
		}
		logger.trace("Storage buffers finished loading."); //$NON-NLS-1$
		
		// Apply the configured reader refresh rates.
		IAppConfig appConfig = ConfigUtil.getAppConfig(lqeConfigReader);
		// Each call touches its reader only when the configured rate is set and differs from the
		// property default; see updateRefreshRate.
		updateRefreshRate(sc, appConfig, IAppConfig.LQE_KVREADER_REFRESH_RATE, StoreIdFactory.Config);
		updateRefreshRate(sc, appConfig, IAppConfig.LQE_KVREADER_USERPREFS_REFRESH_RATE, StoreIdFactory.UserPrefs);
		updateRefreshRate(sc, appConfig, IAppConfig.LQE_KVREADER_VOCAB_REFRESH_RATE, StoreIdFactory.Vocab);
		updateRefreshRate(sc, appConfig, IAppConfig.LQE_KVREADER_CACHE_REFRESH_RATE, StoreIdFactory.Cache);
		updateRefreshRate(sc, appConfig, IAppConfig.LQE_KVREADER_STATE_REFRESH_RATE, StoreIdFactory.State);
		updateRefreshRate(sc, appConfig, IAppConfig.LQE_KVREADER_TEMP_REFRESH_RATE, StoreIdFactory.Temp);
		
		// The same four connection settings go to this factory and, below, to the static
		// HttpClientManager. AppConfigListener is given this factory too.
		HttpClientFactory httpClientFactory = new HttpClientFactory();
		httpClientFactory.setConnectionTimeout(appConfig.get(IAppConfig.LQE_CONNECTION_TIMEOUT));
		httpClientFactory.setSocketTimeout(appConfig.get(IAppConfig.LQE_SOCKET_TIMEOUT));
		httpClientFactory.setMaxTotalConnections(appConfig.get(IAppConfig.LQE_MAX_TOTAL_CONNECTIONS));
		httpClientFactory.setMaxConnectionsPerRoute(appConfig.get(IAppConfig.LQE_MAX_CONNECTIONS_PER_ROUTE));
		
		// Synchronized because it is shared through the context and filled from several places.
		// initializeAuth adds the lqe.httpcontextmap.jts entry, initializeServices adds one entry
		// per TRS URL, and HttpContextFactoryMapListener is handed the map.
		Map<String, IHttpContextFactory> httpContextFactoryMap =
			Collections.synchronizedMap(new HashMap<String, IHttpContextFactory>());
		
		// Published so AppConfigListener, initializeAuth and the later service steps all work on
		// the same factory and map instances.
		sc.setAttribute("lqe.httpClientFactory", httpClientFactory);
		sc.setAttribute("lqe.httpContextFactoryMap", httpContextFactoryMap);
		
		// Initialize the static HTTP client configuration.
		HttpClientManager.setHttpClientFactory(httpClientFactory);
		HttpClientManager.setMaxUserCache(appConfig.get(IAppConfig.LQE_MAX_USER_CACHE));
		HttpClientManager.setConnectionTimeout(appConfig.get(IAppConfig.LQE_CONNECTION_TIMEOUT));
		HttpClientManager.setSocketTimeout(appConfig.get(IAppConfig.LQE_SOCKET_TIMEOUT));
		HttpClientManager.setMaxTotalConnections(appConfig.get(IAppConfig.LQE_MAX_TOTAL_CONNECTIONS));
		HttpClientManager.setMaxConnectionsPerRoute(appConfig.get(IAppConfig.LQE_MAX_CONNECTIONS_PER_ROUTE));
		// The ACP user cache is capped by the same LQE_MAX_USER_CACHE value as the
		// HttpClientManager user cache.
		AcpCacheManager.setMaxUserCacheSize(appConfig.get(IAppConfig.LQE_MAX_USER_CACHE));

		// Register configuration change listener
		AppConfigListener appConfigListener = new AppConfigListener(appConfig, httpClientFactory, sc);
		// Kept as an attribute so later steps can hand it the scrubber, ACL fetcher, synchronizers
		// and clock monitor they create.
		sc.setAttribute("lqe.appConfigListener", appConfigListener);
		lqeConfigReader.registerListener(AppConfig.KEY, appConfigListener);
		
		// With no legacy version, the running appVersion is again passed as the fallback.
		IVersion dataVersion = VersionUtil.getVersionDuringStartup(lqeConfigReader, legacyVersion == null? appVersion : legacyVersion);
		if (UpgradeUtil.requiresUpgrade(dataVersion)) {
			logger.warn(MessageFormat.format(Messages.getServerString("LQServletContextListener.upgrademode"),  SCUtil.getProductShortName(sc))); //$NON-NLS-1$
			logger.info(MessageFormat.format(Messages.getServerString("LQServletContextListener.upgradeMetadata"), VersionUtil.toDisplayString(dataVersion), VersionUtil.toDisplayString(appVersion), SCUtil.getProductShortName(sc))); //$NON-NLS-1$
			// On an upgrade the method returns in both outcomes below, so no auth handler or
			// background service is started. A null controller means the upgrade could not start,
			// and INIT_FAILED is recorded.
			UpgradeController controller = UpgradeUtil.startUpgrade(dataVersion, appVersion, sc);
			
			// Failed to start upgrade. 
			if (controller == null) {
				sc.setAttribute("lqe.appState", Constants.AppState.INIT_FAILED);
				return;
			}
			
			// Use the controller to complete the migration.
			sc.setAttribute("lqe.appState", Constants.AppState.UPGRADE_MODE);
			// Stored under lqe.upgradeController, the attribute that shutdown reads to stop the
			// migration.
			sc.setAttribute("lqe.upgradeController", controller);
			return;
		}

		// A missing file config or a missing key both mean false.
		boolean configMode = (fileConfig == null) ? false : fileConfig.getBoolean("lqe.configMode", false);
		
		// If have encryption problem, clear inbound auth config
		if (configMode && AuthConfigHelper.isEncryptionProblem(lqeConfigReader)) {
			// Stored auth config that cannot be decrypted is cleared only in configuration mode.
			// The reader cache is refreshed right after, so the read on the following lines sees
			// the cleared state rather than the cached one.
			AuthConfigHelper.clearConfig(configKVStore);
			// refresh cache, need to re-read auth config
			lqeConfigReader.refreshCache();
		}
		
		// Don't go to INITIALIZATION if auth isn't configured
		IInboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(lqeConfigReader);
		// Returns an empty map when the file holds none of the temporary auth properties, in which
		// case the block below is skipped.
		Map<String, String> tempAuthParams = AuthConfigHelper.getTempAuthProperties(fileConfig);
		
		// If temporary auth properties exist then we need to reconfigure
		if (!tempAuthParams.isEmpty()) {
			// check if we should reconfigure trs oauth
			AuthConfigHelper.reconfigureTrsOAuthIfNecessary(inboundAuthConfig, tempAuthParams, configKVStore);
			
			// save the new configuration
			AuthConfigHelper.saveConfig(inboundAuthConfig, tempAuthParams, configKVStore);
			
			// refresh cache so that we read new auth configuration which
			// will allow us to normally proceed in initialization
			lqeConfigReader.refreshCache();
			
			// remove properties for temporary auth properties from config
			// file so that we do this processing on only the first restart
			AuthConfigHelper.removeTempAuthProperties(fileConfig);
		}
		
		// Services start only when configMode is off and auth is configured; otherwise the app
		// waits in CONFIGURATION_MODE. INIT_IN_PROGRESS is recorded first and stays in place if
		// initializeServices throws.
		if (!configMode && AuthConfigHelper.isAuthConfigured(inboundAuthConfig)) {
			sc.setAttribute("lqe.appState", Constants.AppState.INIT_IN_PROGRESS);
			AppInitializer.initializeAuth(sc);
			// Runs after initializeAuth, so the remaining release settings are imported once auth
			// is set up. On an existing install it does nothing.
			AppInitializer.importSettingsFromReleaseConfig(sc);
			
			// Request a graph count recalculation if configured
			boolean recalcGraphCount = (fileConfig == null) ? false : fileConfig.getBoolean("lqe.recalcGraphCount", false);
			// The request is exposed as a JVM system property. The file keeps it true until a
			// start reaches READY_FOR_BUSINESS, so a start that does not get there leaves the
			// request in place for the next one.
			if (recalcGraphCount) {
				System.setProperty("lqe.recalcGraphCount", Boolean.toString(recalcGraphCount));
			}

			// Start up background services
			initializeServices(sc);
			
			// Written only now because lqe.metrics, the dispatcher it pushes to, is created inside
			// initializeServices.
			if (metric != null) {
				writeRestoreMetric(sc, metric);
			}
			
			Constants.AppState appState = (Constants.AppState) sc.getAttribute("lqe.appState");
			// Only a start that reached READY_FOR_BUSINESS clears the recalculation request and
			// logs the version banner.
			if (appState == Constants.AppState.READY_FOR_BUSINESS) {
				if (recalcGraphCount) {
					fileConfig.setProperty("lqe.recalcGraphCount", false);
					fileConfig.save();
				}
				// The runtime MXBean name has the form pid@host, so the text before the @ is the
				// process id. For example, 12345@server gives 12345.
				String jvmPID = ManagementFactory.getRuntimeMXBean().getName();
				String providerVersion = null;
				@SuppressWarnings("unchecked")
				Map<String, IDatasetProvider> datasetProviders = (Map<String, IDatasetProvider>)sc.getAttribute("lqe.indexDatasetProviders");
				// The provider version comes from whichever provider the map yields first. The map
				// is absent when the dataset step did not run, and the version is then logged as
				// null.
				if (datasetProviders != null && datasetProviders.size() > 0) {
					// All providers should have the same version, so just get the first one.
					providerVersion = datasetProviders.values().iterator().next().getProviderVersion();
				}
				logger.info(MessageFormat.format(Messages.getServerString("LQServletContextListener.startversion"),  //$NON-NLS-1$
						String.valueOf(appVersion.getRelease()) + appVersion.getMilestone(), 
						appVersion.getBuildId(), 
						jvmPID != null? jvmPID.substring(0, jvmPID.indexOf("@")) : "unknown", //$NON-NLS-1$ //$NON-NLS-2$
						JDBCUtilities.getJDBCProductVersion(_ds),
						providerVersion, SCUtil.getProductShortName(sc))); //$NON-NLS-1$
			}
			
		} else {
			// InitializeAppListener is registered on the inbound auth config key and given the
			// context, so a later change to that key reaches it while the app waits here.
			sc.setAttribute("lqe.appState", Constants.AppState.CONFIGURATION_MODE);
			logger.trace("Registering app initialization listener"); //$NON-NLS-1$
			lqeConfigReader.registerListener(InboundAuthConfig.KEY, new InitializeAppListener(sc));
			logger.warn(MessageFormat.format(Messages.getServerString("LQServletContextListener.notRegistered"), SCUtil.getProductShortName(sc))); //$NON-NLS-1$
		}
	}
	
	/**
	 * Builds the inbound auth handler, discovery helper and SPARQL HTTP context factory for the
	 * configured auth type, and publishes them as context attributes. It is called from initialize
	 * and again from initializeServices, so it returns early once a handler attribute exists. For
	 * JSA the handler stays null, and the client_parameters check stops a repeat instead.
	 */
	public static void initializeAuth(ServletContext sc) throws Exception {
		if (sc.getAttribute("lqe.inboundAuthHandler") != null) {
			return;
		}
		
		// Read through the Config reader, whose cache initialize refreshed after any auth change
		// it made.
		IInboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));
		
		IInboundAuthHandler ah = null;
		IDiscoveryHelper dh = null;
		
		// The auth type selects one of three branches below; any other value, including null, ends
		// in IllegalStateException.
		IInboundAuthConfig.AuthType authType = inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE);
		
		IKeyValueStore<UserPrefsStoreId> userPrefKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.UserPrefs);
		IKeyValueStore<TempStoreId> tempKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);
		
		@SuppressWarnings("unchecked")
		Map<String, IHttpContextFactory> httpContextFactoryMap =
			(Map<String, IHttpContextFactory>)sc.getAttribute("lqe.httpContextFactoryMap");
		
		IHttpContextFactory sparqlHttpContextFactory = null;
		// For JTS, outbound calls use OAuth with the configured consumer key and secret. The same
		// factory serves SPARQL calls and the JTS entry of the context factory map. The handler is
		// built from that key, secret and factory, plus the temp and user-preference stores.
		if (IInboundAuthConfig.AuthType.JTS == authType) {
			// Delegate authentication to the JTS
			dh = new JtsDiscoveryHelper(inboundAuthConfig.get(IInboundAuthConfig.JTS_DISCOVERY_SERVICE));

			IHttpContextFactory jtsHttpContextFactory =
				new OAuthHttpContextFactory
					(new OAuthConsumerProperties(inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_KEY), 
												 inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_SECRET)), 
					 new JtsOAuthAccessTokenProvider(), null);

			sparqlHttpContextFactory = jtsHttpContextFactory;
			// JTS and JSA both publish under lqe.httpcontextmap.jts, so initializeServices and
			// initializeLicenses find the outbound factory under one key whichever of the two is
			// configured.
			httpContextFactoryMap.put("lqe.httpcontextmap.jts", jtsHttpContextFactory);
			
			ah =
				new InboundJtsDelegatedAuthHandler
					(inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_KEY), 
				     inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_SECRET), 
				     tempKVStore, 
				     userPrefKVStore, 
				     jtsHttpContextFactory, 
				     (JtsDiscoveryHelper)dh);
		}
		
		else if (IInboundAuthConfig.AuthType.JSA == authType) {
			// Nothing to do if the client parameters are already set.
			if (sc.getAttribute("client_parameters") != null) {
				// A second call under JSA returns here, before any of the attributes below are set
				// again.
				return;
			}
			
			// BearerTokenProviderFactory may require the client parameters.
			Map<String, String> clientParameters = new HashMap<String, String>(3);
			clientParameters.put("auth_url", inboundAuthConfig.get(IInboundAuthConfig.JSA_AUTHSERVER_URL));
			clientParameters.put("client_id", inboundAuthConfig.get(IInboundAuthConfig.JSA_CLIENT_ID));
			clientParameters.put("client_secret", inboundAuthConfig.get(IInboundAuthConfig.JSA_SECRET));
			// Keep this before the construction on the next line, since the factory is handed the
			// context that holds these three values.
			sc.setAttribute("client_parameters", clientParameters);
			BearerTokenProviderFactory tokenProviderFactory = new BearerTokenProviderFactory(sc);
			sc.setAttribute("lqe.jsa.tokenProviderFactory", tokenProviderFactory);
			sparqlHttpContextFactory = new JsaHttpContextFactory(tokenProviderFactory);
			httpContextFactoryMap.put("lqe.httpcontextmap.jts", sparqlHttpContextFactory);
			// When the JSA discovery service is absent, dh stays null and lqe.discoveryHelper is
			// published as null. The JTS-based services in initializeServices then receive that
			// null helper.
			String jts = inboundAuthConfig.get(IInboundAuthConfig.JSA_JTS_DISCOVERY_SERVICE);
			// The connected JTS discovery service is optional.
			if (jts != null) {
				dh = new JtsDiscoveryHelper(jts);
			}
		}
		else if (IInboundAuthConfig.AuthType.CONTAINER == authType) {
			// Container auth sets no discovery helper and puts nothing into the context factory
			// map. SPARQL calls take their credentials from the caller's principal.
			ah = new InboundContainerBasedAuthHandler();
			sparqlHttpContextFactory =
					new CbaHttpContextFactory(
					new ICbaCredentialsProvider() {

						// Only a CbaPrincipal carries a password, so only it yields username and
						// password credentials. Any other principal, or null, gets null.
						public Credentials getCredentials(Principal p) throws IOException {
							if (p instanceof CbaPrincipal) {
								CbaPrincipal cbaPrincipal = (CbaPrincipal)p;
								return new UsernamePasswordCredentials(cbaPrincipal.getName(), cbaPrincipal.getPassword());
							} else {
								return null;
							}
						}
				
					});
		}
		else {
			// Reached for any other value, including a null type, which appears as null in the
			// message.
			throw
				new IllegalStateException
					("LQE is configured with an unrecognized authentication type: " //$NON-NLS-1$
					+ 
					((authType == null) ? "null" : authType)); //$NON-NLS-1$
		}
		// Published together: JSA leaves lqe.inboundAuthHandler null, and CONTAINER leaves
		// lqe.discoveryHelper null.
		sc.setAttribute("lqe.inboundAuthHandler", ah);
		sc.setAttribute("lqe.discoveryHelper", dh);
		sc.setAttribute("lqe.sparqlHttpContextFactory", sparqlHttpContextFactory);
		// Each SPARQL client is looked up per principal from HttpClientManager at call time, so
		// the provider holds no client of its own.
		sc.setAttribute("lqe.sparqlHttpClientProvider", new IHttpClientProvider() {
			
			public HttpClient getHttpClient(Principal p) {
				return HttpClientManager.getUserHttpClient(p);
			}
		});
		
		// The group-to-role mapping is fetched through the SPARQL context factory, and an empty
		// result sets no attribute. A RetryException does not fail start-up: a RetryService
		// retries every minute and is registered so that shutdown stops it.
		try {
			Map<String, String[]> mapping = 
			AuthConfigHelper.getGroupRoleMapping(	inboundAuthConfig,
													sparqlHttpContextFactory, 
													sc);
			if (!mapping.isEmpty()) {
				sc.setAttribute("group_roles_mapping", mapping);
			}
		} catch (RetryException e) {
			// Defer the role mapping until the problems can be resolved.
			RetryService service = new RetryService(new RetryRoleMapping(sc), 1, TimeUnit.MINUTES);
			service.start();
			AppInitializer.registerService(service);
		}

		
		ILqeFileConfiguration fileConfig = (ILqeFileConfiguration)sc.getAttribute("lqe.fileconfig");
		// The attribute is set only when the file contains the key, whether true or false; with no
		// key, nothing is published.
		if (fileConfig != null && fileConfig.containsKey("lqe.disable.secure.cookies")) {
			sc.setAttribute("disable_secure_cookies", Boolean.valueOf(fileConfig.getBoolean("lqe.disable.secure.cookies")));
		}
	}
	
	/**
	 * Imports the rest of the release config on a new install, then renames the file so the import
	 * is not repeated on the next start. On an existing install, or when no release file is found,
	 * it does nothing.
	 */
	public static void importSettingsFromReleaseConfig(ServletContext sc) throws ReleaseConfigException, JSONException {
		String contextPath = sc.getContextPath();
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		
		// Import settings from release config for new install
		ILqeFileConfiguration fileAppConfig = LQEFileConfigurationBuilder.buildReleaseConfiguration(contextPath, "lqe.releaseconfig.properties");
		if (fileAppConfig != null) {
			if (isNewInstall.get()) {
				ReleaseConfigFileHelper.importApplicationSettings(fileAppConfig, sc, SCUtil.lookupStoreByName(sc, StoreIdFactory.Config), nodeId);
				LQEFileConfigurationBuilder.renameConfigFile(contextPath, "lqe.releaseconfig.properties");
			} 
		}
	}
	
	/**
	 * Starts the background services in a set order and numbers the steps with runLevel so debug
	 * logging can stop after a chosen step (see isRunLevelOkayToStart). Later steps depend on
	 * attributes that earlier ones publish: metrics comes first, load monitoring and permissions
	 * precede the dataset step, and the dataset step precedes initializeMBeans. The app is marked
	 * READY_FOR_BUSINESS before licensing, the vocabulary steps, the download service and the
	 * config selection executor.
	 */
	@SuppressWarnings("unchecked")
	public static void initializeServices(ServletContext sc) throws Exception {

		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKeyValueStore<TempStoreId> lqetempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);

		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		IKVStoreReader<StateStoreId> lqeStateReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.State);
		IKeyValueStore<StateErrorStoreId> lqeStateErrorStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);
		File dataDir = (File)sc.getAttribute("lqe.appDataDirectory");
		IAppConfig appConfig = ConfigUtil.getAppConfig(lqeConfigReader);
		IInboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(lqeConfigReader);
		Map<String, IHttpContextFactory> httpContextFactoryMap =
			(Map<String, IHttpContextFactory>)sc.getAttribute("lqe.httpContextFactoryMap");
		// This listener on every TRS config key is registered before the READY_FOR_BUSINESS check,
		// so it is added even when services are already running.
		lqeConfigReader.registerListener(new TrsConfigKey("%").toString(), new HttpContextFactoryMapListener(httpContextFactoryMap, sc)); //$NON-NLS-1$
		
		// Only start the services if the app is not already ready for business.
		Constants.AppState appState = (Constants.AppState) sc.getAttribute("lqe.appState");
	    // When the app is already ready, a call registers the listener above and does nothing
	    // more.
	    if (appState != Constants.AppState.READY_FOR_BUSINESS) {
			// initializeAuth returns at once when initialize already ran it, detected through the
			// handler attribute or, for JSA, through client_parameters.
			initializeAuth(sc);
		
			IDiscoveryHelper dh = (IDiscoveryHelper) sc.getAttribute("lqe.discoveryHelper");
			ILicenseChecker licenseChecker = null;
			IMailer mailer = null;
			INotifier notifier = null;
			IUserSearchService searchService = null;
			IUserDetailsService userDetailsService = null;
			IInboundAuthConfig.AuthType authType = inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE); 
			// Licensing, mail, notification and user search all go through the JTS context
			// factory, so they exist only for JTS and JSA; under CONTAINER their attributes are
			// published as null. For JSA, the root services URL is the JSA discovery service
			// setting.
			if (IInboundAuthConfig.AuthType.JTS == authType || IInboundAuthConfig.AuthType.JSA == authType)
			{
				IHttpContextFactory httpContextFactory = httpContextFactoryMap.get("lqe.httpcontextmap.jts");
				String rootservices = inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_SERVICES);
				if ( IInboundAuthConfig.AuthType.JSA == authType )
					rootservices = inboundAuthConfig.get(IInboundAuthConfig.JSA_JTS_DISCOVERY_SERVICE); 
				licenseChecker = new JtsLicenseChecker((JtsDiscoveryHelper) dh, rootservices, httpContextFactory);
				mailer = new JtsMailer(httpContextFactory, (JtsDiscoveryHelper) dh);
				searchService = new JtsUserSearchService(httpContextFactory, (JtsDiscoveryHelper) dh);
				userDetailsService = new JtsUserDetailsService(httpContextFactory, (JtsDiscoveryHelper) dh);
				notifier = new Notifier(getNotificationConfig(lqeConfigReader), mailer);
				lqeConfigReader.registerListener(INotificationConfig.KEY, new NotificationConfigListener(notifier));
			}
			sc.setAttribute("lqe.licenseChecker", licenseChecker);
			sc.setAttribute("lqe.mailer", mailer);
			sc.setAttribute("lqe.userSearchService", searchService);
			sc.setAttribute("lqe.userDetailsService", userDetailsService);
			
			String nodeId = (String)sc.getAttribute("lqe.node.id");
			// Built from the heartbeat interval and limit, and published before the scrubber and
			// permissions steps because their KV locks are given it.
			NodeStatusProvider nodeStatusProvider = new NodeStatusProvider(nodeId, lqeConfigReader, appConfig.get(IAppConfig.LQE_HEARTBEAT_INTERVAL), appConfig.get(IAppConfig.LQE_HEARTBEAT_LIMIT));
			sc.setAttribute("lqe.nodeStatusProvider", nodeStatusProvider);
			IErrorIdProvider errorIdProvider = null;
 
			// Each ++runLevel numbers the next step. With history included, the steps run from 1
			// (metrics) to 19 (config selection APIs). On a link index provider history is skipped
			// and every later step is one lower; for example, initializeMBeans becomes 16 instead
			// of 17.
			int runLevel = 0;	
			initializeMetrics(sc, appConfig, notifier, ++runLevel);
			
			initializePgsMetrics(sc, appConfig, notifier, ++runLevel);
			
			IQueryConfig queryConfig = ConfigUtil.getQueryConfig(lqeConfigReader);
			initializeLoadMonitor(sc, appConfig, queryConfig, ++runLevel);
			initializeQueryMonitor(sc, queryConfig, ++runLevel);
			initializeScrubber(sc, appConfig, ++runLevel);

			// Built from the node id, the config and state readers and the state-error store. Its
			// TRS descriptions seed the context factory map below, and it is shared by the
			// permissions, dataset and validation steps.
			DataSources datasources = new DataSources(
					(String)sc.getAttribute("lqe.node.id"),
				lqeConfigReader, lqeStateReader, lqeStateErrorStore);
			// Adds one context factory per TRS URL, keyed by that URL, next to the
			// lqe.httpcontextmap.jts entry that initializeAuth put there.
			for (ITrsDescription trsDesc : datasources.getTrsDescriptions().values()) {
				httpContextFactoryMap.put(trsDesc.getUrl(), HttpContextFactoryUtil.createFactory(trsDesc, sc));
			}

			IndexerUtil.checkDataSourceOnStartup(datasources, (ILqeFileConfiguration)sc.getAttribute("lqe.fileconfig"));

			errorIdProvider = new LQEErrorIdProvider();
			initializePermissions(sc, appConfig, datasources, errorIdProvider, inboundAuthConfig, ++runLevel);

			// Determine the compaction state at startup
			CompactionUtils.getStateAtStartup(lqeConfigStore, nodeId, (IAsynchronousDispatcher<HealthMetric>)sc.getAttribute("lqe.metrics"), (File)sc.getAttribute("lqe.appDataDirectory"));

			// Needs lqe.loadMonitor, lqe.rgProvider, lqe.rgpStore, lqe.userGroupStore and
			// lqe.metrics from the steps above. It publishes lqe.indexDatasetProviders, which
			// initialize's banner, initializeMBeans and shutdown read.
			initializeDatasetAndIndexer(sc, appConfig, queryConfig, errorIdProvider, datasources, ++runLevel);

			initializeBackup(sc, ++runLevel);
			initializeCompaction(sc, ++runLevel);
			initializeValidation(sc, datasources, ++runLevel);
			initializeHeartbeat(sc, appConfig, ++runLevel);
			initializeVocab(sc, ++runLevel);
			initializeJtsProperties(sc, appConfig, inboundAuthConfig, ++runLevel);
			initializeSystemClockMonitor(sc, appConfig, ++runLevel);
			
			// Link index providers skip the history step, which shifts the run levels of the steps
			// after it.
			if (!ConfigUtil.isLinkIndexProvider(sc)) {
				initializeHistory(sc, appConfig, ++runLevel);
			}
			initializeDiagnosticLinkSynchronizer(sc, ++runLevel);
			
			initializeMBeans(sc, ++runLevel);
			
			// Set here, so the licensing, vocabulary and download steps that follow run with the
			// state already at READY_FOR_BUSINESS.
			sc.setAttribute("lqe.appState", Constants.AppState.READY_FOR_BUSINESS);
			
			initializeLicenses(sc, inboundAuthConfig, lqeConfigStore, httpContextFactoryMap, ++runLevel);
			
			// Tidy a few things	
			IndexerUtil.reconfigureTrsRetriesIfNecessary(lqeConfigStore);    
			// Both vocabulary steps write through the config store while reading the current
			// vocabularies from the Vocab reader.
			VocabularyUtil.fixVocabulariesAccessTripleIfNecessary(lqeConfigStore, SCUtil.lookupReaderByName(sc, StoreIdFactory.Vocab));
			VocabularyUtil.addValidityVocabsIfNecessary(lqeConfigStore, SCUtil.lookupReaderByName(sc, StoreIdFactory.Vocab));
			
			// The download service is tied to this node id, runs against the temp store, and is
			// stored as lqe.download.tpe.
			DownloadService download = new DownloadService(nodeId);
			sc.setAttribute("lqe.download.tpe", download);
			download.start(lqetempStore);
			registerService(download);
			
			initializeConfigSelectionAPIs(sc, appConfig, ++runLevel);
		}
	}
	
	
	/**
	 * Returns true when the file config contains lqe.pauseDatasources at all, whatever its value;
	 * a null config means false. The flag skips vocabulary sync and the ACL and user-group
	 * services, and it makes the dataset step ask every data source to pause indexing on this
	 * node.
	 */
	private static boolean isStartupForPgsTestingWithDataSourcesPaused(ServletContext sc) {
		Configuration fileConfig = (Configuration)sc.getAttribute("lqe.fileconfig");
		if (fileConfig != null && fileConfig.containsKey("lqe.pauseDatasources")) {
			return true;
		}
		return false;
	}
	
	
	
	private static void initializePgsAndIndexer (
			ServletContext sc,
			DataSources pgsDatasources, 
			IErrorIdProvider errorIdProvider,
			INotifier notifier,
			int runLevel) {
		
		if (!isRunLevelOkayToStart(runLevel)) return;
		
	}
	
	/**
	 * Shuts down the PGS importer and closes the PGS connection when their attributes are present.
	 * Each inner step logs and swallows its own exception so one failure does not block the other,
	 * and the outer catch covers the attribute lookups and casts.
	 */
	private static void shutdownPgs (ServletContext sc) {
		try {
            IPgsImporter importer = (IPgsImporter)sc.getAttribute("lqe.pgs.importer");
            if (importer != null) {
                try { importer.shutdown();} catch (Exception e) {logger.error("", e);}
            }
            IPgsConnection graph = (IPgsConnection)sc.getAttribute("lqe.pgs.connection");
            try { if (graph != null) {graph.close();} }catch (Exception e) {logger.error("", e);}
        } 
        catch (Exception e) { logger.error("", e); } //$NON-NLS-1$
	}
	
	
	/**
	 * License assignment uses the lqe.httpcontextmap.jts factory, which is absent from the map
	 * under CONTAINER auth. A RetryException starts a RetryAssignLicenses service on a one-minute
	 * period instead of failing start-up.
	 */
	private static void initializeLicenses( ServletContext sc,
											IInboundAuthConfig inboundAuthConfig,
											IKeyValueStore<ConfigStoreId> lqeConfigStore,
											Map<String, IHttpContextFactory> httpContextFactoryMap,
											int runLevel ) {
		
		if (!isRunLevelOkayToStart(runLevel)) return;

		// Assign licenses, retry if it fails.
    	try {
	    	AuthConfigHelper.assignLicenses(
	    		inboundAuthConfig,
	    		lqeConfigStore, 
	        	httpContextFactoryMap.get("lqe.httpcontextmap.jts"));	
		} catch (RetryException e) {
		    // Defer assigning licenses until the problems can be resolved.
			RetryService service = new RetryService(new RetryAssignLicenses(sc), 1, TimeUnit.MINUTES);
			service.start();
			AppInitializer.registerService(service);
		}
        
	}

    /**
     * Example: if the property default is 10000 ms and the config says 2000, a
     * KVStoreBufferedReader for the store gets a 2000 ms interval. If the config is null or equals
     * 10000, or the reader is of another type, nothing changes.
     */
    private static void updateRefreshRate (ServletContext sc, IAppConfig updatedConfig, ConfigPropertyId<Integer> id, IKeyValueStoreId storeId) {
        // Get the config values
        Integer pKVReaderRefreshRate = id.getDefaultValue();
        Integer uKVReaderRefreshRate = updatedConfig.get(id);
        
        if (uKVReaderRefreshRate != null && !uKVReaderRefreshRate.equals(pKVReaderRefreshRate)) {
            IKVStoreReader<IKeyValueStoreId> reader = SCUtil.lookupReaderByName(sc, storeId);
            if (reader != null && reader instanceof KVStoreBufferedReader) {
                ((KVStoreBufferedReader)reader).setInterval(uKVReaderRefreshRate, TimeUnit.MILLISECONDS);
            }
        }
    }
    
	/**
	 * Sets up a second metrics pipeline for the property graph, with its own dispatcher, KV sink
	 * and optional notifier sink, published under the lqe.pgs.* attributes that
	 * initializePgsMaintenance reads. It also adds a PgsMetricsReporter that pushes at the
	 * memory/dataset push rate, in seconds.
	 */
	private static void initializePgsMetrics( ServletContext sc,
			IAppConfig appConfig,
			INotifier notifier,
			int runLevel) {
		
		if (!isRunLevelOkayToStart(runLevel)) return;
		
		IKeyValueStore<MetricsStoreId> metricsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
		// A constant node id keeps property-graph metrics apart from this node's own in the
		// metrics store; initializeHeartbeat uses the same id.
		String nodeId = "PropertyGraph";
		HealthMetricsKV metricskv = new HealthMetricsKV(nodeId, metricsStore);
		IAsynchronousDispatcher<HealthMetric> metrics = new AsyncDispatcher<HealthMetric>(HealthMetric.class.getSimpleName(),
				appConfig.get(IAppConfig.LQE_METRICS_MAX_DISPATCH_ATTEMPTS),
				appConfig.get(IAppConfig.LQE_METRICS_DISPATCH_RETRY_DELAY));
		registerService(metrics);
		
		metrics.register(metricskv);
		if (notifier != null) {
			// The notifier sink is added only when a notifier exists, which happens under JTS or
			// JSA auth.
			metrics.register(new HealthMetricsNotifier(notifier, new HealthMetricFormatterFactory((SCUtil.getProductAbbreviation(sc))), sc));
		}
		
        PgsMetricsReporter metricsReporter = new PgsMetricsReporter(metrics, 
				appConfig.get(IAppConfig.LQE_MEMORY_DATASET_METRICS_PUSH_RATE), TimeUnit.SECONDS, sc);
		metricsReporter.start();
		registerService(metricsReporter);

		sc.setAttribute("lqe.pgs.metricsReporter", metricsReporter);
		sc.setAttribute("lqe.pgs.metrics.kv", metricskv);
		sc.setAttribute("lqe.pgs.metrics", metrics);
	}

	/**
	 * Creates the main HealthMetric dispatcher that later steps fetch as lqe.metrics. Sinks are
	 * registered before anything is pushed: the KV store always, the notifier only when one was
	 * built, and an HTTP sink when lqe.couchdb.url is set.
	 */
	private static void initializeMetrics( ServletContext sc,
			IAppConfig appConfig,
			INotifier notifier,
			int runLevel) {
		
		if (!isRunLevelOkayToStart(runLevel)) return;
		
		IKeyValueStore<MetricsStoreId> metricsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		HealthMetricsKV metricskv = new HealthMetricsKV(nodeId, metricsStore);
		IAsynchronousDispatcher<HealthMetric> metrics = new AsyncDispatcher<HealthMetric>(HealthMetric.class.getSimpleName(),
				appConfig.get(IAppConfig.LQE_METRICS_MAX_DISPATCH_ATTEMPTS),
				appConfig.get(IAppConfig.LQE_METRICS_DISPATCH_RETRY_DELAY));
		registerService(metrics);
		
		metrics.register(metricskv);
		if (notifier != null) {
			metrics.register(new HealthMetricsNotifier(notifier, new HealthMetricFormatterFactory((SCUtil.getProductAbbreviation(sc))), sc));
		}
		if (System.getProperty("lqe.couchdb.url") != null) {
			HealthMetricsCouch mc = new HealthMetricsCouch( 
										new DefaultHttpClient(HttpClientUtil.createConnectionManager(null), HttpClientUtil.getDefaultHttpParams()), 
										System.getProperty("lqe.couchdb.url"));
			metrics.register(mc);
    	}
		SysInfoHealthMetric sysInfo = new SysInfoHealthMetric(
				ManagementFactory.getOperatingSystemMXBean(), ManagementFactory.getRuntimeMXBean(), ManagementFactory.getPlatformMBeanServer());
		// A sysinfo snapshot is pushed at once. When physical memory could not be read, a
		// RetrySysInfoMetricCreation service retries every minute with the same dispatcher.
		metrics.push(new HealthMetric(HealthMetricType.sysinfo, sysInfo.toString(false)));
		if (sysInfo.getPhysicalMemory() == null) {
			RetryService service = new RetryService(new RetrySysInfoMetricCreation(metrics), 1, TimeUnit.MINUTES);
			service.start();
			AppInitializer.registerService(service);
		}
		
		// Pushes dataset and memory metrics every LQE_MEMORY_DATASET_METRICS_PUSH_RATE seconds,
		// and is told whether this node is a link index provider.
		DatasetAndMemoryHealthMetricsReporter dsmMetricsReporter = new DatasetAndMemoryHealthMetricsReporter(metrics,
				appConfig.get(IAppConfig.LQE_MEMORY_DATASET_METRICS_PUSH_RATE), TimeUnit.SECONDS, ConfigUtil.isLinkIndexProvider(sc));
		dsmMetricsReporter.start();
		registerService(dsmMetricsReporter);

		
		sc.setAttribute("lqe.datasetAndMemoryMetricsReporter", dsmMetricsReporter);
    	sc.setAttribute("lqe.metrics.kv", metricskv);
		sc.setAttribute("lqe.metrics", metrics);
	}
	
	/**
	 * Starts three services that share the metrics dispatcher and this node's config. LoadMonitor
	 * and QueryLoadMonitor sample every LQE_LOAD_REFRESH_RATE milliseconds, and QueryLoadNotifier
	 * runs once a day at LQE_QUERY_REPORT_HOUR_OF_DAY. LoadMonitor is published as lqe.loadMonitor
	 * because the dataset step and the SystemLoad MBean use it.
	 */
	@SuppressWarnings("unchecked")
	private static void initializeLoadMonitor(ServletContext sc,
			IAppConfig appConfig,
			IQueryConfig queryConfig, 
			int runLevel) throws JSONException {
		
		if (!isRunLevelOkayToStart(runLevel)) return;

		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		File appDataDir = (File)sc.getAttribute("lqe.appDataDirectory");
		IAsynchronousDispatcher<HealthMetric> metrics = (IAsynchronousDispatcher<HealthMetric>)sc.getAttribute("lqe.metrics");

		IHealthMetricsKV metricskv = (IHealthMetricsKV)sc.getAttribute("lqe.metrics.kv");
		
		INode nodeConfig = NodeUtil.getNode(lqeConfigReader, nodeId);
		
		LoadMonitor loadMonitor = new LoadMonitor(metrics, appConfig.get(IAppConfig.LQE_LOAD_REFRESH_RATE),
				TimeUnit.MILLISECONDS, appConfig, queryConfig, nodeConfig, appDataDir);
		loadMonitor.start();
		registerService(loadMonitor);
		sc.setAttribute("lqe.loadMonitor", loadMonitor);
		
		QueryLoadMonitor queryLoadMonitor = new QueryLoadMonitor(metrics, appConfig.get(IAppConfig.LQE_LOAD_REFRESH_RATE),
				TimeUnit.MILLISECONDS, lqeConfigReader, queryConfig, nodeConfig, metricskv);
		queryLoadMonitor.start();
		registerService(queryLoadMonitor);
		sc.setAttribute("lqe.queryLoadMonitor", queryLoadMonitor);
		
		QueryLoadNotifier queryLoadNotifier = new QueryLoadNotifier(new OnceEveryDaySchedule(queryConfig.get(IQueryConfig.LQE_QUERY_REPORT_HOUR_OF_DAY)), metricskv, metrics, lqeConfigReader);
		queryLoadNotifier.start();
		registerService(queryLoadNotifier);
		sc.setAttribute("lqe.queryLoadNotifier", queryLoadNotifier);
		
		NodeKey id = new NodeKey(nodeId);
		// NodeConfigListener watches this node's own key and is given the node config read above,
		// along with the context.
		lqeConfigReader.registerListener(id.toString(), new NodeConfigListener(nodeConfig, sc));
	}
	  
	/**
	 * Starts the rogue query monitor, published before it starts, since shutdown reads
	 * lqe.rogueMonitor to kill running queries.
	 */
	@SuppressWarnings("unchecked")
	private static void initializeQueryMonitor(ServletContext sc,
			IQueryConfig queryConfig, int runLevel) {
		
		if (!isRunLevelOkayToStart(runLevel)) return;

		IKeyValueStore<TempStoreId> tempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);
		
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		IAsynchronousDispatcher<HealthMetric> metrics = (IAsynchronousDispatcher<HealthMetric>)sc.getAttribute("lqe.metrics");
		
		// The check period is the midpoint of the SPARQL timeout and the rogue limit, in seconds;
		// for example, a 60 s timeout and a 300 s limit give (60 + 300) / 2 = 180 s.
		RogueQueryMonitor rogueMonitor = new RogueQueryMonitor(metrics, 
				(queryConfig.get(IQueryConfig.LQE_SPARQL_QUERY_TIMEOUT) + queryConfig.get(IQueryConfig.LQE_ROGUE_QUERY_LIMIT))/2, TimeUnit.SECONDS, 
				queryConfig, nodeId, tempStore);
		sc.setAttribute("lqe.rogueMonitor", rogueMonitor);
		
		rogueMonitor.start();
		registerService(rogueMonitor);
	}
	
	/**
	 * Creates the one history scrubbing service for metric, temp and cache entries, guarded by a
	 * KV lock in the cache store named lqeScrubber for this node. It is handed to
	 * AppConfigListener, started and registered, and then given its individual scrubbers by the
	 * two-argument overload.
	 */
	private static void initializeScrubber( ServletContext sc,
			IAppConfig appConfig,
			int runLevel) throws JSONException {

		if (!isRunLevelOkayToStart(runLevel)) return;

		IKeyValueStore<CacheStoreId> cacheStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Cache);
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		NodeStatusProvider nodeStatusProvider = (NodeStatusProvider)sc.getAttribute("lqe.nodeStatusProvider");
		ILock scrubLock = new KVLock(cacheStore, "lqeScrubber",nodeId, nodeStatusProvider); //$NON-NLS-1$
		
		HistoryScrubbingService scrubber = new HistoryScrubbingService(scrubLock, appConfig.get(IAppConfig.LQE_METRICS_SCRUBBER_PERIOD));
		AppConfigListener appConfigListener = (AppConfigListener)sc.getAttribute("lqe.appConfigListener");
		appConfigListener.setHistoryScrubber(scrubber);
		scrubber.start();
		registerService(scrubber);

		initializeScrubber(sc, scrubber);
	}
	
	/**
	 * Builds the permission model that the dataset step reuses: the resource group permissions
	 * store, a resource group provider that combines data-source and access-context providers, and
	 * the user group and LDAP connection stores. Unless data sources are paused, it also sets up
	 * the access context list fetcher, the user group synchronizer and the access context
	 * synchronizer, each wired to listeners.
	 */
	@SuppressWarnings("unchecked")
	private static final void initializePermissions( ServletContext sc,
			IAppConfig appConfig,
			DataSources datasources, 
			IErrorIdProvider errorIdProvider,
			IInboundAuthConfig inboundAuthConfig, 
			int runLevel ) {
		
		if (!isRunLevelOkayToStart(runLevel)) return;

		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKeyValueStore<StateErrorStoreId> lqeErrorStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);
		IKeyValueStore<CacheStoreId> cacheStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Cache);
		IKeyValueStore<MetricsStoreId> lqeMetricsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);		
		
		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		IKVStoreReader<StateStoreId> lqeStateReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.State);
		IKVStoreReader<CacheStoreId> cacheReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Cache);
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		NodeStatusProvider nodeStatusProvider = (NodeStatusProvider)sc.getAttribute("lqe.nodeStatusProvider");
		Map<String, IHttpContextFactory> httpContextFactoryMap =
			(Map<String, IHttpContextFactory>)sc.getAttribute("lqe.httpContextFactoryMap");
		AppConfigListener appConfigListener = (AppConfigListener)sc.getAttribute("lqe.appConfigListener");
		IAsynchronousDispatcher<HealthMetric> metrics = (IAsynchronousDispatcher<HealthMetric>)sc.getAttribute("lqe.metrics");
		
		// Built on the config reader and published as lqe.rgpStore, which the dataset step reads
		// back.
		ResourceGroupPermissionsStore rgpStore = new ResourceGroupPermissionsStore(lqeConfigReader);
		sc.setAttribute("lqe.rgpStore", rgpStore);
		
		DataSourceRGProvider dsRGProvider = new DataSourceRGProvider(datasources);
		AccessContextRGProvider acRGProvider = new AccessContextRGProvider(cacheReader);
		ResourceGroupProvider rgProvider = new ResourceGroupProvider(dsRGProvider, acRGProvider);
		sc.setAttribute("lqe.rgProvider", rgProvider);
		
		IUserGroupStore userGroupStore = new UserGroupStore(lqeConfigReader);
		ILDAPConnectionStore ldapConnStore = new LDAPConnectionStore(lqeConfigStore);
        sc.setAttribute("lqe.userGroupStore", userGroupStore);
        sc.setAttribute("lqe.ldapConnectionStore", ldapConnStore);

		// Paused data sources skip everything below, so lqe.acrgIndexer, lqe.userGroupSynchronizer
		// and lqe.aclSync stay unset; the dataset step checks for a missing ACL fetcher.
		if (!isStartupForPgsTestingWithDataSourcesPaused(sc)) {
			// The fetcher and the user group synchronizer each use a KVLock in the cache store
			// under their own name, tied to this node id and the node status provider.
			ILock aclFetcherLock = new KVLock(cacheStore, "lqe.acrgIndexer", nodeId, nodeStatusProvider); //$NON-NLS-1$
			AccessContextListFetcher aclFetcher = new AccessContextListFetcher(
					datasources, acRGProvider, cacheStore, metrics,
					HttpClientManager.getIndexerHttpClient(), httpContextFactoryMap, 
					appConfig.get(IAppConfig.LQE_ACL_REFRESH_RATE_MINUTES), aclFetcherLock, errorIdProvider);
			aclFetcher.start();
			registerService(aclFetcher);
			appConfigListener.setAclFetcher(aclFetcher);
			sc.setAttribute("lqe.acrgIndexer", aclFetcher);

			DataSourceRGPListener dsListener = new DataSourceRGPListener(rgpStore);
			// Both listeners are given rgpStore: one is fed by the data sources, the other by the
			// fetcher.
			datasources.registerListener(dsListener);

			AccessContextRGPListener acListener = new AccessContextRGPListener(rgpStore);
			aclFetcher.registerListener(acListener);

	        ILock synchLock = new KVLock(cacheStore, "lqe.userGroupSynchronizer", nodeId, nodeStatusProvider); //$NON-NLS-1$
			IEvent synchRestartEvent = new KVEvent(cacheReader, "lqe.userGroupSynchronizer.restart.event"); //$NON-NLS-1$
			int synchIntervalMinutes = appConfig.get(IAppConfig.LQE_LDAP_GROUP_SYNCH_INTERVAL_MINUTES);
			// No start call is made on the synchronizer here. It is registered for shutdown and
			// wrapped in UserGroupSynchronizerListener, which is fed both by the AppConfig key and
			// by the restart event kept in the cache store.
			UserGroupSynchronizer userGroupSynch = new UserGroupSynchronizer(userGroupStore, ldapConnStore, synchLock, synchIntervalMinutes, TimeUnit.MINUTES, metrics);
			registerService(userGroupSynch);
			UserGroupSynchronizerListener synchListener = new UserGroupSynchronizerListener(userGroupSynch);
			lqeConfigReader.registerListener(AppConfig.KEY, synchListener);
			synchRestartEvent.registerListener(synchListener);
			sc.setAttribute("lqe.userGroupSynchronizer", userGroupSynch);
			sc.setAttribute("lqe.userGroupSynchronizer.restart.event", synchRestartEvent);
			
			IKeyValueStore<AcsyncTaskStateStoreId> syncToolStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.AcSync);
			// The synchronizer is started, handed to AppConfigListener, and added as a listener of
			// the fetcher, so it receives what the fetcher reports.
			AccessContextSynchronizer acSync = new AccessContextSynchronizer(appConfig.get(IAppConfig.LQE_ACL_SYNCHRONIZE_REFRESH_RATE_MINUTES),
					httpContextFactoryMap, inboundAuthConfig, rgpStore, acRGProvider, userGroupStore,
					syncToolStore, lqeConfigReader, lqeStateReader, lqeErrorStore, lqeMetricsStore, metrics, nodeId);
			acSync.start();
			appConfigListener.setAcSynchronizer(acSync);
			aclFetcher.registerListener(acSync);
			registerService(acSync);
			sc.setAttribute("lqe.aclSync", acSync);
		}
	}
	
	/**
	 * Starts the vocabulary synchronizer on a one-minute period. It is skipped by the run-level
	 * check and also when data sources are paused.
	 */
	private static final void initializeVocab( ServletContext sc,
			int runLevel)  
			throws KeyValueStoreException, 
			       DatasetProviderException, 
			       KeyAlreadyExistsException, 
			       JSONException, 
			       KeyNotFoundException, 
			       VersionMismatchException {
		
		if (!isRunLevelOkayToStart(runLevel)) return;
		if (isStartupForPgsTestingWithDataSourcesPaused(sc)) return;

        VocabularySynchonizer synch = new VocabularySynchonizer(sc, 1, TimeUnit.MINUTES);
        synch.start();
        registerService(synch);
	}
	
	/**
	 * Starts the JTS property synchronizer at its configured rate in minutes, with the shared
	 * context factory map and the config store, and hands it to AppConfigListener.
	 */
	private static final void initializeJtsProperties( ServletContext sc,
			IAppConfig appConfig,
			IInboundAuthConfig inboundAuthConfig, 
			int runLevel ) {
		
		if (!isRunLevelOkayToStart(runLevel)) return;

		AppConfigListener appConfigListener = (AppConfigListener)sc.getAttribute("lqe.appConfigListener");
		@SuppressWarnings("unchecked")
		Map<String, IHttpContextFactory> httpContextFactoryMap = (Map<String, IHttpContextFactory>)sc.getAttribute("lqe.httpContextFactoryMap");
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		
		JtsPropertySynchronizer jtsSync = new JtsPropertySynchronizer(
				appConfig.get(IAppConfig.LQE_JTS_PROPERTY_SYNCHRONIZE_REFRESH_RATE_MINUTES), httpContextFactoryMap,
				 inboundAuthConfig, lqeConfigStore);
		jtsSync.start();
		appConfigListener.setJtsSynchronizer(jtsSync);
		registerService(jtsSync);
		sc.setAttribute("lqe.jtsSync", jtsSync);
	}
	
	/**
	 * Gates each run-level step. Without debug logging every level runs; with it, only levels up
	 * to DEBUG_RUN_LEVEL run. Example: lqe.debug.runlevel=3 with debug logging lets metrics (1),
	 * PGS metrics (2) and the load monitor (3) start, and every later step returns at once. The
	 * default of 100 lets all 19 through.
	 */
	private static boolean isRunLevelOkayToStart( int runLevel ) {
		String time = DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis()));
		logger.trace("isRunLevelOkatToStart: " + runLevel + " at " + time);
		
		if (!logger.isDebugEnabled()) return true;

		if (runLevel <= DEBUG_RUN_LEVEL) return true;

		return false;
	}
	
	/**
	 * Prepares the data partition records in the config store, opens one dataset provider per
	 * partition, and builds the indexer over them. Partition records are written first, then read
	 * back from the store and the reader refreshed, so the provider loop sees the records just
	 * written. Providers are published as lqe.indexDatasetProviders only after each has its MBean.
	 */
	@SuppressWarnings("unchecked")
	private static final void initializeDatasetAndIndexer( ServletContext sc,
			IAppConfig appConfig,
			IQueryConfig queryConfig,
			IErrorIdProvider errorIdProvider, 
			DataSources datasources, 
			int runLevel ) 
			throws JSONException, 
			       KeyAlreadyExistsException, 
			       IOException, 
			       DatasetProviderException, 
			       MBeanRegistrationException, 
			       InstanceNotFoundException, 
			       InstanceAlreadyExistsException, 
			       NotCompliantMBeanException 
       {

		if (!isRunLevelOkayToStart(runLevel)) return;

		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKeyValueStore<TempStoreId> tempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);
		IKeyValueStore<CacheStoreId> cacheStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Cache);
		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		IKVStoreReader<UserPrefsStoreId> userReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.UserPrefs);
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		String nodeName = NodeUtil.getNodeName(lqeConfigReader, nodeId);
		File appDataDir = (File)sc.getAttribute("lqe.appDataDirectory");
		IAsynchronousDispatcher<HealthMetric> metrics = (IAsynchronousDispatcher<HealthMetric>)sc.getAttribute("lqe.metrics");
		Map<String, IHttpContextFactory> httpContextFactoryMap = (Map<String, IHttpContextFactory>)sc.getAttribute("lqe.httpContextFactoryMap");
		ResourceGroupProvider rgProvider = (ResourceGroupProvider)sc.getAttribute("lqe.rgProvider");
		ResourceGroupPermissionsStore rgpStore = (ResourceGroupPermissionsStore)sc.getAttribute("lqe.rgpStore");
		IHealthMetricsKV metricskv = (IHealthMetricsKV)sc.getAttribute("lqe.metrics.kv");
		IUserGroupStore userGroupStore = (IUserGroupStore)sc.getAttribute("lqe.userGroupStore");
		LoadMonitor loadMonitor = (LoadMonitor)sc.getAttribute("lqe.loadMonitor");
		
		IDatasetProviderConfig datasetProviderConfig = ConfigUtil.getDatasetProviderConfig(lqeConfigReader);
		// Built on the temp store and this node id; it is passed to every provider and registered
		// for shutdown.
		RunningQueryProvider runningProvider = new RunningQueryProvider(nodeId, tempStore);
		sc.setAttribute("lqe.runningQueryProvider", runningProvider);
		registerService(runningProvider);
		// Concurrent maps, since both are published as context attributes.
		Map<String, IDatasetProvider> indexDatasetProviders = new ConcurrentHashMap<String, IDatasetProvider>();
		Map<String, IQueryResultCache> queryResultCaches = new ConcurrentHashMap<String, IQueryResultCache>();

		boolean isLinkIndexProvider = ConfigUtil.isLinkIndexProvider(sc);
		
		// Check for default partition, will be created if none exists
		KeyValuePair defaultPartitionKvp = lqeConfigReader.get(DataPartitionConfigKey.DEFAULT_KEY.toString());
		// The default partition is created when missing. When it exists on a node that is not a
		// link index, its stored config is rewritten with the default construct transformer and
		// with copy-source-graph on, so those settings are reapplied on each start.
		if (defaultPartitionKvp == null) {
			DataPartitionUtil.createDefaultPartition(lqeConfigStore, isLinkIndexProvider);
		} else if (!isLinkIndexProvider) {
			// if this is not a link index, update the default partition with copy source graph and construct query
			DataPartitionConfig partitionConfig = new DataPartitionConfig(defaultPartitionKvp.value);
			partitionConfig.setConstructTransformer(DatasetConstants.DEFAULT_PARTITION_CONSTRUCTOR);
			partitionConfig.setCopySourceGraph(true);
			lqeConfigStore.forceSet(DataPartitionConfigKey.DEFAULT_KEY.toString(), partitionConfig.toBytes());
		}

		// Link index providers get neither the shapes nor the history partition. An existing
		// shapes partition has its ask filter, a deprecation notice as construct transformer, and
		// vocabulary inclusion forced on each start.
		if (!isLinkIndexProvider) {
			// create the shapes partition or update the existing one
			KeyValuePair shapePartitionKvp = lqeConfigReader.get(DataPartitionConfigKey.SHAPE_KEY.toString());
			if (shapePartitionKvp == null) {
				DataPartitionUtil.createShapePartition(lqeConfigStore);
			} else {
				DataPartitionConfig partitionConfig = new DataPartitionConfig(shapePartitionKvp.value);
				partitionConfig.setAskFilter(DatasetConstants.SHAPE_PARTITION_ASK);
				partitionConfig.setConstructTransformer("Shapes partition sparql construct has been deprecated.");
				partitionConfig.setIncludeVocabularies(true);
				lqeConfigStore.forceSet(DataPartitionConfigKey.SHAPE_KEY.toString(), partitionConfig.toBytes());
			}
			
			// check for history partition
			KeyValuePair historyPartitionKvp = lqeConfigReader.get(DataPartitionConfigKey.HISTORY_KEY.toString());
			// The history partition config is rebuilt from the factory on every start: added when
			// missing, otherwise forced over the stored one so changed defaults take effect.
			DataPartitionConfig partitionConfig = PartitionConfigFactory.newMetricsHistoryPartitionConfig(DataPartitionConfigKey.HISTORY_KEY.getName());
			if (historyPartitionKvp == null) {
				lqeConfigStore.add(DataPartitionConfigKey.HISTORY_KEY.toString(), partitionConfig.toBytes());
			} else {
				// Set any changed extension defaults that are not based on existing data
				lqeConfigStore.forceSet(DataPartitionConfigKey.HISTORY_KEY.toString(), partitionConfig.toBytes());
			}
		}
		
		// check for version partition
		KeyValuePair versionPartitionKvp = lqeConfigReader.get(DataPartitionConfigKey.VERSION_KEY.toString());
		// The version partition is created on both kinds of node, but an existing one is left as
		// stored.
		if (versionPartitionKvp == null) {
			DataPartitionUtil.createVersionPartition(lqeConfigStore);				
		}

		// Read from the store rather than the reader so the records just written are included. The
		// reader cache is refreshed afterwards for the lookups that follow.
		List<KeyValuePair> dataPartitionConfigKvps = lqeConfigStore.find(new DataPartitionConfigKey("%").toString(), null, null);
		lqeConfigReader.refreshCache();

		IHttpContextFactory sparqlHttpContextFactory = (IHttpContextFactory)sc.getAttribute("lqe.sparqlHttpContextFactory");
		IHttpClientProvider sparqlHttpClientProvider = (IHttpClientProvider)sc.getAttribute("lqe.sparqlHttpClientProvider");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		
		// Create the data partitions.
		Map<String, IDataPartitionConfig> dataPartitionConfigs = new HashMap<String, IDataPartitionConfig>();
        
        TdbConfigDataProvider configurationDataProvider = null;
        
        INode node = NodeUtil.getNode(lqeConfigReader, nodeId);
        
        IIndexerConfig indexerConfig = ConfigUtil.getIndexerConfig(lqeConfigReader);
		
		// Each stored record is normalized against the app data directory and keyed by name; with
		// a duplicate name, the last record found wins.
		for (KeyValuePair kvp : dataPartitionConfigKvps) {
			IDataPartitionConfig dataPartitionConfig = DataPartitionUtil.normalizeDataPartitionConfig(appDataDir, new DataPartitionConfig(kvp.value));
			dataPartitionConfigs.put(dataPartitionConfig.getName(), dataPartitionConfig);				     

		}
		// The default partition must be present here, since the lookup dereferences it directly;
		// the steps above create it when missing. Its TDB location, when set, becomes the shapes
		// partition's default location and is also passed to TdbConfigDataProvider.
		String tdbConfigDataLocation = dataPartitionConfigs.get("default").getTdbLocation(); //$NON-NLS-1$
		// by hard coding the default.getTdbLocation it is just being used to determine if the default location is present or not
		// and determine whether to use it as the shapes default location
		if (tdbConfigDataLocation != null) {
			IDataPartitionConfig dpc = dataPartitionConfigs.get("shapes");
			if (dpc != null) {
				dpc.setDefaultTdbLocation(tdbConfigDataLocation);
			}
		}
		TableNames tableNames = (TableNames) sc.getAttribute("lqe.tableNames");
		// Takes the two selection table names, the default TDB location, the JDBC data source, and
		// the batch-enabled, batch-size, retry and cache-expiry selection settings from the
		// indexer config.
		configurationDataProvider = new TdbConfigDataProvider(tableNames.getConfigSelectionsTable(), tableNames.getConfigSelectsTable(), tdbConfigDataLocation, 
				(DataSource)sc.getAttribute("lqe.jdbcDataSource"), 
				indexerConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_BATCH_ENABLED).booleanValue(),
				indexerConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_BATCH_SIZE).intValue(),
				indexerConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_MAX_RETRIES).intValue(), 
				indexerConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_CACHE_EXP).intValue()
		);
		sc.setAttribute("lqe.configurationDataProvider", configurationDataProvider);
		
		for (IDataPartitionConfig dataPartitionConfig : dataPartitionConfigs.values()) {
			IDatasetProvider indexDatasetProvider;
			
			// Every partition except shapes gets a QueryResultCache in the cache store keyed by
			// its name; shapes gets none and is left out of queryResultCaches.
			IQueryResultCache resultCache = null;
			if (!dataPartitionConfig.getName().equals("shapes")) {
				resultCache = new QueryResultCache(dataPartitionConfig.getName(), cacheStore);
			}
			
			// LQE_ACCESS_CONTROL_20_Enabled selects the loader. The two calls take their arguments
			// in different orders, and the second takes the user-preference reader and null in the
			// result-cache position.
			if (appConfig.get(IAppConfig.LQE_ACCESS_CONTROL_20_Enabled).booleanValue())  {
				indexDatasetProvider =
					LQETripleStoreBuilder.loadAccessControl20Dataset(
						dataPartitionConfig,
						datasetProviderConfig,
						ConfigUtil.getQueryConfig(lqeConfigReader),
						httpContextFactoryMap,
						rgProvider,
						rgpStore,
						userGroupStore,
						metrics,
						metricskv,
						errorIdProvider,
						loadMonitor,
						resultCache, 
						configurationDataProvider,
						runningProvider,
						sparqlHttpClientProvider,
						sparqlHttpContextFactory);
			} else {
				indexDatasetProvider =
					LQETripleStoreBuilder.loadDataset(
						dataPartitionConfig,
						datasetProviderConfig,
						ConfigUtil.getQueryConfig(lqeConfigReader),
						httpContextFactoryMap,
						userReader,
						metrics,
						metricskv,
						errorIdProvider,
						rgProvider,
						rgpStore,
						userGroupStore,
						loadMonitor,
						null, 
						configurationDataProvider,
						runningProvider,
						sparqlHttpClientProvider,
						sparqlHttpContextFactory);
			}
			
			// Every provider, shapes included, is keyed by partition name.
			indexDatasetProviders.put(dataPartitionConfig.getName(), indexDatasetProvider);
			if (!dataPartitionConfig.getName().equals("shapes")) {
				queryResultCaches.put(dataPartitionConfig.getName(), resultCache);
			}
			
			// An MBean already under the same name, for example from an earlier start in this JVM,
			// is unregistered first, because registerMBean throws InstanceAlreadyExistsException
			// for a name that is taken.
			ObjectName mbeanName = DataPartitionUtil.getTdbMBeanName(dataPartitionConfig.getName(), ConfigUtil.isLinkIndexProvider(sc));
			if (mbs.isRegistered(mbeanName)) { 
				mbs.unregisterMBean(mbeanName);
			}
			mbs.registerMBean(indexDatasetProvider, mbeanName);
		}
		// Register the listeners on the default partition
		AccessContextListFetcher aclFetcher = (AccessContextListFetcher)sc.getAttribute("lqe.acrgIndexer");
		// Only the default partition gets the ACL fetcher and the configuration data provider as
		// listeners; the fetcher is absent when data sources are paused.
		if (indexDatasetProviders.containsKey("default")) {
			if (aclFetcher != null) {
				indexDatasetProviders.get("default").registerListener(aclFetcher);
			}
			if (configurationDataProvider != null) {
				indexDatasetProviders.get("default").registerListener(configurationDataProvider);
			}
		}
		// Published only after every provider is built and its MBean registered.
		sc.setAttribute("lqe.indexDatasetProviders", indexDatasetProviders);
		sc.setAttribute("lqe.queryResultCaches", queryResultCaches);
		
		// Both listeners are given the config objects read at start, along with the context.
		lqeConfigReader.registerListener(DatasetProviderConfig.KEY, new DatasetProviderConfigListener(datasetProviderConfig, sc));
		lqeConfigReader.registerListener(QueryConfig.KEY, new QueryConfigListener(queryConfig, sc));

		// Request that indexing of every data source is paused on this node
		if (isStartupForPgsTestingWithDataSourcesPaused(sc)) {
			// Start-up with paused data sources: every TRS config gets a PAUSE_INDEXING request
			// for this node and is force-written back under its URL key.
			for (KeyValuePair kvp: lqeConfigStore.find(new TrsConfigKey("%").toString(), null, null)) { //$NON-NLS-1$
				TrsConfig trs = new TrsConfig(kvp.value);
				trs.setRequestedNodeOperation(nodeId, new NodeOperation(INodeOperation.NodeOpType.PAUSE_INDEXING));
				lqeConfigStore.forceSet(new TrsConfigKey(trs.getUrl()).toString(), trs.toStorageBytes());
			}
		}
		
		File tempDirectory = (File)sc.getAttribute("lqe.tempDataDirectory");
		// Falls back to the JVM temp directory when none was configured.
		if (tempDirectory == null) {
			tempDirectory = FileUtils.getTempDirectory();
		}
		
		
				
		// The indexer works over the shared datasources and the provider map, with the indexer
		// HTTP client, the context factory map, the indexer config, the metrics dispatcher and
		// tempDirectory.
		Indexer indexer = new Indexer(
				datasources,
				indexDatasetProviders,
				nodeName,
				SCUtil.getProductShortName(sc),
				HttpClientManager.getIndexerHttpClient(),
				httpContextFactoryMap, 
				indexerConfig, 
				metrics, 
				errorIdProvider,
				tempDirectory);
		lqeConfigReader.registerListener(new StringBuilder(IndexerConfig.KEY).append("%").toString(),  //$NON-NLS-1$
				new IndexerConfigListener(indexerConfig, sc));
		// The indexer is built and registered on every node but started only when this node is
		// marked for indexing, which initialize sets from lqe.datasets.tdb.
		if (node.isIndexing()) {
			indexer.start();
		}
		registerService(indexer);
		
		sc.setAttribute("lqe.indexer", indexer);
		
		// Listen for data partition changes
		lqeConfigReader.registerListener(new DataPartitionConfigKey("%").toString(), new DataPartitionListener(sc));
		
		// Called last, after the providers and the indexer are in place.
		RegistryHelper.registerLqeFunctions();
		
	}
	
	/**
	 * Sets up history metric collection: a synchronous TDB dispatcher with two sinks, a PGS
	 * dispatcher, and a job scheduler with LQE_HISTORY_JOB_THREADS threads, all driven by one
	 * HistoryAdvisor. Listeners on the metric and execution config keys pass store changes to the
	 * advisor and the scheduler. Default metric configs are synced, shapes sync is retried every
	 * minute, and job dates are checked last.
	 */
	@SuppressWarnings("unchecked")
	private static final void initializeHistory( ServletContext sc,
			IAppConfig appConfig,
			int runLevel)
			throws IOException, JSONException {
		
		if (!isRunLevelOkayToStart(runLevel)) return;

		IHistoryAdvisor advisor = new HistoryAdvisor(sc);
		// The two dispatchers carry Tdb and Pgs prefixes in their names and are published as
		// lqe.tdb.history and lqe.pgs.history.
		ISynchronousDispatcher<HistoryMetric> tdbDispatcher = new SyncDispatcher<HistoryMetric>("Tdb" + HistoryMetric.class.getSimpleName());  //$NON-NLS-1$
		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		
		tdbDispatcher.register(new TdbHistoryDispatcher(advisor));
		tdbDispatcher.register(new CloudantHistoryDispatcher(advisor, HttpClientManager.getAdminHttpClient()));
		sc.setAttribute("lqe.tdb.history", tdbDispatcher);
		ISynchronousDispatcher<HistoryMetric> pgsDispatcher = new SyncDispatcher<HistoryMetric>("Pgs" + HistoryMetric.class.getSimpleName());  //$NON-NLS-1$
		pgsDispatcher.register(new PgsHistoryDispatcher(advisor));
		sc.setAttribute("lqe.pgs.history", pgsDispatcher);
		AsyncDispatcher<HealthMetric> metrics = (AsyncDispatcher<HealthMetric>)sc.getAttribute("lqe.metrics");
		
		HistoryMetricExecutionScheduler jobScheduler = new HistoryMetricExecutionScheduler(
		    new HistoryJobFactory(), advisor, metrics, appConfig.get(IAppConfig.LQE_HISTORY_JOB_THREADS));
		jobScheduler.start();
		registerService(jobScheduler);
		sc.setAttribute("lqe.scheduler.history", jobScheduler);
		
		// Register the history metric and history job listeners
		lqeConfigReader.registerListener(new HistoryMetricConfigKey("%").toString(), new HistoryConfigListener(advisor)); //$NON-NLS-1$
		lqeConfigReader.registerListener(new HistoryMetricExecutionConfigKey("%").toString(), new HistoryMetricExecutionConfigListener(jobScheduler)); //$NON-NLS-1$
		
		// Default metric configs are written to the config store first. The shapes sync that
		// follows runs under a RetryService every minute and is registered for shutdown.
		MetricConfigFactory.syncDefaultMetricConfigs(SCUtil.lookupStoreByName(sc, StoreIdFactory.Config));
		RetryService service = new RetryService(new RetrySyncMetricsShapes(
				SCUtil.lookupStoreByName(sc, StoreIdFactory.Config), advisor), 1, TimeUnit.MINUTES);
		service.start();
		registerService(service);

		// Checks stored job state against the scheduler and the metrics KV, after the scheduler
		// has started.
		HistoryJobUtils.checkDateJobStatus(SCUtil.lookupStoreByName(sc, StoreIdFactory.Config), 
						   jobScheduler, (IHealthMetricsKV)sc.getAttribute("lqe.metrics.kv"));
	}
	
	/**
	 * Reviews backup state left from an earlier run, then starts the BackupScheduler with a
	 * BackupListener and a BackupAdvisor for this node. The scheduler is started before its config
	 * and state are set from the store, and the two listeners then pass later store changes to it.
	 */
	@SuppressWarnings("unchecked")
	private static final void initializeBackup( ServletContext sc,
			int runLevel)
			throws IOException {
		
		if (!isRunLevelOkayToStart(runLevel)) return;
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		IAsynchronousDispatcher<HealthMetric> metrics = (IAsynchronousDispatcher<HealthMetric>)sc.getAttribute("lqe.metrics");

		BackupUtils.reviewBackupStateAtStartup(lqeConfigStore, metrics);
		
		BackupListener backupListener = new BackupListener(sc);
		// The listener is published as lqe.maintainer.
		sc.setAttribute("lqe.maintainer", backupListener);
		
		BackupScheduler backupScheduler = new BackupScheduler(nodeId, backupListener, new BackupAdvisor(sc,nodeId), metrics);
		backupScheduler.start();
		registerService(backupScheduler);
		sc.setAttribute("lqe.scheduler", backupScheduler);
		backupScheduler.setConfig(BackupUtils.getConfig(lqeConfigStore));
		backupScheduler.setState(BackupUtils.getState(lqeConfigStore));
		
		lqeConfigReader.registerListener(BackupConfig.KEY, new BackupConfigListener(backupScheduler));
		lqeConfigReader.registerListener(BackupState.KEY, new BackupStateListener(backupScheduler));
	}


	/**
	 * Mirrors initializeBackup for PGS maintenance. It works against the lqe.pgs.metrics
	 * dispatcher and lqe.pgs.metrics.kv, so initializePgsMetrics must have run first.
	 */
	@SuppressWarnings("unchecked")
	private static final void initializePgsMaintenance( ServletContext sc,
			int runLevel)
			throws IOException {
		
		if (!isRunLevelOkayToStart(runLevel)) return;
		
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		IAsynchronousDispatcher<HealthMetric> metrics = (IAsynchronousDispatcher<HealthMetric>)sc.getAttribute("lqe.pgs.metrics");
		IHealthMetricsKV metricskv = (IHealthMetricsKV)sc.getAttribute("lqe.pgs.metrics.kv");
		
		MaintenanceUtils.reviewStateAtStartup(lqeConfigStore, metrics, metricskv);
		
		MaintenanceScheduler backupScheduler = new MaintenanceScheduler(new MaintenanceAdvisor(sc), metrics);
		backupScheduler.start();
		registerService(backupScheduler);
		sc.setAttribute("lqe.pgs.scheduler", backupScheduler);
		backupScheduler.setConfig(MaintenanceUtils.getConfig(lqeConfigStore));
		
		lqeConfigReader.registerListener(MaintenanceConfig.KEY, new MaintenanceConfigListener(backupScheduler));
	}

	/**
	 * Per-node compaction: the controller serves as the scheduler listener and is published as
	 * lqe.maintainerCompaction. Config and state are read from keys derived from this node id, and
	 * listeners on those same two keys pass later changes to the scheduler.
	 */
	@SuppressWarnings("unchecked")
	private static final void initializeCompaction( ServletContext sc,
			 int runLevel) 
			throws IOException {
		
		if (!isRunLevelOkayToStart(runLevel)) return;
		
		IAsynchronousDispatcher<HealthMetric> metrics = (IAsynchronousDispatcher<HealthMetric>)sc.getAttribute("lqe.metrics");
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		
		CompactionController compactionListener = new CompactionController(sc);
		sc.setAttribute("lqe.maintainerCompaction", compactionListener);
		
		CompactionScheduler compactionScheduler = new CompactionScheduler(nodeId, compactionListener, sc, metrics);
		compactionScheduler.start();
		registerService(compactionScheduler);
		sc.setAttribute("lqe.scheduler", compactionScheduler);
		// initializeCompactionConfig is given the store and the node id, and its result becomes
		// the scheduler's config; the state comes from the same node's state record.
		compactionScheduler.setConfig(CompactionUtils.initializeCompactionConfig(lqeConfigStore, nodeId));
		compactionScheduler.setState(CompactionUtils.getState(lqeConfigStore, nodeId));
		
		lqeConfigReader.registerListener(new CompactionStateKey(nodeId).toString(), new CompactionStateListener(compactionScheduler, nodeId));
		lqeConfigReader.registerListener(new CompactionConfigKey(nodeId).toString(), new CompactionConfigListener(compactionScheduler, nodeId));
	}
	
	/**
	 * Starts one ValidationScheduler per TRS description in storage, keyed by TRS URL. These
	 * schedulers are not passed to registerService; shutdownValidation stops them.
	 * DataSourcesListener is given the context that holds the scheduler map.
	 */
	@SuppressWarnings("unchecked")
	private static final void initializeValidation(ServletContext sc, DataSources datasources, int runLevel) throws IOException {
		
		if (!isRunLevelOkayToStart(runLevel)) return;
		
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKeyValueStore<StateStoreId> lqeStateStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
		
		// Synchronized because the map is published as lqe.trsValidationServices and shared with
		// DataSourcesListener and shutdownValidation.
		Map<String, ValidationScheduler> schedulerMap =  Collections.synchronizedMap(new HashMap<String, ValidationScheduler>());
		sc.setAttribute("lqe.trsValidationServices", schedulerMap);
		
		for (Map.Entry<String, TrsDescription> entry : datasources.getTrsDescriptionsFromStorage().entrySet()) {
			String trsUrl = entry.getKey();
			TrsDescription desc = entry.getValue();
			ValidationScheduler validationScheduler = new ValidationScheduler(nodeId, desc, lqeConfigStore, lqeStateStore);
			schedulerMap.put(trsUrl, validationScheduler);
			validationScheduler.start();
		}
		
		datasources.registerListener(new DataSourcesListener(sc));
	}
	
	/**
	 * Stops each scheduler still running; a missing map, a null entry or a scheduler already shut
	 * down is skipped.
	 */
	@SuppressWarnings("unchecked")
	private static final void shutdownValidation(ServletContext sc) {
		Map<String, ValidationScheduler> schedulerMap = (Map<String, ValidationScheduler>)sc.getAttribute("lqe.trsValidationServices");
		if (schedulerMap != null) {
			for (ValidationScheduler scheduler : schedulerMap.values()) {
				if (scheduler != null && !scheduler.isShutdown()) {
					scheduler.shutdown();
				}
			}
		}
	}
	
	/**
	 * Creates this node's heartbeat at LQE_HEARTBEAT_INTERVAL and, when lqe.indexer.pgs is
	 * present, a second one under the PropertyGraph id. Both are registered for shutdown with no
	 * start call here. HeartbeatConfigListener receives both, the second possibly null, plus the
	 * node status provider.
	 */
	private static final void initializeHeartbeat( ServletContext sc,
			IAppConfig appConfig, int runLevel) {

		if (!isRunLevelOkayToStart(runLevel)) return;
		
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		NodeStatusProvider nodeStatusProvider = (NodeStatusProvider)sc.getAttribute("lqe.nodeStatusProvider");
		Heartbeat heartbeat = new Heartbeat(nodeId, lqeConfigStore, appConfig.get(IAppConfig.LQE_HEARTBEAT_INTERVAL).intValue());
		registerService(heartbeat);
		sc.setAttribute("lqe.heartbeat", heartbeat);
		
		Heartbeat heartbeat2 = null;
		if (sc.getAttribute("lqe.indexer.pgs") != null) {
			heartbeat2 = new Heartbeat("PropertyGraph", lqeConfigStore, appConfig.get(IAppConfig.LQE_HEARTBEAT_INTERVAL)); 
			registerService(heartbeat2);
		}
    	
    	lqeConfigReader.registerListener(AppConfig.KEY, new HeartbeatConfigListener(heartbeat, heartbeat2, nodeStatusProvider));
	}
	
	@SuppressWarnings("unchecked")
	private static final void initializeSystemClockMonitor( ServletContext sc,
			IAppConfig appConfig,
			int runLevel) {
		
		if (!isRunLevelOkayToStart(runLevel)) return;

		String nodeId = (String)sc.getAttribute("lqe.node.id");
		AppConfigListener configListener = (AppConfigListener)sc.getAttribute("lqe.appConfigListener");
		IKeyValueStore<MetricsStoreId> metricsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
		IAsynchronousDispatcher<HealthMetric> dispatcher = (IAsynchronousDispatcher<HealthMetric>)sc.getAttribute("lqe.metrics");

		// Runs hourly with the metrics dispatcher, the metrics store, this node id and the app
		// config; AppConfigListener is given it before it starts.
		SystemClockMonitor clockMonitor = new SystemClockMonitor(dispatcher, 1, TimeUnit.HOURS, nodeId, appConfig, metricsStore);
		sc.setAttribute("lqe.timeMonitor", clockMonitor);
		configListener.setSystemClockMonitor(clockMonitor);
		clockMonitor.start();
		registerService(clockMonitor);
	}
	
	/**
	 * Exposes maintenance, system load and system info over JMX. A MBeanMetricsDestination
	 * registered on lqe.metrics routes backup, compaction and clock metrics to the maintenance
	 * bean, query load and query event metrics to each TDB partition, and sysinfo to the system
	 * info bean.
	 */
	@SuppressWarnings("unchecked")
	private static final void initializeMBeans( ServletContext sc, int runLevel)
		throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		
		if (!isRunLevelOkayToStart(runLevel)) return;

    	// Create and register a bunch of MBeans
		String nodeId = (String)sc.getAttribute("lqe.node.id");
		IKeyValueStore<MetricsStoreId> lqeMetricsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
    	// Built on the metrics store for this node with a 15-minute period, started, and
    	// registered for shutdown.
    	MaintenanceActivityMXBeanImpl maintenanceBean = new MaintenanceActivityMXBeanImpl(lqeMetricsStore, nodeId, 15, TimeUnit.MINUTES);
    	maintenanceBean.start();
		registerService(maintenanceBean);

    	// MBean Destinations
    	MBeanMetricsDestination mBeanDest = new MBeanMetricsDestination();
    	mBeanDest.registerMBean(maintenanceBean, HealthMetricType.backup, HealthMetricType.compaction, HealthMetricType.clock);
    	
    	// Create MBeans for dataset queries of each partition
    	Map<String, IDatasetProvider> datasetProviders = (Map<String, IDatasetProvider>)sc.getAttribute("lqe.indexDatasetProviders");
		// Only TdbDatasetProvider instances get per-partition beans; other provider types are
		// skipped.
		for (Map.Entry<String, IDatasetProvider> entry : datasetProviders.entrySet()) {
			if (entry.getValue() instanceof TdbDatasetProvider) {
				mBeanDest.registerMBeanForPartition((TdbDatasetProvider)entry.getValue(), entry.getKey(), HealthMetricType.queryLoad, HealthMetricType.queryEvt);
			}
		}
    	
    	IAsynchronousDispatcher<HealthMetric> dispatcher = (IAsynchronousDispatcher<HealthMetric>)sc.getAttribute("lqe.metrics");
    	// Registering the destination on the dispatcher lets pushed metrics reach the beans
    	// attached above.
    	dispatcher.register(mBeanDest);
    	
    	IHealthMetricsKV healthMetricsKV = new HealthMetricsKV(nodeId, lqeMetricsStore);
    	// Asks for one stored sysinfo record for this node. The loop keeps the last one that
    	// parses and skips malformed JSON, so sysInfoMetric stays null when there is no usable
    	// record.
    	LinkedHashMap<String, Object> sysinfo = 
    			healthMetricsKV.getMetrics(HealthMetricType.sysinfo, null, 1);

    	SysInfoHealthMetric sysInfoMetric = null;
        for (Object sysInfoJson : sysinfo.values()) {
        	
        	try {		
        		sysInfoMetric = new SysInfoHealthMetric(new JSONObject((String) sysInfoJson));
        	} catch (JSONException e) {
            }
        }
    	
    	// The bean may be built with a null metric when no stored sysinfo parsed.
    	SystemInfoMetricsMXBeanImpl sysInfoBean = new SystemInfoMetricsMXBeanImpl(sysInfoMetric);
    	mBeanDest.registerMBean(sysInfoBean, HealthMetricType.sysinfo);
    	
    	// Register the beans with JMX
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        // Each name is unregistered before it is registered, ignoring InstanceNotFoundException
        // when nothing was there, so a restart in the same JVM can register again. Link index
        // providers use different names.
        ObjectName name = ObjectNameFactory.createObjectName("MaintenanceActivity", ConfigUtil.isLinkIndexProvider(sc)); //$NON-NLS-1$
        try { mbs.unregisterMBean(name); } catch (InstanceNotFoundException e) {}
        mbs.registerMBean(maintenanceBean, name);
    	
    	// The SystemLoad bean is the LoadMonitor published by initializeLoadMonitor.
    	Object systemLoadBean = sc.getAttribute("lqe.loadMonitor");
        name = ObjectNameFactory.createObjectName("SystemLoad", ConfigUtil.isLinkIndexProvider(sc)); //$NON-NLS-1$
        try { mbs.unregisterMBean(name); } catch (InstanceNotFoundException e) {}
        mbs.registerMBean(systemLoadBean, name);
        
        name = ObjectNameFactory.createObjectName("SystemInfo", ConfigUtil.isLinkIndexProvider(sc)); //$NON-NLS-1$
        try { mbs.unregisterMBean(name); } catch (InstanceNotFoundException e) {}
        mbs.registerMBean(sysInfoBean, name);
	}

	/**
	 * Runs every 15 minutes with the config reader and the discovery helper, which is null under
	 * CONTAINER auth and under JSA without a discovery service.
	 */
	private static final void initializeDiagnosticLinkSynchronizer( ServletContext sc,
			int runLevel) {
		
		if (!isRunLevelOkayToStart(runLevel)) return;

		IKVStoreReader<ConfigStoreId> configReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		IDiscoveryHelper dh = (IDiscoveryHelper)sc.getAttribute("lqe.discoveryHelper");

		DiscoveredPropertySynchronizer synchronizer = new DiscoveredPropertySynchronizer(15, TimeUnit.MINUTES, configReader, dh);
		synchronizer.start();
		registerService(synchronizer);
	}
	
	
	/**
	 * Tears down in a set order: running queries are killed, JDBC listeners removed, any upgrade
	 * stopped, validation schedulers shut down, and registered services stopped newest first. PGS,
	 * the dataset providers, the Jena alarm clock and the HTTP connection managers follow. Each
	 * stage logs its own failures and carries on, and the null checks cover attributes that are
	 * missing after a failed start.
	 */
	public static void shutdown(ServletContext sc) {
        
        // Done before any service or provider is stopped.
        RogueQueryMonitor monitor = (RogueQueryMonitor)sc.getAttribute("lqe.rogueMonitor");
        if (monitor != null) { // Will be null after a failed startup.
	        monitor.killQueriesForShutdown();
	    }
        JDBCTracker.removalAllListeners();
        
        // Kill the upgrade thread
        UpgradeController upgrade = (UpgradeController)sc.getAttribute("lqe.upgradeController");
        // Failures while stopping the upgrade are caught as Throwable and logged, so they cannot
        // cut short the rest of shutdown.
        if (upgrade != null) {
        	logger.debug("Shutting down data migration operations."); //$NON-NLS-1$
        	try {
        		upgrade.stop();
        	} catch (Throwable e) {
        		logger.error("", e); //$NON-NLS-1$
        	}
        }
        
    	logger.debug("Shutting down validation schedulers."); //$NON-NLS-1$
        shutdownValidation(sc);


        // Kill each background service and clean up connection manager
        logger.debug("Shutting down services in the reverse order they were started."); //$NON-NLS-1$

        // Iterates the newest-first list built by registerService. A failure in one service, even
        // an Error, is logged and the next service is still stopped.
        for (IBackgroundService service : getServices()) {
        	try {
        		logger.debug(MessageFormat.format("Shutting down service: {0} [{1}]", service.getClass().getCanonicalName(), Integer.toHexString(service.hashCode()))); //$NON-NLS-1$
				service.shutdown();
        	} catch (Throwable e) {
        		logger.error("", e); //$NON-NLS-1$
        	}
        }
        clearServices();
        
		shutdownPgs(sc);


		@SuppressWarnings("unchecked")
		Map<String, IDatasetProvider> indexDatasetProviders = (Map<String, IDatasetProvider>)sc.getAttribute("lqe.indexDatasetProviders");
        // Only providers that are still open are closed; a DatasetProviderException is logged by
        // its cause and the loop continues.
        if (indexDatasetProviders != null) {
	        for (IDatasetProvider indexDatasetProvider : indexDatasetProviders.values()) {
	            if (indexDatasetProvider.isOpen()) {
	                logger.debug("Shutting down dataset provider"); //$NON-NLS-1$
	                try {
	                	indexDatasetProvider.close();
	                } catch (DatasetProviderException e) {
	                	logger.error("", e.getCause()); //$NON-NLS-1$
	                }
	            }
	        }
        }
        
        // Releases the Jena AlarmClock singleton after the dataset providers are closed.
        AlarmClock.get().release();
        // Done after every service and provider has stopped.
        HttpClientManager.shutdownConnectionManagers();
	}
	
    /**
     * Obtains an instance of an <code>INotificationConfig</code> implementor looked up from <code>reader</code>.
     * @param reader <code>IKVStorageReader</code> used for lookikng up configuration data.
     * @return an <code>INotificationConfig</code> implementor
     * @throws IOException if there is a problem obtaining configuration data.
     */
    private static INotificationConfig getNotificationConfig(IKVStoreReader<ConfigStoreId> reader) throws IOException {
        
        // A null reader is rejected with IllegalArgumentException before any lookup.
        if (reader == null) {
            throw new IllegalArgumentException("reader can not be null"); //$NON-NLS-1$
        }
        
        KeyValuePair kvp = null; 
        kvp = reader.get(INotificationConfig.KEY);
        try {
            // A missing notification record yields a default NotificationConfig rather than an
            // error.
            if (kvp == null) {
                return new NotificationConfig();
            } 
            return new NotificationConfig(kvp.value);
        } catch (JSONException e) {
            // A stored record that fails to parse becomes an IOException with a localized message
            // and the JSONException as cause.
            throw new IOException(Messages.getServerString("AppInitializer.notif0"), e); //$NON-NLS-1$
        }
        
    }
	
	/**
	 * Types listed here get no generic age scrubber in initializeScrubber. Query, load, queryLoad,
	 * datasetstats, changelog and indexer get tailored scrubbers there; the rest of this set gets
	 * none from that method.
	 */
	private static final Set<HealthMetricType> SPECIAL_METRICS = new HashSet<HealthMetricType>();
	static {
		// Health metrics excluded from the generic scrubbers in initializeScrubber
		SPECIAL_METRICS.add(HealthMetricType.query);
		SPECIAL_METRICS.add(HealthMetricType.load);
		SPECIAL_METRICS.add(HealthMetricType.queryLoad);
		SPECIAL_METRICS.add(HealthMetricType.queryEvt);
		SPECIAL_METRICS.add(HealthMetricType.diagnostic);
		SPECIAL_METRICS.add(HealthMetricType.datasetstats);
		SPECIAL_METRICS.add(HealthMetricType.changelog);
		SPECIAL_METRICS.add(HealthMetricType.remove);
		SPECIAL_METRICS.add(HealthMetricType.clean);
		SPECIAL_METRICS.add(HealthMetricType.initialindex);
		SPECIAL_METRICS.add(HealthMetricType.reindex);
		SPECIAL_METRICS.add(HealthMetricType.retrytask);
		SPECIAL_METRICS.add(HealthMetricType.querytotal);
		SPECIAL_METRICS.add(HealthMetricType.indexer);
		SPECIAL_METRICS.add(HealthMetricType.validation);
	}
	
	/**
	 * Adds the individual scrubbers to the service. Every non-singleton type outside
	 * SPECIAL_METRICS gets a plain scrubber with LQE_METRICS_MAX_AGE. Condensed types get a pair:
	 * one that condenses entries within the configured max age, and one with the constant
	 * LQE_METRIC_MAX_AGE_CONDENSED_MS age. Query metrics are also capped by
	 * LQE_METRICS_MAX_QUERY_METRIC_COUNT, grouped by node and partition.
	 */
	private static void initializeScrubber(ServletContext sc, HistoryScrubbingService scrubber) throws JSONException {
		IKeyValueStore<MetricsStoreId> metricsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
		IKeyValueStore<CacheStoreId> cacheStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Cache);
		IAppConfig appConfig = ConfigUtil.getAppConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));
		
		//Create scrubber for all health metrics that are not singleton and not part of SPECIAL_METRICS
		for (HealthMetricType type : HealthMetricType.values()) {
			// pgsstats is not in SPECIAL_METRICS, so if it is not a singleton it also gets a plain
			// scrubber here besides its condensing pair below.
			if (!type.isSingleton() && !SPECIAL_METRICS.contains(type)) { 
				scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, type.getKeyLikeSqlPattern(), 
						appConfig.get(IAppConfig.LQE_METRICS_MAX_AGE)));
			}
		}
		
		// Query metrics are condensed by node and partition
		scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, HealthMetricType.query.getKeyLikeSqlPattern(), 
				appConfig.get(IAppConfig.LQE_METRICS_MAX_AGE), appConfig.get(IAppConfig.LQE_METRICS_MAX_QUERY_METRIC_COUNT),
				new QueryHealthMetricCondenser(new String[] {"nodeId", "partition"})));  //$NON-NLS-1$//$NON-NLS-2$
		
		// Load metrics are condensed
		scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, HealthMetricType.load.getKeyLikeSqlPattern(), 
				appConfig.get(IAppConfig.LQE_METRICS_MAX_AGE), new LoadCondenser())); 
		
		// A second scrubber on the same load pattern, using the constant condensed age instead of
		// the configured max age.
		scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, HealthMetricType.load.getKeyLikeSqlPattern(), 
				IAppConfig.LQE_METRIC_MAX_AGE_CONDENSED_MS)); 
		
		// QueryLoad metrics are condensed
		scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, HealthMetricType.queryLoad.getKeyLikeSqlPattern(), 
				appConfig.get(IAppConfig.LQE_METRICS_MAX_AGE), new QueryLoadCondenser())); 
		
		scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, HealthMetricType.queryLoad.getKeyLikeSqlPattern(), 
				IAppConfig.LQE_METRIC_MAX_AGE_CONDENSED_MS));
		
		// Dataset Statistics metrics are condensed by node and partition
		scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, HealthMetricType.datasetstats.getKeyLikeSqlPattern(), 
				appConfig.get(IAppConfig.LQE_METRICS_MAX_AGE), new DatasetHealthMetricCondenser(new String[] {"nodeId", "partition"}))); //$NON-NLS-1$ //$NON-NLS-2$
		
		scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, HealthMetricType.datasetstats.getKeyLikeSqlPattern(), 
				IAppConfig.LQE_METRIC_MAX_AGE_CONDENSED_MS));
		
		// PGS statistics metrics are condensed
		scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, HealthMetricType.pgsstats.getKeyLikeSqlPattern(), 
				appConfig.get(IAppConfig.LQE_METRICS_MAX_AGE), new PgsHealthMetricCondenser()));
		
		scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, HealthMetricType.pgsstats.getKeyLikeSqlPattern(), 
				IAppConfig.LQE_METRIC_MAX_AGE_CONDENSED_MS));
		
		// Remove temp store entries after 1 day
		IKeyValueStore<TempStoreId> tempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);
		// 86400000 ms is 24 × 60 × 60 × 1000, one day; the "%" pattern matches every temp store
		// key.
		scrubber.addScrubber(ScrubberFactory.createScrubber(tempStore, "%", 86400000L)); //$NON-NLS-1$
		
		// Changelog metrics are condensed
		scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, HealthMetricType.changelog.getKeyLikeSqlPattern(), 
				appConfig.get(IAppConfig.LQE_METRICS_MAX_AGE), new IndexerHealthMetricCondenser())); 
		
		scrubber.addScrubber(ScrubberFactory.createScrubber(metricsStore, HealthMetricType.indexer.getKeyLikeSqlPattern(), 
				IAppConfig.LQE_METRIC_MAX_AGE_CONDENSED_MS));
		
		// Remove query result cache after 1 day
		scrubber.addScrubber(ScrubberFactory.createScrubber(cacheStore, "queryResult;%", 86400000L)); //$NON-NLS-1$
	}
	
	/**
	 * Initialize the API Executor used to calculate configuration selections.
	 * @throws Exception
	 */
	private static void initializeConfigSelectionAPIs(ServletContext sc, IAppConfig appConfig, int runLevel) throws Exception {
		// Unlike the dataset step, which falls back to the JVM temp directory, this step requires
		// lqe.tempDataDirectory and throws IllegalStateException when it is missing. The executor
		// runs with LQE_API_SELCONFIG_THREADS threads and is registered for shutdown.
		if (!isRunLevelOkayToStart(runLevel)) return;

		File tempDirectory = (File)sc.getAttribute("lqe.tempDataDirectory");
		if (tempDirectory == null) throw new IllegalStateException("The LQE Temporary Directory is not correctly configured.");
		
		PagingApiExecutor pagingApiExecutor = new PagingApiExecutor();
		pagingApiExecutor.start(tempDirectory, appConfig.get(IAppConfig.LQE_API_SELCONFIG_THREADS));
		
		sc.setAttribute("lqe.pagingApiExecutor", pagingApiExecutor);
		registerService(pagingApiExecutor);
	}
	
	/**
	 * Examples: lqe.restore=true with lqe.restore.node unset gives true; both set to true gives
	 * false, because the node-level restore takes precedence; no file config gives false.
	 */
	private static boolean isFullRestore(Configuration fileConfig) {
		if (fileConfig == null) {
			return false;
		}
		
		if (fileConfig.getBoolean("lqe.restore.node", false)) {
			return false;
		}
		
		return fileConfig.getBoolean("lqe.restore", false);
	}
	
	/**
	 * Run a restore if one is requested.
	 * @param bds - DataSource for LQE
	 * @param fileConfig
	 * @param dataDir 
	 * @param sc
	 * @throws RestoreException
	 * @throws IOException 
	 */
	private static RestoreTaskHealthMetrics processRestore(DataSource bds, ILqeFileConfiguration fileConfig, File dataDir, ServletContext sc) 
			throws RestoreException, IOException {
		// Any null input means no restore and a null metric, which writeRestoreMetric ignores. A
		// node restore is checked first and takes precedence over lqe.restore, and the
		// lqe.restore.titan flag selects TitanRestoreAdvisor. Both node advisors get the backup's
		// node id and this node's current id, while a full restore uses RestoreAdvisor with only
		// the context.
		if (bds == null || fileConfig == null || dataDir == null) return null;
		
		if (fileConfig.getBoolean("lqe.restore.node", false)) {
			// Both node branches read the backup's node id from dataDir before restoring.
			if (fileConfig.getBoolean("lqe.restore.titan", false)) {
				logger.info("Restoring metadata for Janus Graph."); //$NON-NLS-1$
				return RestoreTask.restore(dataDir, new TitanRestoreAdvisor(sc, RestoreTask.getNodeIdOfBackup(dataDir), (String)sc.getAttribute("lqe.node.id")), fileConfig);
			} else {
				return RestoreTask.restore(dataDir, new RestoreAdvisor(sc, RestoreTask.getNodeIdOfBackup(dataDir), (String)sc.getAttribute("lqe.node.id")), fileConfig);
			}
		} else if (fileConfig.getBoolean("lqe.restore", false)) {
			return RestoreTask.restore(dataDir, new RestoreAdvisor(sc), fileConfig);
		}
		return null;
	}
	
	/**
	 * Write metric now that database is validated and ready to go if a restore occurred.
	 * @param sc
	 */
	private static void writeRestoreMetric(ServletContext sc, RestoreTaskHealthMetrics metric) {
		// Also skipped when lqe.metrics is absent, for example when the metrics step was held back
		// by the debug run level. The metric is stamped with the time of this call.
		if (metric == null) return;
		
		@SuppressWarnings("unchecked")
		IAsynchronousDispatcher<HealthMetric> metrics = (IAsynchronousDispatcher<HealthMetric>)sc.getAttribute("lqe.metrics");
		if (metrics != null) {
			HealthMetric m = new HealthMetric(HealthMetricType.restore, metric.toString(false), System.currentTimeMillis());
			metrics.push(m);
		}
	}
}
