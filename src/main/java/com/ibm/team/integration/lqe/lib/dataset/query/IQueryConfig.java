/*
 * Declares the property ids that query configuration reads through the inherited properties
 * interface, each pairing a key string with a typed default. They cover result limits, timeouts,
 * access-control cache settings, metrics detail counts, full-text search, HTTP and result caching,
 * load thresholds and query tracing.
 */
package com.ibm.team.integration.lqe.lib.dataset.query;

import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;

public interface IQueryConfig extends IPropertiesConfig {
        /**
         * The default limit is 3000, paired with LQE_SPARQL_RESULT_SET_LIMIT_ENABLED, whose
         * default is true.
         */
        public static final ConfigPropertyId<Integer> LQE_SPARQL_RESULT_SET_LIMIT = new ConfigPropertyId<Integer>("lqe.sparql.resultSetLimit", 3000); //$NON-NLS-1$
        public static final ConfigPropertyId<Boolean> LQE_SPARQL_RESULT_SET_LIMIT_ENABLED = new ConfigPropertyId<Boolean>("lqe.sparql.resultSetLimitEnabled", true); //$NON-NLS-1$
        public static final ConfigPropertyId<Boolean> LQE_SPARQL_VALIDATE_FTS_PATTERN = new ConfigPropertyId<Boolean>("lqe.sparql.validateFtsPattern", false); //$NON-NLS-1$
        /**
         * The default is 600, and the key itself names no unit.
         */
        public static final ConfigPropertyId<Integer> LQE_SPARQL_QUERY_TIMEOUT = new ConfigPropertyId<Integer>("lqe.sparql.queryTimeout", 600); //$NON-NLS-1$
        public static final ConfigPropertyId<Boolean> LQE_SPARQL_STREAM_RESULTS = new ConfigPropertyId<Boolean>("lqe.sparql.streamResults", false); //$NON-NLS-1$
        /**
         * The default written as 1024 * 10 is 10240.
         */
        public static final ConfigPropertyId<Integer> LQE_SPARQL_QUERY_LOG_STRING_LIMIT = new ConfigPropertyId<Integer>(
            "lqe.sparql.queryLogStringLimit", //$NON-NLS-1$
            Integer.valueOf(1024 * 10));
        /**
         * Both TTL ids default to 600000 as a long, so errors by default use the same value as
         * normal entries.
         */
        public static final ConfigPropertyId<Long> LQE_ACP_L2_CACHE_TTL = new ConfigPropertyId<Long>("lqe.quadFilter.acpL2CacheTTL", 600000L); //$NON-NLS-1$
        public static final ConfigPropertyId<Long> LQE_ACP_L2_CACHE_ERROR_TTL = new ConfigPropertyId<Long>("lqe.quadFilter.acpL2CacheErrorTTL", 600000L); //$NON-NLS-1$
        /**
         * All three metrics ids default to 10.
         */
        public static final ConfigPropertyId<Integer> LQE_ACP_METRICS_MAX_SLOW_DETAILS = new ConfigPropertyId<Integer>("lqe.quadFilter.acpMetricsMaxSlowDetails", 10); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_ACP_METRICS_SLOW_THRESHOLD = new ConfigPropertyId<Integer>("lqe.quadFilter.acpMetricsSlowThreshold", 10); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_ACP_METRICS_MAX_ERROR_DETAILS = new ConfigPropertyId<Integer>("lqe.quadFilter.acpMetricsMaxErrorDetails", 10); //$NON-NLS-1$
        public static final ConfigPropertyId<Float> LQE_FTS_MIN_SCORE = new ConfigPropertyId<Float>("lqe.fts.minScore", 0f); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_FTS_MAX_BINDINGS = new ConfigPropertyId<Integer>("lqe.fts.maxBindings", 10000); //$NON-NLS-1$
        /**
         * HTTP response caching defaults to on, with a max age of 120 by the seconds-named key.
         */
        public static final ConfigPropertyId<Boolean> LQE_QUERY_HTTP_RESPONSE_CACHING_ENABLED = new ConfigPropertyId<Boolean>("lqe.query.httpResponseCachingEnabled", true); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_QUERY_HTTP_RESPONSE_MAX_AGE_SECONDS = new ConfigPropertyId<Integer>("lqe.query.httpResponseMaxAgeSeconds", 120); //$NON-NLS-1$
        /**
         * The constant names say QUERY but the keys use the lqe.sparql prefix, and lookups go by
         * the key string.
         */
        public static final ConfigPropertyId<Boolean> LQE_QUERY_RESULT_CACHING_ENABLED = new ConfigPropertyId<Boolean>("lqe.sparql.resultCachingEnabled", true); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_QUERY_RESULT_CACHE_EXPIRATION_SECONDS = new ConfigPropertyId<Integer>("lqe.sparql.resultCacheExpirationSeconds", 120); //$NON-NLS-1$
        public static final ConfigPropertyId<Boolean> LQE_QUERY_LOAD_ENABLED = new ConfigPropertyId<Boolean>("lqe.query.loadEnabled", Boolean.TRUE); //$NON-NLS-1$
        /**
         * The memory, CPU, physical and system pairs each default to 75 low and 95 high.
         */
        public static final ConfigPropertyId<Integer> LQE_MEMORY_LOW_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.memoryLowThreshold", 75); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_MEMORY_HIGH_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.memoryHighThreshold", 95); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_CPU_LOW_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.cpuLowThreshold", 75); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_CPU_HIGH_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.cpuHighThreshold", 95); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_PHY_LOW_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.phyLowThreshold", 75); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_PHY_HIGH_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.phyHighThreshold", 95); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_SYS_LOW_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.sysLowThreshold", 75); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_SYS_HIGH_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.sysHighThreshold", 95); //$NON-NLS-1$
        /**
         * 1000 * 3 is computed as an int and then boxed as a Long of 3000, in the milliseconds the
         * key names.
         */
        public static final ConfigPropertyId<Long> LQE_FAST_QUERY_LIMIT = new ConfigPropertyId<Long>(
            "lqe.query.fastQueryLimitMs", //$NON-NLS-1$
            Long.valueOf(1000 * 3));
        /**
         * Connection and socket timeouts both default to 5, in seconds by their keys.
         */
        public static final ConfigPropertyId<Integer> LQE_ACP_CONNECTION_TIMEOUT = new ConfigPropertyId<Integer>("lqe.http.acpConnectionTimeoutSeconds", 5); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_ACP_SOCKET_TIMEOUT = new ConfigPropertyId<Integer>("lqe.http.acpSocketTimeoutSeconds", 5); //$NON-NLS-1$
        public static final ConfigPropertyId<Boolean> LQE_IGNORE_ACCESS_CONTROL = new ConfigPropertyId<Boolean>("lqe.query.ignoreAccessControl", false); //$NON-NLS-1$
        public static final ConfigPropertyId<Boolean> LQE_CASE_INSENSITIVE_USER_COMPARISON = new ConfigPropertyId<Boolean>("lqe.case.insensitive.user", false); //$NON-NLS-1$
        /**
         * Defaults to 180 seconds, and the restart flag below defaults to TRUE.
         */
        public static final ConfigPropertyId<Integer> LQE_ROGUE_QUERY_LIMIT = new ConfigPropertyId<Integer>("lqe.query.rogueQueryLimitSeconds", 180); //$NON-NLS-1$
        public static final ConfigPropertyId<Boolean> LQE_ROGUE_QUERY_RESTART = new ConfigPropertyId<Boolean>("lqe.query.rogueQueryRestart", Boolean.TRUE);//$NON-NLS-1$
        public static final ConfigPropertyId<Boolean> LQE_METRIC_DISABLE_ALL_DATA_FILTER = new ConfigPropertyId<Boolean>("lqe.query.metricDisableFilter", Boolean.FALSE);//$NON-NLS-1$
        /**
         * The timeout count thresholds default to 5 low and 20 high.
         */
        public static final ConfigPropertyId<Integer> LQE_QUERY_TIMEOUTS_LOW_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.timeoutLowThreshold", 5); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_QUERY_TIMEOUTS_HIGH_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.timeoutHighThreshold", 20); //$NON-NLS-1$
        public static final ConfigPropertyId<Integer> LQE_QUERY_REPORT_HOUR_OF_DAY = new ConfigPropertyId<Integer>("lqe.query.reportHourOfDay", 24); //$NON-NLS-1$
        public static final ConfigPropertyId<Boolean> LQE_QUERY_TRACE_CONFIGS = new ConfigPropertyId<Boolean>("lqe.query.traceConfigs", Boolean.FALSE); //$NON-NLS-1$


}
