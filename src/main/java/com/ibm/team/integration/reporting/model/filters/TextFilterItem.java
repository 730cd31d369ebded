/*
 * Text-entry filter item: answers true from getVariableId and tags the base parameter resource
 * with the text parameter kind.
 */
package com.ibm.team.integration.reporting.model.filters;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

public class TextFilterItem extends ReportFilterItems._FilterItem {

	public TextFilterItem(JsonNode node) {
		super(node);
	}

	@Override
	public boolean getVariableId() {
		return true;
	}

	@Override
	public Resource writeParameterResource(ReportDefinitionBean report, final int index) {
		Resource reportParam = super.writeParameterResource(report, index);
		// Added on top of the base properties: variable name, template kind, title and required
		// flag.
		reportParam.addProperty(SparqlReporting.parameterKind, SparqlReporting.TextKind);
		return reportParam;
	}
}
