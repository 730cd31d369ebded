/*
 * Filters quad tuples of TDB node ids so that only graphs belonging to one global configuration
 * pass. accept reads the graph node id from the first element and looks up its global
 * configuration URI in a caller-supplied map. Graphs mapped to a different URI are rejected, while
 * graphs absent from the map are accepted. The node table serves only to print graph URIs in debug
 * messages.
 */
package com.ibm.team.jis.lqe.history;

import com.hp.hpl.jena.tdb.nodetable.NodeTable;
import com.hp.hpl.jena.tdb.nodetable.NodeTupleTable;
import com.hp.hpl.jena.tdb.store.NodeId;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;

public class HistoryMetricGCQuadFilter implements Filter<Tuple<NodeId>>{
	
	private static final Log log = LogFactory.getLog(HistoryMetricGCQuadFilter.class);
	
	private final String globalConfigUri;
	/**
	 * The map is supplied by the caller and is only read here.
	 */
	private final Map<NodeId, String> nodeGCs;
	private final NodeTable nodeTable;

	public HistoryMetricGCQuadFilter(String globalConfigUri, Map<NodeId, String> nodeGCs,
			NodeTupleTable nodeTupleTable) {
		this.globalConfigUri = globalConfigUri;
		this.nodeGCs = nodeGCs;
		this.nodeTable = nodeTupleTable.getNodeTable();
	}


	/* (non-Javadoc)
	 * @see org.apache.jena.atlas.iterator.Filter#accept(java.lang.Object)
	 */
	@Override
	public boolean accept(Tuple<NodeId> item) {
		if (!isValidItem(item)) {
			return false;
		}
		// the graph node is the first element of a quad tuple
		final NodeId gNodeId = item.get(0);
		final String graphGC = nodeGCs.get(gNodeId);
		// Example: with the map {g1→gcA} and a filter for gcB, g1 is rejected, g2 (unmapped) is
		// accepted, and a filter for gcA accepts g1.
		if (graphGC != null && !globalConfigUri.equals(graphGC)) {
			// The isDebugEnabled check avoids the node table lookup when debug logging is off.
			if (log.isDebugEnabled()) {
				final String message = MessageFormat
						.format("Rejected graph {0} for global config {1}", nodeTable.getNodeForNodeId(gNodeId).getURI(), globalConfigUri);
				log.debug(message);
			}
			return false;
		} else {
			if (log.isDebugEnabled()) {
				final String message = MessageFormat
						.format("Accepted graph {0} for global config {1}", nodeTable.getNodeForNodeId(gNodeId).getURI(),
								globalConfigUri);
				log.debug(message);
			}
			return true;
		}
		
	}


	private boolean isValidItem(Tuple<NodeId> item) {
		if (item == null) {
			return false;
		}
		// Only four-element tuples count as quads; null and three-element triples are rejected.
		if (item.size() != 4) {
			return false;
		}
		return true;
	}

	
	
}
