/*
 * A date filter item. It writes a parameter of kind DateRangeKind and chooses its initial value
 * from the filter's relative-date option.
 */
package com.ibm.team.integration.reporting.model.filters;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.icu.util.Calendar;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

import java.text.SimpleDateFormat;

public class DateRangeFilterItem extends ReportFilterItems._FilterItem
{
	public DateRangeFilterItem(JsonNode node) {
		super(node);
	}

	public boolean getVariableId()
	{
		return true;
	}
	/**
	 * If the option is missing, no value is added. If it matches filterExactdate (ignoring case),
	 * the superclass reads the values. Any other relative option gets today's date as "yyyy-MM-dd"
	 * instead.
	 */
	@Override
	public void addValues(JsonNode filterNode) {
		//did filter node specify an existing date relative option
		JsonNode relativeOp = filterNode.get(QueryBuilderConstants.filterRelativeDateOp);
		if (relativeOp == null) {
			return;
		}
		String relDateOp = relativeOp.textValue();
		if (relDateOp.equalsIgnoreCase(QueryBuilderConstants.filterExactdate))
			{
				super.addValues(filterNode);
			}
			else
			{
				//relative date, so just set value to be the default date
				Calendar today = Calendar.getInstance();
				// Setting the hour has no effect on the output, because the format has only year,
				// month and day.
				today.set(Calendar.HOUR_OF_DAY, 0);
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
				String todayYYYYMMDD = dateformat.format(today.getTime());
				addValue(todayYYYYMMDD);
			}
	}
	
	@Override
	public Resource writeParameterResource(ReportDefinitionBean report, int index)
	{
		Resource reportParam = super.writeParameterResource(report, index);
		reportParam.addProperty(SparqlReporting.parameterKind,SparqlReporting.DateRangeKind);
		return reportParam;
	}
}
