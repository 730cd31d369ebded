/*
 * Connects the maintenance workflow to this application's indexer, graph store provider and
 * configuration store, all looked up in the servlet context on every call. maintenanceDone throws
 * unless the indexer has already shut down, so prepareForMaintenance must be called before it, and
 * isPrepared can be polled between them. The three synchronized methods share this object's lock,
 * so those steps never overlap. Status updates and the handled run-now request are written to the
 * configuration store.
 */
package com.ibm.team.jis.lqe.pgs.maintenance;

import com.ibm.team.integration.lqe.lib.dataset.IPgsGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.indexer.IIndexer;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceAdvisor;
import com.ibm.team.integration.lqe.lib.pgs.maintenance.MaintenanceMetric;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.wink.json4j.JSONException;

public class MaintenanceAdvisor implements IMaintenanceAdvisor {

    private final ServletContext sc;

    public MaintenanceAdvisor(final ServletContext sc) {
        this.sc = sc;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceAdvisor#prepareForMaintenance()
     */
    @Override
    public synchronized void prepareForMaintenance() {
        // Looked up on each call rather than cached, so a change to the context attribute is seen
        // at once.
        final IIndexer indexer = (IIndexer) this.sc.getAttribute("lqe.indexer.pgs");
        if (indexer == null) {
            throw new IllegalStateException("Indexer was not found in the servlet context");
        }
        indexer.shutdownGracefully();
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceAdvisor#isPrepared()
     */
    @Override
    public synchronized boolean isPrepared() {
        final IIndexer indexer  = (IIndexer) this.sc.getAttribute("lqe.indexer.pgs");
        if (indexer == null) {
            throw new IllegalStateException("Indexer was not found in the servlet context");
        }
        // True whenever the indexer is not terminating; unlike maintenanceDone, it does not check
        // isShutdown.
        return !indexer.isTerminating();
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceAdvisor#maintenanceDone(java.util.Set)
     */
    @Override
    public synchronized void maintenanceDone(final Set<Set<String>> created) throws IOException,
                                                 KeyNotFoundException, VersionMismatchException, JSONException
    {
        final IIndexer indexer =  (IIndexer) this.sc.getAttribute("lqe.indexer.pgs");
        if (indexer == null) {
            throw new IllegalStateException("Indexer was not found in the servlet context");
        }

        // Restarting is allowed only from a fully shut-down state; otherwise an
        // IllegalStateException is thrown and nothing is restarted or recorded.
        if (!indexer.isShutdown()) {
            throw new IllegalStateException("Indexer was not found in the servlet context");
        }

        // The indexer restarts before the created indexes are recorded, so if recording throws,
        // the indexer is already running again.
        indexer.start();

        final IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(this.sc, StoreIdFactory.Config);
        // Hands the set of index property sets that were created to MaintenanceUtils, which
        // applies them to the configuration store.
        MaintenanceUtils.markAsCreated(lqeStore, created);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceAdvisor#updateStatus(com.ibm.team.integration.lqe.lib.pgs.maintenance.MaintenanceMetric)
     */
    @Override
    public void updateStatus(final MaintenanceMetric metric) throws IOException {
        final IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(this.sc, StoreIdFactory.Config);
        // forceSet overwrites the state entry without a version check, using the compact form of
        // the metric encoded as UTF-8; this method is not synchronized, so it can run while a
        // maintenance step holds the lock.
        lqeStore.forceSet(MaintenanceMetric.STATE_KEY, metric.toString(false).getBytes("UTF-8")); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceAdvisor#isResonsibleForMaintenance()
     */
    @Override
    public boolean isResonsibleForMaintenance() {
        final IIndexer indexer = (IIndexer) this.sc.getAttribute("lqe.indexer.pgs");
        if (indexer == null) {
            // Without an indexer in the context this node never takes on maintenance; with one, it
            // does only while the indexer reports that it is indexing.
            return false;
        }
        return indexer.isIndexing();
    }


    /* (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceAdvisor#getProvider()
     */
    @Override
    public IPgsGraphStoreProvider getProvider() {
        // Returns null when the attribute is absent.
        return (IPgsGraphStoreProvider) this.sc.getAttribute("lqe.pgs.store.provider");
    }

    @Override
    public void runNowProcessed() throws IOException, KeyNotFoundException, VersionMismatchException, JSONException {
        final IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(this.sc, StoreIdFactory.Config);
        // Delegates to MaintenanceUtils the configuration store update for a run-now request that
        // has been handled.
        MaintenanceUtils.markRunNowProcessed(lqeStore);
    }
}
