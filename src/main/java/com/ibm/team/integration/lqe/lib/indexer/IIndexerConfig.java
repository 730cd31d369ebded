package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;

/**
 * Values are looked up by the key string, not by the constant name, so changing a key leaves
 * values stored under the old key unused. Several constant names differ from their keys:
 * LQE_WRITE_QUEUE_SIZE is "lqe.batchDescriptorQueueSize", LQE_PROCESS_QUEUE_SIZE is
 * "lqe.fetcherTaskQueueSize" and LQE_BATCH_QUEUE_SIZE is "lqe.namedGraphUpdateQueueSize". Only the
 * response cache flag is declared with Mutability.RESTART. With the defaults, batches of 2500 and
 * a status write every 4 batches give one status write per 10,000 elements.
 */
public interface IIndexerConfig extends IPropertiesConfig {
	
    /**
     * Capacity of the queue that stores the resources that will be batched together.
     */
    ConfigPropertyId<Integer> LQE_WRITE_QUEUE_SIZE = new ConfigPropertyId<Integer>("lqe.batchDescriptorQueueSize", Integer.valueOf(25)); //$NON-NLS-1$

    /**
     * The maximum number of elements sent together in one batch.
     */
    ConfigPropertyId<Integer> LQE_BATCH_SIZE = new ConfigPropertyId<Integer>("lqe.batchSize", Integer.valueOf(2500)); //$NON-NLS-1$

    /**
     * The number of batches between status writes
     */
    ConfigPropertyId<Integer> LQE_BATCHES_BETWEEN_STATUS_WRITES = 
            new ConfigPropertyId<Integer>("lqe.batchesBetweenStatusWrites", Integer.valueOf(4));
    
    /**
     * The size of the fetcher task queue.
     */
    ConfigPropertyId<Integer> LQE_PROCESS_QUEUE_SIZE = 
            new ConfigPropertyId<Integer>("lqe.fetcherTaskQueueSize", Integer.valueOf(100)); //$NON-NLS-1$

    /**
     * Flag to indicate the use of strict syntax in the fetcher.
     */
    ConfigPropertyId<Boolean> LQE_FETCHER_STRICT_SYNTAX = 
            new ConfigPropertyId<Boolean>("lqe.fetcherStrictSyntax", Boolean.valueOf(false)); //$NON-NLS-1$
    
    /**
     * Flag to enable dynamic indexer thread count.
     */
    ConfigPropertyId<Boolean> LQE_USE_DYNAMIC_THREAD_COUNT = 
            new ConfigPropertyId<Boolean>("lqe.useDynamicThreadCount", Boolean.valueOf(false));  //$NON-NLS-1$

    /**
     * The size of the named graph update queue
     */
    ConfigPropertyId<Integer> LQE_BATCH_QUEUE_SIZE = 
            new ConfigPropertyId<Integer>("lqe.namedGraphUpdateQueueSize", Integer.valueOf(500)); //$NON-NLS-1$
    
    /**
     * The number of resources to be processed for a given batch of deletion tasks
     */
    ConfigPropertyId<Integer> LQE_DELETION_TASK_QUERY_LIMIT = 
            new ConfigPropertyId<Integer>("lqe.deletionTaskQueryLimit", Integer.valueOf(1000)); //$NON-NLS-1$

    /**
     * The number of retries for deletion task queries
     */
    ConfigPropertyId<Integer> LQE_DELETION_TASK_QUERY_RETRY_ATTEMPTS = 
            new ConfigPropertyId<Integer>("lqe.deletionTaskQueryRetries", Integer.valueOf(3)); //$NON-NLS-1$

    /**
     * The timeout for deletion task queries
     */
    ConfigPropertyId<Integer> LQE_DELETION_TASK_QUERY_TIMEOUT = 
            new ConfigPropertyId<Integer>("lqe.deletionTaskQueryTimeout", Integer.valueOf(1200)); //$NON-NLS-1$

    /**
     * The refresh interval of the data sources display
     */
    ConfigPropertyId<Integer> LQE_DATASOURCES_REFRESH_INTERVAL = 
            new ConfigPropertyId<Integer>("lqe.datasourcesDisplayRefreshInterval", Integer.valueOf(4)); //$NON-NLS-1$
    
    /**
     * Flag to enable caching of TRS HTTP responses; changes take effect on restart.
     */
    ConfigPropertyId<Boolean> LQE_TRS_HTTP_RESPONSE_CACHE_ENABLED = 
            new ConfigPropertyId<Boolean>("lqe.trsHttpResponseCacheEnabled", Boolean.valueOf(true),Mutability.RESTART); //$NON-NLS-1$

    /**
     * The maximum number of entries in the TRS HTTP response cache.
     */
    ConfigPropertyId<Integer> LQE_TRS_HTTP_RESPONSE_CACHE_MAX_ENTRIES = 
            new ConfigPropertyId<Integer>("lqe.trsHttpResponseCacheMaxEntries", Integer.valueOf(100)); //$NON-NLS-1$

    /* Selections Indexing */
    /**
     * The number of selections that will be batched up to be written to the RDB
     */
    ConfigPropertyId<Integer> LQE_SELECTIONS_RDB_BATCH_SIZE = 
            new ConfigPropertyId<Integer>("lqe.indexer.selectionsBatchSize", Integer.valueOf(425)); //$NON-NLS-1$ 
    
    /**
     * A flag to control use of batching for processing selections and storing into the LQE RDB
     */
    ConfigPropertyId<Boolean> LQE_SELECTIONS_RDB_BATCH_ENABLED = 
            new ConfigPropertyId<Boolean>("lqe.indexer.selectionsBatchEnabled", Boolean.valueOf(true)); //$NON-NLS-1$ 
    
    /**
     * A flag to enable use of content length threshold setting. 
     */
    ConfigPropertyId<Boolean> LQE_CONTENT_THRESHOLD_ENABLED =
            new ConfigPropertyId<Boolean>("lqe.indexer.contentThresholdEnabled", Boolean.valueOf(true)); //$NON-NLS-1$ 
   
    /**
     * A threshold for content length of a file from a TRS source before processing.
     */
    ConfigPropertyId<Integer> LQE_CONTENT_THRESHOLD_LENGTH = 
            new ConfigPropertyId<Integer>("lqe.indexer.contentThresholdLength", Integer.valueOf(2500000)); //$NON-NLS-1$ 
   
    /**
     * The number of retries for selections indexing
     */
    ConfigPropertyId<Integer> LQE_SELECTIONS_RDB_MAX_RETRIES = 
            new ConfigPropertyId<Integer>("lqe.indexer.selectionsMaxRetries", Integer.valueOf(3)); //$NON-NLS-1$

    /**
     * The cache expiration setting for selections indexing.
     */
    ConfigPropertyId<Integer> LQE_SELECTIONS_RDB_CACHE_EXP = 
            new ConfigPropertyId<Integer>("lqe.indexer.selectionsCacheExp", Integer.valueOf(120)); //$NON-NLS-1$

    /**
     * Maximum number of TRS download files.
     */
    ConfigPropertyId<Integer> LQE_MAX_TRSDOWNLOAD_FILES = 
            new ConfigPropertyId<Integer>("lqe.indexer.maxTrsDownloadFiles", Integer.valueOf(5)); //$NON-NLS-1$

    /**
     * The threshold on the number of fetched pages.
     */
    ConfigPropertyId<Integer> LQE_FETCHED_PAGES_THRESHOLD = 
            new ConfigPropertyId<Integer>("lqe.indexer.fetchedPagesThreshold", Integer.valueOf(100)); //$NON-NLS-1$

    /**
     * The length by which to truncate String valued properties and the like values.
     */
    ConfigPropertyId<Integer> LQE_STRING_TRUNCATION_LENGTH = 
            new ConfigPropertyId<Integer>("lqe.indexer.truncationLength", Integer.valueOf(5000)); //$NON-NLS-1$

    /**
     * The maximum number of previous change log entries.
     */
    ConfigPropertyId<Integer> LQE_MAX_PREVIOUS_CHANGELOG_ENTRIES = 
            new ConfigPropertyId<Integer>("lqe.indexer.maxPreviousChangeEntries", Integer.valueOf(10000)); //$NON-NLS-1$
}
