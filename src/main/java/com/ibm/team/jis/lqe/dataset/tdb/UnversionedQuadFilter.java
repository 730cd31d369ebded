/*
 * Filters quad tuples so that only unversioned graphs and graphs without a URI pass. It resolves
 * each tuple's slot-0 node id through the node table and asks the configurations cache whether the
 * URI is versioned. Each answer is memoized in a per-instance HashMap for the instance's lifetime,
 * so later changes to a graph's versioned status are not seen.
 */
package com.ibm.team.jis.lqe.dataset.tdb;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.tdb.nodetable.NodeTable;
import com.hp.hpl.jena.tdb.nodetable.NodeTupleTable;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;

public class UnversionedQuadFilter implements Filter<Tuple<NodeId>> {

    private final IConfigurationsProvider configHelper;
    private final NodeTable nodeTable;
    private final Map<String, Boolean> cache = new HashMap<>();

    public UnversionedQuadFilter(NodeTupleTable nodeTupleTable, IConfigurationsProvider configHelper) {
        this.configHelper = configHelper;
        this.nodeTable = nodeTupleTable.getNodeTable();
    }

    @Override
    public boolean accept(Tuple<NodeId> item) {
        NodeId graphNodeId = item.get(0);
        Node graphNode = this.nodeTable.getNodeForNodeId(graphNodeId);
        if (!graphNode.isURI()) {
            // Graphs without a URI are always accepted
            return true;
        }
        String graphUri = graphNode.getURI();
        // Repeated graph URIs skip the configurations lookup.
        if (cache.containsKey(graphUri)) {
            return cache.get(graphUri).booleanValue();
        }
        // The answer is the negation, so versioned graphs are cached as false and rejected.
        Boolean v = !configHelper.getCache().isVersionedResource(graphUri);
        cache.put(graphUri, v);
        return v.booleanValue();
    }

}
