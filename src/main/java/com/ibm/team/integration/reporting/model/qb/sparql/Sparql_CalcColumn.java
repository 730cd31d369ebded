/*
 * Writes a SELECT DISTINCT sub-query for a calculated column: the select columns, a WHERE body
 * built from the group resources that the calculation references, the global filter when it is not
 * inline, and an optional GROUP BY. The calculation's expressions are attached to each calculation
 * resource as a temporary expression only while the WHERE body is generated, then removed.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.qb.QB_CalcColumn;
import com.ibm.team.integration.reporting.model.qb.QB_Column;
import com.ibm.team.integration.reporting.model.qb.QB_CompoundAND;
import com.ibm.team.integration.reporting.model.qb.QB_Filter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_GroupLogical;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;

import java.util.List;

public class Sparql_CalcColumn extends QB_CalcColumn
{
	public Sparql_CalcColumn(QB_GlobalData globalData)
	{
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent)
	{
		QB_CompoundAND calcColumnExpressions = null;
		List<QB_Resource> calculationResources = getCalculationResources();
		// The AND compound is built only when there are both calculation resources and
		// expressions; otherwise no temporary expression is set.
		if (calculationResources != null && calculationResources.size() > 0 && getExpressions().size() > 0)
		{
			calcColumnExpressions = createAbstractionInstance(QB_CompoundAND.class);
			calcColumnExpressions.initialize(true);
			calcColumnExpressions.addAll(getExpressions());
		}
		appendNewline(query, indent);
		query.append("SELECT DISTINCT");

		++indent;
		List<QB_Column> columns = getSelectColumns();
		for (int i = 0; i < columns.size(); ++i)
		{
			QB_Column column = columns.get(i);
			appendNewline(query, indent);
			column.generateQuery(query, indent);
		}
		--indent;
		appendNewline(query, indent);
		query.append("WHERE {");

		++indent;

		if (calcColumnExpressions != null)
		{
			for (QB_Resource resource : calculationResources)
			{
				// Must happen before generateGroupResources so that the resources include the
				// calculation's expressions in the patterns they write.
				resource.setTemporaryExpression(calcColumnExpressions);
			}
		}

		QB_GroupLogical rootPathGroup = getGlobalData(QB_GroupLogical.class);
		rootPathGroup.generateGroupResources(query, indent, getCalculationReferencedResources());

		QB_Filter qbFilter = getGlobalData(QB_Filter.class);
		// Inline filters are written by the attribute patterns themselves, so only a non-inline
		// filter is written here, after all patterns.
		if (qbFilter != null && !qbFilter.inline())
		{
			appendNewline(query, indent);
			qbFilter.generateQuery(query, indent);
		}

		// Removing the temporary expression keeps it out of any later generation of the same
		// resources.
		if (calcColumnExpressions != null)
		{
			for (QB_Resource resource : calculationResources)
			{
				resource.setTemporaryExpression(null);
			}
		}

		--indent;
		appendNewline(query, indent);
		query.append("}");

		List<QB_Column> groupedColumns = getGroupByColumns();
		// Writes a comment line, then "GROUP BY" followed by each grouped column's variable, each
		// with a leading space.
		if (groupedColumns != null && groupedColumns.size() > 0)
		{
			appendNewline(query, indent);
			injectComment(query, indent, getGroupByColumnsComment());
			appendNewline(query, indent);
			query.append("GROUP BY");
			for (QB_Column column : groupedColumns)
				query.append(' ').append(column.getVariable());
		}
	}
}
