package com.ibm.team.integration.lqe.lib.dataset.configurations;

import com.hp.hpl.jena.tdb.store.NodeId;

/**
 * Internal cache of configuration data.
 */
public interface IDatasetConfigurationsCache extends IConfigurationsCache {

    /**
     * Returns whether or not the specified NodeId is a versioned resource.
     * @param graphNode
     *          The graph node to check
     * @return
     *          <code>true</code> if this named graph node is of type VersionResource
     */
    boolean isVersionedResource(NodeId graphNode);
}
