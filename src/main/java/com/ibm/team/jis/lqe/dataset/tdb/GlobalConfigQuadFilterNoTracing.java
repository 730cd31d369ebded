/*
 * Rejects quads whose graph is a versioned resource that the given global configuration does not
 * select. The set of selected URIs is fetched once at construction and reused on every accept
 * call.
 */
package com.ibm.team.jis.lqe.dataset.tdb;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.tdb.nodetable.NodeTable;
import com.hp.hpl.jena.tdb.store.DatasetGraphTDB;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IMissingArtifactsProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.ISelectedArtifacts;

import java.util.Set;

import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;

/**
 * Filters any quad from versioned resource graphs if its graph does not exist
 * in the configuration.
 */
public class GlobalConfigQuadFilterNoTracing implements Filter<Tuple<NodeId>>, IMissingArtifactsProvider {
    
    private final IConfigurationsProvider configHelper;
    /**
     * Captured at construction, so later cache changes do not affect an existing filter.
     */
    private final Set<String> selectedResources;
    private final NodeTable nodeTable;

    public GlobalConfigQuadFilterNoTracing(DatasetGraphTDB dsg, String globalConfigUri, IConfigurationsProvider configHelper) {
        this.configHelper = configHelper;
        // The second argument to getSelectedResources is passed as false.
        selectedResources = configHelper.getCache().getSelectedResources(globalConfigUri, false).getSelectsUris();
        this.nodeTable = dsg.getQuadTable().getNodeTupleTable().getNodeTable();
    }

    @Override
    public boolean accept(Tuple<NodeId> item) {
        // Position 0 of the quad tuple holds the graph NodeId.
        NodeId graphNodeId = item.get(0);
        Node graphNode = nodeTable.getNodeForNodeId(graphNodeId);
        String graphUri = graphNode.getURI();
        if (graphUri == null) {
            // quads whose graph is not a URI are accepted
            return true;
        } else if (!selectedResources.contains(graphUri) && configHelper.getCache().isVersionedResource(graphUri)) {
            // Graphs that are selected, or that are not versioned, are kept.
            return false;
        }
        return true;
    }
    @Override
    public ISelectedArtifacts getMissingArtifacts() {
        // missing artifacts are not tracked by this filter
        return null;
    }

}
