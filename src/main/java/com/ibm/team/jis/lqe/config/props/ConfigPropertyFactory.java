/*
 * Builds one in-memory catalogue of configuration property descriptors and serves filtered, sorted
 * views of it. The constructor registers the descriptors in a fixed sequence. Each gets a category
 * key, a Visibility, a storage PropertiesConfigType and an increasing order number, and some enum
 * descriptors also get allowed values that dependent descriptors are tied to. Nothing in this
 * class adds to the list after construction. Each getter scans the list in insertion order, keeps
 * entries whose visibility, category or storage type match, and sorts the copy with
 * ConfigPropertyComparator. The two getProperty lookups and getAllowed use the same linear scan,
 * returning the first matching descriptor or the storage keys of a storage type.
 */
package com.ibm.team.jis.lqe.config.props;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig.FtsBackend;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig.StorageBackendType;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.jdbc.Vendor;
import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig.AuthType;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.props.IConfigPropertyInfo.Type;
import com.ibm.team.jis.lqe.config.props.IConfigPropertyInfo.Visibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements IConfigPropertyFactory over a single list filled in the constructor. Every query
 * method builds and returns a fresh ArrayList, so callers can sort or edit a result without
 * affecting propInfo. The descriptor objects inside are the same references held by propInfo, not
 * copies.
 */
public class ConfigPropertyFactory implements IConfigPropertyFactory {
    /**
     * Shared instance created during class initialisation. It is declared before
     * defaultCategories, so the constructor runs while that set is still null. The constructor
     * does not read the set today; reading it there would throw NullPointerException. The String
     * category and regex constants are compile-time constants, so the constructor can use them
     * regardless of declaration order.
     */
    public static final IConfigPropertyFactory FACTORY = new ConfigPropertyFactory();

    // basic regex for validating integers and floats
    private static final String REGEX_NON_NEGATIVE_INT = "^(0|[1-9][0-9]*)$";
    /**
     * Written as two alternatives, one starting at ^ and one ending at $. It accepts plain decimal
     * text such as "0", "12", "0.75" and ".5". Each of the three FLOAT descriptors registered
     * below passes this pattern together with the numbers 0 and 1.
     */
    private static final String REGEX_NON_NEGATIVE_FLOAT = "^((0|[1-9][0-9]*)(\\.[0-9]+)?)|(\\.[0-9]+)$";

    // app and query config categories
    private static final String CATEGORY_LQE_AUTHORIZATION  = "AppConfig.category.authorization"; //$NON-NLS-1$
    /**
     * The four query getters accept entries from this key and from the ACCESS_CONTROL, QUERY_LOAD
     * and LOAD keys, and from no other category.
     */
    private static final String CATEGORY_LQE_QUERY          = "AppConfig.category.lqeQuery"; //$NON-NLS-1$
    /**
     * Groups the query.loadEnabled flag, the low and high memory, cpu, phy and sys thresholds, and
     * the fast-query limit. All of them are NORMAL, so both query getters return them when
     * configMode is false.
     */
    private static final String CATEGORY_LQE_LOAD           = "AppConfig.category.lqeLoad"; //$NON-NLS-1$
    /**
     * Holds the timeouts low/high pair and the report hour, all NORMAL and all stored as QUERY.
     */
    private static final String CATEGORY_LQE_QUERY_LOAD     = "AppConfig.category.lqeQueryLoad"; //$NON-NLS-1$
    /**
     * Mixes NORMAL entries, which the query getters return, with INTERNAL ones, which only the app
     * and internal getters return. It also mixes APP and QUERY storage types.
     */
    private static final String CATEGORY_LQE_ACCESS_CONTROL = "AppConfig.category.accessControl"; //$NON-NLS-1$
    /**
     * A member of defaultCategories. Only its two NORMAL entries, app.http.connectionTimeout and
     * app.http.socketTimetout, can reach the advanced lists, because the rest are INTERNAL.
     */
    private static final String CATEGORY_LQE_HTTP           = "AppConfig.category.lqeHttp"; //$NON-NLS-1$
    /**
     * Every indexer entry below is INTERNAL with INDEXER storage. They reach callers through
     * getAppProperties(false), the internal getters and getStorageProperties(INDEXER).
     */
    private static final String CATEGORY_LQE_INDEXER        = "AppConfig.category.lqeIndexing"; //$NON-NLS-1$
    /**
     * All metrics entries are INTERNAL, and their storage types are APP except one DATASET entry.
     */
    private static final String CATEGORY_LQE_METRICS        = "AppConfig.category.lqeMetrics"; //$NON-NLS-1$

    // app only config categories
    private static final String CATEGORY_AUTH       = "AppConfig.category.authentication"; //$NON-NLS-1$
    /**
     * The entries in this category use Visibility.JDBC, which no configMode branch accepts. They
     * reach callers only through getJdbcProperties and getStorageProperties(JDBC).
     */
    private static final String CATEGORY_JDBC       = "AppConfig.category.jdbc"; //$NON-NLS-1$
    /**
     * Two INTERNAL entries whose first number is 10 rather than the 1 used by most integer
     * entries.
     */
    private static final String CATEGORY_LQE_USER_SEARCH   = "AppConfig.category.userSearch"; //$NON-NLS-1$
    /**
     * Holds the heartbeat entries and the kvreader refresh rates, all INTERNAL APP entries with
     * 100 as their first number for the kvreader ones.
     */
    private static final String CATEGORY_LQE_NODES   = "AppConfig.category.node"; //$NON-NLS-1$
    /**
     * Holds the load monitor flags, the load refresh rate and the disk low/high pair, all
     * INTERNAL.
     */
    private static final String CATEGORY_LQE_HEALTH   = "AppConfig.category.health"; //$NON-NLS-1$
    /**
     * Holds a single INTERNAL entry, registered with a pattern but no numeric pair.
     */
    private static final String CATEGORY_LQE_COMPACTION   = "AppConfig.category.compaction"; //$NON-NLS-1$
    private static final String CATEGORY_LQE_HISTORY   = "AppConfig.category.history"; //$NON-NLS-1$

    // PGS config categories
    private static final String CATEGORY_PGS       = "PgsConfig.category.pgs"; //$NON-NLS-1$
    /**
     * PGS entries are NORMAL, but this key is neither a query category nor in defaultCategories.
     * They therefore appear through getAppProperties(false) and getStorageProperties(PGS), not
     * through the query or advanced getters.
     */
    private static final String CATEGORY_PGS_CACHE = "PgsConfig.category.pgs.cache"; //$NON-NLS-1$
    /**
     * Holds the storage backend enum and every entry that depends on its cql or cassandra values.
     */
    private static final String CATEGORY_PGS_STORAGE = "PgsConfig.category.pgs.storage"; //$NON-NLS-1$
    /**
     * Holds the FTS backend enum and the hostname and port that depend on its elasticsearch value.
     */
    private static final String CATEGORY_PGS_FTS = "PgsConfig.category.pgs.fts"; //$NON-NLS-1$

    // NTP support category
    private static final String CATEGORY_LQE_NTP = "AppConfig.category.ntp"; //$NON-NLS-1$

    // debug properties category
    private static final String CATEGORY_LQE_DEBUG = "AppConfig.category.debug"; //$NON-NLS-1$

    // API properties category
    private static final String CATEGORY_LQE_APIS    = "AppConfig.category.apis"; //$NON-NLS-1$

    // categories whose properties are listed as the (default) advanced properties
    private static Set<String> defaultCategories = new HashSet<String>();
    static {
    	// The advanced getters test membership with contains on the category key. Adding a key
    	// here makes that category's non-INTERNAL entries eligible for getAdvancedProperties and
    	// getDefaultAdvancedProperties.
    	defaultCategories.add(CATEGORY_LQE_HTTP);
    	defaultCategories.add(CATEGORY_LQE_NTP);
    	// DEBUG holds one NORMAL entry, app.downloadlink.timeout. It is registered with an extra
    	// trailing key string after the storage type, a constructor form used nowhere else in this
    	// file.
    	defaultCategories.add(CATEGORY_LQE_DEBUG);
    }

    /**
     * List of all known properties
     */
    private final List<IConfigPropertyInfo<?>> propInfo = new CopyOnWriteArrayList<IConfigPropertyInfo<?>>();

    /**
     * Creates a factory based on a list of known properties
     */
    ConfigPropertyFactory() {
        // Running counter passed as order++ to every registration, so the first descriptor gets 0,
        // the next 1, and so on. Descriptors built into local variables take their number when
        // constructed, before their add call. Inserting a registration anywhere therefore shifts
        // the number of every later one.
        int order = 0;
        // Category and storage type are independent. This APP-stored flag sits in the query
        // category next to QUERY- and DATASET-stored entries. So getQueryProperties returns it,
        // while it is getStorageProperties(APP), not QUERY, that lists it.
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "app.query.queryServiceEnabled", IAppConfig.LQE_QUERY_SERVICE_ENABLED, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.queryEnabled", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.APP));
        // query properties
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.resultSetLimit", IQueryConfig.LQE_SPARQL_RESULT_SET_LIMIT, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.sparqlResultSetLimit", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,100000,order++, PropertiesConfigType.QUERY));
        // Boolean descriptors use the short constructor form with no pattern and no numeric pair.
        // The preceding limit entry passes REGEX_NON_NEGATIVE_INT with the numbers 1 and 100000.
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "query.resultSetLimitEnabled", IQueryConfig.LQE_SPARQL_RESULT_SET_LIMIT_ENABLED, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.sparqlResultSetLimitEnabled", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.QUERY));
        // Passes null as the second number where the result-set limit passes 100000.
        // REGEX_NON_NEGATIVE_INT is anchored at both ends and admits "0" or digits without a
        // leading zero, such as "30", but not "030" or "-1".
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.timeout", IQueryConfig.LQE_SPARQL_QUERY_TIMEOUT, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.sparqlQueryTimeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.QUERY));
        // 300 * 1000 is an int constant expression evaluated to 300000.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.rogueQueryLimitSeconds", IQueryConfig.LQE_ROGUE_QUERY_LIMIT, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.queryRogueQuery", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,300 * 1000,order++, PropertiesConfigType.QUERY));
        // INTERNAL visibility: getQueryProperties skips it despite its query category.
        // getAppProperties(false), getInternalProperties(false) and getDefaultInternalProperties
        // include it.
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "query.streamingResultsEnabled",IQueryConfig.LQE_SPARQL_STREAM_RESULTS, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.sparqlStreamResults",//$NON-NLS-1$
            Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "query.validateFtsPattern", IQueryConfig.LQE_SPARQL_VALIDATE_FTS_PATTERN, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.sparqlValidateFtsPattern", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.logStringLimit", IQueryConfig.LQE_SPARQL_QUERY_LOG_STRING_LIMIT, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.sparqlQueryLogStringLimit", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.QUERY));
        // APP storage inside the query category again. Being INTERNAL, it never appears in either
        // query getter.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.maxUserCacheEntries", IAppConfig.LQE_MAX_USER_CACHE, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.maxUserCache", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.APP));

        // Long descriptors reuse the integer pattern. The pattern puts no limit on digit count, so
        // a 25-digit string still matches it.
        propInfo.add(new ConfigPropertyInfo<Long>(
            "query.acp.L2CacheTTL", IQueryConfig.LQE_ACP_L2_CACHE_TTL, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.acpL2CacheTTL", //$NON-NLS-1$
            Type.LONG,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Long>(
            "query.acp.L2CacheErrorTTL", IQueryConfig.LQE_ACP_L2_CACHE_ERROR_TTL, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.acpL2CacheErrorTTL", //$NON-NLS-1$
            Type.LONG,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.QUERY));
        // The three acp report entries share one shape: INTERNAL, integer pattern, 1 and null,
        // QUERY storage.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.acp.maxSlowAcpReports", IQueryConfig.LQE_ACP_METRICS_MAX_SLOW_DETAILS, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.acpMetricsMaxSlowDetails", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,  REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.acp.slowAcpThreshold", IQueryConfig.LQE_ACP_METRICS_SLOW_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.acpMetricsSlowThreshold", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.acp.maxFailedAcpReports", IQueryConfig.LQE_ACP_METRICS_MAX_ERROR_DETAILS, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.acpMetricsMaxErrorDetails", //$NON-NLS-1$
            Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.QUERY));

        // First of three FLOAT entries. Each passes REGEX_NON_NEGATIVE_FLOAT with the numbers 0
        // and 1; for example, "0.4" matches the pattern.
        propInfo.add(new ConfigPropertyInfo<Float>(
            "query.ftsMinScore", IQueryConfig.LQE_FTS_MIN_SCORE, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.ftsMinScore", //$NON-NLS-1$
            Type.FLOAT, Visibility.INTERNAL, REGEX_NON_NEGATIVE_FLOAT,0,1,order++, PropertiesConfigType.QUERY));
        // Integer.MAX_VALUE is 2147483647. The first number here is 0, where most integer entries
        // in this file pass 1.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.ftsMaxBindings",  IQueryConfig.LQE_FTS_MAX_BINDINGS, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.ftsMaxBindings", //$NON-NLS-1$
            Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,0,Integer.MAX_VALUE,order++, PropertiesConfigType.QUERY));
        // DATASET storage: getStorageProperties(DATASET) and getAllowed(DATASET) return this
        // entry, even though it is grouped under the query category.
        propInfo.add(new ConfigPropertyInfo<Integer>( // used by dataset provider
            "dataset.provider.ftsMaxClause",  IDatasetProviderConfig.LQE_FTS_MAX_CLAUSES, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.ftsMaxClauses", //$NON-NLS-1$
            Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1,Integer.MAX_VALUE,order++, PropertiesConfigType.DATASET));
        // STRING type in the short form. Every STRING and PASSWORD descriptor in this file is
        // registered without a pattern or numeric pair.
        propInfo.add(new ConfigPropertyInfo<String>( // used by dataset provider
            "dataset.provider.ftsLang",  IDatasetProviderConfig.LQE_FTS_LANG, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.ftsLang", //$NON-NLS-1$
            Type.STRING, Visibility.INTERNAL, order++, PropertiesConfigType.DATASET));

        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "query.httpResponseCachingEnabled", IQueryConfig.LQE_QUERY_HTTP_RESPONSE_CACHING_ENABLED, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.queryHttpResponseCachingEnabled", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.QUERY));
        // One of the few integer entries whose first number is 0 while the second is
        // Integer.MAX_VALUE.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.httpResponseMaxAgeSeconds",IQueryConfig.LQE_QUERY_HTTP_RESPONSE_MAX_AGE_SECONDS, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.queryHttpResponseMaxAgeSeconds", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT, 0, Integer.MAX_VALUE,order++, PropertiesConfigType.QUERY));

        // TDB properties
        propInfo.add(new ConfigPropertyInfo<Integer>(
           "dataset.provider.maxPendingWritebacks", IDatasetProviderConfig.LQE_TDB_MAX_PENDING_WRITEBACKS, //$NON-NLS-1$
           CATEGORY_LQE_QUERY,
           "AppConfig.prop.tdbMaxPendingWritebacks", //$NON-NLS-1$
           Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT, 1, Integer.MAX_VALUE,order++, PropertiesConfigType.DATASET));
        // Like its neighbours in this block, it is INTERNAL with DATASET storage, so the query
        // getters skip it and getStorageProperties(DATASET) includes it.
        propInfo.add(new ConfigPropertyInfo<Integer>(
           "dataset.provider.suspendedTimeout", IDatasetProviderConfig.LQE_TDB_SUSPEND_TIMEOUT_SECONDS, //$NON-NLS-1$
           CATEGORY_LQE_QUERY,
           "AppConfig.prop.tdbSuspendTimeoutSeconds", //$NON-NLS-1$
           Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,Integer.MAX_VALUE,order++, PropertiesConfigType.DATASET));
        // Second FLOAT entry, again with the pair 0 and 1.
        propInfo.add(new ConfigPropertyInfo<Float>(
           "dataset.provider.heapUsageThreshold", IDatasetProviderConfig.LQE_TDB_HEAP_USAGE_THRESHOLD, //$NON-NLS-1$
           CATEGORY_LQE_QUERY,
           "AppConfig.prop.tdbHeapUsageThreshold", //$NON-NLS-1$
           Type.FLOAT,Visibility.INTERNAL,REGEX_NON_NEGATIVE_FLOAT,0,1,order++, PropertiesConfigType.DATASET));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "dataset.provider.heapSuspensionEnabled", IDatasetProviderConfig.LQE_TDB_HEAP_SUSPENSION_ENABLED, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.tdbHeapSuspensionEnabled", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.DATASET));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "dataset.provider.stackSuspensionEnabled", IDatasetProviderConfig.LQE_TDB_STACK_SUSPENSION_ENABLED, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.tdbStackSuspensionEnabled", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.DATASET));
        // The two Boolean DATASET flags here carry no pattern, unlike the integer and float
        // entries of the same block.
        propInfo.add(new ConfigPropertyInfo<Boolean>(
           "dataset.provider.removeTempProperties", IDatasetProviderConfig.LQE_TDB_REMOVE_TEMP_PROPERTIES, //$NON-NLS-1$
           CATEGORY_LQE_QUERY,
           "AppConfig.prop.removeTempProperties", //$NON-NLS-1$
           Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.DATASET));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
                "dataset.provider.filterInternalProperties", IDatasetProviderConfig.LQE_TDB_FILTER_INTERNAL_PROPERTIES, //$NON-NLS-1$
                CATEGORY_LQE_QUERY,
                "AppConfig.prop.filterInternalProperties", //$NON-NLS-1$
                Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.DATASET));

        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "query.resultCachingEnabled", IQueryConfig.LQE_QUERY_RESULT_CACHING_ENABLED, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.queryResultCachingEnabled", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.QUERY));
        // NORMAL, so getQueryProperties(false) returns it together with the caching flag
        // registered just before.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.resultCacheExpirationSeconds", IQueryConfig.LQE_QUERY_RESULT_CACHE_EXPIRATION_SECONDS, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.queryResultCacheExpirationSeconds", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1, Integer.MAX_VALUE,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "query.disableMetricFilter", IQueryConfig.LQE_METRIC_DISABLE_ALL_DATA_FILTER, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.disableMetricFilter", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.QUERY));
        // NORMAL, whereas the neighbouring disableMetricFilter and traceConfigs entries are
        // INTERNAL. Only this one of the three reaches the query getters.
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "query.rogueQueryRestart", IQueryConfig.LQE_ROGUE_QUERY_RESTART, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.queryRogueRestart", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "query.traceConfigs", IQueryConfig.LQE_QUERY_TRACE_CONFIGS, //$NON-NLS-1$
            CATEGORY_LQE_QUERY,
            "AppConfig.prop.queryTraceConfigs", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.QUERY));
        // Low and high timeout thresholds are registered as separate entries with identical
        // numbers 1 and 99. This constructor does not relate one to the other.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.timeoutsLow", IQueryConfig.LQE_QUERY_TIMEOUTS_LOW_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_QUERY_LOAD,
            "AppConfig.prop.queryTimeoutsLowThreshold", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.timeoutsHigh", IQueryConfig.LQE_QUERY_TIMEOUTS_HIGH_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_QUERY_LOAD,
            "AppConfig.prop.queryTimeoutsHighThreshold", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.QUERY));
        // Passes 1 and 24 as its numbers, with the integer pattern, under the query-load category.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.reportHourOfDay", IQueryConfig.LQE_QUERY_REPORT_HOUR_OF_DAY, //$NON-NLS-1$
            CATEGORY_LQE_QUERY_LOAD,
            "AppConfig.prop.queryReport", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,24,order++, PropertiesConfigType.QUERY));

        // First entry of the load category. It and the eight threshold entries after it are all
        // NORMAL and QUERY-stored.
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "query.loadEnabled", IQueryConfig.LQE_QUERY_LOAD_ENABLED, //$NON-NLS-1$
            CATEGORY_LQE_LOAD,
            "AppConfig.prop.queryLoadEnabled", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.QUERY));
        // The memory, cpu, phy and sys low thresholds each pass 1 and 99; their high counterparts
        // below pass the same pair.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.memoryLow", IQueryConfig.LQE_MEMORY_LOW_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_LOAD,
            "AppConfig.prop.queryMemoryLowThreshold", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.cpuLow", IQueryConfig.LQE_CPU_LOW_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_LOAD,
            "AppConfig.prop.queryCpuLowThreshold", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.phyLow", IQueryConfig.LQE_PHY_LOW_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_LOAD,
            "AppConfig.prop.queryPhyLowThreshold", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.sysLow", IQueryConfig.LQE_SYS_LOW_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_LOAD,
            "AppConfig.prop.querySysLowThreshold", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.QUERY));

        // High thresholds mirror the low ones above: same pattern, same numbers 1 and 99, same
        // category and storage.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.memoryHigh", IQueryConfig.LQE_MEMORY_HIGH_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_LOAD,
            "AppConfig.prop.queryMemoryHighThreshold", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.cpuHigh",IQueryConfig.LQE_CPU_HIGH_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_LOAD,
            "AppConfig.prop.queryCpuHighThreshold", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.phyHigh", IQueryConfig.LQE_PHY_HIGH_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_LOAD,
            "AppConfig.prop.queryPhyHighThreshold", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.sysHigh", IQueryConfig.LQE_SYS_HIGH_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_LOAD,
            "AppConfig.prop.querySysHighThreshold", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.QUERY));
        // Long entry with 300 * 1000 = 300000 as its second number, the same value as the
        // rogue-query entry but grouped under the load category.
        propInfo.add(new ConfigPropertyInfo<Long>(
            "query.fastQueryLimitMilliseconds", IQueryConfig.LQE_FAST_QUERY_LIMIT, //$NON-NLS-1$
            CATEGORY_LQE_LOAD,
            "AppConfig.prop.queryFastQuery", //$NON-NLS-1$
            Type.LONG,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,300 * 1000,order++, PropertiesConfigType.QUERY));

        // HTTP properties for connecting to external servers
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.http.connectionTimeout", IAppConfig.LQE_CONNECTION_TIMEOUT, //$NON-NLS-1$
            CATEGORY_LQE_HTTP,
            "AppConfig.prop.connectionTimeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,300,order++, PropertiesConfigType.APP));
        // 300 * 3 evaluates to 900, three times the 300 used by the connection timeout above.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.http.socketTimetout", IAppConfig.LQE_SOCKET_TIMEOUT, //$NON-NLS-1$
            CATEGORY_LQE_HTTP,
            "AppConfig.prop.socketTimeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,300 * 3,order++, PropertiesConfigType.APP));
        // INTERNAL HTTP entries such as this one are excluded from both advanced getters, which
        // require a non-INTERNAL visibility.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.acp.httpConnectionTimeout", IQueryConfig.LQE_ACP_CONNECTION_TIMEOUT, //$NON-NLS-1$
            CATEGORY_LQE_HTTP,
            "AppConfig.prop.acpConnectionTimeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,300,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "query.acp.socketTimeout", IQueryConfig.LQE_ACP_SOCKET_TIMEOUT, //$NON-NLS-1$
            CATEGORY_LQE_HTTP,
            "AppConfig.prop.acpSocketTimeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,300,order++, PropertiesConfigType.QUERY));

        // connection settings for pre-auth connections
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.http.preauthConnectionTimeout", IAppConfig.LQE_PREAUTH_CONNECTION_TIMEOUT, //$NON-NLS-1$
            CATEGORY_LQE_HTTP,
            "AppConfig.prop.preauthConnectionTimeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,300,order++, PropertiesConfigType.APP));
        // The pre-auth timeouts use 1 and 300, like the acp timeouts, and are stored as APP rather
        // than QUERY.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.http.preauthSocketTimeout", IAppConfig.LQE_PREAUTH_SOCKET_TIMEOUT, //$NON-NLS-1$
            CATEGORY_LQE_HTTP,
            "AppConfig.prop.preauthSocketTimeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,300,order++, PropertiesConfigType.APP));

        // Integer type registered through the short form, so unlike the other HTTP integers it
        // carries no pattern and no numeric pair. The same holds for maxConnectionsPerRoute below.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.http.maxTotalConnections", IAppConfig.LQE_MAX_TOTAL_CONNECTIONS, //$NON-NLS-1$
            CATEGORY_LQE_HTTP,
            "AppConfig.prop.maxTotalConnections", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.http.maxConnectionsPerRoute", IAppConfig.LQE_MAX_CONNECTIONS_PER_ROUTE, //$NON-NLS-1$
            CATEGORY_LQE_HTTP,
            "AppConfig.prop.maxConnectionsPerRoute", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,order++, PropertiesConfigType.APP));

        // indexer properties
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "lqe.indexer.selectionsBatchSize", IIndexerConfig.LQE_SELECTIONS_RDB_BATCH_SIZE, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.selectionsBatchSize", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,700,order++, PropertiesConfigType.INDEXER));
        // Boolean indexer flags use the short form; the integers around them carry the pattern and
        // a pair such as 1 and 700.
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "lqe.indexer.selectionsBatchEnabled", IIndexerConfig.LQE_SELECTIONS_RDB_BATCH_ENABLED, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.selectionsBatchEnabled", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.INDEXER));
        // Passes 1 and 3, the smallest second number among the indexer entries.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "lqe.indexer.selectionsMaxRetries", IIndexerConfig.LQE_SELECTIONS_RDB_MAX_RETRIES, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.selectionsMaxRetries", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,3,order++, PropertiesConfigType.INDEXER));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "lqe.indexer.selectionsCacheExp", IIndexerConfig.LQE_SELECTIONS_RDB_CACHE_EXP, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.selectionsCacheExpiration", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,120,order++, PropertiesConfigType.INDEXER));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "indexer.batchDescriptorQueueSize", IIndexerConfig.LQE_WRITE_QUEUE_SIZE, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.batchDescriptorQueueSize", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,500,order++, PropertiesConfigType.INDEXER));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "indexer.batchSize", IIndexerConfig.LQE_BATCH_SIZE, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.batchSize", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.INDEXER));
        // Passes 0 as its first number and 100 as its second, unlike the indexer queue sizes,
        // which start at 1.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "indexer.batchesBetweenStatusWrites", IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.batchesBetweenStatusWrites", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,0,100,order++, PropertiesConfigType.INDEXER));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "indexer.fetcherTaskQueueSize", IIndexerConfig.LQE_PROCESS_QUEUE_SIZE, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.fetcherTaskQueueSize", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,1000,order++, PropertiesConfigType.INDEXER));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "indexer.fetcherStrictSyntaxEnabled", IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.fetcherStrictSyntax", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.INDEXER));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "indexer.dynamicFetcherThreadCountEnabled", IIndexerConfig.LQE_USE_DYNAMIC_THREAD_COUNT, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.useDynamicThreadCount", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.INDEXER));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "indexer.namedGraphUpdateQueueSize", IIndexerConfig.LQE_BATCH_QUEUE_SIZE,  //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.namedGraphUpdateQueueSize", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,5000,order++, PropertiesConfigType.INDEXER));
        // The three deletion-task entries share the first number 1; the timeout and limit pass
        // 10000 and the retries pass 10.
        propInfo.add(new ConfigPropertyInfo<Integer>(
           "indexer.deletionTaskQueryTimeout", IIndexerConfig.LQE_DELETION_TASK_QUERY_TIMEOUT, //$NON-NLS-1$
           CATEGORY_LQE_INDEXER,
           "AppConfig.prop.deletionTaskQueryTimeout", //$NON-NLS-1$
           Type.INTEGER,Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT, 1, 10000,order++, PropertiesConfigType.INDEXER));
        propInfo.add(new ConfigPropertyInfo<Integer>(
           "indexer.deletionTaskQueryLimit", IIndexerConfig.LQE_DELETION_TASK_QUERY_LIMIT, //$NON-NLS-1$
           CATEGORY_LQE_INDEXER,
           "AppConfig.prop.deletionTaskQueryLimit", //$NON-NLS-1$
           Type.INTEGER,Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT, 1, 10000,order++, PropertiesConfigType.INDEXER));
        propInfo.add(new ConfigPropertyInfo<Integer>(
           "indexer.deletionTaskQueryRetries", IIndexerConfig.LQE_DELETION_TASK_QUERY_RETRY_ATTEMPTS, //$NON-NLS-1$
           CATEGORY_LQE_INDEXER,
           "AppConfig.prop.deletionTaskQueryRetries", //$NON-NLS-1$
           Type.INTEGER,Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT, 1, 10,order++, PropertiesConfigType.INDEXER));

        // TRS http response cache properties
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "indexer.trsHttpResponseCacheEnabled", IIndexerConfig.LQE_TRS_HTTP_RESPONSE_CACHE_ENABLED, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.trsHttpResponseCacheEnabled", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.INDEXER));
        // Paired with the Boolean cache flag registered just before it; the size entry passes 1
        // and 5000.
        propInfo.add(new ConfigPropertyInfo<Integer>(
           "indexer.trsHttpResponseCacheMaxEntries", IIndexerConfig.LQE_TRS_HTTP_RESPONSE_CACHE_MAX_ENTRIES, //$NON-NLS-1$
           CATEGORY_LQE_INDEXER,
           "AppConfig.prop.trsHttpResponseCacheMaxEntries", //$NON-NLS-1$
           Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,5000,order++, PropertiesConfigType.INDEXER));

        // TRS datasource refresh interval
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "indexer.datasources.refresh.interval", IIndexerConfig.LQE_DATASOURCES_REFRESH_INTERVAL, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.datasources.refresh.interval", //$NON-NLS-1$
            Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT, 1, 10000,order++, PropertiesConfigType.INDEXER));
        // TRS content property length threshold
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "indexer.content.threshold.enabled", IIndexerConfig.LQE_CONTENT_THRESHOLD_ENABLED, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.content.threshold.enabled", //$NON-NLS-1$
            Type.BOOLEAN, Visibility.INTERNAL,order++, PropertiesConfigType.INDEXER));
        // Passes 0 and null, while the truncation length below passes 1 and null.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "indexer.content.threshold.length", IIndexerConfig.LQE_CONTENT_THRESHOLD_LENGTH, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.content.threshold.length", //$NON-NLS-1$
            Type.INTEGER, Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,0,null,order++, PropertiesConfigType.INDEXER));
        // TRS property string validation and truncation
        propInfo.add(new ConfigPropertyInfo<Integer>(
           "indexer.string.truncation.length", IIndexerConfig.LQE_STRING_TRUNCATION_LENGTH, //$NON-NLS-1$
           CATEGORY_LQE_INDEXER,
           "AppConfig.prop.string.truncation.length", //$NON-NLS-1$
           Type.INTEGER, Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.INDEXER));
        // Passes 0 and 5 as its numbers.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "indexer.max.trs.download.files", IIndexerConfig.LQE_MAX_TRSDOWNLOAD_FILES, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.validation.max.trsDownloadFiles", //$NON-NLS-1$
            Type.INTEGER, Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,0,5,order++, PropertiesConfigType.INDEXER));
        // fetched pages threshold
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "indexer.fetched.pages.threshold", IIndexerConfig.LQE_FETCHED_PAGES_THRESHOLD, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.fetched.pages.threshold", //$NON-NLS-1$
            Type.INTEGER, Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,0,null,order++, PropertiesConfigType.INDEXER));

        // max number of previous change entries
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "indexer.maxPreviousChangeEntries", IIndexerConfig.LQE_MAX_PREVIOUS_CHANGELOG_ENTRIES, //$NON-NLS-1$
            CATEGORY_LQE_INDEXER,
            "AppConfig.prop.maxPreviousChangeEntries", //$NON-NLS-1$
            Type.INTEGER, Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,0,null,order++, PropertiesConfigType.INDEXER));

        // metrics properties
        propInfo.add(new ConfigPropertyInfo<Long>(
            "app.metrics.maxAge", IAppConfig.LQE_METRICS_MAX_AGE, //$NON-NLS-1$
            CATEGORY_LQE_METRICS,
            "AppConfig.prop.metricsMaxAge", //$NON-NLS-1$
            Type.LONG,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1000*60*60,null,order++, PropertiesConfigType.APP));
        // 1000*60 evaluates to 60000 as the first number. The maxAge entry just before it uses
        // 1000*60*60, which evaluates to 3600000.
        propInfo.add(new ConfigPropertyInfo<Long>(
            "app.metrics.scrubberPeriod", IAppConfig.LQE_METRICS_SCRUBBER_PERIOD, //$NON-NLS-1$
            CATEGORY_LQE_METRICS,
            "AppConfig.prop.metricsScrubberPeriod", //$NON-NLS-1$
            Type.LONG, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1000*60,null,order++, PropertiesConfigType.APP));
        // DATASET storage within the metrics category. It attaches the integer pattern but passes
        // null for both numbers.
        propInfo.add(new ConfigPropertyInfo<Long>(
               "dataset.provider.graphCountMetricWriteInterval", IDatasetProviderConfig.LQE_METRICS_GRAPH_COUNT_PERIOD, //$NON-NLS-1$
               CATEGORY_LQE_METRICS,
               "AppConfig.prop.metricsGraphCountPeriod", //$NON-NLS-1$
               Type.LONG, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,null,null,order++, PropertiesConfigType.DATASET));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.metrics.maxQueryMetrics", IAppConfig.LQE_METRICS_MAX_QUERY_METRIC_COUNT, //$NON-NLS-1$
                CATEGORY_LQE_METRICS,
                "AppConfig.prop.metricsMaxQueryMetricCount", //$NON-NLS-1$
                Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1,5000,order++, PropertiesConfigType.APP));
        // 60 * 60 evaluates to 3600 as the second number.
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.memoryAndDatasetMetricsPushRateSeconds", IAppConfig.LQE_MEMORY_DATASET_METRICS_PUSH_RATE, //$NON-NLS-1$
                CATEGORY_LQE_METRICS,
                "AppConfig.prop.memoryDatasetMetricsPushRate", //$NON-NLS-1$
                Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1,60 * 60,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.metrics.maxDispatchAttempts", IAppConfig.LQE_METRICS_MAX_DISPATCH_ATTEMPTS, //$NON-NLS-1$
                CATEGORY_LQE_METRICS,
                "AppConfig.prop.metricsMaxDispatchAttempts", //$NON-NLS-1$
                Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.metrics.dispatchRetryDelay", IAppConfig.LQE_METRICS_DISPATCH_RETRY_DELAY, //$NON-NLS-1$
                CATEGORY_LQE_METRICS,
                "AppConfig.prop.metricsDispatchRetryDelay", //$NON-NLS-1$
                Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.metrics.validationFeedNumDays", IAppConfig.LQE_METRICS_VALIDATION_FEED_NUMBER_DAYS, //$NON-NLS-1$
                CATEGORY_LQE_METRICS,
                "AppConfig.prop.metricsValidationFeedNumDays", //$NON-NLS-1$
                Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.APP));

        // jdbc properties
        ConfigPropertyInfo<Vendor> jdbc = new ConfigPropertyInfo<Vendor>(
                "db.vendor", JdbcConfigProperties.VENDOR_TYPE, //$NON-NLS-1$
                CATEGORY_JDBC,
                "AppConfig.prop.jdbc.vendor", //$NON-NLS-1$
                Type.ENUM,Visibility.JDBC,order++, PropertiesConfigType.JDBC);
        // Registers the seven Vendor constants in this order, each paired with its own name()
        // string. The dependent db.* entries below refer to these same constants.
        jdbc.addValidValue(Vendor.DERBY,Vendor.DERBY.name());
        jdbc.addValidValue(Vendor.DB2,Vendor.DB2.name());
        jdbc.addValidValue(Vendor.DB2I,Vendor.DB2I.name());
        jdbc.addValidValue(Vendor.DB2Z,Vendor.DB2Z.name());
        jdbc.addValidValue(Vendor.POSTGRESQL,Vendor.POSTGRESQL.name());
        jdbc.addValidValue(Vendor.ORACLE,Vendor.ORACLE.name());
        jdbc.addValidValue(Vendor.SQLSERVER,Vendor.SQLSERVER.name());
        // The same jdbc reference is passed to every later addDependency call on a db.* entry.
        // Those entries are tied to this one descriptor object stored in propInfo.
        propInfo.add(jdbc);
        ConfigPropertyInfo<String> p = new ConfigPropertyInfo<String>(
                "db.location", JdbcConfigProperties.LOCATION, //$NON-NLS-1$
                CATEGORY_JDBC,
                "AppConfig.prop.jdbc.location", //$NON-NLS-1$
                Type.STRING,Visibility.JDBC,order++, PropertiesConfigType.JDBC);
        // Lists all seven vendors, so the location entry is tied to every vendor value.
        p.addDependency(jdbc,Vendor.DERBY, Vendor.DB2, Vendor.DB2I, Vendor.DB2Z,Vendor.POSTGRESQL, Vendor.ORACLE, Vendor.SQLSERVER);
        // One value per vendor, each taken from that constant's getExample(), registered for the
        // same seven vendors named in addDependency.
        p.addValueForDependency(jdbc, Vendor.DERBY, Vendor.DERBY.getExample());
        p.addValueForDependency(jdbc, Vendor.DB2, Vendor.DB2.getExample());
        p.addValueForDependency(jdbc, Vendor.DB2I, Vendor.DB2I.getExample());
        p.addValueForDependency(jdbc, Vendor.DB2Z, Vendor.DB2Z.getExample());
        p.addValueForDependency(jdbc, Vendor.POSTGRESQL, Vendor.POSTGRESQL.getExample());
        p.addValueForDependency(jdbc, Vendor.ORACLE, Vendor.ORACLE.getExample());
        p.addValueForDependency(jdbc, Vendor.SQLSERVER, Vendor.SQLSERVER.getExample());
        propInfo.add(p);
        // Rebinding p leaves the entry already added to propInfo untouched. Only calls made after
        // this assignment affect the new password entry, so each entry's addDependency lines must
        // stay between its constructor and its add.
        p = new ConfigPropertyInfo<String>(
                "db.password", JdbcConfigProperties.PASSWORD, //$NON-NLS-1$
                CATEGORY_JDBC,
                "AppConfig.prop.jdbc.password", //$NON-NLS-1$
                Type.PASSWORD,Visibility.JDBC,order++, PropertiesConfigType.JDBC);
        // Six vendors are listed; DERBY is the one left out, unlike the location entry above.
        p.addDependency(jdbc,Vendor.DB2, Vendor.DB2I, Vendor.DB2Z,Vendor.POSTGRESQL, Vendor.ORACLE, Vendor.SQLSERVER);
        propInfo.add(p);
        p = new ConfigPropertyInfo<String>(
                "db.schema.prefix", JdbcConfigProperties.SCHEMA_PREFIX, //$NON-NLS-1$
                CATEGORY_JDBC,
                "AppConfig.prop.jdbc.schema", //$NON-NLS-1$
                Type.STRING,Visibility.JDBC,order++, PropertiesConfigType.JDBC);
        // Tied to DB2Z only, with one value registered for that vendor.
        p.addDependency(jdbc,Vendor.DB2Z);
        p.addValueForDependency(jdbc, Vendor.DB2Z, "LQEX"); //$NON-NLS-1$
        propInfo.add(p);
        p = new ConfigPropertyInfo<String>(
                "db.schema.name", JdbcConfigProperties.SCHEMA_NAME, //$NON-NLS-1$
                CATEGORY_JDBC,
                "AppConfig.prop.jdbc.schema.name", //$NON-NLS-1$
                Type.STRING,Visibility.JDBC,order++, PropertiesConfigType.JDBC);
        // Tied to DB2I only, whereas schema.prefix above is tied to DB2Z.
        p.addDependency(jdbc,Vendor.DB2I);
        p.addValueForDependency(jdbc, Vendor.DB2I, "LQEX"); //$NON-NLS-1$
        propInfo.add(p);
        p = new ConfigPropertyInfo<String>(
            "db.name", JdbcConfigProperties.NAME, //$NON-NLS-1$
            CATEGORY_JDBC,
            "AppConfig.prop.jdbc.name", //$NON-NLS-1$
            Type.STRING,Visibility.JDBC,order++, PropertiesConfigType.JDBC);
        // Tied to DB2Z only, like schema.prefix, with its own value for that vendor.
        p.addDependency(jdbc,Vendor.DB2Z);
        p.addValueForDependency(jdbc, Vendor.DB2Z, "LQEDB"); //$NON-NLS-1$
        propInfo.add(p);

        // authentication properties
        ConfigPropertyInfo<AuthType> auth = new ConfigPropertyInfo<AuthType>(
                "authProvider.type", IInboundAuthConfig.LQE_AUTH_TYPE, //$NON-NLS-1$
                CATEGORY_AUTH,
                "AppConfig.prop.authType", //$NON-NLS-1$
                Type.ENUM,Visibility.CONFIG_MODE,order++, PropertiesConfigType.AUTH);
        // Unlike the vendor and backend enums, each AuthType is paired with a dotted key string
        // instead of its name(). The enum descriptor uses CONFIG_MODE visibility, as every auth
        // entry here does.
        auth.addValidValue(AuthType.JTS, "lqe.auth.type.jtsdelegated"); //$NON-NLS-1$
        auth.addValidValue(AuthType.JSA, "lqe.auth.type.jsadelegated"); //$NON-NLS-1$
        auth.addValidValue(AuthType.CONTAINER, "lqe.auth.type.containerbased"); //$NON-NLS-1$
        // The dependent auth entries below take this auth reference in addDependency. It must be
        // added and kept bound while they are built.
        propInfo.add(auth);
        // jts authentication properties
        p = new ConfigPropertyInfo<String>(
                "authProvider.jts.OAuthConsumerKey", IInboundAuthConfig.JTS_CONSUMER_KEY, //$NON-NLS-1$
                CATEGORY_AUTH,
                "AppConfig.prop.jtsConsumerKey", //$NON-NLS-1$
                Type.STRING,Visibility.CONFIG_MODE,order++, PropertiesConfigType.AUTH);
        // The five JTS entries depend on AuthType.JTS alone and register no per-value default,
        // unlike the JDBC entries.
        p.addDependency(auth,AuthType.JTS);
        propInfo.add(p);
        p = new ConfigPropertyInfo<String>(
                "authProvider.jts.OAuthConsumerSecret", IInboundAuthConfig.JTS_CONSUMER_SECRET, //$NON-NLS-1$
                CATEGORY_AUTH,
                "AppConfig.prop.jtsConsumerSecret", //$NON-NLS-1$
                Type.PASSWORD,Visibility.CONFIG_MODE,order++, PropertiesConfigType.AUTH);
        // PASSWORD type, like the JSA client secret; the other auth entries are STRING.
        p.addDependency(auth,AuthType.JTS);
        propInfo.add(p);
        p = new ConfigPropertyInfo<String>(
                "authProvider.jts.discoveryServiceUrl", IInboundAuthConfig.JTS_DISCOVERY_SERVICE, //$NON-NLS-1$
                CATEGORY_AUTH,
                "AppConfig.prop.jtsDiscoveryService", //$NON-NLS-1$
                Type.STRING,Visibility.CONFIG_MODE,order++, PropertiesConfigType.AUTH);
        p.addDependency(auth,AuthType.JTS);
        propInfo.add(p);
        p = new ConfigPropertyInfo<String>(
                "authProvider.jts.rootServicesUrl", IInboundAuthConfig.JTS_ROOT_SERVICES, //$NON-NLS-1$
                CATEGORY_AUTH,
                "AppConfig.prop.jtsRootServices", //$NON-NLS-1$
                Type.STRING,Visibility.CONFIG_MODE,order++, PropertiesConfigType.AUTH);
        p.addDependency(auth,AuthType.JTS);
        propInfo.add(p);
        p = new ConfigPropertyInfo<String>(
                "authProvider.jts.rootUrl", IInboundAuthConfig.JTS_ROOT_URL, //$NON-NLS-1$
                CATEGORY_AUTH,
                "AppConfig.prop.jtsRootUrl", //$NON-NLS-1$
                Type.STRING,Visibility.CONFIG_MODE,order++, PropertiesConfigType.AUTH);
        p.addDependency(auth,AuthType.JTS);
        propInfo.add(p);

        // jsa authentication properties
        p = new ConfigPropertyInfo<String>(
                "authProvider.jsa.authServerUrl", IInboundAuthConfig.JSA_AUTHSERVER_URL, //$NON-NLS-1$
                CATEGORY_AUTH,
                "AppConfig.prop.jsaAuthServerUrl", //$NON-NLS-1$
                Type.STRING,Visibility.CONFIG_MODE,order++, PropertiesConfigType.AUTH);
        // The four JSA entries depend on AuthType.JSA alone. CONTAINER has no dependent entries in
        // this file.
        p.addDependency(auth,AuthType.JSA);
        propInfo.add(p);
        p = new ConfigPropertyInfo<String>(
                "authProvider.jsa.authServerClientId", IInboundAuthConfig.JSA_CLIENT_ID, //$NON-NLS-1$
                CATEGORY_AUTH,
                "AppConfig.prop.jsaAuthServerKey", //$NON-NLS-1$
                Type.STRING,Visibility.CONFIG_MODE,order++, PropertiesConfigType.AUTH);
        p.addDependency(auth,AuthType.JSA);
        propInfo.add(p);
        p = new ConfigPropertyInfo<String>(
                "authProvider.jsa.authServerClientSecret", IInboundAuthConfig.JSA_SECRET, //$NON-NLS-1$
                CATEGORY_AUTH,
                "AppConfig.prop.jsaAuthServerSecret", //$NON-NLS-1$
                Type.PASSWORD,Visibility.CONFIG_MODE,order++, PropertiesConfigType.AUTH);
        p.addDependency(auth,AuthType.JSA);
        propInfo.add(p);
        p = new ConfigPropertyInfo<String>(
                "authProvider.jsa.discoveryServiceUrl", IInboundAuthConfig.JSA_JTS_DISCOVERY_SERVICE, //$NON-NLS-1$
                CATEGORY_AUTH,
                "AppConfig.prop.jsaASDiscoveryUrl", //$NON-NLS-1$
                Type.STRING,Visibility.CONFIG_MODE,order++, PropertiesConfigType.AUTH);
        // All ten auth entries carry CONFIG_MODE visibility and AUTH storage.
        // getAppProperties(true) and getInternalProperties(true) return exactly these ten with the
        // shown registrations.
        p.addDependency(auth,AuthType.JSA);
        propInfo.add(p);
        // authorization and access control properties
        propInfo.add(new ConfigPropertyInfo<Boolean>(
                "app.authorization.annonymousFeedAccessEnabled", IAppConfig.LQE_ANONYMOUS_FEED_ACCESS_ENABLED, //$NON-NLS-1$
                CATEGORY_LQE_AUTHORIZATION,
                "AppConfig.prop.anonymousFeedAccessEnabled", //$NON-NLS-1$
                Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.APP));

        // access control properties 
        propInfo.add(new ConfigPropertyInfo<Boolean>(
                "app.useAccessControl20", IAppConfig.LQE_ACCESS_CONTROL_20_Enabled, //$NON-NLS-1$
                CATEGORY_LQE_ACCESS_CONTROL,
                "AppConfig.prop.accessControl20", //$NON-NLS-1$
                Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.APP));
        // NORMAL and grouped under access control, one of the four query categories, so both query
        // getters return it when configMode is false.
        propInfo.add(new ConfigPropertyInfo<Boolean>(
                "query.accessControlEnabled", IQueryConfig.LQE_IGNORE_ACCESS_CONTROL, //$NON-NLS-1$
                CATEGORY_LQE_ACCESS_CONTROL,
                "AppConfig.prop.ignoreAccessControl", //$NON-NLS-1$
                Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.ldap.group.synch.interval.minutes", IAppConfig.LQE_LDAP_GROUP_SYNCH_INTERVAL_MINUTES, //$NON-NLS-1$
                CATEGORY_LQE_ACCESS_CONTROL,
                "AppConfig.prop.ldap.group.synch.interval.minutes", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.acl.refreshRateMinutes", IAppConfig.LQE_ACL_REFRESH_RATE_MINUTES, //$NON-NLS-1$
                CATEGORY_LQE_ACCESS_CONTROL,
                "AppConfig.prop.aclRefreshRateMinutes", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.APP));
        // The key starts with app., but its storage type is QUERY. getStorageProperties(QUERY)
        // includes it and getStorageProperties(APP) does not.
        propInfo.add(new ConfigPropertyInfo<Boolean>(
                "app.ac.case.insensitive", IQueryConfig.LQE_CASE_INSENSITIVE_USER_COMPARISON, //$NON-NLS-1$
                CATEGORY_LQE_ACCESS_CONTROL,
                "AppConfig.prop.acCaseInsensitive", //$NON-NLS-1$
                Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.QUERY));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.acsync.refreshRateMinutes", IAppConfig.LQE_ACL_SYNCHRONIZE_REFRESH_RATE_MINUTES, //$NON-NLS-1$
                CATEGORY_LQE_ACCESS_CONTROL,
                "AppConfig.prop.acSyncRefreshRateMinutes", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.APP));
        // Same shape as the ACL sync rate above: INTERNAL, integer pattern, 1 and null, APP
        // storage.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.jtssync.refreshRateMinutes", IAppConfig.LQE_JTS_PROPERTY_SYNCHRONIZE_REFRESH_RATE_MINUTES, //$NON-NLS-1$
            CATEGORY_LQE_ACCESS_CONTROL,
            "AppConfig.prop.jtsSyncRefreshRateMinutes", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.APP));

        // user search properties
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.user.search.max.results", IAppConfig.LQE_USER_SEARCH_MAX_RESULTS, //$NON-NLS-1$
                CATEGORY_LQE_USER_SEARCH,
                "AppConfig.prop.user.search.max.results", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,10,null,order++, PropertiesConfigType.APP));
        // First number 10, matching the max-results entry before it.
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.user.search.timeout.secs", IAppConfig.LQE_USER_SEARCH_TIMEOUT_SECS, //$NON-NLS-1$
                CATEGORY_LQE_USER_SEARCH,
                "AppConfig.prop.user.search.timeout.secs", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,10,null,order++, PropertiesConfigType.APP));

        // information about the state of the nodes
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.heartbeat.interval", IAppConfig.LQE_HEARTBEAT_INTERVAL, //$NON-NLS-1$
                CATEGORY_LQE_NODES,
                "AppConfig.prop.heartbeat.interval", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.heartbeat.threshold", IAppConfig.LQE_HEARTBEAT_LIMIT, //$NON-NLS-1$
                CATEGORY_LQE_NODES,
                "AppConfig.prop.heartbeat.limit", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.APP));
        // The kvreader entries share 100 as their first number. Their second numbers are 10 * 1000
        // = 10000 here and for state and temp, 300 * 1000 = 300000 for userprefs and vocab, and 60
        // * 1000 = 60000 for cache.
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.kvreader.refreshRateMillis", IAppConfig.LQE_KVREADER_REFRESH_RATE, //$NON-NLS-1$
                CATEGORY_LQE_NODES,
                "AppConfig.prop.kvreader.refreshRate", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,100,10 * 1000,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.kvreader.userprefs.refreshRateMillis", IAppConfig.LQE_KVREADER_USERPREFS_REFRESH_RATE, //$NON-NLS-1$
                CATEGORY_LQE_NODES,
                "AppConfig.prop.kvreader.userprefs.refreshRate", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,100,300 * 1000,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.kvreader.vocab.refreshRateMillis", IAppConfig.LQE_KVREADER_VOCAB_REFRESH_RATE, //$NON-NLS-1$
                CATEGORY_LQE_NODES,
                "AppConfig.prop.kvreader.vocab.refreshRate", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,100,300 * 1000,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.kvreader.cache.refreshRateMillis", IAppConfig.LQE_KVREADER_CACHE_REFRESH_RATE, //$NON-NLS-1$
                CATEGORY_LQE_NODES,
                "AppConfig.prop.kvreader.cache.refreshRate", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,100,60 * 1000,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.kvreader.state.refreshRateMillis", IAppConfig.LQE_KVREADER_STATE_REFRESH_RATE, //$NON-NLS-1$
                CATEGORY_LQE_NODES,
                "AppConfig.prop.kvreader.state.refreshRate", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,100,10 * 1000,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.kvreader.temp.refreshRateMillis", IAppConfig.LQE_KVREADER_TEMP_REFRESH_RATE, //$NON-NLS-1$
                CATEGORY_LQE_NODES,
                "AppConfig.prop.kvreader.temp.refreshRate", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,100,10 * 1000,order++, PropertiesConfigType.APP));

        // tracking the system load state
        propInfo.add(new ConfigPropertyInfo<Boolean>(
                "app.load.monitorNativeMem", IAppConfig.LQE_LOAD_MONITOR_NATIVE, //$NON-NLS-1$
                CATEGORY_LQE_HEALTH,
                "AppConfig.prop.loadMonitorNative", //$NON-NLS-1$
                Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
                "app.load.monitorCpu", IAppConfig.LQE_LOAD_MONITOR_CPU, //$NON-NLS-1$
                CATEGORY_LQE_HEALTH,
                "AppConfig.prop.loadMonitorCpu", //$NON-NLS-1$
                Type.BOOLEAN,Visibility.INTERNAL,order++, PropertiesConfigType.APP));
        // Passes 1 and Integer.MAX_VALUE; the two monitor flags before it use the short Boolean
        // form.
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.load.refreshRateSeconds", IAppConfig.LQE_LOAD_REFRESH_RATE, //$NON-NLS-1$
                CATEGORY_LQE_HEALTH,
                "AppConfig.prop.loadRefreshRate", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,Integer.MAX_VALUE,order++, PropertiesConfigType.APP));
        // The disk low and high entries both pass 1 and 99 and are INTERNAL, unlike the NORMAL
        // query load thresholds.
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.disk.low", IAppConfig.LQE_DISK_LOW_THRESHOLD, //$NON-NLS-1$
                CATEGORY_LQE_HEALTH,
                "AppConfig.prop.disk.low", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
                "app.disk.high", IAppConfig.LQE_DISK_HIGH_THRESHOLD, //$NON-NLS-1$
                CATEGORY_LQE_HEALTH,
                "AppConfig.prop.disk.high", //$NON-NLS-1$
                Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,99,order++, PropertiesConfigType.APP));

        // compaction properties
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.compaction.maxHeapMB", IAppConfig.LQE_COMPACTION_MAX_HEAP_MB, //$NON-NLS-1$
            CATEGORY_LQE_COMPACTION,
            "AppConfig.prop.compaction.maxHeapMB", //$NON-NLS-1$
            Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT, order++, PropertiesConfigType.APP));

        // The compaction entry just before this one uses a form with the pattern but no numeric
        // pair. The history entries return to the pattern plus 1 and null.
        propInfo.add(new ConfigPropertyInfo<Integer>(
              "app.historyJobs.numThreads", IAppConfig.LQE_HISTORY_JOB_THREADS, //$NON-NLS-1$
              CATEGORY_LQE_HISTORY,
              "AppConfig.prop.historyJob.numThreads", //$NON-NLS-1$
              Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1,null, order++, PropertiesConfigType.APP));
        propInfo.add(new ConfigPropertyInfo<Integer>(
              "app.historyJobs.queryTimeout", IAppConfig.LQE_HISTORY_METRIC_QUERY_TIMEOUT, //$NON-NLS-1$
              CATEGORY_LQE_HISTORY,
              "AppConfig.prop.historyJob.queryTimeout", //$NON-NLS-1$
              Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1,null, order++, PropertiesConfigType.APP));
        
        // PGS properties
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "pgs.enabled", IPgsConfig.PGS_ENABLED, //$NON-NLS-1$
            CATEGORY_PGS,
            "PgsConfig.prop.enabled", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.PGS));
        // The PGS integers here pass 1 and null, except queryTimeout, which passes 0 and null.
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "pgs.grempool", IPgsConfig.PGS_GREMLIN_POOL_SIZE, //$NON-NLS-1$
            CATEGORY_PGS,
            "PgsConfig.prop.grempool", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "pgs.workpool", IPgsConfig.PGS_TIMEOUT_POOL_SIZE, //$NON-NLS-1$
            CATEGORY_PGS,
            "PgsConfig.prop.workpool", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "pgs.queryTimeout", IPgsConfig.PGS_QUERY_TIMEOUT, //$NON-NLS-1$
            CATEGORY_PGS,
            "PgsConfig.prop.queryTimeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,0,null,order++, PropertiesConfigType.PGS));
        // The four PGS flags use the short Boolean form and NORMAL visibility.
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "pgs.accessControl", IPgsConfig.PGS_ACCESS_CONTROL, //$NON-NLS-1$
            CATEGORY_PGS,
            "PgsConfig.prop.accessControl", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.PGS));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "pgs.configurations", IPgsConfig.PGS_CONFIGURATIONS, //$NON-NLS-1$
            CATEGORY_PGS,
            "PgsConfig.prop.configurations", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.PGS));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "pgs.readonly", IPgsConfig.PGS_READONLY, //$NON-NLS-1$
            CATEGORY_PGS,
            "PgsConfig.prop.readonly", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.PGS));
        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "pgs.query.fast-property", IPgsConfig.PGS_QUERY_FAST_PROPS, //$NON-NLS-1$
            CATEGORY_PGS,
            "PgsConfig.prop.query.fast-property", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.PGS));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "pgs.transactionSize", IPgsConfig.PGS_LQE_TX_SIZE, //$NON-NLS-1$
            CATEGORY_PGS,
            "PgsConfig.prop.transactionSize", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS));

        propInfo.add(new ConfigPropertyInfo<Boolean>(
            "pgs.cache.db-cache", IPgsConfig.PGS_CACHE_DB, //$NON-NLS-1$
            CATEGORY_PGS_CACHE,
            "PgsConfig.prop.cache", //$NON-NLS-1$
            Type.BOOLEAN,Visibility.NORMAL,order++, PropertiesConfigType.PGS));
        // Third FLOAT entry, passing the float pattern with 0 and 1.
        propInfo.add(new ConfigPropertyInfo<Float>(
            "pgs.cache.db-cache-size", IPgsConfig.PGS_CACHE_SIZE, //$NON-NLS-1$
            CATEGORY_PGS_CACHE,
            "PgsConfig.prop.cache.size", //$NON-NLS-1$
            Type.FLOAT,Visibility.NORMAL,REGEX_NON_NEGATIVE_FLOAT,0,1,order++, PropertiesConfigType.PGS));
        // Long entry validated with the integer pattern and passed 1 and null.
        propInfo.add(new ConfigPropertyInfo<Long>(
            "pgs.cache.db-cache-time", IPgsConfig.PGS_CACHE_TIME, //$NON-NLS-1$
            CATEGORY_PGS_CACHE,
            "PgsConfig.prop.cache.time", //$NON-NLS-1$
            Type.LONG,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS));
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "pgs.cache.tx-cache-size", IPgsConfig.PGS_TX_CACHE_SIZE, //$NON-NLS-1$
            CATEGORY_PGS_CACHE,
            "PgsConfig.prop.cache.tx.size", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS));

        // Locals reused across the storage block. pgs must stay bound to the backend enum
        // descriptor, because every later storage entry names it in addDependency.
        ConfigPropertyInfo<StorageBackendType> pgs;
        ConfigPropertyInfo<String> strProp;
        ConfigPropertyInfo<Integer> port;
        ConfigPropertyInfo<Integer> intProp;
        pgs = new ConfigPropertyInfo<StorageBackendType>(
            "pgs.storage.backend", IPgsConfig.PGS_STORAGE_BACKEND, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.backend", //$NON-NLS-1$
            Type.ENUM,Visibility.NORMAL,order++, PropertiesConfigType.PGS);
        // Three backend values, each paired with its own name() string.
        pgs.addValidValue(StorageBackendType.cql, StorageBackendType.cql.name());
        pgs.addValidValue(StorageBackendType.cassandra, StorageBackendType.cassandra.name());
        pgs.addValidValue(StorageBackendType.inmemory, StorageBackendType.inmemory.name());
        propInfo.add(pgs);
        strProp = new ConfigPropertyInfo<String>(
            "pgs.storage.hostname", IPgsConfig.PGS_STORAGE_HOSTNAME, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.hostname", //$NON-NLS-1$
            Type.STRING,Visibility.NORMAL,order++, PropertiesConfigType.PGS);
        // Tied to cql and cassandra. inmemory is not named by any storage entry in this file.
        strProp.addDependency(pgs, StorageBackendType.cql, StorageBackendType.cassandra);
        propInfo.add(strProp);
        strProp = new ConfigPropertyInfo<String>(
                "pgs.storage.username", IPgsConfig.PGS_STORAGE_USERNAME, //$NON-NLS-1$
                CATEGORY_PGS_STORAGE,
                "PgsConfig.prop.storage.username", //$NON-NLS-1$
                Type.STRING,Visibility.NORMAL,order++, PropertiesConfigType.PGS);
        strProp.addDependency(pgs, StorageBackendType.cql, StorageBackendType.cassandra);
        propInfo.add(strProp);
        // PASSWORD type, tied to the same two backend values as hostname and username.
        strProp = new ConfigPropertyInfo<String>(
                "storage.password", IPgsConfig.PGS_STORAGE_PASSWORD, //$NON-NLS-1$
                CATEGORY_PGS_STORAGE,
                "PgsConfig.prop.storage.password", //$NON-NLS-1$
                Type.PASSWORD,Visibility.NORMAL,order++, PropertiesConfigType.PGS);
        strProp.addDependency(pgs, StorageBackendType.cql, StorageBackendType.cassandra);
        propInfo.add(strProp);
        port = new ConfigPropertyInfo<Integer>(
            "pgs.storage.port", IPgsConfig.PGS_STORAGE_PORT, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.port", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,0,null,order++, PropertiesConfigType.PGS);
        // The port entry has the pattern with 0 and null, and a separate registered value per
        // backend.
        port.addDependency(pgs, StorageBackendType.cql, StorageBackendType.cassandra);
        // 9042 is registered for cql and 9160 for cassandra; each value is registered only against
        // its own backend.
        port.addValueForDependency(pgs, StorageBackendType.cql, Integer.valueOf(9042));
        port.addValueForDependency(pgs, StorageBackendType.cassandra, Integer.valueOf(9160));
        propInfo.add(port);

        // Replication factor is split into one entry per backend, each tied to a single value.
        // Setting one has no link to the other through this registration.
        ConfigPropertyInfo<Integer> cqlRep = new ConfigPropertyInfo<Integer>(
            "pgs.storage.cql.replication-factor", IPgsConfig.PGS_STORAGE_CQL_REPLICATION_FACTOR, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.cql.replication-factor", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS);
        cqlRep.addDependency(pgs, StorageBackendType.cql);
        propInfo.add(cqlRep);
        ConfigPropertyInfo<Integer> cassRep = new ConfigPropertyInfo<Integer>(
            "pgs.storage.cassandra.replication-factor", IPgsConfig.PGS_STORAGE_CASS_REPLICATION_FACTOR, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.cassandra.replication-factor", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS);
        cassRep.addDependency(pgs, StorageBackendType.cassandra);
        propInfo.add(cassRep);

        // Batch statement size is tied to cql and frame size to cassandra; each is registered only
        // against its own backend.
        ConfigPropertyInfo<Integer> cqlSize = new ConfigPropertyInfo<Integer>(
            "pgs.storage.cql.batch-statement-size", IPgsConfig.PGS_STORAGE_BATCH_SIZE, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.cql.batch-statement-size", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS);
        cqlSize.addDependency(pgs, StorageBackendType.cql);
        propInfo.add(cqlSize);
        ConfigPropertyInfo<Integer> cassSize = new ConfigPropertyInfo<Integer>(
            "pgs.storage.cassandra.frame-size-mb", IPgsConfig.PGS_STORAGE_CASS_FRAME_SIZE, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.frame.size", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS);
        cassSize.addDependency(pgs, StorageBackendType.cassandra);
        propInfo.add(cassSize);

        // intProp is rebound for each of the six shared storage settings. Each entry receives
        // addDependency on cql and cassandra before being added.
        intProp = new ConfigPropertyInfo<Integer>(
            "pgs.storage.buffer-size", IPgsConfig.PGS_STORAGE_BUFFER_SIZE, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.buffer.size", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL, REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS);
        intProp.addDependency(pgs, StorageBackendType.cql, StorageBackendType.cassandra);
        propInfo.add(intProp); 
        intProp = new ConfigPropertyInfo<Integer>(
            "pgs.storage.page-size", IPgsConfig.PGS_STORAGE_PAGE_SIZE, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.page.size", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS);
        intProp.addDependency(pgs, StorageBackendType.cql, StorageBackendType.cassandra);
        propInfo.add(intProp);
        intProp = new ConfigPropertyInfo<Integer>(
            "pgs.storage.connection-timeout", IPgsConfig.PGS_STORAGE_CONN_TIMEOUT, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.conn.timeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS);
        intProp.addDependency(pgs, StorageBackendType.cql, StorageBackendType.cassandra);
        propInfo.add(intProp);
        intProp = new ConfigPropertyInfo<Integer>(
            "pgs.storage.read-time", IPgsConfig.PGS_STORAGE_READ_TIMEOUT, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.read.timeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS);
        intProp.addDependency(pgs, StorageBackendType.cql, StorageBackendType.cassandra);
        propInfo.add(intProp);
        intProp = new ConfigPropertyInfo<Integer>(
            "pgs.storage.write-time", IPgsConfig.PGS_STORAGE_WRITE_TIMEOUT, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.write.timeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS);
        intProp.addDependency(pgs, StorageBackendType.cql, StorageBackendType.cassandra);
        propInfo.add(intProp);
        intProp = new ConfigPropertyInfo<Integer>(
            "pgs.storage.setup-wait", IPgsConfig.PGS_STORAGE_SETUP_TIMEOUT, //$NON-NLS-1$
            CATEGORY_PGS_STORAGE,
            "PgsConfig.prop.storage.setup.timeout", //$NON-NLS-1$
            Type.INTEGER,Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.PGS);
        intProp.addDependency(pgs, StorageBackendType.cql, StorageBackendType.cassandra);
        propInfo.add(intProp);

        // FTS backend enum with two values, none and elasticsearch, each paired with its name().
        // These three FTS registrations carry no NON-NLS markers, unlike the rest of the file.
        ConfigPropertyInfo<FtsBackend> ftsBackend = new ConfigPropertyInfo<FtsBackend>(
            "pgs.index.fts.backend", IPgsConfig.PGS_FTS_BACKEND,
            CATEGORY_PGS_FTS,
            "PgsConfig.prop.fts.backend",
            Type.ENUM, Visibility.NORMAL, order++, PropertiesConfigType.PGS);
        ftsBackend.addValidValue(FtsBackend.none, FtsBackend.none.name());
        ftsBackend.addValidValue(FtsBackend.elasticsearch, FtsBackend.elasticsearch.name());
        propInfo.add(ftsBackend);
        ConfigPropertyInfo<String> ftsHost = new ConfigPropertyInfo<String>(
            "pgs.index.fts.hostname", IPgsConfig.PGS_FTS_HOSTNAME,
            CATEGORY_PGS_FTS,
            "PgsConfig.prop.fts.hostname",
            Type.STRING, Visibility.NORMAL, order++, PropertiesConfigType.PGS);
        // Only elasticsearch enables the hostname; none has no dependent entries.
        ftsHost.addDependency(ftsBackend, FtsBackend.elasticsearch);
        // The per-backend value comes from the id's own getDefaultValue(), so it follows whatever
        // default IPgsConfig declares.
        ftsHost.addValueForDependency(ftsBackend, FtsBackend.elasticsearch, IPgsConfig.PGS_FTS_HOSTNAME.getDefaultValue());
        propInfo.add(ftsHost);
        // Short form for an integer port, so no pattern or numbers, unlike pgs.storage.port, which
        // passes the pattern with 0 and null.
        ConfigPropertyInfo<Integer> ftsPort = new ConfigPropertyInfo<Integer>(
            "pgs.index.fts.port", IPgsConfig.PGS_FTS_PORT,
            CATEGORY_PGS_FTS,
            "PgsConfig.prop.fts.port",
            Type.INTEGER, Visibility.NORMAL, order++, PropertiesConfigType.PGS);
        ftsPort.addDependency(ftsBackend, FtsBackend.elasticsearch);
        ftsPort.addValueForDependency(ftsBackend, FtsBackend.elasticsearch, IPgsConfig.PGS_FTS_PORT.getDefaultValue());
        propInfo.add(ftsPort);

        // ntp support properties
	    propInfo.add(new ConfigPropertyInfo<String>(
	        "app.ntp.server", IAppConfig.LQE_NTP_SERVER, //$NON-NLS-1$
	        CATEGORY_LQE_NTP,
	        "AppConfig.prop.ntp.server", //$NON-NLS-1$
	        Type.STRING, Visibility.NORMAL, order++, PropertiesConfigType.APP));
	    // NORMAL entry in the NTP category, so it is one of the entries the advanced getters
	    // return when configMode is false.
	    propInfo.add(new ConfigPropertyInfo<Long>(
	        "app.ntp.max.interval", IAppConfig.LQE_NTP_MAX_INTERVAL, //$NON-NLS-1$
	        CATEGORY_LQE_NTP,
	        "AppConfig.prop.ntp.max.interval", //$NON-NLS-1$
	        Type.LONG,  Visibility.NORMAL,REGEX_NON_NEGATIVE_INT,1,null,order++, PropertiesConfigType.APP));


	    // debugging properties
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.downloadlink.timeout", IAppConfig.LQE_MAX_LINK_TIMEOUT_HOURS, //$NON-NLS-1$
            CATEGORY_LQE_DEBUG,
            "AppConfig.prop.downloadlinktimeout", //$NON-NLS-1$
            Type.INTEGER, Visibility.NORMAL, order++, PropertiesConfigType.APP,"AppConfig.prop.downloadlinktoolTip")); //$NON-NLS-1$
        
        //Binary responses API property
        propInfo.add(new ConfigPropertyInfo<Integer>(
    	    //Maximum time spent persisting a response
            "app.api.selconfig.maxTimePersistResponse", IAppConfig.LQE_API_SELCONFIG_MAX_TIME_PERSIST_RESPONSE, //$NON-NLS-1$ 
            CATEGORY_LQE_APIS,
            "AppConfig.prop.api.selconfig.maxTimePersistResponse", //$NON-NLS-1$
            Type.INTEGER,
            Visibility.INTERNAL,
            order++, PropertiesConfigType.APP)
        );

        //Binary responses API property
        propInfo.add(new ConfigPropertyInfo<Integer>(
    	    //Maximum time spent caching a response
            "app.api.selconfig.maxTimeCachingResponse", IAppConfig.LQE_API_SELCONFIG_MAX_TIME_CACHING_RESPONSE, //$NON-NLS-1$
            CATEGORY_LQE_APIS,
            "AppConfig.prop.api.selconfig.maxTimeCachingResponse", //$NON-NLS-1$
            Type.INTEGER, 
            Visibility.INTERNAL,
            order++, PropertiesConfigType.APP)
        );
        
        //API maximum number of values per page
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.api.selconfig.maxPerPage", IAppConfig.LQE_API_SELCONFIG_MAX_PER_PAGE, //$NON-NLS-1$
            CATEGORY_LQE_APIS,
            "AppConfig.prop.api.selconfig.maxPerPage", //$NON-NLS-1$
            Type.INTEGER,Visibility.INTERNAL,REGEX_NON_NEGATIVE_INT,1,null, order++, PropertiesConfigType.APP));
        
        //API number of threads
        propInfo.add(new ConfigPropertyInfo<Integer>(
            "app.api.selconfig.numThreads", IAppConfig.LQE_API_SELCONFIG_THREADS, //$NON-NLS-1$ 
            CATEGORY_LQE_APIS,
            "AppConfig.prop.api.selconfig.numThreads", //$NON-NLS-1$
            Type.INTEGER, Visibility.INTERNAL, REGEX_NON_NEGATIVE_INT,1,null, order++, PropertiesConfigType.APP));
    }

    /**
     * Selects entries from the four query categories. It skips INTERNAL first, then keeps NORMAL
     * when configMode is false and CONFIG_MODE when it is true. No descriptor in those categories
     * is CONFIG_MODE, so with the shown registrations a true argument yields an empty list.
     */
    @Override
    public List<IConfigPropertyInfo<?>> getQueryProperties(boolean configMode) {
        List<IConfigPropertyInfo<?>> props = new ArrayList<IConfigPropertyInfo<?>>();
        // propInfo is a CopyOnWriteArrayList. The for-each iterates a snapshot and never throws
        // ConcurrentModificationException.
        for (IConfigPropertyInfo<?> info : propInfo) {
            Visibility v = info.getVisibility();
            // Because INTERNAL entries stop here, the INTERNAL alternative in the visibility test
            // below can never be true.
            if (v == Visibility.INTERNAL) {
            	continue;
            }
            // Calling equals on the constant means a null category key from getCategoryNlsKey
            // fails the test instead of throwing.
            if (CATEGORY_LQE_QUERY.equals(info.getCategoryNlsKey()) ||
                CATEGORY_LQE_ACCESS_CONTROL.equals(info.getCategoryNlsKey()) ||
                CATEGORY_LQE_QUERY_LOAD.equals(info.getCategoryNlsKey()) ||
                CATEGORY_LQE_LOAD.equals(info.getCategoryNlsKey())) {

                // && binds tighter than ||, so this reads as (NORMAL or INTERNAL, and not
                // configMode) or (configMode and CONFIG_MODE). For example, query.timeout passes
                // with false and fails with true.
                if ((v == Visibility.NORMAL || v == Visibility.INTERNAL) && !configMode ||
                    configMode && v == Visibility.CONFIG_MODE) {
                    props.add(info);
                }
            }
        }
        // Collections.sort is stable, so entries the comparator ranks as equal keep their
        // insertion order from the constructor.
        Collections.sort(props, new ConfigPropertyComparator());
        return props;
    }

    /**
     * Applies the same two tests as getQueryProperties in the opposite order, visibility first and
     * then category. For every Visibility value it selects exactly the same entries.
     */
    @Override
    public List<IConfigPropertyInfo<?>> getDefaultQueryProperties(boolean configMode) {
    	List<IConfigPropertyInfo<?>> props = new ArrayList<IConfigPropertyInfo<?>>();
        for (IConfigPropertyInfo<?> info : propInfo) {
            Visibility v = info.getVisibility();
            // NORMAL with configMode false, or CONFIG_MODE with configMode true. INTERNAL and JDBC
            // entries fail both branches.
            if (v == Visibility.NORMAL && !configMode ||
                configMode && v == Visibility.CONFIG_MODE) {
                if (CATEGORY_LQE_QUERY.equals(info.getCategoryNlsKey()) ||
                    CATEGORY_LQE_ACCESS_CONTROL.equals(info.getCategoryNlsKey()) ||
                    CATEGORY_LQE_QUERY_LOAD.equals(info.getCategoryNlsKey()) ||
                    CATEGORY_LQE_LOAD.equals(info.getCategoryNlsKey())) {

                    props.add(info);
                }
            }
        }
        Collections.sort(props, new ConfigPropertyComparator());
        return props;
    }

    /**
     * Gets the list of jdbc properties
     * @return the jdbc properties
     */
    @Override
    public List<IConfigPropertyInfo<?>> getJdbcProperties() {
        // Ignores configMode and category and tests only Visibility.JDBC. With the shown
        // registrations this yields the six db.* entries.
        List<IConfigPropertyInfo<?>> props = new ArrayList<IConfigPropertyInfo<?>>();
        for (IConfigPropertyInfo<?> info : propInfo) {
            Visibility v = info.getVisibility();
            if (v == Visibility.JDBC) {
                props.add(info);
            }
        }
        Collections.sort(props, new ConfigPropertyComparator());
        return props;
    }

    /**
     * Has no category filter. With false it returns every NORMAL and INTERNAL entry in every
     * category; with true it returns the ten CONFIG_MODE auth entries. JDBC entries are excluded
     * either way.
     */
    @Override
    public List<IConfigPropertyInfo<?>> getAppProperties(boolean configMode) {
        List<IConfigPropertyInfo<?>> props = new ArrayList<IConfigPropertyInfo<?>>();
        for (IConfigPropertyInfo<?> info : propInfo) {
            Visibility v = info.getVisibility();
            // Same precedence as in getQueryProperties: the two && groups are evaluated first,
            // then joined by ||.
            if ((v == Visibility.NORMAL || v == Visibility.INTERNAL) && !configMode ||
                configMode && v == Visibility.CONFIG_MODE) {
                props.add(info);
            }
        }
        Collections.sort(props, new ConfigPropertyComparator());
        return props;
    }

    /**
     * Restricted to defaultCategories and non-INTERNAL visibility. With false the shown
     * registrations yield five entries: the two NORMAL HTTP timeouts, both NTP entries and the
     * download link timeout. With true they yield none.
     */
    @Override
    public List<IConfigPropertyInfo<?>> getAdvancedProperties(boolean configMode) {
        List<IConfigPropertyInfo<?>> props = new ArrayList<IConfigPropertyInfo<?>>();
        for (IConfigPropertyInfo<?> info : propInfo) {
            Visibility v = info.getVisibility();
            // defaultCategories is static and shared by every instance, so changing it changes the
            // advanced lists of all factories.
            if (defaultCategories.contains(info.getCategoryNlsKey()) &&
        		v != Visibility.INTERNAL
        	) {
        		// The INTERNAL alternative cannot match here because the enclosing test already
        		// rejected INTERNAL.
        		if ((v == Visibility.NORMAL || v == Visibility.INTERNAL) && !configMode ||
                    configMode && v == Visibility.CONFIG_MODE) {
	                props.add(info);
        		}
            }
        }
        Collections.sort(props, new ConfigPropertyComparator());
        return props;    
    }

    /**
     * Combines the NORMAL/CONFIG_MODE test with category membership in one condition. It selects
     * the same entries as getAdvancedProperties for each configMode value.
     */
    @Override
    public List<IConfigPropertyInfo<?>> getDefaultAdvancedProperties(boolean configMode) {
    	List<IConfigPropertyInfo<?>> props = new ArrayList<IConfigPropertyInfo<?>>();
        for (IConfigPropertyInfo<?> info : propInfo) {
            Visibility v = info.getVisibility();
            if ((v == Visibility.NORMAL && !configMode ||
                configMode && v == Visibility.CONFIG_MODE) &&
                defaultCategories.contains(info.getCategoryNlsKey())) {

                props.add(info);
            }
        }
        Collections.sort(props, new ConfigPropertyComparator());
        return props;
    }

    /**
     * Returns INTERNAL entries when configMode is false and CONFIG_MODE entries when it is true.
     * NORMAL and JDBC entries are never returned.
     */
    @Override
    public List<IConfigPropertyInfo<?>> getInternalProperties(boolean configMode) {
    	List<IConfigPropertyInfo<?>> props = new ArrayList<IConfigPropertyInfo<?>>();
        for (IConfigPropertyInfo<?> info : propInfo) {
            Visibility v = info.getVisibility();
            if (v == Visibility.INTERNAL && !configMode
        		|| configMode && v == Visibility.CONFIG_MODE) {
        		
        		props.add(info);
        		
        	}
        }
        Collections.sort(props, new ConfigPropertyComparator());
        return props;
    }

    /**
     * Ignores any mode and returns every INTERNAL entry, the same selection as
     * getInternalProperties(false).
     */
    @Override
    public List<IConfigPropertyInfo<?>> getDefaultInternalProperties() {
        List<IConfigPropertyInfo<?>> props = new ArrayList<IConfigPropertyInfo<?>>();
        for (IConfigPropertyInfo<?> info : propInfo) {
            Visibility v = info.getVisibility();
            if (v == Visibility.INTERNAL) {
        		
        		props.add(info);
        		
        	}
        }
        Collections.sort(props, new ConfigPropertyComparator());
        return props;
    }

    /**
     * Filters by storage type alone, ignoring visibility and category. INTERNAL, JDBC and
     * CONFIG_MODE entries all qualify; for example, AUTH yields the ten authProvider.* entries.
     */
    @Override
    public List<IConfigPropertyInfo<?>> getStorageProperties(PropertiesConfigType config) {
        List<IConfigPropertyInfo<?>> props = new ArrayList<IConfigPropertyInfo<?>>();
        for (IConfigPropertyInfo<?> info : propInfo) {
            // equals is called on the entry's storage type with the argument as its parameter, so
            // entries of other storage types are skipped without affecting the result.
            if (info.getStorageConfig().equals(config)) {
                props.add(info);
            }
        }
        Collections.sort(props, new ConfigPropertyComparator());
        return props;
    }

    /**
     * Linear scan returning the first entry whose id string matches ignoring case, or null when
     * none does. A null argument also returns null, because String.equalsIgnoreCase(null) is
     * false.
     */
    @Override
    public IConfigPropertyInfo<?> getProperty(String idAsString) {
        for (IConfigPropertyInfo<?> prop:propInfo) {
            // Compares against getId().toString(), so the caller's text must match whatever that
            // string form returns, apart from letter case.
            if (prop.getId().toString().equalsIgnoreCase(idAsString)) {
                return prop;
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose id equals the argument, or null. Because of erasure the cast
     * performs no runtime type check; a type mismatch would surface as ClassCastException only
     * where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> IConfigPropertyInfo<T> getProperty(ConfigPropertyId<T> id) {
        for (IConfigPropertyInfo<?> prop: propInfo) {
            // Uses ConfigPropertyId.equals rather than the string form, so case-insensitive
            // matching does not apply here.
            if (prop.getId().equals(id)) {
                return (IConfigPropertyInfo<T>)prop;
            }
        }
        return null;
    }

    /**
     * Maps getStorageProperties(config) to each entry's getStorageKey(), keeping the sorted order
     * of that list. A storage type with no entries yields an empty list.
     */
    @Override
    public List<String> getAllowed(PropertiesConfigType config) {
        List<IConfigPropertyInfo<?>> props = getStorageProperties(config);

        List<String> keys = new ArrayList<String>();
        for (IConfigPropertyInfo<?> p : props) {
            keys.add(p.getStorageKey());
        }
        return keys;
    }
}
