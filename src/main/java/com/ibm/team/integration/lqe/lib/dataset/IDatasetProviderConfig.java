package com.ibm.team.integration.lqe.lib.dataset;

import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;

/**
 * An {@link IPropertiesConfig} that allows listing of known caching configuration properties.
 */
public interface IDatasetProviderConfig extends IPropertiesConfig {

    // FTS

    /**
     * Property id that contains the integer value indicating the maximum number of terms to consider in a full-text search query.
     * Default: 1024
     */
    ConfigPropertyId<Integer> LQE_FTS_MAX_CLAUSES = new ConfigPropertyId<Integer>("lqe.fts.maxClauses", 1024); //$NON-NLS-1$

    /**
     * Property id that contains the language designation for the Lucene analyzer. Default: (empty)
     */
    ConfigPropertyId<String> LQE_FTS_LANG = new ConfigPropertyId<String>("lqe.fts.lang", null); //$NON-NLS-1$

    // Cache

    /**
     * Property id that contains the integer value indicating the maximum allowable pending writebacks for the persistent TDB
     * store. Default: 200
     */
    ConfigPropertyId<Integer> LQE_TDB_MAX_PENDING_WRITEBACKS = new ConfigPropertyId<Integer>("lqe.tdb.maxPendingWritebacks", 200); //$NON-NLS-1$

    /**
     * Property id that contains the maximum number of seconds that a suspend/resume request will block trying to acquire the
     * appropriate lock before timing out. Default: 90
     */
    ConfigPropertyId<Integer> LQE_TDB_SUSPEND_TIMEOUT_SECONDS = new ConfigPropertyId<Integer>("lqe.tdb.suspendTimeoutSeconds", 90); //$NON-NLS-1$

    /**
     * Property id that contains the heap usage threshold float value. The value must be between 0.0 and 1.0. Default 0.85
     */
    ConfigPropertyId<Float> LQE_TDB_HEAP_USAGE_THRESHOLD = new ConfigPropertyId<Float>("lqe.tdb.heapUsageThreshold", .85f); //$NON-NLS-1$

    /**
     * Property id that contains the flag indicating if heap suspension is enabled. Default: false.
     */
    ConfigPropertyId<Boolean> LQE_TDB_HEAP_SUSPENSION_ENABLED = new ConfigPropertyId<Boolean>("lqe.tdb.heapSuspensionEnabled", //$NON-NLS-1$
                                                                                              false, IPropertiesConfig.Mutability.RESTART);

    /**
     * Property id that contains the flag indicating if stack suspension is enabled. Default: false.
     */
    ConfigPropertyId<Boolean> LQE_TDB_STACK_SUSPENSION_ENABLED = new ConfigPropertyId<Boolean>("lqe.tdb.stackSuspensionEnabled", //$NON-NLS-1$
                                                                                               false);

    // Metrics

    /**
     * Property id that contains the long value indicating the period, in milliseconds, in which to request the graph count.
     * Default: 60000 (1 minute)
     */
    ConfigPropertyId<Long> LQE_METRICS_GRAPH_COUNT_PERIOD = new ConfigPropertyId<Long>("lqe.metrics.graphCountPeriod", 60000l); //$NON-NLS-1$

    // TDB

    /**
     * Property id that contains the flag indicating if "temp." properties should be filtered from query results. Default: true.
     */
    ConfigPropertyId<Boolean> LQE_TDB_REMOVE_TEMP_PROPERTIES = new ConfigPropertyId<Boolean>("lqe.tdb.removeTempProperties", //$NON-NLS-1$
                                                                                             true);

    /**
     * Property id that contains the flag indicating if "private-" properties should be filtered from query results. Default: true.
     */
    ConfigPropertyId<Boolean> LQE_TDB_FILTER_INTERNAL_PROPERTIES = new ConfigPropertyId<Boolean>("lqe.tdb.filterInternalProperties", //$NON-NLS-1$
                                                                                                 true);

}
