/*
 * Applies live tuning changes from the indexer configuration entry in a key-value store to the
 * running indexers and selection-data providers held as servlet context attributes. The
 * constructor seeds a snapshot of the last-applied configuration. Each event for the config key
 * parses the new JSON value and compares each property against that snapshot. A setter is called
 * only when the new value is non-null and differs from the snapshot. The snapshot is then
 * replaced, so the next event is compared against what was just seen, whether or not any target
 * object was present to receive it.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.indexer.IIndexer;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.jis.lqe.config.pojo.IndexerConfig;
import com.ibm.team.jis.lqe.nls.Messages;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * listener for IndexerConfig in keystore and triggers and update in the runtime Indexer for some properties
 */
public class IndexerConfigListener implements IKVStoreChangeListener {

    private static Log logger = LogFactory.getLog(IndexerConfigListener.class);
    /**
     * Baseline for change detection: the constructor's config, or the last config that parsed and
     * went through every setter without throwing. It is never null because the constructor rejects
     * null and only freshly built configs replace it.
     */
    private IIndexerConfig previousConfig;
    /**
     * The indexer and provider objects are looked up on every event rather than cached, so objects
     * registered in the context after construction are still picked up.
     */
    private final ServletContext sc;

    /**
     * Both arguments are required. The initial config should hold the values the indexers already
     * run with, because only values that differ from it are ever pushed.
     */
    public IndexerConfigListener(IIndexerConfig initialConfig, ServletContext sc) {
        if (initialConfig == null) {
        	throw new IllegalArgumentException("initialConfig must not be null");
        }
        if (sc == null) {
            throw new IllegalArgumentException("sc must not be null");
        }
        this.sc = sc;
        this.previousConfig = initialConfig;
    }

    @Override
    public void added(KeyValuePair added) {
        // A newly added entry is handled exactly like an update, so it is still compared against
        // the snapshot; adding a config equal to the initial one changes nothing.
        updated(added);
    }

    /**
     * Removing the config key leaves the indexers, providers and snapshot untouched; the last
     * applied values stay in effect.
     */
    @Override
        public void removed(String keyRemoved) {   
    }
    
    @Override
    public void updated(KeyValuePair updated) {
        // Both lookups run before the key check, for events on any key, and either result may be
        // null when that indexer is not registered.
        IIndexer indexer = (IIndexer)sc.getAttribute("lqe.indexer");
        IIndexer pgsIndexer = (IIndexer)sc.getAttribute("lqe.indexer.pgs");

        // Events for any other key are ignored. A null key simply fails this match.
        if (IndexerConfig.KEY.equals(updated.key)) {   
            try {                
                // Parsing comes first; a JSONException here skips every setter and leaves the
                // snapshot as it was.
                IIndexerConfig updatedConfig = new IndexerConfig(updated.value);

                // Each pair reads one property from the snapshot and from the new config; a null
                // new value means the property is left as the indexer already has it.
                Integer pBatchSize = this.previousConfig.get(IIndexerConfig.LQE_BATCH_SIZE);
                Integer uBatchSize = updatedConfig.get(IIndexerConfig.LQE_BATCH_SIZE);

                Integer pBatchDescriptorQueueSize = this.previousConfig.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE);
                Integer uBatchDescriptorQueueSize = updatedConfig.get(IIndexerConfig.LQE_WRITE_QUEUE_SIZE);

                Integer pDeletionTaskQueryTimeout = this.previousConfig.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_TIMEOUT);
                Integer uDeletionTaskQueryTimeout = updatedConfig.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_TIMEOUT);

                Integer pDeletionTaskQueryLimit = this.previousConfig.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_LIMIT);
                Integer uDeletionTaskQueryLimit = updatedConfig.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_LIMIT);

                Integer pDeletionTaskQueryRetries = this.previousConfig.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_RETRY_ATTEMPTS);
                Integer uDeletionTaskQueryRetries = updatedConfig.get(IIndexerConfig.LQE_DELETION_TASK_QUERY_RETRY_ATTEMPTS);
                
                Integer pFetcherTaskQueueSize = this.previousConfig.get(IIndexerConfig.LQE_PROCESS_QUEUE_SIZE);
                Integer uFetcherTaskQueueSize = updatedConfig.get(IIndexerConfig.LQE_PROCESS_QUEUE_SIZE);                
                
                Integer pNamedGraphUpdateQueueSize = this.previousConfig.get(IIndexerConfig.LQE_BATCH_QUEUE_SIZE);
                Integer uNamedGraphUpdateQueueSize = updatedConfig.get(IIndexerConfig.LQE_BATCH_QUEUE_SIZE);
                
                // Booleans use equals too, so a new true against a null baseline counts as a
                // change and is pushed.
                Boolean pUseDynamicThreadCount = this.previousConfig.get(IIndexerConfig.LQE_USE_DYNAMIC_THREAD_COUNT);
                Boolean uUseDynamicThreadCount = updatedConfig.get(IIndexerConfig.LQE_USE_DYNAMIC_THREAD_COUNT);

                Boolean pUseStrictSyntaxFetcher = this.previousConfig.get(IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX);
                Boolean uUseStrictSyntaxFetcher = updatedConfig.get(IIndexerConfig.LQE_FETCHER_STRICT_SYNTAX);                
                
                Integer pBatchesBetweenStatusWrites = this.previousConfig.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES);                
                Integer uBatchesBetweenStatusWrites = updatedConfig.get(IIndexerConfig.LQE_BATCHES_BETWEEN_STATUS_WRITES);
                
                Boolean pContentThresholdEnabled = this.previousConfig.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_ENABLED);
                Boolean uContentThresholdEnabled = updatedConfig.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_ENABLED);                

                Integer pContentThresholdLength = this.previousConfig.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_LENGTH);                
                Integer uContentThresholdLength = updatedConfig.get(IIndexerConfig.LQE_CONTENT_THRESHOLD_LENGTH);
                
                Integer pStringTruncationLength = this.previousConfig.get(IIndexerConfig.LQE_STRING_TRUNCATION_LENGTH);
                Integer uStringTruncationLength = updatedConfig.get(IIndexerConfig.LQE_STRING_TRUNCATION_LENGTH);
                 
                Integer pMaxTrsDownloadFiles = this.previousConfig.get(IIndexerConfig.LQE_MAX_TRSDOWNLOAD_FILES);
                Integer uMaxTrsDownloadFiles = updatedConfig.get(IIndexerConfig.LQE_MAX_TRSDOWNLOAD_FILES);
                
                Integer pFetchedPagesThreshold = this.previousConfig.get(IIndexerConfig.LQE_FETCHED_PAGES_THRESHOLD);
                Integer uFetchedPagesThreshold = updatedConfig.get(IIndexerConfig.LQE_FETCHED_PAGES_THRESHOLD);
                
                Integer pMaxPreviousChangeEntries = this.previousConfig.get(IIndexerConfig.LQE_MAX_PREVIOUS_CHANGELOG_ENTRIES);
                Integer uMaxPreviousChangeEntries = updatedConfig.get(IIndexerConfig.LQE_MAX_PREVIOUS_CHANGELOG_ENTRIES);
                
                // Rule for each property: skip when the new value is null or equal to the
                // baseline, otherwise call the setter. Example: batch size 100 to 200 calls
                // setBatchSize(200); 100 to 100 makes no call; a new null keeps the current 100.
                if (indexer != null) {
                	if (uBatchSize != null && !uBatchSize.equals(pBatchSize)) {
                		indexer.setBatchSize(uBatchSize);
                	}
                	if (uBatchDescriptorQueueSize != null && !uBatchDescriptorQueueSize.equals(pBatchDescriptorQueueSize)) {
                		indexer.setBatchDescriptorQueueSize(uBatchDescriptorQueueSize);
                	}
                	if (uDeletionTaskQueryTimeout != null && !uDeletionTaskQueryTimeout.equals(pDeletionTaskQueryTimeout)) {
                		indexer.setDeletionTaskQueryTimeout(uDeletionTaskQueryTimeout);
                	}
                	if (uDeletionTaskQueryLimit != null && !uDeletionTaskQueryLimit.equals(pDeletionTaskQueryLimit)) {
                		indexer.setDeletionTaskQueryLimit(uDeletionTaskQueryLimit);
                	}
                	if (uDeletionTaskQueryRetries != null && !uDeletionTaskQueryRetries.equals(pDeletionTaskQueryRetries)) {
                		indexer.setDeletionTaskQueryRetries(uDeletionTaskQueryRetries);
                	}                	
                	if (uFetcherTaskQueueSize != null && !uFetcherTaskQueueSize.equals(pFetcherTaskQueueSize)) {
                		indexer.setFetcherTaskQueueSize(uFetcherTaskQueueSize);
                	}                	
                	if (uNamedGraphUpdateQueueSize != null && !uNamedGraphUpdateQueueSize.equals(pNamedGraphUpdateQueueSize)) {
                		indexer.setNamedGraphUpdateQueueSize(uNamedGraphUpdateQueueSize);
                	}
                	if (uUseDynamicThreadCount != null && !uUseDynamicThreadCount.equals(pUseDynamicThreadCount)) {
                		indexer.setUseDynamicThreadCount(uUseDynamicThreadCount);
                	}         
                	if (uUseStrictSyntaxFetcher != null && !uUseStrictSyntaxFetcher.equals(pUseStrictSyntaxFetcher)) {
                		indexer.setUseFetcherStrictSyntax(uUseStrictSyntaxFetcher);
                	}                	
                	if (uBatchesBetweenStatusWrites != null && !uBatchesBetweenStatusWrites.equals(pBatchesBetweenStatusWrites)) {
                		indexer.setBatchesBetweenStatusWrites(uBatchesBetweenStatusWrites);
                	}
                	if (uContentThresholdEnabled != null && !uContentThresholdEnabled.equals(pContentThresholdEnabled)) {
                		indexer.setContentThresholdEnabled(uContentThresholdEnabled);
                	}
                	if (uContentThresholdLength != null && !uContentThresholdLength.equals(pContentThresholdLength)) {
                		indexer.setContentThresholdLength(uContentThresholdLength);
                	}
                	if (uStringTruncationLength != null && !uStringTruncationLength.equals(pStringTruncationLength)) {
                		indexer.setStringTruncationLength(uStringTruncationLength);
                	}                	
                	if (uMaxTrsDownloadFiles != null && !uMaxTrsDownloadFiles.equals(pMaxTrsDownloadFiles)) {
                		indexer.setMaxTrsDownloadFiles(uMaxTrsDownloadFiles);
                	}                	
                	if (uFetchedPagesThreshold != null && !uFetchedPagesThreshold.equals(pFetchedPagesThreshold)) {
                		indexer.setFetchedPagesThreshold(uFetchedPagesThreshold);
                	}            
                	if (uMaxPreviousChangeEntries != null && ! uMaxPreviousChangeEntries.equals(pMaxPreviousChangeEntries)) {
                		indexer.setMaxPreviousChangeEntries(uMaxPreviousChangeEntries);
                	}
                }
                
                // Same checks and setters as the block above, applied to the second indexer; a
                // property added to one block needs adding to the other to keep both indexers in
                // step.
                if (pgsIndexer != null) {
                	if (uBatchSize != null && !uBatchSize.equals(pBatchSize)) {
                		pgsIndexer.setBatchSize(uBatchSize);
                	}
                	if (uBatchDescriptorQueueSize != null && !uBatchDescriptorQueueSize.equals(pBatchDescriptorQueueSize)) {
                		pgsIndexer.setBatchDescriptorQueueSize(uBatchDescriptorQueueSize);
                	}
                	if (uDeletionTaskQueryTimeout != null && !uDeletionTaskQueryTimeout.equals(pDeletionTaskQueryTimeout)) {
                		pgsIndexer.setDeletionTaskQueryTimeout(uDeletionTaskQueryTimeout);
                	}
                	if (uDeletionTaskQueryLimit != null && !uDeletionTaskQueryLimit.equals(pDeletionTaskQueryLimit)) {
                		pgsIndexer.setDeletionTaskQueryLimit(uDeletionTaskQueryLimit);
                	}
                	if (uDeletionTaskQueryRetries != null && !uDeletionTaskQueryRetries.equals(pDeletionTaskQueryRetries)) {
                		pgsIndexer.setDeletionTaskQueryRetries(uDeletionTaskQueryRetries);
                	}                	
                	if (uFetcherTaskQueueSize != null && !uFetcherTaskQueueSize.equals(pFetcherTaskQueueSize)) {
                		pgsIndexer.setFetcherTaskQueueSize(uFetcherTaskQueueSize);
                	}                	
                	if (uNamedGraphUpdateQueueSize != null && !uNamedGraphUpdateQueueSize.equals(pNamedGraphUpdateQueueSize)) {
                		pgsIndexer.setNamedGraphUpdateQueueSize(uNamedGraphUpdateQueueSize);
                	}
                	if (uUseDynamicThreadCount != null && !uUseDynamicThreadCount.equals(pUseDynamicThreadCount)) {
                		pgsIndexer.setUseDynamicThreadCount(uUseDynamicThreadCount);
                	}         
                	if (uUseStrictSyntaxFetcher != null && !uUseStrictSyntaxFetcher.equals(pUseStrictSyntaxFetcher)) {
                		pgsIndexer.setUseFetcherStrictSyntax(uUseStrictSyntaxFetcher);
                	}                	
                	if (uBatchesBetweenStatusWrites != null && !uBatchesBetweenStatusWrites.equals(pBatchesBetweenStatusWrites)) {
                		pgsIndexer.setBatchesBetweenStatusWrites(uBatchesBetweenStatusWrites);
                	}
                	if (uContentThresholdEnabled != null && !uContentThresholdEnabled.equals(pContentThresholdEnabled)) {
                		pgsIndexer.setContentThresholdEnabled(uContentThresholdEnabled);
                	}
                	if (uContentThresholdLength != null && !uContentThresholdLength.equals(pContentThresholdLength)) {
                		pgsIndexer.setContentThresholdLength(uContentThresholdLength);
                	}
                	if (uStringTruncationLength != null && !uStringTruncationLength.equals(pStringTruncationLength)) {
                		pgsIndexer.setStringTruncationLength(uStringTruncationLength);
                	}                	                	
                	if (uMaxTrsDownloadFiles != null && !uMaxTrsDownloadFiles.equals(pMaxTrsDownloadFiles)) {
                		pgsIndexer.setMaxTrsDownloadFiles(uMaxTrsDownloadFiles);
                	}                	
                	if (uFetchedPagesThreshold != null && !uFetchedPagesThreshold.equals(pFetchedPagesThreshold)) {
                		pgsIndexer.setFetchedPagesThreshold(uFetchedPagesThreshold);
                	}
                	if (uMaxPreviousChangeEntries != null && ! uMaxPreviousChangeEntries.equals(pMaxPreviousChangeEntries)) {
                		pgsIndexer.setMaxPreviousChangeEntries(uMaxPreviousChangeEntries);
                	}
                }
                
                // Selection RDB settings go to the configuration providers rather than to the
                // indexers, using the same null-and-equality rule.
                Integer pRdbBatchSize = this.previousConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_BATCH_SIZE);
                Integer uRdbBatchSize = updatedConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_BATCH_SIZE);
                
                Boolean pRdbBatchEnabled = this.previousConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_BATCH_ENABLED);
                Boolean uRdbBatchEnabled = updatedConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_BATCH_ENABLED);
                
                Integer pRdbMaxRetries = this.previousConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_MAX_RETRIES);
                Integer uRdbMaxRetries = updatedConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_MAX_RETRIES);
                
                Integer pRdbCacheExpiration = this.previousConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_CACHE_EXP);
                Integer uRdbCacheExpiration = updatedConfig.get(IIndexerConfig.LQE_SELECTIONS_RDB_CACHE_EXP);
                
                // Either provider may be absent; each changed value goes to whichever of the two
                // exist, and a missing one just misses that change.
                IConfigurationsProvider tdbConfigData = (IConfigurationsProvider) sc.getAttribute("lqe.configurationDataProvider");
                IConfigurationsProvider pgsConfigData = (IConfigurationsProvider) sc.getAttribute("lqe.pgs.selections");
                
                if (uRdbBatchSize != null && !uRdbBatchSize.equals(pRdbBatchSize)) {
            		if (tdbConfigData != null) {
            			tdbConfigData.setBatchSize(uRdbBatchSize);
            		}
            		if (pgsConfigData != null) {
            			pgsConfigData.setBatchSize(uRdbBatchSize);
            		}                	
            	}
                
                if (uRdbBatchEnabled != null && !uRdbBatchEnabled.equals(pRdbBatchEnabled)) {
                	if (tdbConfigData != null) {
            			tdbConfigData.setBatchEnabled(uRdbBatchEnabled);
            		}
            		if (pgsConfigData != null) {
            			pgsConfigData.setBatchEnabled(uRdbBatchEnabled);
            		}
            	}
                
                if (uRdbMaxRetries != null && !uRdbMaxRetries.equals(pRdbMaxRetries)) { 
                	if (tdbConfigData != null) {
            			tdbConfigData.setMaximumRetries(uRdbMaxRetries);
            		}
            		if (pgsConfigData != null) {
            			pgsConfigData.setMaximumRetries(uRdbMaxRetries);
            		}                	
            	}
                
                if (uRdbCacheExpiration != null && !uRdbCacheExpiration.equals(pRdbCacheExpiration)) {
                	if (tdbConfigData != null) {
            			tdbConfigData.setSelCacheExpiration(uRdbCacheExpiration);
            		}
            		if (pgsConfigData != null) {
            			pgsConfigData.setSelCacheExpiration(uRdbCacheExpiration);
            		}
            	}
                
                
                
                // Reached only if no setter threw. If a runtime exception escapes a setter, the
                // snapshot stays old, and the next event compares against it again and may re-push
                // values already applied.
                this.previousConfig = updatedConfig;   // assign the new config to prev. config for further updates
            } 
            catch (JSONException e) {
                // The event is only logged; there is no retry, and the bad value is dropped until
                // the key changes again.
                logger.error(Messages.getServerString("IndexerConfigListener.json0"), e);
            }
        }
    }

}
