/*
 * Jena TDB tuple filter used when access control is off. The constructor resolves the node ids of
 * three bookkeeping predicates once from the dataset's node table and decides whether hiding
 * applies; accept then passes every four-element tuple, rejecting only those whose predicate is
 * one of those ids while hiding is on. The internal user always sees the hidden predicates.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.tdb.nodetable.NodeTable;
import com.hp.hpl.jena.tdb.nodetable.NodeTupleTable;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.indexer.common.IndexerConstants;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;

import java.security.Principal;
import java.util.Map;

import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;

/**
 * The quad filter used while access control is switched off (query setting
 * lqe.quadFilter.ignoreAccessControl): every quad passes whatever its resource group, except that
 * the internal bookkeeping properties stay hidden from ordinary users when asked to.
 */
public class NoAccessControlQuadFilter implements Filter<Tuple<NodeId>> {

    /**
     * True only when hiding was requested and the principal is not the internal user.
     */
    private final boolean hide;
    private final NodeId trsProviderPropertyId;
    private final NodeId eTagNodeId;
    private final NodeId graphStateNodeId;

    public NoAccessControlQuadFilter(Principal principal, Map<String, IResourceGroup> permittedGroups,
            NodeTupleTable nodeTupleTable, boolean filterHiddenProperties) {
        if (principal == null)
            throw new IllegalArgumentException("principal must not be null"); //$NON-NLS-1$
        if (nodeTupleTable == null)
            throw new IllegalArgumentException("nodeTupleTable must not be null"); //$NON-NLS-1$
        // The internal user is recognised by name only.
        boolean internalUser = IndexerConstants.INTERNAL_USER.getName().equals(principal.getName());
        this.hide = filterHiddenProperties && !internalUser;
        NodeTable nodeTable = nodeTupleTable.getNodeTable();
        // The ids are looked up once here so accept compares NodeIds without touching the node
        // table per tuple.
        trsProviderPropertyId = nodeTable.getNodeIdForNode(NodeFactory.createURI("http://jazz.net/ns/trs#TrackedResourceSetProvider")); //$NON-NLS-1$
        eTagNodeId = nodeTable.getNodeIdForNode(NodeFactory.createURI(DatasetConstants.TRS_ETAG_PROPERTY.toString()));
        graphStateNodeId = nodeTable.getNodeIdForNode(NodeFactory.createURI("http://jazz.net/ns/lqe#graphStateId")); //$NON-NLS-1$
    }

    @Override
    public boolean accept(Tuple<NodeId> item) {
        // Only quads are considered; a null or non-four-element tuple is always rejected, even
        // with hiding off.
        if (item == null || item.size() != 4) {
            return false;
        }
        if (hide) {
            // Element 2 of the tuple is treated as the predicate position.
            NodeId p = item.get(2);
            if (p.equals(trsProviderPropertyId) || p.equals(eTagNodeId) || p.equals(graphStateNodeId)) {
                return false;
            }
        }
        return true;
    }
}
