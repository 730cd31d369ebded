/*
 * Emits the Gremlin steps for a bind: the source value is placed on the traversal and then
 * labelled with the bind's variable. A plain variable reference only needs select(...) to reuse
 * its earlier label. Any other expression generates its own steps first.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.qb.QB_Bind;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

public class Gremlin_Bind extends QB_Bind {

	public Gremlin_Bind(QB_GlobalData globalData) {
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		QB_Expression expression = getExpression();
		//
		// If the expression is simply a reference to a variable, select the variable.
		//
		if (expression instanceof QB_Variable) {
			QB_Variable srcVariable = (QB_Variable) expression;
			query.append("select(").append(srcVariable).append(").");
		} else {
			expression.generateQuery(query, indent);
		}
		query.append("as(").append(getVariable()).append(").");
	}

}
