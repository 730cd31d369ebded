package com.ibm.team.jis.lqe.util;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

import java.security.Principal;

/**
 * Every field here is implicitly public static final. String fields set from literals are
 * compile-time constants, and javac copies them into each calling class, so a changed value takes
 * effect only after callers are recompiled. OAUTH_SIG_LOCK, LF, LQE_VOCAB_PROVIDER and ANON_USER
 * are not constants and are built when this interface is initialized.
 */
public interface Constants {
    
	/**
	 * A single monitor shared by every class that loads this interface through the same class
	 * loader. Code that synchronizes on it is serialized across all those classes.
	 */
	public static final Object OAUTH_SIG_LOCK = new Object();
	
	public static final String TABLE_NAME_LEGACY_BLOB = "LQE_BLOB_CONFIG";
	public static final String TABLE_NAME_LEGACY_STRING = "LQE_STRING_CONFIG";
	
	public static final String LQE_SHORT_NAME = "Lifecycle Query Engine";
	public static final String LQE_FULL_NAME = "IBM Engineering Lifecycle Query Engine";
	public static final String LQE_ABBREVIATION = "LQE";
	public static final String LDX_SHORT_NAME = "Link Index Provider";
	public static final String LDX_FULL_NAME = "IBM Engineering Link Index Provider";
	public static final String LDX_ABBREVIATION = "LDX";
	public static final String IBM_JRS_BRAND = "IBM Jazz Reporting Service";
	public static final String DEFAULT_CONTEXT_PATH = "/lqe";
	public static final String JAZZ_PLATFORM = "Jazz Platform";
	
	/**
	 * System properties used in the LQE app
	 */
	public static final String SYSPROP_COUCHDB_URL = "lqe.couchdb.url";
	public static final String SYSPROP_SPARQL_QUERY_LICENSE_CHECK_ENABLED = "lqe.sparql.queryLicenseCheckEnabled";
	public static final String SYSPROP_CBA_ROLECHECK_DISABLED = "lqe.cba.roleCheckDisabled";
	
	/**
	 * Pre-defined per-platform newline string.
	 */
	public static final String LF = System.getProperty("line.separator");

	/**
	 * Specifies whether we should start in upgrade mode.  If this property is true,
	 * only upgrade-related services will be loaded
	 */
	public static final String CONFIG_UPGRADE_MODE = "lqe.upgradeMode";
	
	/**
	 * Specifies whether we should start in configuration mode.  If this property is true,
	 * only configuration-related servicews will be loaded
	 */
	public static final String CONFIG_CONFIG_MODE = "lqe.configMode";
	
	/**
	 * Compaction classpath
	 */
	public static final String CONFIG_COMPACTION_CLASSPATH = "lqe.compactionClasspath";	
	
	/**
	 * Specifies the JDBC connection string.
	 */
	public static final String CONFIG_JDBC_CONNECTION_STRING = "lqe.jdbc.connectionString";
	
	/**
	 * Specifies the name of the JDBC driver to use.
	 */
	public static final String CONFIG_JDBC_DRIVER = "lqe.jdbc.driver";
	
	/**
	 * Specifies the prefix for system properties that represent
	 * properties for the JDBC database properties.  For example, if you specify
	 * lqe.jdbc.prop.oracle.jdbc.J2EE13Compliant=true, this will result
	 * in a "oracle.jdbc.J2EE13Compliant=true" entry in the database properties
	 */
	public static final String CONFIG_JDBC_PROP_PREFIX = "lqe.jdbc.prop";
	
	/**
	 * This specifies the data root for LQE.
	 */
	public static final String CONFIG_DATA_ROOT = "lqe.data.root";
	
	/**
	 * Specifies whether a restore or rebuild is occurring.  This variable will
	 * be set to the full path of a new backup to restore from.
	 */
	public static final String CONFIG_RESTORE = "lqe.restore";
	
	/**
	 * Specifies whether the restore is a restore of another node in the cluster.
	 */
	public static final String CONFIG_RESTORE_NODE = "lqe.restore.node";
	
	/**
	 * The node id that is to be restored to.
	 */
	public static final String CONFIG_RESTORE_TITAN = "lqe.restore.titan";
	
	/**
	 * A node id, used only during initialization
	 */
	public static final String CONFIG_NODE_ID = "lqe.node.id";
	
	/**
	 * A node name, used to identify the node visually.
	 */
	public static final String CONFIG_NODE_NAME = "lqe.node.name";
	
	/**
	 * A flag that indicates if the readers memory system should be refreshed
	 * at startup of the LQE application.
	 */
	public static final String CONFIG_READER_REFRESH = "lqe.reader.refresh";
	
	/**
	 * Specifies the JNDI name to look up the JDBC DS for the JDBC
	 * connection.
	 */
	public static final String CONFIG_JDBC_JNDI_LOOKUP = "java:comp/env/jdbc/LQEDB";

	/**
	 * Provides a hint to client apps to hide the JTS/Services tab in the UI and not offer
	 * to auto discover the provider.  Client apps can still be configured by manually
	 * providing the provider/consumer keys.
	 */
	public static final String CONFIG_HIDE_SERVICES = "lqe.hideServiceDiscover";
	
	/**
	 * Providing this option will disable the setup wizard in lqeconfig.jsp. The "/setup" URL can still be used, but 
	 * only for pure configuration mode. Database upgrades or restores are not allowed via a setup wizard with this
	 * configuration option set.
	 */
	public static final String CONFIG_NO_SETUP = "lqe.noSetupWizard";
	
	/**
	 * This property can be set to change the application title on the pages.
	 */
	public static final String CONFIG_APP_TITLE = "lqe.appTitle";

    /**
     * DataSource State Prop
     */
    public static final String DEFAULT_VIRTUOSO_JNDI_NAME = "java:comp/env/jdbc/VIRTUOSO";
    public static final String CONFIG_USE_EXTERNAL_DATASOURCE = "lqe.use.external.datasource";

	/**
	 * The minimum TRS refresh rate in minutes
	 */
	public static final String CONFIG_MINIMUM_TRS_REFRESH_RATE = "lqe.minimum.trs.refresh.rate";

	/**
	 * Indicates whether historical metrics should be shown or not
	 */
	public static final String CONFIG_SHOW_HISTORICAL_METRICS = "lqe.historical.metrics.show";

	/**
	 * Number of datasets to cache (TDB only)
	 */
	public static final String CONFIG_DATASETS_TDB = "lqe.datasets.tdb";
	
	/**
     * Whether to enabled group cache
     */
    public static final String CONFIG_GROUP_CACHE = "lqe.use.group.cache";

	/**
	 * Temp dir
	 */
	public static final String CONFIG_TEMP_DIRECTORY = "lqe.temp.directory";

    /**
     * When present will override the default supported locales.
     */
    public static final String CONFIG_LOCALE_OVERRIDE = "lqe.locale.override";

	/**
	 * When present will disable use of the secure flag for auth cookies.
	 */
	public static final String CONFIG_DISABLE_SECURE_COOKIES = "lqe.disable.secure.cookies";

	/**
	 * File from which to read the link index provider configuration.
	 */
	public static final String CONFIG_LINK_INDEX_PROVIDER = "lqe.linkIndexProvider";

	/**
	 * A flag on the request that is used to indicate that this request being proxied for LQE
	 * and that this proxy is the one doing the OAuth.
	 */
	public static final String CONTEXT_PROXY_OAUTH_CALLBACK = "lqe.request.proxyOAuthCallback";

	/**
	 * Whether to treat config clusters as scoped to individual datasources.
	 */
	public static final String CONFIG_SCOPE_UNVERSIONED = "lqe.configScope.unversioned";

	/**
	 * PGS Graph enable flag
	 * 
	 */
	public static final String CONFIG_PGS_GRAPH = "lqe.datasets.pgs";
	
	/**
	 * PGS Graph gremlin server pool
	 */
	public static final String CONFIG_PGS_GRAPH_GREMPOOL = "lqe.pgs.grempool";

    /**
     * PGS Graph work thread pool
     */
	public static final String CONFIG_PGS_GRAPH_WORKPOOL = "lqe.pgs.workpool";
	
	/**
	 * PGS Graph query temeout
	 */
	public static final String CONFIG_PGS_GRAPH_QUERY_TIMEOUT = "lqe.pgs.queryTimeout";
	
	/**
	 * PGS Graph TDB import location
	 */
	
	public static final String CONFIG_PGS_GRAPH_IMPORT_TDB = "lqe.pgs.import";
	
	/**
	 * PGS Graph import queue
	 */	
	public static final String CONFIG_PGS_GRAPH_IMPORT_QUEUE = "lqe.pgs.import.queue";
	
    /**
     * PGS Graph import thread pool
     */
    public static final String CONFIG_PGS_GRAPH_IMPORT_POOL = "lqe.pgs.import.pool";
	
	/**
	 * Pause Datasources
	 **/
	public static final String CONFIG_PGS_GRAPH_PAUSE_DS = "lqe.pauseDatasources";

        /**
         * Key Value for Http Context Map for JTS Session Id
         */
        public static final String HTTPCTX_JTS = "lqe.httpcontextmap.jts";
        
	/**
	 * The header name sent and read is X-socket-timeout, whatever the constant is called.
	 */
	public static final String HEADER_X_JAZZ_PROXY_TIMEOUT = "X-socket-timeout";
	public static final String HEADER_X_REQUESTED_WITH = "X-Requested-With";
	/**
	 * HTTP header names compare case-insensitively, so these mixed-case spellings match a header
	 * in any letter case.
	 */
	public static final String HEADER_X_RESULT_MODIFIED = "X-LQE-Result-Modified";
	public static final String HEADER_X_QUERY_TIME     = "X-LQE-Query-Exec-Time";
	public static final String HEADER_X_ASSEMBLE_TIME = "X-LQE-Assemble-Results-Time";
    public static final String HEADER_X_LOAD           = "X-LQE-Load";
    public static final String HEADER_X_CACHE_HIT      = "X-LQE-Cache-Hit";
    public static final String HEADER_X_CONFIGURATION_NOT_FOUND = "X-LQE-Configuration-Not-Found";
	public static final String HEADER_X_QUERY_DETAILS  = "X-LQE-Query-Exec-Details";
	public static final String HEADER_X_QUERY_MISSING  = "X-LQE-Query-Exec-Missing-Count";
	public static final String HEADER_X_QUERY_SKIPPED  = "X-LQE-Query-Exec-Skipped-Count";
	public static final String HEADER_X_QUERY_INVALID  = "X-LQE-Query-Exec-Invalid-Count";

	public static final String REQUEST_PARAM_SPARQL = "sparql";

	/**
	 * Cookie identifier for the username open id cookie
	 */
	public static final String AUTH_COOKIE_NAME = "lqe.authIdentifier";

	/**
	 * Request attribute used for flagging whether inbound auth is disabled forthis request
	 */
	public static final String REQ_ATTR_DISABLE_INBOUND_AUTH = "com.ibm.team.jis.lqe.disableInboundAuth";

	/**
	 * Request attribute used for flagging whether to disable to gzip filter
	 */
	public static final String REQ_ATTR_DISABLE_GZIP = "com.ibm.team.jis.lqe.disableGZip";

	/**
	 * Request attribute used for learning the user auth URL
	 */
	public static final String REQ_ATTR_AUTHURL = "com.ibm.team.jis.lqe.userAuthUrl";

	/**
	 * Request attribute used for learning the OAuth token
	 */
	public static final String REQ_ATTR_TOKEN = "com.ibm.team.jis.lqe.accessToken";

	/**
	 * Request attribute used for learning the OAuth secret
	 */
	public static final String REQ_ATTR_SECRET = "com.ibm.team.jis.lqe.tokenSecret";

	/**
	 * Request attribute used for learning the upgrade status at servlet initialization time
	 */
	public static final String REQ_ATTR_UPGRADE = "com.ibm.team.jis.lqe.upgradeOnly";

	/**
	 * Request attribute used for indicating that the user is attempting to restore an archived backup
	 */
	public static final String REQ_ATTR_ARCHIVED = "com.ibm.team.jis.lqe.archivedJsa";
	
	/**
	 * Request attribute used for toggling query details to the user.  Only valid for QueryApi call.
	 */
	public static final String REQ_ATTR_USER_QUERY_DETAILS = "com.ibm.team.jis.lqe.queryDetails";

	/**
	 * Request attribute holding the user's preferred response locale.
	 */
	public static final String REQ_ATTR_REPONSE_LOCALE = "com.ibm.team.jis.lqe.responseLocale";

	/**
	 * Request attribute to disable CSRF check
	 */
	public static final String CSRF_CHECK_DISABLE = "com.ibm.team.jis.lqe.disableCSRFCheck";

	/**
	 * ServletContext attribute used for storing the JDBC data source
	 */
	public static final String SCATTR_JDBC_DS = "lqe.jdbcDataSource";

	/**
	 * ServletContext attribute used for storing the JDBC config
	 */
	public static final String SCATTR_JDBC_CONFIG = "lqe.jdbcDataSourceConfig";

	/**
	 * ServletContext attribute used to store the datastore table names
	 */
	public static final String SCATTR_TABLE_NAMES = "lqe.tableNames";

	/**
	 * ServletContext attribute used for storing the app config
	 */
	public static final String SCATTR_APP_CONFIG_LISTENER = "lqe.appConfigListener";

	/**
	 * ServletContext attribute used for storing the app data directory
	 */
	public static final String SCATTR_APP_DATA_DIRECTORY = "lqe.appDataDirectory";

	/**
	 * ServletContext attribute used for storing the app temp directory
	 */
	public static final String SCATTR_TEMP_DATA_DIRECTORY = "lqe.tempDataDirectory";

	/**
	 * ServletContext attribute used for storing the app state enum
	 */
	public static final String SCATTR_APP_STATE = "lqe.appState";

	/**
	 * ServletContext attribute used for storing the app version.
	 */
	public static final String SCATTR_APP_VERSION = "lqe.appVersion";

	/**
	 * ServletContext attribute used for storing the authentication manager
	 */
	public static final String SCATTR_AUTH_MANAGER = "lqe.authManager";

	/**
	 * ServletContext attribute used for storing the configuration data provider
	 */
	public static final String SCATTR_CONFIGURATION_DATA_PROVIDER = "lqe.configurationDataProvider";

	/**
	 * ServletContext for the app's stores;
	 */
	public static final String SCATTR_KV_STORES = "lqe.kv.stores";

    /**
     * Key-value readers
     */
    public static final String SCATTR_KV_READERS = "lqe.kv.readers";

	/**
	 * ServletContext attribute used to store the discovery helper
	 */
	public static final String SCATTR_DISCOVERY_HELPER = "lqe.discoveryHelper";
	
	/**
	 * ServletContext attribute used to store the JSA token provider factory
	 */
	public static final String SCATTR_JSA_TOKEN_PROVIDER_FACTORY = "lqe.jsa.tokenProviderFactory";

	/**
	 * ServletContext attribute used to store the inbound auth handler
	 */
	public static final String SCATTR_INBOUND_AUTH_HANDLER = "lqe.inboundAuthHandler";
	
	/**
	 * ServletContext attribute used to store the LQE license checker
	 */
	public static final String SCATTR_LICENSE_CHECKER = "lqe.licenseChecker";
	
	/**
	 * Attribute to hold the filecconfig
	 */

	public static final String SCATTR_FILECONFIG = "lqe.fileconfig";	

	/**
	 * Attribute to hold the JAZZ HTTPClientFactory
	 */

	public static final String SCATTR_HTTP_CLIENT_FACTORY = "lqe.httpClientFactory";	

  /**
   * Attribute to hold the HTTP context factory map
   */

  public static final String SCATTR_HTTP_CONTEXT_FACTORY_MAP = "lqe.httpContextFactoryMap";
	
	
	/**
	 * Attribute for holding the index dataset providers 
	 */
	public static final String SCATTR_INDEX_DATASET_PROVIDERS = "lqe.indexDatasetProviders";
	
	/**
	 * Attribute for holding the static Indexer class
	 */

	public static final String SCATTR_INDEXER = "lqe.indexer";

	/* Attribute for holding the PGS indexer */
	public static final String SCATTR_INDEXER_PGS = "lqe.indexer.pgs";
	
	/**
	 * Attribute used to indicate that the application has been initialized once
	 */
	public static final String SCATTR_CINIT_DONE = "lqe.servletContextInitDone";

	/**
	 * Attribute used to store the mailer object
	 */
	public static final String SCATTR_MAILER = "lqe.mailer";
	
	/**
	 * Attribute used to store the backup listener for the heart beat.
	 */
	public static final String SCATTR_BACKUP_LISTENER = "lqe.maintainer";

	/**
	 * Attribute used to store the compaction manager listener for the heart beat
	 */
	public static final String SCATTR_COMPACTION_LISTENER = "lqe.maintainerCompaction";
	
	/**
	 * Metrics
	 */

	public static final String SCATTR_HISTORY_TDB_DISPATCHER = "lqe.tdb.history";
	
	/**
	 * Like every SCATTR key, this must differ from all the others. A ServletContext holds one
	 * value per attribute name, and setAttribute on a name in use replaces the earlier object.
	 */
	public static final String SCATTR_HISTORY_PGS_DISPATCHER = "lqe.pgs.history";
	
	public static final String SCATTR_METRICS_DISPATCHER = "lqe.metrics";

	public static final String SCATTR_METRICS_KV = "lqe.metrics.kv";
	
	/**
	 * Scheduler
	 */
	public static final String SCATTR_SCHEDULER = "lqe.scheduler";
	
	/**
	 * Scheduler History
	 */
	
	public static final String SCATTR_HISTORY_SCHEDULER = "lqe.scheduler.history";

	/**
	 * Node Id
	 */
	public static final String SCATTR_NODE_ID = "lqe.node.id";

	/**
 	 * RGP Store
 	 */
    public static final String SCATTR_RGP_STORE = "lqe.rgpStore";

    /**
     * Resource Group Provider
     */
    public static final String SCATTR_RG_PROVIDER = "lqe.rgProvider";

    /**
     * Resource Context Acrl indexer
     */
    public static final String SCATTR_ACL_FETCHER = "lqe.acrgIndexer";

    /**
     * Orchestrates the synchronization of LQE's ACL data
     */
    public static final String SCATTR_ACL_SYNCH = "lqe.aclSync";

    /**
     * Lifecycle upgrade controller
     */
    public static final String SCATTR_UPGRADE = "lqe.upgradeController";

    /**
     * Heartbeat
     */
    public static final String SCATTR_HEARTBEAT = "lqe.heartbeat";

    /**
     * User/Group Store
     */
    public static final String SCATTR_USER_GROUP_STORE = "lqe.userGroupStore";
    
    /**
     * LDap configuration store
     */
    public static final String SCATTR_LDAP_CONNECTION_STORE = "lqe.ldapConnectionStore";

    /**
     * User/Group Synchronizer
     */
    public static final String SCATTR_USER_GROUP_SYNCHRONIZER = "lqe.userGroupSynchronizer";

    /**
     * User/Group Synchronizer Restart Events
     */
    public static final String SCATTR_USER_GROUP_SYNCHRONIZER_RESTART_EVENT = "lqe.userGroupSynchronizer.restart.event";

    /**
     * User Search Service
     */
    public static final String SCATTR_USER_SEARCH_SERVICE = "lqe.userSearchService";

    /**
     * User/Group Details Service
     */
    public static final String SCATTR_USER_DETAILS_SERVICE = "lqe.userDetailsService";

    /**
     * Node Status Service Provider
     */
    public static final String SCATTR_NODE_STATUS_PROVIDER = "lqe.nodeStatusProvider";

    /**
     * Datasets And Memory Metrics Reporter
     */
    public static final String SCATTR_DATASET_AND_MEMORY_METRICS_REPORTER = "lqe.datasetAndMemoryMetricsReporter";

    /**
     * Load Monitor
     */
    public static final String SCATTR_LOAD_MONITOR = "lqe.loadMonitor";

    /**
     * Query Load Monitor
     */
    public static final String SCATTR_QUERY_LOAD_MONITOR = "lqe.queryLoadMonitor";

    /**
     * Query Load Monitor Notifier
     */
    public static final String SCATTR_QUERY_LOAD_NOTIFIER = "lqe.queryLoadNotifier";

    /**
     * Rogue Query detection object
     */
    public static final String SCATTR_ROGUE_MONITOR = "lqe.rogueMonitor";

    /**
     * Query Result Caches
     */
	public static final String SCATTR_QUERY_RESULT_CACHES = "lqe.queryResultCaches";

    /**
     * Running Query Provider
     */
    public static final String SCATTR_RUNNING_QUERY_PROVIDER = "lqe.runningQueryProvider";

    /**
     * Both SPARQL keys share the SCATTR rule: a name that collides with another key makes the two
     * objects overwrite each other in the ServletContext.
     */
    public static final String SCATTR_SPARQL_HTTP_CONTEXT_FACTORY = "lqe.sparqlHttpContextFactory";

	public static final String SCATTR_SPARQL_HTTP_CLIENT_PROVIDER = "lqe.sparqlHttpClientProvider";

	public static final String SCATTR_SELECTIONS_STORE = "lqe.selectionsStore";

	public static final String SCATTR_TRS_DOWNLOAD_SERVICES = "lqe.download.tpe";

    /**
     * Thread pool used for running paging API executions.
     */
    public static final String SCATTR_PAGING_API_EXECUTOR = "lqe.pagingApiExecutor";

    /* TRS validation services */
    public static final String SCATTR_TRS_VALIDATION_SERVICE_MAP = "lqe.trsValidationServices";


    /* Task Activation */
    public static final String SCATTR_PGS_ACTIVATION = "lqe.pgs.activation";

    /* PGS Connection Provider */
    public static final String SCATTR_PGS_CONNECTION = "lqe.pgs.connection";
    
    /* PGS Importer*/
    public static final String SCATTR_PGS_IMPORTER = "lqe.pgs.importer";


    /**
     * The PGS Graph Store Provider
     */
    public static final String SCATTR_PGS_GRAPH_STORE_PROVIDER = "lqe.pgs.store.provider";

    /**
     * The PGS Query Provider
     */
    public static final String SCATTR_PGS_QUERY_PROVIDER = "lqe.pgs.query.provider";

	/**
	 * The PGS Configuration Data Provider
	 */
	public static final String SCATTR_PGS_CONFIGURATION_DATA_PROVIDER = "lqe.pgs.selections";
	
	/* PGS Metrics dispatcher */
	public static final String SCATTR_PGS_METRICS_DISPATCHER = "lqe.pgs.metrics";
	
	/* PGS Metrics key-value store */
	public static final String SCATTR_PGS_METRICS_KV = "lqe.pgs.metrics.kv";
	
    /**
     * The PGS Running Query Provider
     */
    public static final String SCATTR_PGS_RUNNING_QUERY_PROVIDER = "lqe.pgs.runningQueryProvider";

    /**
     * The PGS Metrics Reporter
     */
    public static final String SCATTR_PGS_METRICS_REPORTER = "lqe.pgs.metricsReporter";

    /**
     * The PGS Scheduler
     */
	public static final String SCATTR_PGS_SCHEDULER = "lqe.pgs.scheduler";

    /**
	 * In Memory Repository of last good origins
	 */
    public static final String SCATTR_ORIGIN_INMEMORY = "lqe.originInMemory";

    /**
     * Orchestrates synchronizing with JTS
     */
	public static final String SCATTR_JTS_SYNCH = "lqe.jtsSync";

	/**
	 * ServletContext attribute used for storing the time synchronization monitor
	 */
	public static final String SCATTR_TIME_SYNCH_MONITOR = "lqe.timeMonitor";

	/**
	 * XMLNS and common XML namespaces used in this project
	 */
	public static final String XMLNS_ATOM = "http://www.w3.org/2005/Atom";
	/**
	 * Each namespace ends in "/" or "#", so a local name is appended directly. For example,
	 * XMLNS_DC + "title" gives the value of DC_TERM_TITLE.
	 */
	public static final String XMLNS_DC   = "http://purl.org/dc/terms/";
	public static final String XMLNS_FOAF = "http://xmlns.com/foaf/0.1/";
	public static final String XMLNS_JD   = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/";
	public static final String XMLNS_JFS  = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";
	public static final String XMLNS_JFS_ALTERNATE  = "http://jazz.net/xmlns/foundation/1.0/";
    public static final String XMLNS_JFS3 = "http://jazz.net/xmlns/prod/jazz/jfs/3.0/";
	/**
	 * XMLNS_LQE + "Vocabulary" gives the URI used for LQE_VOCAB_PROVIDER, so the two must change
	 * together.
	 */
	public static final String XMLNS_LQE  = "http://jazz.net/ns/lqe#";
	public static final String XMLNS_LQE_GENSYM  = "http://jazz.net/ns/lqe/gensym/";
	public static final String XMLNS_LQE_INTERNAL = "http://jazz.net/xmlns/jis/lqe/internal/1.0#";
	public static final String XMLNS_RDF  = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String XMLNS_OSLC = "http://open-services.net/ns/core#";
	/**
	 * XMLNS_SD + "endpoint" gives the value of SD_endpoint. The SD_ terms below repeat this
	 * namespace as literals and must be kept in step with it.
	 */
	public static final String XMLNS_SD   = "http://www.w3.org/ns/sparql-service-description#";
	public static final String XMLNS_JU   = "http://jazz.net/ns/ui#";
	public static final String XMLNS_GC   = "http://jazz.net/ns/gc#";


	/**
	 * Created by ResourceFactory and not attached to any Model. Jena compares resources by URI, so
	 * this matches the same URI in any model.
	 */
	public static final Resource LQE_VOCAB_PROVIDER = ResourceFactory.createResource("http://jazz.net/ns/lqe#Vocabulary");

	/**
	 * Each term is XMLNS_DC followed by the local name, so a change to that namespace must be made
	 * here too.
	 */
	public static final String DC_TERM_PUBLISHER = "http://purl.org/dc/terms/publisher";
	public static final String DC_TERM_TYPE = "http://purl.org/dc/terms/type";
	public static final String DC_TERM_TITLE = "http://purl.org/dc/terms/title";
	public static final String DC_TERM_DESCRIPTION = "http://purl.org/dc/terms/description";

	/**
	 * Always a single line feed. LF instead follows the line.separator property, which is "\r\n"
	 * on Windows.
	 */
	public static final String NEWLINE = "\n";
	public static final String BR = "<br/>";
	public static final String DOLLAR_SIGN = "$";
	public static final String COMMA = ",";
	public static final String SEMICOLON = ";";
	public static final String COLON = ":";
	public static final String EMPTY_STRING = "";
	public static final String PERCENT = "%";

    /**
     * SPARQL service description terms
     */
	public static final String SD_Service = "http://www.w3.org/ns/sparql-service-description#Service";
	public static final String SD_endpoint = "http://www.w3.org/ns/sparql-service-description#endpoint";
	public static final String SD_supportedLanguage = "http://www.w3.org/ns/sparql-service-description#supportedLanguage";
	public static final String SD_feature = "http://www.w3.org/ns/sparql-service-description#feature";
	public static final String SD_resultFormat = "http://www.w3.org/ns/sparql-service-description#resultFormat";
	public static final String SD_SPARQL11Query = "http://www.w3.org/ns/sparql-service-description#SPARQL11Query";
    public static final String SD_UnionDefaultGraph = "http://www.w3.org/ns/sparql-service-description#UnionDefaultGraph";
    public static final String SD_defaultEntailmentRegime = "http://www.w3.org/ns/sparql-service-description#defaultEntailmentRegime";

    public static final String KEY_ATTR_RUNNING_QUERY_ID = "queryUuid";

    /**
     * Identifier strings for different metrics in JIS metrics
     */
    public static final String DELETION_METRIC_NAME = "deletionmetric";
    public static final String BASE_METRIC_NAME = "basemetric";
    
    /**
     * The dataset label to use for the LQE TDB
     */
	public static final String DEFAULT_DATASET_LABEL = "default";
	
	/**
     * The dataset label to use for the LQE shapes TDB
     */
	public static final String SHAPE_DATASET_LABEL = "shapes";

	/**
     * The dataset label to use for versioning TDB
     */
    public static final String VERSION_DATASET_LABEL = "version";
    
    /**
     * The dataset label to use for the vocabulary TDB
     */
	public static final String VOCABULARY = "vocabulary";

	/**
	 * Attribute on vocabulary nodes that will be target for the vocabulary GC cache.
	 */
	public static final String KEY_ATTR_GUID = "guid";

	/**
	 * An anonymous user for short lived, non-persisted cases
	 */
	public static final Principal ANON_USER = new Principal()
	{
		// The anonymous class does not override equals or hashCode, so it is equal only to itself.
		// Another Principal named "anonymous" is not equal to it.
		@Override
		public String getName()
		{
			// A fixed name, so getName() cannot tell this principal apart from any other account
			// whose name is also "anonymous".
			return "anonymous";
		}
	};

	/**
	 * A charset name for APIs that take the charset as a string. A misspelling would be rejected
	 * at the call, not here.
	 */
	public static final String UTF8_ENCODING = "UTF-8";

	/**
	 * Scrubber Run lock
	 */
	public static final String SCRUBBER_LOCK = "lqeScrubber";

	/**
	 * The name of the file containing the LQE configuration (old style file config, legacy)
	 */
	public static final String LQE_CONFIG_FILENAME = "lqe.properties";

	/**
	 * The name of the file containing the LQE data source connection string (old style file config, legacy)
	 */
	public static final String LQE_DATASOURCE_FILENAME = "dbconnection.properties";

	/**
	 * Node ID file name
	 */
	public static final String LQE_NODE_FILENAME = "lqe.node.id";

	/**
	 * Secret key storage, used to encrypt passwords
	 */
	public static final String LQE_KEY_FILENAME = "lqe.key";

	/**
	 * JTS Logout URL
	 */
	public static final String JTS_LOGOUT_PATH = "service/com.ibm.team.repository.service.internal.ILogoutRestService";

	public static final String LOGOUT_CONSUMER_PARAM = "consumer";
	public static final String LOGOUT_EXPIRE_TOKEN_PARAM = "expire-token";

    /**
     * Enum for describing state of LQE
     */
   enum AppState {
        /**
         * Enums nested in an interface are implicitly public and static. Reordering these
         * constants changes ordinal() and compareTo results.
         */
        CONFIGURATION_MODE,
        UPGRADE_MODE,
        INIT_FAILED,
        INIT_IN_PROGRESS,
        READY_FOR_BUSINESS
    }

    /**
     * Node Name
     */
    String PGS_NODE_NAME = "Property Graph";

    /**
     * Node ID
     */
    String PGS_NODE_ID = "PropertyGraph";

    /**
     * LqePgsIndexer lock variable
     */
    String PGS_INDEXER_LOCK = "lqePgsIndexerLock";

    /**
	 * PGS vocabulary lock variable
	 */
	String PGS_VOCAB_LOCK = "lqePgsVocabLock";
}
