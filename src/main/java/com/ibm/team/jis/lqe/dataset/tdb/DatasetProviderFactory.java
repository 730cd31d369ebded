/*
 * Static factory methods that assemble TdbDatasetProvider instances. The two variants differ
 * mainly in the quad filter factory they wire in. createTdbProvider uses an AcpQuadFilterFactory
 * built from the user-preferences reader. createAccessControl20Provider uses a
 * ResourceGroupQuadFilterFactory and takes a concrete ResourceGroupProvider. Both wrap the health
 * metrics store in a GraphCountProvider, which reports the graph count from the newest
 * graph-update metric recorded for a partition.
 */
package com.ibm.team.jis.lqe.dataset.tdb;

import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.IGraphCountProvider;
import com.ibm.team.integration.lqe.lib.dataset.IRunningQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.ITdbDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryResultCache;
import com.ibm.team.integration.lqe.lib.dataset.tdb.TdbDatasetProvider;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.load.ILoadProvider;
import com.ibm.team.integration.lqe.lib.httpclient.IHttpClientProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.resourcegroups.ResourceGroupProvider;
import com.ibm.team.jis.lqe.resourcegroups.ResourceGroupQuadFilterFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DatasetProviderFactory {
    /**
     * Most arguments pass straight through; kvstorereader must be non-null because
     * AcpQuadFilterFactory throws IllegalArgumentException on null, and errorHelper is shared by
     * the provider and the filter factory.
     */
    public static ITdbDatasetProvider createTdbProvider(IDataPartitionConfig dataPartitionConfig,
                                                        IDatasetProviderConfig datasetProviderConfig,
                                                        IQueryConfig queryConfig,
                                                        Map<String, IHttpContextFactory> httpContextFactoryMap,
                                                        IKVStoreReader<UserPrefsStoreId> kvstorereader,
                                                        IAsynchronousDispatcher<HealthMetric> metrics,
                                                        IHealthMetricsKV metricskv,
                                                        IErrorIdProvider errorHelper,
                                                        IResourceGroupProvider rgProvider,
                                                        IResourceGroupPermissionsStore rgpStore,
                                                        IUserGroupStore userGroupStore,
                                                        ILoadProvider loadProvider,
                                                        IQueryResultCache resultCache,
                                                        IConfigurationsProvider configDataProvider,
                                                        IRunningQueryProvider runningQueryProvider,
                                                        IHttpClientProvider sparqlHttpClientProvider,
                                                        IHttpContextFactory sparqlHttpContextFactory) {
        // Arguments are positional, so this order must match the TdbDatasetProvider constructor;
        // the graph count and quad filter factory slots are filled with objects built here.
        return new TdbDatasetProvider(dataPartitionConfig,
                datasetProviderConfig,
                queryConfig,
                httpContextFactoryMap,
                metrics,
                new GraphCountProvider(metricskv),
                new AcpQuadFilterFactory(kvstorereader, errorHelper),
                errorHelper,
                rgProvider,
                rgpStore,
                userGroupStore,
                loadProvider,
                resultCache,
                configDataProvider,
                runningQueryProvider,
                sparqlHttpClientProvider,
                sparqlHttpContextFactory);
    }

    /**
     * No user-preferences reader is needed on this path because the resource group filter factory
     * is built without arguments.
     */
    public static ITdbDatasetProvider createAccessControl20Provider(IDataPartitionConfig dataPartitionConfig,
                                                                    IDatasetProviderConfig datasetProviderConfig,
                                                                    IQueryConfig queryConfig,
                                                                    Map<String, IHttpContextFactory> httpContextFactoryMap,
                                                                    ResourceGroupProvider rgProvider,
                                                                    IResourceGroupPermissionsStore rgpStore,
                                                                    IUserGroupStore userGroupStore,
                                                                    IAsynchronousDispatcher<HealthMetric> metrics,
                                                                    IHealthMetricsKV metricskv,
                                                                    IErrorIdProvider errorHelper,
                                                                    ILoadProvider loadProvider,
                                                                    IQueryResultCache resultCache,
                                                                    IConfigurationsProvider configDataProvider,
                                                                    IRunningQueryProvider runningQueryProvider,
                                                                    IHttpClientProvider sparqlHttpClientProvider,
                                                                    IHttpContextFactory sparqlHttpContextFactory) {
        return new TdbDatasetProvider(dataPartitionConfig,
                datasetProviderConfig,
                queryConfig,
                httpContextFactoryMap,
                metrics,
                new GraphCountProvider(metricskv),
                new ResourceGroupQuadFilterFactory(),
                errorHelper,
                rgProvider,
                rgpStore,
                userGroupStore,
                loadProvider,
                resultCache,
                configDataProvider,
                runningQueryProvider,
                sparqlHttpClientProvider,
                sparqlHttpContextFactory);
    }

    /**
     * Derives a partition's graph count from stored graph-update health metrics rather than by
     * counting graphs in the dataset.
     */
    public static class GraphCountProvider implements IGraphCountProvider {
        /**
         * May be null, in which case getGraphCount returns null instead of a count.
         */
        private final IHealthMetricsKV metricskv;

        public GraphCountProvider(IHealthMetricsKV metricskv) {
            this.metricskv = metricskv;
        }

        @Override
        public Long getGraphCount(String partition) {
            if (metricskv == null) {
                return null;
            }
            // The partition name is the only lookup parameter, so metrics are selected per
            // partition.
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("partition", partition);
            LinkedHashMap<String, Object> queryMetrics = metricskv.getMetrics(HealthMetricType.graphupdates, params);
            // Starting at 0 means any entry with a non-negative endTime can become the newest.
            long endTime = 0;
            Long graphCount = null;
            for (String key : queryMetrics.keySet()) {
                // Each stored value is expected to be a JSON string; the cast relies on that.
                String deserialized = (String) queryMetrics.get(key);
                try {
                    JSONObject metric = new JSONObject(deserialized);
                    // If endTime or graphCount is absent, getLong throws before endTime is
                    // updated, so the entry is skipped entirely.
                    long curEndTime = metric.getLong("endTime");
                    // Using >= lets later entries win ties: for entries (endTime 100, count 5),
                    // (200, 7), (200, 9) in that order the result is 9.
                    if (curEndTime >= endTime) {
                        graphCount = metric.getLong("graphCount");
                        endTime = curEndTime;
                    }
                } catch (JSONException e) {
                    // skip metrics that cannot be parsed
                }

            }
            // No parsable entry, or a negative stored count, is reported as 0, unlike the null
            // returned when no metrics store exists.
            if (graphCount == null || graphCount < 0) {
                return 0L;
            } else {
                return graphCount;
            }
        }
    }

}
