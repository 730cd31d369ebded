/*
 * Filters quad tuples from a Jena TDB quad table by their graph. It drops quads whose graph is a
 * versioned resource that the given global configuration does not select, and it records which
 * selected graphs were never met. The constructor loads the selections and copies their URIs into
 * notUsedResources. Each accept call strikes out the graph URI it sees. getMissingArtifacts is
 * meant to be called after the scan: it also strikes out URIs the dataset holds as graphs and
 * returns the selections left over.
 */
package com.ibm.team.jis.lqe.dataset.tdb;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.tdb.nodetable.NodeTable;
import com.hp.hpl.jena.tdb.store.DatasetGraphTDB;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IMissingArtifactsProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.ISelectedArtifacts;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;

public class GlobalConfigQuadFilterWithTracing implements Filter<Tuple<NodeId>>, IMissingArtifactsProvider {

    private final IConfigurationsProvider configHelper;

    private final ISelectedArtifacts selectedResources;

    private final Set<String> notUsedResources;

    private final NodeTable nodeTable;

    private final DatasetGraphTDB dsg;

    public GlobalConfigQuadFilterWithTracing(DatasetGraphTDB dsg, String globalConfigUri,
            IConfigurationsProvider configHelper) {
        this.configHelper = configHelper;
        this.selectedResources = configHelper.getCache().getSelectedResources(globalConfigUri, true);
        // A separate HashSet, so striking URIs out here and in getMissingArtifacts never changes
        // the selections map itself.
        this.notUsedResources = new HashSet<>(selectedResources.getSelects().keySet());
        this.dsg = dsg;
        this.nodeTable = dsg.getQuadTable().getNodeTupleTable().getNodeTable();
    }

    @Override
    public boolean accept(Tuple<NodeId> item) {
        // The filter treats slot 0 of each tuple as the graph and resolves it through the node
        // table to get its URI.
        NodeId graphNodeId = item.get(0);
        Node graphNode = this.nodeTable.getNodeForNodeId(graphNodeId);
        String graphUri = graphNode.getURI();
        if (graphUri == null) {
            return true;
        }
        // The URI is struck out before the accept or reject decision, so a selected graph counts
        // as seen even if only some of its quads pass.
        this.notUsedResources.remove(graphUri);
        // Selected graphs pass, and so do unselected unversioned graphs. A graph that is not
        // selected but is versioned is rejected, so its quads drop out of the results.
        if (!selectedResources.getSelects().containsKey(graphUri)
                && configHelper.getCache().isVersionedResource(graphUri)) {
            return false;
        }
        return true;
    }

    @Override
    public ISelectedArtifacts getMissingArtifacts() {
        // Remove out of scope artifacts in the dataset
        for (Iterator<String> i = this.notUsedResources.iterator(); i.hasNext();) {
            String uri = i.next();
            if (this.dsg.containsGraph(NodeFactory.createURI(uri))) {
                i.remove();
            }
        }
        // The result holds only selections that neither reached accept nor exist as a graph, so it
        // depends on the scan having finished first.
        return selectedResources.subset(this.notUsedResources);
    }

}
