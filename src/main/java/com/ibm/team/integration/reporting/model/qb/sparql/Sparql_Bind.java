/*
 * Writes "BIND(expression as variable)" on a new line, with the expression generated inline at the
 * same indent.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.qb.QB_Bind;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;

import java.text.MessageFormat;

public class Sparql_Bind extends QB_Bind
{
	public Sparql_Bind(QB_GlobalData globalData)
	{
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent)
	{
		appendNewline(query, indent);
		query.append("BIND(");
		getExpression().generateQuery(query, indent);
		query.append(MessageFormat.format(" as {0})", getVariable()));
	}

}
