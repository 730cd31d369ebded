/*
 * Reacts to add and update events for the query config entry. It parses the JSON value into a
 * QueryConfig and pushes it to targets fetched from servlet context attributes at event time. It
 * remembers the last config it applied, starting with the constructor's, and compares TTLs against
 * it to decide whether to clear the per-user access check cache. updated is synchronized, so the
 * comparison and the replacement of the remembered config happen as one step for concurrent
 * events. Removing the entry leaves the last config in force everywhere.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.ITdbDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.jis.lqe.acp.AcpCacheManager;
import com.ibm.team.jis.lqe.config.pojo.QueryConfig;
import com.ibm.team.jis.lqe.health.load.LoadMonitor;
import com.ibm.team.jis.lqe.health.load.QueryLoadMonitor;
import com.ibm.team.jis.lqe.health.load.QueryLoadNotifier;
import com.ibm.team.jis.lqe.health.load.RogueQueryMonitor;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * Listens for changes to the query config entry and hands the new config to everything that
 * holds one: the TDB dataset providers, the load, query load and rogue query monitors and the
 * query load notifier. When the time-to-live of the access check cache changed, the users'
 * caches are dropped so new ones use it.
 */
public class QueryConfigListener implements IKVStoreChangeListener {

    private static final Log logger = LogFactory.getLog(QueryConfigListener.class);

    /**
     * Replaced only after every target has received a new config. It stays unchanged when an
     * event's value is not valid JSON, and it may be null, which forces the next update to clear
     * the cache.
     */
    private IQueryConfig previousConfig;

    private final ServletContext sc;

    public QueryConfigListener(IQueryConfig initialConfig, ServletContext sc) {
        this.previousConfig = initialConfig;
        this.sc = sc;
    }

    @Override
    public void added(KeyValuePair added) {
        // An added entry is handled exactly like an update, including the TTL comparison against
        // the config given at construction.
        updated(added);
    }

    @Override
    public synchronized void updated(KeyValuePair updated) {
        QueryConfig updatedConfig;
        try {
            // A value that is not valid JSON is logged and dropped, and every target keeps its
            // previous config.
            updatedConfig = new QueryConfig(updated.value);
        } catch (JSONException e) {
            logger.error(Messages.getServerString("QueryConfigListener.json"), e); //$NON-NLS-1$
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, IDatasetProvider> datasetProviders = (Map<String, IDatasetProvider>) sc.getAttribute("lqe.indexDatasetProviders"); //$NON-NLS-1$
        if (datasetProviders != null) {
            for (IDatasetProvider provider : datasetProviders.values()) {
                // Only TDB-backed providers accept a query config; other provider kinds are passed
                // over.
                if (provider instanceof ITdbDatasetProvider) {
                    ((ITdbDatasetProvider) provider).updateQueryConfig(updatedConfig);
                }
            }
        }
        LoadMonitor loadMonitor = (LoadMonitor) sc.getAttribute("lqe.loadMonitor"); //$NON-NLS-1$
        if (loadMonitor != null) {
            loadMonitor.updateQueryConfig(updatedConfig);
        }
        QueryLoadMonitor queryLoadMonitor = (QueryLoadMonitor) sc.getAttribute("lqe.queryLoadMonitor"); //$NON-NLS-1$
        if (queryLoadMonitor != null) {
            queryLoadMonitor.updateQueryConfig(updatedConfig);
        }
        QueryLoadNotifier queryLoadNotifier = (QueryLoadNotifier) sc.getAttribute("lqe.queryLoadNotifier"); //$NON-NLS-1$
        if (queryLoadNotifier != null) {
            queryLoadNotifier.updateQueryConfig(updatedConfig);
        }
        RogueQueryMonitor rogueMonitor = (RogueQueryMonitor) sc.getAttribute("lqe.rogueMonitor"); //$NON-NLS-1$
        if (rogueMonitor != null) {
            rogueMonitor.updateQueryConfig(updatedConfig);
        }

        // The cache is cleared when there is no previous config, or when the normal or the error
        // TTL differs. Both TTL values of the new config are dereferenced here, so they must not
        // be null.
        if (previousConfig == null
                || !updatedConfig.get(IQueryConfig.LQE_ACP_L2_CACHE_TTL).equals(previousConfig.get(IQueryConfig.LQE_ACP_L2_CACHE_TTL))
                || !updatedConfig.get(IQueryConfig.LQE_ACP_L2_CACHE_ERROR_TTL).equals(previousConfig.get(IQueryConfig.LQE_ACP_L2_CACHE_ERROR_TTL))) {
            AcpCacheManager.clearUserAcpCacheCache();
        }
        // Set last, so the next event compares against the config the targets now hold.
        previousConfig = updatedConfig;
    }

    @Override
    public void removed(String keyRemoved) {
        // removal is not handled
    }
}
