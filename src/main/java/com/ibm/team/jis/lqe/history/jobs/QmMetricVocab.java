/*
 * Holds the quality-management metric vocabulary. Count local names become term URIs under NS and
 * shape URIs under SHAPES_NS, and Jena Resources and Properties are created from them once at
 * class initialization. The five Totals local names get no URI here; MetricConfigFactory uses them
 * as metric config ids and as base names of their bundled query files.
 */
package com.ibm.team.jis.lqe.history.jobs;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public class QmMetricVocab {


	public static final String NS = "http://jazz.net/ns/lqe/metrics/qm#";
	public static final String SHAPES_NS = "http://jazz.net/ns/lqe/metrics/shapes/qm/";
	
	public static final String TC_IN_TP_COUNT_LOCALNAME = "TcInTpCount";
	public static final String TC_IN_TP_STATE_COUNT_LOCALNAME = "TcInTpStateCount";
	public static final String TC_NO_TP_COUNT_LOCALNAME = "TcNoTpCount";
	public static final String TC_STATE_COUNT_LOCALNAME = "TcStateCount";
	public static final String TR_CREATED_COUNT_LOCALNAME = "TrCreatedCount";

	/**
	 * These values must match the resource file base names, because MetricConfigFactory loads, for
	 * example, TestCaseTotals.sparql for the id "TestCaseTotals".
	 */
	public static final String TESTCASE_TOTALS_LOCALNAME = "TestCaseTotals";
	public static final String TESTCASE_PROJECT_TOTALS_LOCALNAME = "TestCaseProjectTotals";
	public static final String TESTCASEEXECUTIONRECORD_TOTALS_LOCALNAME = "TestCaseExecutionRecordTotals";
	public static final String TESTCASERESULT_TOTALS_LOCALNAME = "TestCaseResultTotals";
	public static final String TESTCASERESULT_ITERATION_TOTALS_LOCALNAME = "TestCaseResultIterationTotals";
	
	public static final String TC_IN_TP_COUNT_URI = NS + TC_IN_TP_COUNT_LOCALNAME;
	public static final String TC_IN_TP_STATE_COUNT_URI = NS + TC_IN_TP_STATE_COUNT_LOCALNAME;
	public static final String TC_NO_TP_COUNT_URI = NS + TC_NO_TP_COUNT_LOCALNAME;
	public static final String TC_STATE_COUNT_URI = NS + TC_STATE_COUNT_LOCALNAME;
	public static final String TR_CREATED_COUNT_URI = NS + TR_CREATED_COUNT_LOCALNAME;
	
	public static final String TC_IN_TP_COUNT_SHAPES_URI = SHAPES_NS + TC_IN_TP_COUNT_LOCALNAME;
	public static final String TC_IN_TP_STATE_COUNT_SHAPES_URI = SHAPES_NS + TC_IN_TP_STATE_COUNT_LOCALNAME;
	public static final String TC_NO_TP_COUNT_SHAPES_URI = SHAPES_NS + TC_NO_TP_COUNT_LOCALNAME;
	public static final String TC_STATE_COUNT_SHAPES_URI = SHAPES_NS + TC_STATE_COUNT_LOCALNAME;
	public static final String TR_CREATED_COUNT_SHAPES_URI = SHAPES_NS + TR_CREATED_COUNT_LOCALNAME;

	/**
	 * Static Resources
	 */
	public static final Resource TC_IN_TP_COUNT_RES = ResourceFactory.createResource(TC_IN_TP_COUNT_URI);
	public static final Resource TC_IN_TP_STATE_COUNT_RES = ResourceFactory.createResource(TC_IN_TP_STATE_COUNT_URI);
	public static final Resource TC_NO_TP_COUNT_RES = ResourceFactory.createResource(TC_NO_TP_COUNT_URI);
	public static final Resource TC_STATE_COUNT_RES = ResourceFactory.createResource(TC_STATE_COUNT_URI);
	public static final Resource TR_CREATED_COUNT_RES = ResourceFactory.createResource(TR_CREATED_COUNT_URI);
	
	
	/**
	 * A property URI equals NS plus its local name, so CATEGORY_PROP and CATEGORY_URI name the
	 * same term.
	 */
	public static final String CATEGORY_LOCALNAME = "category";
	public static final String CATEGORY_URI = NS + CATEGORY_LOCALNAME;
	public static final Property CATEGORY_PROP = ResourceFactory.createProperty(NS, CATEGORY_LOCALNAME);
	public static final String STATUS_LOCALNAME = "status";
	public static final Property STATUS_PROP = ResourceFactory.createProperty(NS, STATUS_LOCALNAME);
	public static final String STATUS_URI = NS + STATUS_LOCALNAME;
	

	
	
	
}
