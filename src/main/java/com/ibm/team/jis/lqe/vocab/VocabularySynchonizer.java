/*
 * Runs on a fixed interval and keeps vocabularies in the graph stores up to date. Each run first
 * registers vocabularies in the vocab store. It then reads this node's record from the config
 * store to learn whether it does TDB indexing, PGS indexing or both. Vocabularies are then synced
 * to every matching target. createNewRunnable must come before run, because it supplies the task
 * controller that run passes to every VocabularyUtil call. Task aborts and interrupts end a run
 * quietly at trace level; other failures are logged as errors.
 */
package com.ibm.team.jis.lqe.vocab;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.IPgsGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetClosedException;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.VocabStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.nodeutils.heartbeat.NodeStatusProvider;
import com.ibm.team.integration.lqe.lib.nodeutils.lock.KVLock;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.Node;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.NodeKey;
import com.ibm.team.integration.lqe.lib.utils.ILock;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VocabularySynchonizer extends FixedIntervalService implements Runnable {

    private static final Log logger = LogFactory.getLog(VocabularySynchonizer.class);

    private final ServletContext sc;
    /**
     * Set by createNewRunnable and null until then; run refuses to start without it.
     */
    private ITaskController taskController;

    public VocabularySynchonizer(final ServletContext sc, final int repeatInterval, final TimeUnit repeatUnit) {
        super(VocabularySynchonizer.class.getSimpleName(), repeatInterval, repeatUnit);
        if (sc == null) {
            throw new IllegalArgumentException("sc can not be null"); //$NON-NLS-1$
        }
        this.sc = sc;
    }


    @Override
    protected Runnable createNewRunnable(ITaskController taskController) {
        // Returns this same instance, so the field holds whichever controller the service handed
        // over last.
        this.taskController = taskController;
        return this;
    }


    @Override
    public void run() {
        logger.trace("Starting sync check"); //$NON-NLS-1$

        if (taskController == null) {
            throw new IllegalStateException();
        }

        logger.trace("Registering initial vocabs if needed"); //$NON-NLS-1$

        boolean tdb, pgs;
        IKVStoreReader<VocabStoreId> vocabReader;
        IKVStoreReader<StateStoreId> lqeStateReader;
        String nodeId;

        // A registration failure of any kind ends this run before the indexing checks, so nothing
        // is synced from a partly registered store.
        try {
            final IKeyValueStore<VocabStoreId> vocabStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Vocab);
            VocabularyUtil.registerVocabularies(vocabStore, taskController);
        } catch (TaskAbortedException e) {
            logger.trace("Aborting sync check", e); //$NON-NLS-1$
            return;
        } catch (InterruptedException e) {
            logger.trace("Aborting sync check", e); //$NON-NLS-1$
            return;
        } catch (Throwable e) {
            logger.error(Messages.getServerString("VocabularySynchonizer.regy"), e); //$NON-NLS-1$
            return;
        }

        // Both sync steps need the readers, the node id and the node flags. A failure anywhere
        // here is therefore logged and stops the run.
        try {
            logger.trace("Checking lqe node indexing statuses"); //$NON-NLS-1$

            vocabReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Vocab);
            lqeStateReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.State);

            nodeId = (String) sc.getAttribute("lqe.node.id"); //$NON-NLS-1$

            final IKeyValueStore<ConfigStoreId> configStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
            // The config record is found under the key built by NodeKey from this node's id.
            final KeyValuePair kvp = configStore.get(new NodeKey(nodeId).toString());
            final INode node = new Node(kvp.value);

            // The two flags are independent, so one run may do the TDB sync, the PGS sync, both or
            // neither.
            tdb = node.isIndexing();
            pgs = node.isPgsIndexing();
        } catch (Throwable e) {
            logger.error(Messages.getServerString("VocabularySynchonizer.err"), e); //$NON-NLS-1$
            return;
        }

        if(tdb) {
            logger.trace("Starting tdb sync"); //$NON-NLS-1$
            try {
               @SuppressWarnings("unchecked")
                Map<String, IDatasetProvider> indexDatasetProviders = (Map<String, IDatasetProvider>) sc.getAttribute("lqe.indexDatasetProviders"); //$NON-NLS-1$

               // Only datasets whose includeVocabularies is true are synced. If the context
               // attribute is absent, the sync still runs, with an empty collection.
               Collection<IGraphStoreProvider> alwaysSyncDatasets = new ArrayList<>();
               if (indexDatasetProviders != null) {
                   for (IGraphStoreProvider dataset : indexDatasetProviders.values()) {
                       if (dataset.includeVocabularies()) {
                           alwaysSyncDatasets.add(dataset);
                       }
                   }
               }

               logger.trace(new StringBuilder("Syncing vocabularies to ").append(alwaysSyncDatasets.size()).append(" datasets").toString()); //$NON-NLS-1$ //$NON-NLS-2$

               // The node's own id is the sync key here; the PGS step below uses "PropertyGraph"
               // instead.
               VocabularyUtil.syncVocabularies(nodeId, vocabReader, lqeStateReader, alwaysSyncDatasets, taskController);
            } catch (DatasetClosedException e) {
                logger.trace("Dataset closed, try again later", e); //$NON-NLS-1$
            } catch (TaskAbortedException e) {
                logger.trace("Aborting tdb sync check", e); //$NON-NLS-1$
                return;
            } catch (InterruptedException e) {
                logger.trace("Aborting tdb sync check", e); //$NON-NLS-1$
                return;
            } catch (Throwable e) {
                logger.error(Messages.getServerString("VocabularySynchonizer.err"), e); //$NON-NLS-1$
            }
        }

        if (pgs){
            logger.trace("Starting pgs sync"); //$NON-NLS-1$
            try {
                final IPgsGraphStoreProvider provider = (IPgsGraphStoreProvider) sc.getAttribute("lqe.pgs.store.provider"); //$NON-NLS-1$

                final IKeyValueStore<CacheStoreId> cacheStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Cache);
                final NodeStatusProvider nodeStatusProvider = (NodeStatusProvider) sc.getAttribute("lqe.nodeStatusProvider"); //$NON-NLS-1$

                // The lock lives in the cache store under one fixed name and is checked for this
                // node id. Only a node holding it writes vocabularies to the property graph.
                final ILock lock = new KVLock(cacheStore, "lqePgsVocabLock", nodeId, nodeStatusProvider); //$NON-NLS-1$

                // With no provider registered, or without the lock, this step does nothing.
                if (provider != null && lock.hasLock()) {
                    logger.trace("lqe node has pgs lock, syncing vocabs to pgs"); //$NON-NLS-1$
                    final List<IGraphStoreProvider> graphs = new ArrayList<>(1);
                    graphs.add(provider);
                    // "PropertyGraph" is the same id that BackupUtil.getNodes leaves out of its
                    // node list.
                    VocabularyUtil.syncVocabularies("PropertyGraph", vocabReader, lqeStateReader, graphs, taskController); //$NON-NLS-1$
                }

            } catch (DatasetClosedException e) {
                logger.trace("Dataset closed, try again later", e); //$NON-NLS-1$
                return;
            } catch (TaskAbortedException e) {
                logger.trace("Aborting pgs sync check", e); //$NON-NLS-1$
                return;
            } catch (InterruptedException e) {
                logger.trace("Aborting pgs sync check", e); //$NON-NLS-1$
                return;
            } catch (Throwable e) {
                logger.error(Messages.getServerString("VocabularySynchonizer.err"), e); //$NON-NLS-1$
            }
        }

        logger.trace("Done sync check"); //$NON-NLS-1$
    }


}
