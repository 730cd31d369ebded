/*
 * Holds the change-management metric vocabulary as constants. Each local name is joined to NS to
 * form a term URI and to SHAPES_NS to form a shape URI. Jena Resource and Property objects are
 * built from those URIs once, when the class initializes. The three WorkItem local names get no
 * URI here; MetricConfigFactory uses them as metric config ids and as base names of the bundled
 * query and shape files.
 */
package com.ibm.team.jis.lqe.history.jobs;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public class CmMetricVocab {


	public static final String NS = "http://jazz.net/ns/lqe/metrics/cm#";
	public static final String SHAPES_NS = "http://jazz.net/ns/lqe/metrics/shapes/cm/";
	
	public static final String OPEN_COUNT_LOCALNAME = "CrOpenCount";
	public static final String CLOSED_COUNT_LOCALNAME = "CrClosedCount";
	public static final String CREATED_COUNT_LOCALNAME = "CrCreatedCount";
	public static final String BLOCKS_COUNT_LOCALNAME = "CrBlocksCount";
	public static final String WORKITEM_TOTALS_LOCALNAME = "WorkItemTotals";
	public static final String WORKITEM_CREATION_LOCALNAME = "WorkItemCreation";
	public static final String WORKITEM_CLOSURE_LOCALNAME = "WorkItemClosure";
	
	public static final String OPEN_COUNT_URI = NS + OPEN_COUNT_LOCALNAME;
	public static final String CLOSED_COUNT_URI = NS + CLOSED_COUNT_LOCALNAME;
	public static final String CREATED_COUNT_URI = NS + CREATED_COUNT_LOCALNAME;
	public static final String BLOCKS_COUNT_URI = NS + BLOCKS_COUNT_LOCALNAME;
	
	public static final String OPEN_COUNT_SHAPE_URI = SHAPES_NS + OPEN_COUNT_LOCALNAME;
	public static final String CLOSED_COUNT_SHAPE_URI = SHAPES_NS + CLOSED_COUNT_LOCALNAME;
	public static final String CREATED_COUNT_SHAPE_URI = SHAPES_NS + CREATED_COUNT_LOCALNAME;
	public static final String BLOCKS_COUNT_SHAPE_URI = SHAPES_NS + BLOCKS_COUNT_LOCALNAME;
	
	public static final Resource OPEN_COUNT_RES = ResourceFactory.createResource(OPEN_COUNT_URI);
	public static final Resource CLOSED_COUNT_RES = ResourceFactory.createResource(CLOSED_COUNT_URI);
	public static final Resource CREATED_COUNT_RES = ResourceFactory.createResource(CREATED_COUNT_URI);
	public static final Resource BLOCKS_COUNT_RES = ResourceFactory.createResource(BLOCKS_COUNT_URI);
	
	
	public static final String TYPE_LOCALNAME = "type";
	public static final String FILED_AGAINST_LOCALNAME = "filedAgainst";
	public static final String PLANNED_FOR_LOCALNAME = "plannedFor";
	/**
	 * Unlike the other local names, this one is a dotted link-type identifier appended to NS as
	 * is, so BLOCKS_URI ends in "cm#com.ibm.team.workitem.linktype.blocksworkitem.blocks".
	 */
	public static final String BLOCKS_LOCALNAME = "com.ibm.team.workitem.linktype.blocksworkitem.blocks";
	
	public static final String TYPE_URI = NS + TYPE_LOCALNAME;
	public static final String FILED_AGAINST_URI = NS + FILED_AGAINST_LOCALNAME;
	public static final String PLANNED_FOR_URI = NS + PLANNED_FOR_LOCALNAME;
	public static final String BLOCKS_URI = NS + BLOCKS_LOCALNAME;
	
	/**
	 * createProperty(NS, localName) yields a property whose URI is NS followed by the local name,
	 * so each *_PROP here has the same URI as the matching *_URI string above.
	 */
	public static final Property TYPE_PROP = ResourceFactory.createProperty(NS, TYPE_LOCALNAME);
	public static final Property FILED_AGAINST_PROP = ResourceFactory.createProperty(NS, FILED_AGAINST_LOCALNAME);
	public static final Property PLANNED_FOR_PROP = ResourceFactory.createProperty(NS, PLANNED_FOR_LOCALNAME);
	public static final Property BLOCKS_PROP = ResourceFactory.createProperty(NS, BLOCKS_LOCALNAME);

}
