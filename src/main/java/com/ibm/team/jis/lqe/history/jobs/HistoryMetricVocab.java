/*
 * Defines the HistoryStats metric term as a URI in the metric# namespace, a shape URI under
 * metrics/shapes/, and a Jena Resource created once from that URI at class initialization.
 */
package com.ibm.team.jis.lqe.history.jobs;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public class HistoryMetricVocab {

	public static final String HISTORY_STATS_LOCALNAME = "HistoryStats";
	public static final String HISTORY_STATS_URI = "http://jazz.net/ns/lqe/metric#" + HISTORY_STATS_LOCALNAME;
	public static final String HISTORY_STATS_SHAPE_URI = "http://jazz.net/ns/lqe/metrics/shapes/" + HISTORY_STATS_LOCALNAME;
	
	public static final Resource HISTORY_STATS_RES = ResourceFactory.createResource(HISTORY_STATS_URI);
	
}
