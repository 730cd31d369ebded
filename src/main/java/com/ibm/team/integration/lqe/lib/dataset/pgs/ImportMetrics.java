/*
 * Gathers timing samples into static SummaryStatistics accumulators, one for each label constant,
 * and renders them as HTML text or as JSON. report, status and jsonStatus each map a label to its
 * accumulator through the same if-else chain, then do all their work while holding that
 * accumulator's lock. As a result, concurrent samples for one label never interleave with each
 * other or with a snapshot. Every figure passes through getSafeDouble, so an accumulator with no
 * samples shows zeros instead of NaN.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ImportMetrics {
	
	
	/**
	 * Each of the fifteen labels maps to exactly one accumulator in all three lookup chains; a new
	 * label needs a branch in each chain, or it resolves to null there.
	 */
	public static final String COMMITT = "ArtifactImportWorker.commit"; 
	public static final String CONSUME = "ArtifactImportWorker.consume";
	public static final String EDGE_COMMITTED = "EdgeCheatSheet.isCommitted";
	public static final String EDGE_COMMITT = "EdgeCheatSheet.committ";
	public static final String HAS_EDGE = "EdgeCreator.hasEdge";
	
	
	public static final String V_GETIDS = "FileVertexCheatSheet.getIds"; 
	public static final String GC_GET = "SelectionsProvider.getConfigs";
	
	/**
	 * These accumulators are public, and SummaryStatistics is not synchronized, so any direct
	 * access must lock the same instance that report locks.
	 */
	public static final SummaryStatistics committStats = new SummaryStatistics();
	public static final SummaryStatistics consumeStats = new SummaryStatistics();
	public static final SummaryStatistics edgeCheck = new SummaryStatistics();
	public static final SummaryStatistics edgeCommitt = new SummaryStatistics();
	public static final SummaryStatistics edgeExist = new SummaryStatistics();

	public static final SummaryStatistics vidGetIds = new SummaryStatistics();
	public static final SummaryStatistics gcConfigs = new SummaryStatistics();

	public static final String V_FIND = "EdgeCreator.findVertex";
	public static final String EDGE_ADD = "EdgeCreator:Vertex.addEdge";
	public static final String EDGE_CONFIG = "EdgeCreatorinSameConfig";
	public static final String EDGE_ART = "EdgeCreator:edgesPerArtifact";
	public static final String EDGES_DIR = "BindingsImportWorker:Edges";
	public static final String NODES_DIR = "BindingsImportWorker:Nodes";
	
	public static final String IDX_COMMITT = "IndexerImportWorker:import";
	public static final String IDX_FETCH = "TdbDatasetProvider:fetch";
	
	
	public static final SummaryStatistics findVertex = new SummaryStatistics();
	public static final SummaryStatistics addEdge = new SummaryStatistics();
	public static final SummaryStatistics inSameConfig = new SummaryStatistics();
	public static final SummaryStatistics edgeCount = new SummaryStatistics();
	public static final SummaryStatistics edgesDir = new SummaryStatistics();
	public static final SummaryStatistics nodesDir = new SummaryStatistics();
	
	public static final SummaryStatistics idxCommitt = new SummaryStatistics();
	public static final SummaryStatistics idxFetch = new SummaryStatistics();
	

	/**
	 * Adds one sample, with the long time widened to double. The label must be one of the
	 * constants: an unknown label leaves available null, and the synchronized statement then
	 * throws NullPointerException; a null label throws at the first equals call.
	 */
	public static void report(String label, long time) {
		SummaryStatistics available = null;
		if (label.equals(COMMITT)) {
			available = committStats;
		} else if (label.equals(CONSUME)) {
			available = consumeStats;
		} else if (label.equals(EDGE_COMMITTED)) {
			available = edgeCheck;
		} else if (label.equals(EDGE_COMMITT)) {
			available = edgeCommitt;
		} else if (label.equals(HAS_EDGE)) {
			available = edgeExist;
		}
		else if (label.equals(V_GETIDS)) {
			available = vidGetIds;
		}
		else if (label.equals(GC_GET)) {
			available = gcConfigs;
		}
		else if (label.equals(V_FIND)) {
			available = findVertex;
		}
		else if (label.equals(EDGE_ADD)) {
			available = addEdge;
		}
		else if (label.equals(EDGE_CONFIG)) {
			available = inSameConfig;
		}
		else if (label.equals(EDGE_ART)) {
			available = edgeCount;
		}
		else if (label.equals(EDGES_DIR)) {
			available = edgesDir;
		}
		else if (label.equals(NODES_DIR)) {
			available = nodesDir;
		}
		else if (label.equals(IDX_COMMITT)) {
			available = idxCommitt;
		}
		else if (label.equals(IDX_FETCH)) {
			available = idxFetch;
		}
		// Locking on the accumulator itself serializes report calls for the same label and keeps
		// status and jsonStatus from reading a half-applied update.
		synchronized(available) {
			available.addValue(time);
		}
	}
	
	/**
	 * Produces an HTML fragment with count, mean, min and max. For example, after samples 10 and
	 * 30 it reads "Call count: 2.0", "Avg: 20.0", "Min: 10.0" and "Max: 30.0"; the count prints as
	 * a double because the long from getN goes through getSafeDouble. It needs the same label
	 * precondition as report.
	 */
	public static final String status(String label) {
		SummaryStatistics available = null;
		if (label.equals(COMMITT)) {
			available = committStats;
		} else if (label.equals(CONSUME)) {
			available = consumeStats;
		} else if (label.equals(EDGE_COMMITTED)) {
			available = edgeCheck;
		} else if (label.equals(EDGE_COMMITT)) {
			available = edgeCommitt;
		} else if (label.equals(HAS_EDGE)) {
			available = edgeExist;
		}
		else if (label.equals(V_GETIDS)) {
			available = vidGetIds;
		}
		else if (label.equals(GC_GET)) {
			available = gcConfigs;
		}
		else if (label.equals(V_FIND)) {
			available = findVertex;
		}
		else if (label.equals(EDGE_ADD)) {
			available = addEdge;
		}
		else if (label.equals(EDGE_CONFIG)) {
			available = inSameConfig;
		}
		else if (label.equals(EDGE_ART)) {
			available = edgeCount;
		}
		else if (label.equals(EDGES_DIR)) {
			available = edgesDir;
		}
		else if (label.equals(NODES_DIR)) {
			available = nodesDir;
		}
		else if (label.equals(IDX_COMMITT)) {
			available = idxCommitt;
		}
		else if (label.equals(IDX_FETCH)) {
			available = idxFetch;
		}
		synchronized(available) {
			// All four reads happen under one lock, so the values come from a single consistent
			// state.
			StringBuilder sb = new StringBuilder("<b>").append(label).append("</b>");
			sb.append("<br/>");
			sb.append("Call count: ").append(getSafeDouble(available.getN()));
			sb.append("<br/>");
			sb.append("Avg: ").append(getSafeDouble(available.getMean()));
			sb.append("<br/>");
			sb.append("Min: ").append(getSafeDouble(available.getMin()));
			sb.append("<br/>");
			sb.append("Max: ").append(getSafeDouble(available.getMax()));
			return sb.toString();
		}
	}

	/**
	 * Gives the same snapshot as status, as a JSONObject with keys label, calls, mean, min and
	 * max; calls holds a double, such as 2.0, not an integer.
	 */
	public static final JSONObject jsonStatus(String label) throws JSONException {
		SummaryStatistics available = null;
		if (label.equals(COMMITT)) {
			available = committStats;
		} else if (label.equals(CONSUME)) {
			available = consumeStats;
		} else if (label.equals(EDGE_COMMITTED)) {
			available = edgeCheck;
		} else if (label.equals(EDGE_COMMITT)) {
			available = edgeCommitt;
		} else if (label.equals(HAS_EDGE)) {
			available = edgeExist;
		}
		else if (label.equals(V_GETIDS)) {
			available = vidGetIds;
		}
		else if (label.equals(GC_GET)) {
			available = gcConfigs;
		}
		else if (label.equals(V_FIND)) {
			available = findVertex;
		}
		else if (label.equals(EDGE_ADD)) {
			available = addEdge;
		}
		else if (label.equals(EDGE_CONFIG)) {
			available = inSameConfig;
		}
		else if (label.equals(EDGE_ART)) {
			available = edgeCount;
		}
		else if (label.equals(EDGES_DIR)) {
			available = edgesDir;
		}
		else if (label.equals(NODES_DIR)) {
			available = nodesDir;
		}
		else if (label.equals(IDX_COMMITT)) {
			available = idxCommitt;
		}
		else if (label.equals(IDX_FETCH)) {
			available = idxFetch;
		}
		synchronized(available) {
			JSONObject object = new JSONObject();
			object.put("label", label);
			object.put("calls", getSafeDouble(available.getN()));
			object.put("mean", getSafeDouble(available.getMean()));
			object.put("min", getSafeDouble(available.getMin()));
			object.put("max", getSafeDouble(available.getMax()));
			return object;
		}
	}
	
	/**
	 * Maps NaN, both infinities and negative values to 0.0. SummaryStatistics returns NaN for the
	 * mean, min and max while empty, so an unused label reports 0.0 for each; a negative sample
	 * would also show as 0.0.
	 */
	private static double getSafeDouble(double toSafe) {
		if (Double.isNaN(toSafe) || Double.isInfinite(toSafe) || toSafe < 0) return 0.0d;
		return toSafe;
	}
}
