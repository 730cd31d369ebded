/*
 * The base class for filter items whose choices come from a metamodel query.
 * writeParameterResource marks the parameter as multi-select with MetamodelKind and stores the
 * query URL and two variable names. Subclasses change the parameter by overriding the three
 * protected getters.
 */
package com.ibm.team.integration.reporting.model.filters;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

public class MetamodelQueryFilterItem extends ReportFilterItems._FilterItem
{

	private String opType;

	public MetamodelQueryFilterItem(JsonNode node, String opType) {
		super(node);
		this.opType = opType;
	}

	/**
	 * getMetamodelQueryUrl is evaluated here, so an override that returns null reaches
	 * addProperty.
	 */
	@Override
	public Resource writeParameterResource(ReportDefinitionBean report, int index)
	{
		Resource reportParam = super.writeParameterResource(report,index);
		reportParam.addLiteral(SparqlReporting.multiSelect, true);
		reportParam
				.addProperty(SparqlReporting.parameterKind,SparqlReporting.MetamodelKind)
				.addProperty(SparqlReporting.parameterQuery, getMetamodelQueryUrl())
				.addProperty(SparqlReporting.parameterQueryDisplayNameVariable, getQueryDisplayNameVariable())
				.addProperty(SparqlReporting.parameterQuerySubjectVariable, getQuerySubjectVariable());
		return reportParam;
	}
	
	protected String getQueryDisplayNameVariable()
	{
		return "@";
	}

	protected String getQuerySubjectVariable()
	{
		return "@id";
	}

	/**
	 * Produces "<app URL>metamodelInfoFetch?opType=possibleValues&endpoint=((endpointUrl))" for
	 * opType "possibleValues". opType is added without encoding, and the app URL must end in a
	 * slash for the path to join correctly.
	 */
	protected String getMetamodelQueryUrl() 
	{
		StringBuilder url = new StringBuilder(AppConfiguration.getInstance().getAppURL());
			
		url.append("metamodelInfoFetch?opType=")
				.append(opType)
				.append("&endpoint=((endpointUrl))");
		return url.toString();

	}
}
