package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.TRSProvider;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * A one time upgrade that replaces default data source labels with the titles of the corresponding TRS providers and
 * marks them as default labels.
 */
public class DataSourceRename70Handler implements IUpgradeHandler
{
    private static final Log log = LogFactory.getLog(DataSourceRename70Handler.class);
    private final Set<String> defaultLabels;
    /**
     * Discovery of TRS providers is tried at most this many times.
     */
    private final int discoveryAttempts = 3;

    public DataSourceRename70Handler()
    {
        // The set holds the 27 labels added below. A label counts as a default only on an exact,
        // case-sensitive match.
        defaultLabels = new HashSet<>(27);
        defaultLabels.add("Rational Jazz Team Server");
        defaultLabels.add("TRS 2.0 for DM Process Resources");
        defaultLabels.add("TRS 2.0 for DM Resources");
        defaultLabels.add("DOORS Next Generation TRS");
        defaultLabels.add("TRS 2.0 for DNG Process Resources");
        defaultLabels.add("TRS 2.0 for DNG Resources");
        defaultLabels.add("TRS 2.0 for GC Process Resources");
        defaultLabels.add("TRS 2.0 for GC Resources");
        defaultLabels.add("TRS 2.0 for Link Validity Resources");
        defaultLabels.add("TRS 2.0 for QM Process Resources");
        defaultLabels.add("TRS 1.0 for QM Resources");
        defaultLabels.add("TRS 2.0 for QM Resources");
        defaultLabels.add("TRS 1.0 for RTC Resources");
        defaultLabels.add("TRS 2.0 for RTC Process Resources");
        defaultLabels.add("TRS 2.0 for RTC Resources");
        defaultLabels.add("TRS 2.0 for RTC SCM Link Resources");
        defaultLabels.add("TRS 2.0 for RTC SCM Resources");
        defaultLabels.add("RQM Resources (TRS 2.0)");
        defaultLabels.add("RQM Process Resources (TRS 2.0)");
        defaultLabels.add("RTC Tracking and Planning Resources (TRS 1.0)");
        defaultLabels.add("RTC Tracking and Planning Resources (TRS 2.0)");
        defaultLabels.add("RTC Process Resources (TRS 2.0)");
        defaultLabels.add("RTC SCM Change Sets (TRS 2.0)");
        defaultLabels.add("RTC SCM Change Set Link Resources (TRS 2.0)");
        defaultLabels.add("DNG Resources (TRS 1.0)");
        defaultLabels.add("DNG Resources (TRS 2.0)");
        defaultLabels.add("DNG Process Resources (TRS 2.0)");
    }

    @Override
    public int getTotalWorkUnits()
    {
        return 1;
    }

    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("DataSourceRename70Handler.title")); //$NON-NLS-1$
        monitor.setMessage(Messages.getServerString("DataSourceRename70Handler.message")); //$NON-NLS-1$
        // Obtain a discovery helper and a reference to the config key value store.
        IDiscoveryHelper dh = provider.getDiscoveryHelper();
        IKeyValueStore<ConfigStoreId> configStore = provider.findStore(StoreIdFactory.Config);
        // Create a map containing all connected TRS providers. Its key will be the api root URL of each TRS.
        Map<String, TRSProvider> trsProviders = getTrsProviders(dh);
        // Obtain all TRS data source management entries. Its key will be the API root of the corresponding TRS.
        List<KeyValuePair> kvps = null;
        try
        {
            // Using "%" as the TRS URL makes the key a pattern that matches every TRS config
            // entry.
            kvps = configStore.find(new TrsConfigKey("%").toString(), new Timestamp(System.currentTimeMillis())); //$NON-NLS-1$
        }
        catch (KeyValueStoreException e)
        {
            throw new UpgradeException(Messages.getServerString("DataSourceRename70Handler.KVStoreError"), e); //$NON-NLS-1$
        }
        // Process all TRS data source management entries that are using default title
        for (KeyValuePair kvp : kvps)
        {
            // Obtain the TRS' api root URL
            String url = TrsConfigKey.fromKey(kvp.key).getTrsUrl();
            // A JSON error on any entry aborts the whole upgrade. Entries already saved stay
            // saved.
            try
            {
                // Unmarshal TRS data source management object
                TrsConfig trsConfig = new TrsConfig(kvp.value);
                // May be null if the TRS was not discovered
                TRSProvider trsProvider = trsProviders.get(url);
                
                // If a defaulted label is being used
                if (defaultLabels.contains(trsConfig.getLabel()))
                {
                    // Change its label to the title of the corresponding TRS
                    if (trsProvider != null)
                    {
                        // The label takes the provider's title and the title takes its original
                        // title, so both reflect the discovered TRS.
                        trsConfig.setLabel(trsProvider.getTitle());
                        trsConfig.setHasDefaultLabel(true);
                        // Also set its title
                        trsConfig.setTitle(trsProvider.getOriginalTitle());
                    }
                    else
                    {
                        // Without a discovered provider the default label text is kept, but it is
                        // still flagged as a default label. Entries with custom labels are never
                        // rewritten.
                        trsConfig.setHasDefaultLabel(true);
                    }
                    try
                    {
                        // Save the corresponding TRS data source management changes.
                        configStore.forceSet(kvp.key, trsConfig.toStorageBytes());
                    }
                    catch (KeyValueStoreException e)
                    {
                        throw new UpgradeException(Messages.getServerString("DataSourceRename70Handler.saveError"), e); //$NON-NLS-1$
                    }
                }
            }
            catch (JSONException e)
            {
                throw new UpgradeException(Messages.getServerString("DataSourceRename70Handler.jsonError"), e); //$NON-NLS-1$
            }
        }
        
        monitor.worked();
    }

    /**
     * Never returns null. It returns an empty map when no discovery helper is injected or when
     * every attempt fails. Only IOException is retried, immediately and with no delay, and any
     * other exception propagates.
     */
    private Map<String, TRSProvider> getTrsProviders(IDiscoveryHelper dh)
    {
        Exception lastException = null;
        // Check if a discovery helper is actually injected
        if (dh != null)
        {
            // Retry a few times, since a TRS may be temporarily unreachable
            for (int i = 0; i < discoveryAttempts; i++)
            {
                try
                {
                    // Obtain a map of all connected TRSs
                    return dh.getTrackedResourceSetProviders();
                }
                catch (IOException e)
                {
                    lastException = e;
                }
            }
            // Give feedback to the server administrator without failing the upgrade
            log.warn(Messages.getServerString("DataSourceRename70Handler.discoveryError"), lastException); //$NON-NLS-1$
        }
        // With an empty map, every default label is only flagged, not renamed.
        return new HashMap<>();
    }
}
