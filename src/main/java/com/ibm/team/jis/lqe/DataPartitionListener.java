/*
 * Keeps live datasets in step with a key-value store of data partition configurations by reacting
 * to its add, update and remove events. Shared services and registries are read from
 * ServletContext attributes set elsewhere, so every callback depends on those attributes being
 * present. On add, the JSON value is turned into a normalized partition config, a dataset provider
 * is built and opened, then published to the provider map, the query result cache map and the
 * indexer. On update, a new config is pushed into an already registered TDB provider, and on
 * remove, only the indexer target is dropped.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.ITdbDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryResultCache;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryResultCache;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.httpclient.IHttpClientProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.indexer.IIndexer;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.dataset.tdb.LQETripleStoreBuilder;
import com.ibm.team.jis.lqe.dataset.tdb.RunningQueryProvider;
import com.ibm.team.jis.lqe.health.load.LoadMonitor;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.resourcegroups.ResourceGroupProvider;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;
import com.ibm.team.jis.lqe.util.LQEErrorIdProvider;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.vocab.VocabularyUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class DataPartitionListener implements IKVStoreChangeListener {

    /**
     * One logger for the class; every failure in the callbacks is reported through it instead of
     * being thrown back to the store reader.
     */
    private static Log logger = LogFactory.getLog(DataPartitionListener.class);

    private final ServletContext sc;
    /**
     * A single error id provider instance, handed to every dataset this listener builds.
     */
    private final IErrorIdProvider errorIdProvider = new LQEErrorIdProvider();

    /**
     * Every callback reads its collaborators from this context, so a null context is rejected up
     * front rather than failing later inside a store event.
     */
    public DataPartitionListener(ServletContext sc) {
        if (sc == null) {
            throw new IllegalArgumentException("sc must not be null"); //$NON-NLS-1$
        }
        this.sc = sc;
    }

    /**
     * Runs once per new partition key, and the whole build-and-register sequence shares one try
     * block. A JSONException, DatasetProviderException or IOException is logged and swallowed, so
     * the steps after the failing one are skipped and the partition does not reach the registries
     * those steps would have filled.
     */
    @Override
    public void added(KeyValuePair added) {
        try {

            // connect dataPartition loaded into dataset
            File appDataDir = (File) sc.getAttribute("lqe.appDataDirectory"); //$NON-NLS-1$
            // The store value is the partition's JSON and is parsed here; normalization uses the
            // application data directory and may raise the IOException caught below.
            IDataPartitionConfig dataPartitionConfig = DataPartitionUtil.normalizeDataPartitionConfig(appDataDir, new DataPartitionConfig(
                    added.value));

            // Readers over the configuration and user preference stores; the config reader feeds
            // the app, dataset provider and query settings below.
            IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
            IKVStoreReader<UserPrefsStoreId> userReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.UserPrefs);

            IAppConfig appConfig = ConfigUtil.getAppConfig(lqeConfigReader);
            IDatasetProviderConfig datasetProviderConfig = ConfigUtil.getDatasetProviderConfig(lqeConfigReader);
            // These casts are unchecked and nothing here checks that the attributes exist, so an
            // absent attribute arrives as null in the builder call.
            Map<String, IHttpContextFactory> httpContextFactoryMap = (Map<String, IHttpContextFactory>) sc
                    .getAttribute("lqe.httpContextFactoryMap"); //$NON-NLS-1$
            Map<String, IDatasetProvider> indexDatasetProviders = (Map<String, IDatasetProvider>) sc
                    .getAttribute("lqe.indexDatasetProviders"); //$NON-NLS-1$
            ResourceGroupProvider rgProvider = (ResourceGroupProvider) sc
                    .getAttribute("lqe.rgProvider"); //$NON-NLS-1$
            IResourceGroupPermissionsStore rgpStore = (IResourceGroupPermissionsStore) sc
                    .getAttribute("lqe.rgpStore"); //$NON-NLS-1$
            IUserGroupStore userGroupStore = (IUserGroupStore) sc
                    .getAttribute("lqe.userGroupStore"); //$NON-NLS-1$
            IAsynchronousDispatcher<HealthMetric> metrics = (IAsynchronousDispatcher<HealthMetric>) sc
                    .getAttribute("lqe.metrics"); //$NON-NLS-1$
            IHealthMetricsKV metricskv = (IHealthMetricsKV) sc
                    .getAttribute("lqe.metrics.kv"); //$NON-NLS-1$

            LoadMonitor loadMonitor = (LoadMonitor) sc.getAttribute("lqe.loadMonitor"); //$NON-NLS-1$

            RunningQueryProvider runningProvider = (RunningQueryProvider) sc
                    .getAttribute("lqe.runningQueryProvider"); //$NON-NLS-1$

            // query result cache
            Map<String, IQueryResultCache> queryResultCaches = (Map<String, IQueryResultCache>) sc
                    .getAttribute("lqe.queryResultCaches"); //$NON-NLS-1$
            // The cache store backs the per-partition query result cache built below.
            IKeyValueStore<CacheStoreId> cacheStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Cache);
            // Stays null for the partition named "shapes", which never gets a result cache.
            QueryResultCache resultCache = null;
            if (!dataPartitionConfig.getName().equals("shapes")) { //$NON-NLS-1$
                resultCache = new QueryResultCache(dataPartitionConfig.getName(), cacheStore);
            }

            IHttpContextFactory sparqlHttpContextFactory = (IHttpContextFactory) sc.getAttribute("lqe.sparqlHttpContextFactory"); //$NON-NLS-1$
            IHttpClientProvider sparqlHttpClientProvider = (IHttpClientProvider) sc.getAttribute("lqe.sparqlHttpClientProvider"); //$NON-NLS-1$
            IConfigurationsProvider configurationDataProvider = (IConfigurationsProvider) sc
                    .getAttribute("lqe.configurationDataProvider"); //$NON-NLS-1$
            // create and open the dataset
            IDatasetProvider indexDatasetProvider;
            // The access control 2.0 flag picks the builder. That path receives the result cache
            // but no user preference reader; the other path receives the reader and passes null
            // where the cache would go, so there the cache built above is not given to the
            // dataset, although it is still registered in the cache map further down.
            if (appConfig.get(IAppConfig.LQE_ACCESS_CONTROL_20_Enabled)) {
                indexDatasetProvider = LQETripleStoreBuilder.loadAccessControl20Dataset(dataPartitionConfig, datasetProviderConfig,
                        ConfigUtil.getQueryConfig(lqeConfigReader), httpContextFactoryMap, rgProvider, rgpStore,
                        userGroupStore, metrics,
                        metricskv, errorIdProvider, loadMonitor, resultCache, configurationDataProvider, runningProvider, sparqlHttpClientProvider, sparqlHttpContextFactory);
            } else {
                indexDatasetProvider = LQETripleStoreBuilder.loadDataset(
                        dataPartitionConfig, datasetProviderConfig,
                        ConfigUtil.getQueryConfig(lqeConfigReader), httpContextFactoryMap, userReader, metrics,
                        metricskv, errorIdProvider, rgProvider, rgpStore, userGroupStore, loadMonitor, null, configurationDataProvider, runningProvider, sparqlHttpClientProvider, sparqlHttpContextFactory);
            }
            // Opened before it is placed in any shared map or given to the indexer, so later
            // lookups by partition name find an already opened provider.
            indexDatasetProvider.open();

            // Vocabularies are written into the opened dataset from the vocabulary store, only for
            // partitions whose config asks for them.
            if (dataPartitionConfig.includeVocabularies()) {
                VocabularyUtil.populateVocabularies(indexDatasetProvider,
                        SCUtil.lookupStoreByName(sc, StoreIdFactory.Vocab));
            }
            // Keyed by partition name, so re-adding a name replaces the earlier provider in the
            // map.
            if (indexDatasetProviders != null) {
                indexDatasetProviders.put(dataPartitionConfig.getName(), indexDatasetProvider);
            }

            // Same "shapes" test as above, so the null cache for that partition is never put into
            // the map.
            if (!dataPartitionConfig.getName().equals("shapes")) { //$NON-NLS-1$
                queryResultCaches.put(dataPartitionConfig.getName(), resultCache);
            }

            // add to the indexer
            IIndexer indexer = (IIndexer) sc.getAttribute("lqe.indexer"); //$NON-NLS-1$
            // The indexer is optional; without it the dataset is still opened and registered but
            // gets no indexing target.
            if (indexer != null) {
                indexer.addTarget(dataPartitionConfig.getName(), indexDatasetProvider);
            }

        } catch (JSONException e) {
            logger.error(Messages.getServerString("DataPartitionListener.errorProcessingJson"), e); //$NON-NLS-1$
        } catch (DatasetProviderException e) {
            logger.error(Messages.getServerString("DataPartitionListener.errorLoadingDataset"), e); //$NON-NLS-1$
        } catch (IOException e) {
            logger.error(Messages.getServerString("DataPartitionListener.errorBuildingFilePath"), e); //$NON-NLS-1$
        }
    }

    @Override
    public void updated(KeyValuePair updated) {
        // The partition name is taken from the changed key, not from the new value, and is used to
        // find the running provider.
        String name = DataPartitionConfigKey.fromKey(updated.key).getName();
        Map<String, IDatasetProvider> indexDatasetProviders = (Map<String, IDatasetProvider>) sc
                .getAttribute("lqe.indexDatasetProviders"); //$NON-NLS-1$
        File appDataDir = (File) sc.getAttribute("lqe.appDataDirectory"); //$NON-NLS-1$
        // Updates apply in place: no dataset is rebuilt or reopened here.
        if (indexDatasetProviders != null) {
            IDatasetProvider datasetProvider = indexDatasetProviders.get(name);
            // Only TDB-backed providers accept a new config; a name with no provider, or a
            // provider of another kind, makes the update a silent no-op.
            if (datasetProvider instanceof ITdbDatasetProvider) {
                try {
                    ((ITdbDatasetProvider) datasetProvider).updateDataPartitionConfig(DataPartitionUtil.normalizeDataPartitionConfig(
                            appDataDir, new DataPartitionConfig(updated.value)));
                } catch (JSONException e) {
                    logger.error(Messages.getServerString("DataPartitionListener.errorProcessingJson"), e); //$NON-NLS-1$
                } catch (IOException e) {
                    logger.error(Messages.getServerString("DataPartitionListener.errorBuildingFilePath"), e); //$NON-NLS-1$
                }
            }
        }
    }

    @Override
    public void removed(String keyRemoved) {
        // Removal only stops indexing under this name; the provider and its result cache stay in
        // their maps, and nothing here closes the provider.
        DataPartitionConfigKey key = DataPartitionConfigKey.fromKey(keyRemoved);
        IIndexer indexer = (IIndexer) sc.getAttribute("lqe.indexer"); //$NON-NLS-1$
        if (indexer != null) {
            indexer.removeTarget(key.getName());
        }
    }

}
