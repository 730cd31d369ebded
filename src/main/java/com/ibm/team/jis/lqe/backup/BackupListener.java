/*
 * Connects the backup process to the two indexers kept in the servlet context, lqe.indexer and
 * lqe.indexer.pgs. prepareForBackup asks every indexer present to shut down gracefully. isPrepared
 * reports readiness only when each present indexer has fully stopped. backupDone restarts the
 * stopped indexers that the node's config record has enabled. The lifecycle methods are
 * synchronized on the instance, so preparing, checking and restarting never overlap. The class
 * also reports compaction and in-progress indexing operations, and writes the backup state into
 * the config store.
 */
package com.ibm.team.jis.lqe.backup;

import com.ibm.team.integration.lqe.lib.backup.BackupActivity;
import com.ibm.team.integration.lqe.lib.backup.IBackupListener;
import com.ibm.team.integration.lqe.lib.indexer.IIndexer;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.Node;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.NodeKey;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.jis.lqe.compaction.CompactionWebUtil;
import com.ibm.team.jis.lqe.config.pojo.BackupState;
import com.ibm.team.jis.lqe.indexer.DataSources;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class BackupListener implements IBackupListener {

    private static final Log logger = LogFactory.getLog(BackupListener.class);
    private final ServletContext sc;

    public BackupListener(ServletContext sc) {
        this.sc = sc;
    }

    @Override
    public synchronized void prepareForBackup() {
        IIndexer indexer = (IIndexer) sc.getAttribute("lqe.indexer");
        IIndexer pgsIndexer = (IIndexer)sc.getAttribute("lqe.indexer.pgs");
        if (indexer == null && pgsIndexer == null) {
            throw new IllegalStateException("No indexer was not found in the servlet context.");
        }

        if (indexer != null) {
            indexer.shutdownGracefully();
        }
        
        if (pgsIndexer != null) {
            pgsIndexer.shutdownGracefully();
        }
    }

    @Override
    public synchronized boolean isPrepared() {
        IIndexer indexer = (IIndexer) sc.getAttribute("lqe.indexer");
        IIndexer pgsIndexer = (IIndexer) sc.getAttribute("lqe.indexer.pgs");
        // A missing indexer counts as ready. A present one is ready only when it is shut down and
        // no longer terminating. For example, with the main indexer stopped and no PGS indexer,
        // tdb and pgs are both true and the method returns true.
        boolean tdb = indexer == null;
        boolean pgs = pgsIndexer == null;
        if (tdb && pgs) {
            throw new IllegalStateException("No indexer was not found in the servlet context.");
        }

        if (!tdb) {
            tdb = !indexer.isTerminating() && indexer.isShutdown();
        }
        
        if(!pgs)
        {
            pgs = !pgsIndexer.isTerminating() && pgsIndexer.isShutdown();
        }

        if (tdb && pgs) {
            return true;
        }
        else
        {
            return false;   
        }
    }

    @Override
    public synchronized boolean isCompactionRunning(String nodeId) throws IOException {
        IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
        return CompactionWebUtil.isCompactionRunningOnNode(lqeConfigStore, nodeId, true);
    }

    @Override
    public synchronized void backupDone() {
        // These defaults, main indexer on and PGS off, apply when the node record cannot be read.
        // Any Throwable from the lookup or parsing is logged and swallowed, so the restart still
        // proceeds.
        boolean enableTdb = true;
        boolean enablePgs = false;
        String nodeId = (String) sc.getAttribute("lqe.node.id");
        IKeyValueStore<ConfigStoreId> configStore =
                SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
        try {
            KeyValuePair kvp = configStore.get(new NodeKey(nodeId).toString());
            INode node = new Node(kvp.value);
            enableTdb = node.isIndexing();
            enablePgs = node.isPgsIndexing();
        } catch (Throwable th) {
            logger.error(th);
        }

        // Start the indexers if they are not running
        boolean tdbMissing = false;
        boolean tdbRunning = false;
        IIndexer indexer = (IIndexer) sc.getAttribute("lqe.indexer");
        // A stopped indexer is restarted only if enabled for this node, and a running one is left
        // alone. A missing one counts as an error only when it is enabled.
        if (indexer != null) {
            if (indexer.isShutdown()) {
                if (enableTdb) {
                    indexer.start();
                }
            } else {
                tdbRunning = true;
            }
        } else {
            if (enableTdb) {
                tdbMissing = true;
            }
        }
        
        // Start the PGS indexer if they are not running
        boolean pgsMissing = false;
        boolean pgsRunning = false;
        indexer = (IIndexer) sc.getAttribute("lqe.indexer.pgs");
        if (indexer != null) {
            if (indexer.isShutdown()) {
                if (enablePgs) {
                    indexer.start();
                }
            } else {
                pgsRunning = true;
            }
        } else {
            if (enablePgs) {
                pgsMissing = true;
            }
        }

        // This check runs after both indexers have been handled, so the PGS indexer is still
        // restarted even when the main indexer is missing; a missing PGS indexer is only logged.
        if (tdbMissing)
        {
            throw new IllegalStateException("Indexer was not found in the servlet context");
        }

        if (tdbRunning)
        {
            logger.debug("Indexer was already running");
        }        
        
        if (pgsMissing)
        {
            logger.debug("PGS Indexer was not found");   
        }
        
        if(pgsRunning)
        {
            logger.debug("PGS Indexer was already running");  
        }
    }

    @Override
    public void statusChanged(
        BackupActivity activity, long startTime, String location, String nodeId) throws IOException {
        IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
        // Null and false are passed for the fourth and fifth fields. forceSet overwrites any
        // earlier state stored under BackupState.KEY.
        BackupState state = new BackupState(activity, startTime, location, null, false, nodeId);
        try {
            lqeStore.forceSet(BackupState.KEY, state.toBytes());
        } catch (JSONException e) {
            throw new IOException("An internal error occured while deserializing metadata.", e);
        }
    }  
    
    @Override
    public boolean isIndexingProcessRunning(String nodeId) throws IOException {
        IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc,
                StoreIdFactory.Config);
        IKVStoreReader<StateStoreId> lqeStateReader = SCUtil.lookupReaderByName(sc,
                StoreIdFactory.State);
        IKeyValueStore<StateErrorStoreId> lqeStateErrorStore = SCUtil.lookupStoreByName(sc,
            StoreIdFactory.StateError);
        // The DataSources are built for the node id held in the servlet context and read TRS
        // states from the config and state stores.
        DataSources datasources = new DataSources((String) sc
                .getAttribute("lqe.node.id"), lqeConfigReader , lqeStateReader, lqeStateErrorStore);
        Map<String, ? extends ITrsIndexingState> trsStateMap = datasources.getTrsStates();

        // Returns true at the first TRS that is not paused and whose latest operation is an
        // initial indexing, reindex or validation still in progress. States without any operation
        // are skipped, and an empty map yields false.
        for (ITrsIndexingState state : trsStateMap.values()) {
            if (state.isPaused()) {
                continue;
            }

            IOperationStatus latestOp = state.getLatestOperation();
            if (latestOp == null) {
                continue;
            }
            IOperation.OpType type = latestOp.getType();
            if (type == IOperation.OpType.INITIAL_INDEXING || type == IOperation.OpType.REINDEX ||
                type == IOperation.OpType.VALIDATION) {
                IOperationStatus.OpStatus status = latestOp.getStatus();
                if (status == IOperationStatus.OpStatus.IN_PROGRESS) {
                    return true;
                }
            }
        }

        return false;
    }    

}
