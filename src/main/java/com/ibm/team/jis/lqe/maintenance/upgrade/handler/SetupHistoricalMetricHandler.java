/*
 * Prepares historical-metric configuration during upgrade, except on link index providers, where
 * nothing is done beyond reporting progress. It records whether any history metric config already
 * existed and then creates the built-in metric artifacts. It registers the metric vocabulary only
 * when the constructor flag asks for it and no such config existed before.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.VocabStoreId;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfigKey;
import com.ibm.team.jis.lqe.history.HistoryJobUtils;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.vocab.VocabularyUtil;

import java.util.List;
import java.util.Properties;

public class SetupHistoricalMetricHandler implements IUpgradeHandler {

    /**
     * Set once at construction; when false the vocabulary step is always skipped.
     */
    private final boolean registerVocabularies;

    public SetupHistoricalMetricHandler(boolean registerVocabularies) {
        this.registerVocabularies = registerVocabularies;
    }

    @Override
    public int getTotalWorkUnits() {
        return 1;
    }

    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
        monitor.setTitle(Messages.getServerString("SetupHistoricalMetricUpgradeHandler.title")); //$NON-NLS-1$
        if (!provider.isLinkIndexProvider()) {
            try {
                IKeyValueStore<ConfigStoreId> configStore = provider.findStore(StoreIdFactory.Config);
                // Read before the built-in artifacts are created, so it reflects the store as it
                // was before this handler ran.
                boolean historyMetricsEnabled = isHistoryMetricsEnabled(configStore);
                HistoryJobUtils.createOOTBHistoricalMetricArtifacts(configStore);
                if (registerVocabularies && !historyMetricsEnabled) {
                    IKeyValueStore<VocabStoreId> vocabStore = provider.findStore(StoreIdFactory.Vocab);
                    VocabularyUtil.registerVocabulary(vocabStore, "http://jazz.net/ns/lqe/metric#", null, "/vocab/lqe-metric.xml", false); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } catch (Exception e) {
                throw new UpgradeException(
                        Messages.getServerString("SetupHistoricalMetric.error") //$NON-NLS-1$
                );
            }
        }

        // Reached on both paths, so the one work unit is reported even when the provider is
        // skipped.
        monitor.worked();
    }

    /**
     * True when at least one history metric config key exists. A storage error is treated as
     * false, which lets vocabulary registration go ahead.
     */
    private boolean isHistoryMetricsEnabled(IKeyValueStore<ConfigStoreId> lqeConfigStore) {
        try {
            List<KeyValuePair> kvps = lqeConfigStore.find(new HistoryMetricConfigKey("%").toString(), 0, 1);  //$NON-NLS-1$
            return !kvps.isEmpty();
        } catch (KeyValueStoreException e) {
            return false;
        }
    }
}
