/*
 * Keeps an in-memory record of which TDB node ids belong to versioned resources, so lookups by
 * NodeId need no SPARQL query. open() creates the dataset and rebuilds the record from the
 * provider's versioned-resource URIs inside a TDB read transaction. resourceRemoved and
 * resourceUpdated keep it in step afterwards, and isVersionedResource reads it. Two collections,
 * an id set and a URI-to-id map, are shared under one read-write lock. close() waits for any open
 * transaction before closing the dataset.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.tdb.nodetable.NodeTable;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.hp.hpl.jena.tdb.sys.TDBInternal;
import com.ibm.team.integration.lqe.lib.dataset.configurations.ConfigCache;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IDatasetConfigurationsCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TdbConfigCache extends ConfigCache implements IDatasetConfigurationsCache {

    static {
        // Make sure the TDB system is initialized before it is used.
        TdbInitializer.init();
    }

    private static final Log logger = LogFactory.getLog(TdbConfigCache.class);

    /**
     * Null while closed: open() assigns it, close() clears it, and verifyOpen() tests it.
     */
    private Dataset ds;
    private final String tdbLocation;
    /**
     * Guards both caches together, so readers never see the id set and the URI map out of step.
     */
    private final ReentrantReadWriteLock resourcesLock = new ReentrantReadWriteLock();

    /**
     * Answers isVersionedResource by NodeId, so a membership test needs no dataset access.
     */
    private final Set<NodeId> versionedResourceIdsCache;
    /**
     * Lets a removal that arrives only as a URL find the NodeId to drop from the id set.
     */
    private final Map<String,NodeId> versionedResourceUriToIdCache;

    public TdbConfigCache(IConfigurationsProvider configDataProvider, String tdbLocation, int selCacheExpiration) {
        super(configDataProvider, "TDB Configurations Cache", selCacheExpiration);

        if (tdbLocation == null)
            throw new IllegalArgumentException("tdbLocation can not be null");

        this.tdbLocation = tdbLocation;
        this.versionedResourceIdsCache = new HashSet<NodeId>();
        this.versionedResourceUriToIdCache = new HashMap<String, NodeId>();
    }

    @Override
    public void open() {
        super.open();

        if (this.tdbLocation != null) {
            this.ds = TDBFactory.createDataset(tdbLocation);
        }

        // Throws IllegalStateException if the dataset could not be assigned, before any cache work
        // starts.
        verifyOpen();

        // Cache all versioned resource NodeIds
        resourcesLock.writeLock().lock();
        try {
            // Both caches are emptied first, so reopening does not keep ids from an earlier load.
            versionedResourceIdsCache.clear();
            versionedResourceUriToIdCache.clear();

            final Set<String> versionedResources = configDataProvider.getVersionedResources();

            // The node table is only read inside a TDB transaction, and end() in the finally
            // releases it even if a lookup throws.
            ds.begin(ReadWrite.READ);
            try {
                NodeTable nodeTable = TDBInternal.getDatasetGraphTDB(ds).getQuadTable().getNodeTupleTable().getNodeTable();

                for (String vr : versionedResources) {
                    // Each URI becomes a URI node and is looked up in the quad table's node table;
                    // the same id goes into both caches.
                    NodeId id = nodeTable.getNodeIdForNode(NodeFactory.createURI(vr));
                    versionedResourceIdsCache.add(id);
                    versionedResourceUriToIdCache.put(vr, id);
                }
            } finally {
                ds.end();
            }
        } finally {
            resourcesLock.writeLock().unlock();
        }
    }

    @Override
    public void close() {
        if (ds != null) {
            // Polls every 500 ms until no transaction is active; an interruption is ignored and
            // polling goes on.
            while (ds.isInTransaction()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    /* NOTHING */
                }
            }
            try {
                ds.close();
            } finally {
                // Cleared in the finally, so verifyOpen reports closed even if close() throws.
                ds = null;
            }
        }
        super.close();
    }

    @Override
    public boolean isVersionedResource(NodeId resourceNodeId) {
        resourcesLock.readLock().lock();
        try {
            return versionedResourceIdsCache.contains(resourceNodeId);
        } finally {
            resourcesLock.readLock().unlock();
        }
    }

    @Override
    public void resourceRemoved(String resourceUrl) {
        boolean cacheUpdateNeeded = false;

        // A cheap read-locked check first, so removals of unversioned URLs never take the write
        // lock.
        resourcesLock.readLock().lock();
        try {
            cacheUpdateNeeded = versionedResourceUriToIdCache.containsKey(resourceUrl);
        } finally {
            resourcesLock.readLock().unlock();
        }

        if (cacheUpdateNeeded) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Removing resource %s from resource caches.", resourceUrl));
            }

            resourcesLock.writeLock().lock();
            try {
                // The returned id is checked because another thread may have removed the entry
                // between the two locks.
                NodeId resourceNodeId = versionedResourceUriToIdCache.remove(resourceUrl);
                if (resourceNodeId != null) {
                    versionedResourceIdsCache.remove(resourceNodeId);
                }
            } finally {
                resourcesLock.writeLock().unlock();
            }
        }

        // The superclass is notified whether or not the local caches changed.
        super.resourceRemoved(resourceUrl);
    }

    @Override
    public void resourceUpdated(String resourceUrl, boolean isVersioned, Object nodeId) {
        // Only NodeId values can update the local caches; any other object goes straight to the
        // superclass.
        if (nodeId != null && nodeId instanceof NodeId) {
            NodeId resourceNodeId = (NodeId) nodeId;

            boolean cacheUpdateNeeded = false;

            resourcesLock.readLock().lock();
            try {
                // XOR is true only when the cache disagrees with isVersioned. For example,
                // versioned and not cached gives true, so it is added; unversioned and cached
                // gives true, so it is removed; both states matching gives false, so nothing
                // changes.
                cacheUpdateNeeded = isVersioned ^ versionedResourceIdsCache.contains(resourceNodeId);
            } finally {
                resourcesLock.readLock().unlock();
            }

            if (cacheUpdateNeeded) {
                resourcesLock.writeLock().lock();
                try {
                    // Runs under the write lock, so both collections change together for
                    // concurrent readers.
                    if (isVersioned) {
                        versionedResourceIdsCache.add(resourceNodeId);
                        versionedResourceUriToIdCache.put(resourceUrl, resourceNodeId);
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format(
                                    "Add/update versioned resource %s to versionedResourceIdsCache and versionedResourceUriToIdCache.", resourceUrl));
                        }
                    } else {
                        versionedResourceIdsCache.remove(resourceNodeId);
                        versionedResourceUriToIdCache.remove(resourceUrl);
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format(
                                    "Remove unversioned resource %s from versionedResourceIdsCache and versionedResourceUriToIdCache.", resourceUrl));
                        }
                    }
                } finally {
                    resourcesLock.writeLock().unlock();
                }
            }
        }
        super.resourceUpdated(resourceUrl, isVersioned, nodeId);
    }

    /**
     * Open means the dataset reference is set.
     */
    protected void verifyOpen() {
        if (ds == null) {
            throw new IllegalStateException("CachingTdbConfigHelper is closed.");
        }
    }

}
