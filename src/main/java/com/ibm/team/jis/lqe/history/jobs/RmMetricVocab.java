/*
 * Holds the requirements-management metric vocabulary. Count local names joined to NS give term
 * URIs and joined to SHAPES_NS give shape URIs. Jena Resources and the projectArea Property are
 * created once at class initialization. MetricConfigFactory uses the three Totals local names as
 * metric config ids and resource base names.
 */
package com.ibm.team.jis.lqe.history.jobs;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public class RmMetricVocab {

	public static final String NS = "http://jazz.net/ns/lqe/metrics/rm#";
	public static final String SHAPES_NS = "http://jazz.net/ns/lqe/metrics/shapes/rm/";
	
	public static final String REQ_NO_TC_COUNT_LOCALNAME = "ReqNoTcCount";
	public static final String REQ_NO_TER_COUNT_LOCALNAME = "ReqNoTerCount";
	public static final String REQ_OPEN_CR_COUNT_LOCALNAME = "ReqOpenCrCount";
	public static final String REQ_VAL_TC_COUNT_LOCALNAME = "ReqValTcCount";

	public static final String REQUIREMENT_TOTALS_LOCALNAME = "RequirementTotals";
	/**
	 * The word order of the value differs from the constant name: the id and its resource files
	 * use "RequirementTotalsWithTestPlan", e.g. RequirementTotalsWithTestPlan.sparql.
	 */
	public static final String REQUIREMENT_WITH_TEST_PLAN_TOTALS_LOCALNAME = "RequirementTotalsWithTestPlan";
	public static final String REQUIREMENT_WITH_COLLECTION_TOTALS_LOCALNAME = "RequirementWithCollectionTotals";
	
	public static final String REQ_NO_TC_COUNT_URI = NS + REQ_NO_TC_COUNT_LOCALNAME;
	public static final String REQ_NO_TER_COUNT_URI = NS + REQ_NO_TER_COUNT_LOCALNAME;
	public static final String REQ_OPEN_CR_COUNT_URI = NS + REQ_OPEN_CR_COUNT_LOCALNAME;
	public static final String REQ_VAL_TC_COUNT_URI = NS + REQ_VAL_TC_COUNT_LOCALNAME;
		
	public static final String REQ_NO_TC_COUNT_SHAPES_URI = SHAPES_NS + REQ_NO_TC_COUNT_LOCALNAME;
	public static final String REQ_NO_TER_COUNT_SHAPES_URI = SHAPES_NS + REQ_NO_TER_COUNT_LOCALNAME;
	public static final String REQ_OPEN_CR_COUNT_SHAPES_URI = SHAPES_NS + REQ_OPEN_CR_COUNT_LOCALNAME;
	public static final String REQ_VAL_TC_COUNT_SHAPES_URI = SHAPES_NS + REQ_VAL_TC_COUNT_LOCALNAME;

	/**
	 * Static Resources
	 */
	public static final Resource REQ_NO_TC_COUNT_RES = ResourceFactory.createResource(REQ_NO_TC_COUNT_URI);
	public static final Resource REQ_NO_TER_COUNT_RES = ResourceFactory.createResource(REQ_NO_TER_COUNT_URI);
	public static final Resource REQ_OPEN_CR_COUNT_RES = ResourceFactory.createResource(REQ_OPEN_CR_COUNT_URI);
	public static final Resource REQ_VAL_TC_COUNT_RES = ResourceFactory.createResource(REQ_VAL_TC_COUNT_URI);

	public static final String PROJECT_AREA_LOCALNAME = "projectArea";
	public static final String PROJECT_AREA_URI = NS + PROJECT_AREA_LOCALNAME;
	/**
	 * Built from NS and the local name, so its URI equals PROJECT_AREA_URI.
	 */
	public static final Property PROJECT_AREA_PROP = ResourceFactory.createProperty(NS, PROJECT_AREA_LOCALNAME);
	
	
}
