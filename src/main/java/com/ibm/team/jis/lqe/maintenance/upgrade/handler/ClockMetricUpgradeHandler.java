/*
 * Deletes every metrics-store entry whose key starts with the storage key built for "timesynch",
 * as a single unit of work. It finds the matching pairs with a "%" wildcard suffix, force-deletes
 * each key in turn, and reports the unit only after every delete has succeeded. Any exception
 * along the way is rethrown as an UpgradeException with a localized error message.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;

/**
 * Delete all old timesynch metrics from the metrics store.
 */
public class ClockMetricUpgradeHandler implements IUpgradeHandler
{

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalWorkUnits()
    {
        // The whole purge counts as one unit, and doUpgrade calls monitor.worked() exactly once,
        // on success.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("ClockMetricUpgradeHandler.title")); //$NON-NLS-1$

        try
        {
            String key = StorageKeyFactory.createStorageKey("timesynch", null); //$NON-NLS-1$
            // find all key start with timesynch;
            IKeyValueStore<MetricsStoreId> metricsStore = provider.findStore(StoreIdFactory.Metrics);
            // The "%" turns the prefix key into a wildcard match, so an empty result list deletes
            // nothing and still reports the unit as done.
            List<KeyValuePair> pairs = metricsStore.find(key + "%", new Timestamp(System.currentTimeMillis())); //$NON-NLS-1$
            for (KeyValuePair kvp : pairs)
            {
                // Deletes are not undone if a later one throws, so a failure part-way leaves the
                // earlier keys already gone.
                metricsStore.forceDelete(kvp.key);
            }
            monitor.worked();
        }
        catch (Exception e)
        {
            // Failures in finding the store, searching or deleting all end up here.
            throw new UpgradeException(Messages.getServerString("ClockMetricUpgradeHandler.error")); //$NON-NLS-1$
        }
    }

}
