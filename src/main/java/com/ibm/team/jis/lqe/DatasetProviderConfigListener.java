/*
 * Listens for key-value store changes to the dataset provider configuration and applies the
 * changed settings to live index dataset providers. Added and updated entries take the same path.
 * The new value is parsed and each known setting is compared with the last applied configuration.
 * Only settings that are present and differ are pushed to every provider found under the servlet
 * context attribute "lqe.indexDatasetProviders". The parsed configuration then becomes the
 * baseline for the next comparison, so results depend on the order in which changes arrive, and
 * removals leave both providers and baseline as they are.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.jis.lqe.config.pojo.DatasetProviderConfig;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class DatasetProviderConfigListener implements IKVStoreChangeListener {

    private static Log logger = LogFactory.getLog(JtsRegistrationServlet.class);

    /**
     * Baseline for change detection: it starts as the configuration passed to the constructor and
     * is replaced after each successfully parsed update.
     */
    private IDatasetProviderConfig previousConfig;
    private ServletContext sc;

    public DatasetProviderConfigListener(IDatasetProviderConfig initialConfig, ServletContext sc) {
        this.previousConfig = initialConfig;
        this.sc = sc;
    }

    @Override
    public void added(KeyValuePair added) {
        // A newly added entry is handled exactly like an update, so its settings are compared
        // against the constructor's initial configuration.
        updated(added);
    }

    /**
     * Pushes every config value that changed since the previous config to all index dataset providers.
     */
    @Override
    public void updated(KeyValuePair updated) {
        try {
            // Parses the stored JSON text; if that throws JSONException, nothing is pushed and the
            // baseline is kept, so the next update is still compared against the last good
            // configuration.
            DatasetProviderConfig updatedConfig = new DatasetProviderConfig(updated.value);

            // get old values and new values of all the config items
            Integer pFtsMaxClauses = previousConfig.get(IDatasetProviderConfig.LQE_FTS_MAX_CLAUSES);
            Integer uFtsMaxClauses = updatedConfig.get(IDatasetProviderConfig.LQE_FTS_MAX_CLAUSES);

            Boolean pHeapSuspensionEnabled = previousConfig.get(IDatasetProviderConfig.LQE_TDB_HEAP_SUSPENSION_ENABLED);
            Boolean uHeapSuspensionEnabled = updatedConfig.get(IDatasetProviderConfig.LQE_TDB_HEAP_SUSPENSION_ENABLED);
            Float pHeapUsageThreshold = previousConfig.get(IDatasetProviderConfig.LQE_TDB_HEAP_USAGE_THRESHOLD);
            Float uHeapUsageThreshold = updatedConfig.get(IDatasetProviderConfig.LQE_TDB_HEAP_USAGE_THRESHOLD);
            Integer pMaxPendingWritebacks = previousConfig.get(IDatasetProviderConfig.LQE_TDB_MAX_PENDING_WRITEBACKS);
            Integer uMaxPendingWritebacks = updatedConfig.get(IDatasetProviderConfig.LQE_TDB_MAX_PENDING_WRITEBACKS);
            Long pMetricsGraphCountPeriod = previousConfig.get(IDatasetProviderConfig.LQE_METRICS_GRAPH_COUNT_PERIOD);
            Long uMetricsGraphCountPeriod = updatedConfig.get(IDatasetProviderConfig.LQE_METRICS_GRAPH_COUNT_PERIOD);

            Boolean pStackSuspensionEnabled = previousConfig.get(IDatasetProviderConfig.LQE_TDB_STACK_SUSPENSION_ENABLED);
            Boolean uStackSuspensionEnabled = updatedConfig.get(IDatasetProviderConfig.LQE_TDB_STACK_SUSPENSION_ENABLED);
            Integer pSuspendTimeout = previousConfig.get(IDatasetProviderConfig.LQE_TDB_SUSPEND_TIMEOUT_SECONDS);
            Integer uSuspendTimeout = updatedConfig.get(IDatasetProviderConfig.LQE_TDB_SUSPEND_TIMEOUT_SECONDS);

            Boolean pRemoveTempProperties = previousConfig.get(IDatasetProviderConfig.LQE_TDB_REMOVE_TEMP_PROPERTIES);
            Boolean uRemoveTempProperties = updatedConfig.get(IDatasetProviderConfig.LQE_TDB_REMOVE_TEMP_PROPERTIES);

            Boolean pFilterInternalProperties = previousConfig.get(IDatasetProviderConfig.LQE_TDB_FILTER_INTERNAL_PROPERTIES);
            Boolean uFilterInternalProperties = updatedConfig.get(IDatasetProviderConfig.LQE_TDB_FILTER_INTERNAL_PROPERTIES);

            // updated all the objects that use this config element
            Map<String, IDatasetProvider> datasetProviders = (Map<String, IDatasetProvider>) sc.getAttribute("lqe.indexDatasetProviders");
            // When no providers are registered, the loop is skipped but the baseline below is
            // still replaced, so these changes are not replayed to providers registered later.
            if (datasetProviders != null) {
                for (IDatasetProvider datasetProvider : datasetProviders.values()) {
                    // Every setting follows one rule: a missing (null) new value never changes a
                    // provider, and a value is pushed only when it differs from the baseline,
                    // including when the baseline lacked it. For example, 1024 before and 2048
                    // after calls setFtsMaxClauses(2048) on every provider, while 1024 both times
                    // calls nothing.
                    if (uFtsMaxClauses != null && !uFtsMaxClauses.equals(pFtsMaxClauses)) {
                        datasetProvider.setFtsMaxClauses(uFtsMaxClauses);
                    }
                    if (uHeapSuspensionEnabled != null && !uHeapSuspensionEnabled.equals(pHeapSuspensionEnabled)) {
                        datasetProvider.setHeapSuspensionEnabled(uHeapSuspensionEnabled);
                    }
                    if (uHeapUsageThreshold != null && !uHeapUsageThreshold.equals(pHeapUsageThreshold)) {
                        datasetProvider.setHeapUsageThreshold(uHeapUsageThreshold);
                    }
                    if (uMaxPendingWritebacks != null && !uMaxPendingWritebacks.equals(pMaxPendingWritebacks)) {
                        datasetProvider.setMaxPendingWritebacks(uMaxPendingWritebacks);
                    }
                    if (uMetricsGraphCountPeriod != null && !uMetricsGraphCountPeriod.equals(pMetricsGraphCountPeriod)) {
                        datasetProvider.setMetricsGraphCountPeriod(uMetricsGraphCountPeriod);
                    }
                    if (uStackSuspensionEnabled != null && !uStackSuspensionEnabled.equals(pStackSuspensionEnabled)) {
                        datasetProvider.setStackSuspensionEnabled(uStackSuspensionEnabled);
                    }
                    if (uSuspendTimeout != null && !uSuspendTimeout.equals(pSuspendTimeout)) {
                        datasetProvider.setSuspendTimeout(uSuspendTimeout);
                    }
                    if (uRemoveTempProperties != null && !uRemoveTempProperties.equals(pRemoveTempProperties)) {
                        datasetProvider.setRemoveTempProperties(uRemoveTempProperties);
                    }
                    if (uFilterInternalProperties != null && !uFilterInternalProperties.equals(pFilterInternalProperties)) {
                        datasetProvider.setFilterInternalProperties(uFilterInternalProperties);
                    }
                }
            }
            // Replaced only after all providers were updated, so an unchecked exception from a
            // setter propagates and leaves the old baseline in place.
            previousConfig = updatedConfig;
        } catch (JSONException e) {
            logger.error(Messages.getServerString("DatasetProviderConfigListener.json0"), e);
        }
    }

    @Override
    public void removed(String keyRemoved) {
        // removal is not handled
    }

}
