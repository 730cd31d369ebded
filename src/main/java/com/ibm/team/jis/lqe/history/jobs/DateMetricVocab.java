/*
 * Defines the Date metric term as a URI under the metric# namespace, a shape URI under
 * metrics/shapes/, and a Jena Resource; DATE_LOCALNAME also serves as a metric config id.
 */
package com.ibm.team.jis.lqe.history.jobs;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public class DateMetricVocab {

	public static final String DATE_LOCALNAME = "Date";
	public static final String DATE_URI = "http://jazz.net/ns/lqe/metric#" + DATE_LOCALNAME;
	public static final String DATE_SHAPE_URI = "http://jazz.net/ns/lqe/metrics/shapes/" + DATE_LOCALNAME;
	
	public static final Resource DATE_RES = ResourceFactory.createResource(DATE_URI);

}
