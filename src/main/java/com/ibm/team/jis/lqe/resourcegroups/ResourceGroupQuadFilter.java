/*
 * Decides, for each quad of TDB node ids, whether the querying principal may see it. accept
 * rejects malformed tuples, hides three internal predicates from non-internal users when asked,
 * then finds the subject's resource group. If the subject has no group, it uses the graph's group,
 * defaulting to the default index group. That group is tested against the permitted ids. Each
 * decision is cached by node id in authCache, and the counters and id sets are kept in a
 * QuadFilterMetrics object that the factory reads through getMetrics. The cache and metrics are
 * plain collections changed on every call, with no synchronization.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.tdb.nodetable.NodeTable;
import com.hp.hpl.jena.tdb.nodetable.NodeTupleTable;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QuadFilterMetrics;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.indexer.common.IndexerConstants;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGConstants;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;

/**
 * The Filter that is used to selectively run or skip passed in query quads
 */
public class ResourceGroupQuadFilter implements Filter<Tuple<NodeId>> {
	private static final Log log = LogFactory.getLog(ResourceGroupQuadFilter.class);

	private final String USER_ID;
	private final boolean IS_INTERNAL_USER;
	private final NodeTable nodeTable;
	/**
	 * One cache serves subject and graph node ids, so a node decided once as a subject reuses that
	 * decision when it later appears as a graph, and vice versa.
	 */
	private final Map<NodeId, Boolean> authCache = new HashMap<NodeId, Boolean>();
	private final NodeId trsProviderPropertyId;
	private final NodeId eTagNodeId;
	private final NodeId graphStateNodeId;
	
	private final QuadFilterMetrics metrics = new QuadFilterMetrics();
	/**
	 * Maps node ids of subjects or graphs to resource group ids, and is read for both positions.
	 */
	private final Map<NodeId, String> nodeRGs;
	private final boolean filterHiddenProperties;
	
	public ResourceGroupQuadFilter(Principal principal,
			Map<String, IResourceGroup> permittedGroups,
			NodeTupleTable nodeTupleTable, Map<NodeId, String> nodeRGs,
			boolean filterHiddenProperties) {
		if (principal == null)
			throw new IllegalArgumentException("principal must not be null");
		if (permittedGroups == null)
			throw new IllegalArgumentException("permittedGroups must not be null");
		if (nodeTupleTable == null)
			throw new IllegalArgumentException("nodeTupleTable must not be null");
		if (metrics == null)
			throw new IllegalArgumentException("metrics must not be null");
		if (nodeRGs == null)
			throw new IllegalArgumentException("graphRGs must not be null");
		this.USER_ID = principal.getName();
		// The internal user passes every group check and never has properties hidden.
		this.IS_INTERNAL_USER = IndexerConstants.INTERNAL_USER.getName().equals(USER_ID);
		this.nodeTable = nodeTupleTable.getNodeTable();
		this.nodeRGs = nodeRGs;

		// The predicate ids are resolved once here so that isHidden compares ids without decoding
		// nodes for each quad.
		trsProviderPropertyId = nodeTable.getNodeIdForNode(NodeFactory.createURI("http://jazz.net/ns/trs#TrackedResourceSetProvider"));
		eTagNodeId = nodeTable.getNodeIdForNode(NodeFactory.createURI(DatasetConstants.TRS_ETAG_PROPERTY.toString()));
		graphStateNodeId = nodeTable.getNodeIdForNode(NodeFactory.createURI("http://jazz.net/ns/lqe#graphStateId"));
		metrics.rgFilterEnabled = true;
		// isPermitted checks against this metrics set, so the metrics object also holds the
		// permission data used for every decision.
		metrics.permittedRGIds.addAll(permittedGroups.keySet());
		this.filterHiddenProperties = filterHiddenProperties;
	}

	@Override
	public boolean accept(Tuple<NodeId> item) {
		if (!isValidItem(item)) {
			return false;
		}
		// Only well-formed four-element tuples are counted in the total.
		metrics.quadsTotal++;
		if (isHidden(item)) {
			metrics.quadsHidden++;
			return false;
		}
        // Check the subject's resource group first, then fall back to the graph's group
        Boolean accepted = null;
        // The tuples are graph, subject, predicate, object, so index 1 is the subject and index 0
        // is the graph.
        NodeId sNodeId = item.get(1);
        // A cached or computed subject decision is final. For example, a subject in an unpermitted
        // group is rejected even when its graph's group is permitted, and the graph is consulted
        // only when the subject has no group.
        accepted = authCache.get(sNodeId);
        if (accepted == null) {
            String subjectRG = nodeRGs.get(sNodeId);
            if (subjectRG != null) {
            	accepted = isPermitted(subjectRG, sNodeId);
            }
        }
        if (accepted == null) {
            NodeId gNodeId = item.get(0);
            accepted = authCache.get(gNodeId);
            if (accepted == null) {
            	String graphRG = nodeRGs.get(gNodeId);
            	// A graph with no group entry is checked as part of the default index group.
            	if (graphRG == null)
            		graphRG = RGConstants.DEFAULT_INDEX_GROUP_ID;
                accepted = isPermitted(graphRG, gNodeId);
            }
        }
        if (accepted)
        	metrics.quadsAccepted++;
        else
        	metrics.quadsRejected++;
        return accepted;
	}
	
	private Boolean isPermitted(String rg, NodeId nodeId) {
    	metrics.attemptedRGIds.add(rg);
    	// For a non-internal user with permitted ids {A}, group A is accepted and group B is
    	// rejected. Either id is also recorded in the attempted set.
    	Boolean accepted = IS_INTERNAL_USER || metrics.permittedRGIds.contains(rg);
        if (accepted)
        	metrics.utilizedRGIds.add(rg);
        else
        	metrics.rejectedRGIds.add(rg);
		// The node is decoded back to its URI only when debug logging is on, which avoids a
		// node-table lookup per decision otherwise.
		if (log.isDebugEnabled()) {
			String message = MessageFormat.format("{0} user={1} group={2} graph={3}",
					accepted ? "Accepted" : "Rejected",
					USER_ID,
					rg,
					nodeTable.getNodeForNodeId(nodeId).getURI()
			);
			log.debug(message);
		}

        authCache.put(nodeId, accepted);
        return accepted;
	}

	private boolean isValidItem(Tuple<NodeId> item) {
		// Nulls and tuples of any other size are rejected before counting, so they never show up
		// in the metrics.
		if (item != null && item.size() == 4) {
			return true;
		} 
		return false;
	}

	private boolean isHidden(Tuple<NodeId> item) {
		if(filterHiddenProperties){
			if(!IS_INTERNAL_USER && item.get(2).equals(trsProviderPropertyId)) {
				metrics.quadsHidden++;
				return true;
			}
			if(!IS_INTERNAL_USER && item.get(2).equals(eTagNodeId)) {
				metrics.quadsHidden++;
				return true;
			}
			if(!IS_INTERNAL_USER && item.get(2).equals(graphStateNodeId)) {
				metrics.quadsHidden++;
				return true;
			}
		}
		return false;
	}

	public QuadFilterMetrics getMetrics() {
		return metrics;
	}

}
