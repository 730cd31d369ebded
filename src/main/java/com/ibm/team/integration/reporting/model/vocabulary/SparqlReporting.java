package com.ibm.team.integration.reporting.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;

/**
 * RDF vocabulary of report definitions (prefix "sr"): the report, its query, its data items
 * (columns) and its parameters (filters) with their kinds.
 */
public class SparqlReporting {
	public static final String NS = "http://jazz.net/ns/reporting/sparqlreporting#";
	public static final String prefix = "sr";
	public static String getURI(){return NS;}

	// types
	public static final Resource ReportDefinition = new ResourceImpl(NS, "ReportDefinition");
	public static final Resource ReportDefinitionList = new ResourceImpl(NS, "ReportDefinitionList");
	public static final Resource ReportParameter = new ResourceImpl(NS, "ReportParameter");
	public static final Resource ReportQueryDataItem = new ResourceImpl(NS, "ReportQueryDataItem");

	// parameter kinds
	public static final Resource TextKind = new ResourceImpl(NS, "TextKind");
	public static final Resource BooleanKind = new ResourceImpl(NS, "BooleanKind");
	public static final Resource DateKind = new ResourceImpl(NS, "DateKind");
	public static final Resource DateRangeKind = new ResourceImpl(NS, "DateRangeKind");
	public static final Resource QueryKind = new ResourceImpl(NS, "QueryKind");
	public static final Resource MetamodelKind = new ResourceImpl(NS, "MetamodelKind");
	public static final Resource CurrentUserKind = new ResourceImpl(NS, "CurrentUserKind");
	public static final Resource stringTemplateKind = new ResourceImpl(NS, "stringTemplateKind");

	// report properties
	public static final Property reportQuery = new PropertyImpl(NS, "reportQuery");
	public static final Property reportQueryName = new PropertyImpl(NS, "reportQueryName");
	public static final Property reportParameter = new PropertyImpl(NS, "reportParameter");
	public static final Property reportDefaults = new PropertyImpl(NS, "reportDefaults");
	public static final Property dataItemPosition = new PropertyImpl(NS, "dataItemPosition");
	public static final Property reportQueryDisplayValueVariable = new PropertyImpl(NS, "reportQueryDisplayValueVariable");

	// parameter properties
	public static final Property parameterKind = new PropertyImpl(NS, "parameterKind");
	public static final Property parameterQuery = new PropertyImpl(NS, "parameterQuery");
	public static final Property parameterQueryDisplayNameVariable = new PropertyImpl(NS, "parameterQueryDisplayNameVariable");
	public static final Property parameterQuerySubjectVariable = new PropertyImpl(NS, "parameterQuerySubjectVariable");
	public static final Property reportQueryVariable = new PropertyImpl(NS, "reportQueryVariable");
	public static final Property reportQueryVariableKind = new PropertyImpl(NS, "reportQueryVariableKind");
	public static final Property dependsOnParameter = new PropertyImpl(NS, "dependsOnParameter");
	public static final Property dependsOnParameterQueryVariable = new PropertyImpl(NS, "dependsOnParameterQueryVariable");
	public static final Property multiSelect = new PropertyImpl(NS, "multiSelect");
	public static final Property required = new PropertyImpl(NS, "required");
	public static final Property noDefaults = new PropertyImpl(NS, "noDefaults");
}
