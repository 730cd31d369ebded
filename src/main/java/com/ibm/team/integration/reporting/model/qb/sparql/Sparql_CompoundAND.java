/*
 * Writes a conjunction as SPARQL by emitting each child expression in list order, one after
 * another. When the expression type is Optional or NotExists, the children are wrapped in an
 * OPTIONAL or FILTER NOT EXISTS block.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.qb.QB_CompoundAND;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;

public class Sparql_CompoundAND extends QB_CompoundAND {

	public Sparql_CompoundAND(QB_GlobalData globalData) {
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		QB_ExpressionType type = getExpressionType();
		if (type == QB_ExpressionType.Optional) {
			appendNewline(query, indent);
			query.append(Sparql_Constants.OPTIONAL);
			// Children sit one level deeper than the block opener. The decrement before the
			// closing brace restores the caller's indent, so the brace lines up with its opener.
			++indent;
		} else if (type == QB_ExpressionType.NotExists) {
			appendNewline(query, indent);
			query.append(Sparql_Constants.NOT_EXISTS);
			++indent;
		}
		for (QB_Expression expression : getExpressions()) {
			expression.generateQuery(query, indent);
		}

		if (type == QB_ExpressionType.Optional || type == QB_ExpressionType.NotExists) {
			appendNewline(query, --indent);
			query.append(Sparql_Constants.SECTION_END);
		}
	}
	
}
