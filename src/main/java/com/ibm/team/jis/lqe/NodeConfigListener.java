/*
 * Applies changes to a node's configuration entry in a key-value store to services kept as servlet
 * context attributes. Each add or update is parsed into a Node and compared with the last one
 * seen. The load and query load monitors get the new node when it differs. The TDB and PGS
 * indexers are started or stopped when their indexing flags change. A backup running on the node
 * holds back both indexer changes, and a running compaction also holds back the TDB one.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.indexer.IIndexer;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.Node;
import com.ibm.team.jis.lqe.compaction.CompactionWebUtil;
import com.ibm.team.jis.lqe.health.load.LoadMonitor;
import com.ibm.team.jis.lqe.health.load.QueryLoadMonitor;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.BackupUtil;

import java.io.IOException;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class NodeConfigListener implements IKVStoreChangeListener
{
    private static Log logger = LogFactory.getLog(NodeConfigListener.class);
    private final ServletContext sc;
    /**
     * Must not be null at construction, because updated reads its indexing flags on every event.
     */
    private INode previousConfig;

    @SuppressWarnings("hiding")
    public NodeConfigListener(INode initialConfig, ServletContext sc)
    {
        this.previousConfig = initialConfig;
        this.sc = sc;
    }

    @Override
    public void added(KeyValuePair added)
    {
        // An added entry is treated exactly like an update and compared against the last config
        // seen.
        updated(added);
    }

    @Override
    public void updated(KeyValuePair updated)
    {
        try
        {
            // If the stored value cannot be parsed, the JSONException is logged, the event is
            // ignored and previousConfig stays unchanged.
            Node updatedConfig = new Node(updated.value);
            LoadMonitor loadMonitor = (LoadMonitor) sc.getAttribute("lqe.loadMonitor");
            // Monitors receive the node only when it differs from the previous config by equals;
            // absent monitors are skipped.
            if (loadMonitor != null && !updatedConfig.equals(previousConfig))
                loadMonitor.updateNode(updatedConfig);
            
            QueryLoadMonitor queryLoadMonitor = (QueryLoadMonitor) sc.getAttribute("lqe.queryLoadMonitor");
            if (queryLoadMonitor != null && !updatedConfig.equals(previousConfig))
                queryLoadMonitor.updateNode(updatedConfig); 
            
            boolean backupRunning = false;
            boolean compactionRunning = false;
            @SuppressWarnings("hiding")
            IKeyValueStore<ConfigStoreId> configStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
            String nodeId = (String) sc.getAttribute("lqe.node.id"); 
            try
            {
                // An IOException during either check leaves its flag false, so indexer changes go
                // ahead as if nothing were running.
                backupRunning = BackupUtil.isBackupRunningOnNode(configStore, nodeId, true);
            } catch (IOException e)
            {
                logger.error(e);
            }
            try
            {
                compactionRunning = CompactionWebUtil.isCompactionRunningOnNode(configStore, nodeId, true);
            } catch (IOException e)
            {
                logger.error(e);
            }
            // The TDB indexer is changed only when neither a backup nor a compaction runs on this
            // node; the PGS indexer below waits on backup only.
            if (!backupRunning && !compactionRunning) {
            
                IIndexer indexer = (IIndexer) sc.getAttribute("lqe.indexer");
                if (indexer != null) {
                    boolean newState = updatedConfig.isIndexing();
                    boolean prevState = previousConfig.isIndexing();
                    if (newState != prevState) {
                        logger.debug("Change tdb indexer state to " + newState);
                        if (newState) {
                            startIndexer(indexer);
                        } else {
                            stopIndexer(indexer);
                        }
                    }
                }
            }
            if (!backupRunning) {
                IIndexer indexer = (IIndexer) sc.getAttribute("lqe.indexer.pgs");
                if (indexer != null) {
                    boolean newState = updatedConfig.isPgsIndexing();
                    boolean prevState = previousConfig.isPgsIndexing();
                    if (newState != prevState) {
                        logger.debug("Change pgs indexer state to " + newState);
                        if (newState) {
                            startIndexer(indexer);
                        } else {
                            stopIndexer(indexer);
                        }
                    }
                }
            }
            // previousConfig moves forward even when a running backup or compaction skipped an
            // indexer change. A skipped flag change is then seen only if a later event flips the
            // flag again.
            previousConfig = updatedConfig;
        }
        catch (JSONException e)
        {
            logger.error(Messages.getServerString("QueryConfigListener.json"), e); //$NON-NLS-1$ 
        }
    }

    @Override
    public void removed(@SuppressWarnings("hiding") String keyRemoved)
    {
        // nothing to do
    }

    /**
     * Waits for any earlier run to finish shutting down before starting, so a start right after a
     * stop does not overlap it.
     */
    private static void startIndexer(IIndexer indexer) {
        waitForShutdown(indexer);
        indexer.start();
    }
    
    private static void stopIndexer(IIndexer indexer) {
        // Asks for a graceful stop, then blocks until the indexer reports it is fully shut down.
        indexer.shutdownGracefully();
        waitForShutdown(indexer);
    }
    
    private static void waitForShutdown(IIndexer indexer) {
        // Polls once a second until the indexer is shut down and no longer terminating, blocking
        // the thread that delivered the change. An interrupt ends the wait early.
        while (indexer.isTerminating() || !indexer.isShutdown()) {
            logger.debug("waiting for indexer to be shutdown");
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }        
    }
}
