/*
 * Declares the report definition vocabulary as constants, each NS plus the local name shown. A
 * report links to its query, parameters, visualizations and drill downs through the report
 * properties. Parameter resources carry their kind and their query variable bindings through the
 * parameter properties. Terms are matched by full URI, so the exact spelling and case of each
 * local name matter.
 */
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
	/**
	 * Base of every term here; changing it changes the URI of every type, kind and property in
	 * this class.
	 */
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
	/**
	 * Kinds are the values of parameterKind and are told apart by full URI, so a stored kind must
	 * equal one of these exactly.
	 */
	public static final Resource BooleanKind = new ResourceImpl(NS, "BooleanKind");
	public static final Resource DateKind = new ResourceImpl(NS, "DateKind");
	public static final Resource DateRangeKind = new ResourceImpl(NS, "DateRangeKind");
	public static final Resource QueryKind = new ResourceImpl(NS, "QueryKind");
	public static final Resource MetamodelKind = new ResourceImpl(NS, "MetamodelKind");
	public static final Resource CurrentUserKind = new ResourceImpl(NS, "CurrentUserKind");
	/**
	 * Unlike the other kinds, its local name starts in lowercase, so its URI is NS +
	 * "stringTemplateKind".
	 */
	public static final Resource stringTemplateKind = new ResourceImpl(NS, "stringTemplateKind");

	// report properties
	public static final Property reportQuery = new PropertyImpl(NS, "reportQuery");
	public static final Property reportQueryName = new PropertyImpl(NS, "reportQueryName");
	public static final Property reportParameter = new PropertyImpl(NS, "reportParameter");
	public static final Property reportDefaults = new PropertyImpl(NS, "reportDefaults");
	/**
	 * Position of a data item among the report's columns.
	 */
	public static final Property dataItemPosition = new PropertyImpl(NS, "dataItemPosition");
	public static final Property reportQueryDisplayValueVariable = new PropertyImpl(NS, "reportQueryDisplayValueVariable");

	// parameter properties
	public static final Property parameterKind = new PropertyImpl(NS, "parameterKind");
	/**
	 * Parameters whose values come from a query use parameterQuery together with the display name
	 * and subject variable properties that follow.
	 */
	public static final Property parameterQuery = new PropertyImpl(NS, "parameterQuery");
	public static final Property parameterQueryDisplayNameVariable = new PropertyImpl(NS, "parameterQueryDisplayNameVariable");
	public static final Property parameterQuerySubjectVariable = new PropertyImpl(NS, "parameterQuerySubjectVariable");
	public static final Property reportQueryVariable = new PropertyImpl(NS, "reportQueryVariable");
	public static final Property reportQueryVariableKind = new PropertyImpl(NS, "reportQueryVariableKind");
	/**
	 * A parameter's dependency on another parameter, and the variable of its query bound from that
	 * other parameter.
	 */
	public static final Property dependsOnParameter = new PropertyImpl(NS, "dependsOnParameter");
	public static final Property dependsOnParameterQueryVariable = new PropertyImpl(NS, "dependsOnParameterQueryVariable");
	public static final Property multiSelect = new PropertyImpl(NS, "multiSelect");
	public static final Property required = new PropertyImpl(NS, "required");
	public static final Property noDefaults = new PropertyImpl(NS, "noDefaults");
	// visualizations: the report's sr:reportVisualization resources, typed by kind (such as
	// sr:BarChart-Visualization), with their measures (sr:measure) and per data value settings
	// (sr:dataItemValue)
	public static final String VISUALIZATION_SUFFIX = "-Visualization";
	/**
	 * VISUALIZATION_SUFFIX is a plain String, not a term: a visualization type URI is formed as NS
	 * + kind + suffix, so NS + "BarChart" + "-Visualization" gives sr:BarChart-Visualization.
	 */
	public static final Property reportVisualization = new PropertyImpl(NS, "reportVisualization");
	public static final Property defaultVisualization = new PropertyImpl(NS, "defaultVisualization");
	public static final Property barChartSubType = new PropertyImpl(NS, "barChartSubType");
	public static final Property categoryVariable = new PropertyImpl(NS, "categoryVariable");
	public static final Property categoryDataItemColor = new PropertyImpl(NS, "categoryDataItemColor");
	public static final Property seriesVariable = new PropertyImpl(NS, "seriesVariable");
	public static final Property customGroupTitle = new PropertyImpl(NS, "customGroupTitle");
	public static final Property customCountTitle = new PropertyImpl(NS, "customCountTitle");
	public static final Property customChartTitle = new PropertyImpl(NS, "customChartTitle");
	public static final Property showValues = new PropertyImpl(NS, "showValues");
	public static final Property showTotals = new PropertyImpl(NS, "showTotals");
	public static final Property chartMeasureMode = new PropertyImpl(NS, "chartMeasureMode");
	public static final Property dateScale = new PropertyImpl(NS, "dateScale");
	public static final Property isNoValueZero = new PropertyImpl(NS, "isNoValueZero");
	public static final Property orientHorizontal = new PropertyImpl(NS, "orientHorizontal");
	public static final Property includeAverage = new PropertyImpl(NS, "includeAverage");
	public static final Property measureSortOrder = new PropertyImpl(NS, "measureSortOrder");
	public static final Property aggregateFunction = new PropertyImpl(NS, "aggregateFunction");
	public static final Property measure = new PropertyImpl(NS, "measure");
	public static final Property dataItemValue = new PropertyImpl(NS, "dataItemValue");
	/**
	 * These fields have generic names; their URIs are NS + "value" and NS + "color", and they are
	 * reached as SparqlReporting.value and SparqlReporting.color.
	 */
	public static final Property value = new PropertyImpl(NS, "value");
	public static final Property color = new PropertyImpl(NS, "color");
	public static final Property graphScaleCalculation = new PropertyImpl(NS, "graphScaleCalculation");
	public static final Property seriesType = new PropertyImpl(NS, "seriesType");
	public static final Property seriesSortOrder = new PropertyImpl(NS, "seriesSortOrder");
	public static final Property seriesYAxis = new PropertyImpl(NS, "seriesYAxis");
	// drill down: the report's sr:drillDown resources, each for one visualization
	// (sr:visualizationId), with a default sub-report and sr:drillDownDataItem entries
	public static final Property drillDown = new PropertyImpl(NS, "drillDown");
	/**
	 * The terms from here to the end of the drill down group hang off each sr:drillDown resource,
	 * which names its visualization through visualizationId.
	 */
	public static final Property visualizationId = new PropertyImpl(NS, "visualizationId");
	public static final Property fixedDrillDown = new PropertyImpl(NS, "fixedDrillDown");
	public static final Property subreport = new PropertyImpl(NS, "subreport");
	public static final Property drillDownDataItem = new PropertyImpl(NS, "drillDownDataItem");
	public static final Property displayVariable = new PropertyImpl(NS, "displayVariable");
	public static final Property valueConstraint = new PropertyImpl(NS, "valueConstraint");
	// report version, for upgrades of stored reports
	public static final Property reportVersion = new PropertyImpl(NS, "reportVersion");
	/**
	 * locale is a separate term, NS + "locale", declared next to the version term.
	 */
	public static final Property locale = new PropertyImpl(NS, "locale");
}
