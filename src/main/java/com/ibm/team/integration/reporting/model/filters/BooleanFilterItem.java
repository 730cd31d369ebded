/*
 * A filter item with the boolean parameter kind. It reports true from getVariableId and marks the
 * parameter resource from the superclass with SparqlReporting.BooleanKind.
 */
package com.ibm.team.integration.reporting.model.filters;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

public class BooleanFilterItem extends ReportFilterItems._FilterItem {

	public BooleanFilterItem(JsonNode node) {
		super(node);
	}

	@Override
	public boolean getVariableId()
	{
		return true;
	}
	
	@Override
	public Resource writeParameterResource(ReportDefinitionBean report, int index)
	{
		Resource reportParam = super.writeParameterResource(report, index);
		reportParam.addProperty(SparqlReporting.parameterKind, SparqlReporting.BooleanKind);
		
		return reportParam;
	}
	
}
