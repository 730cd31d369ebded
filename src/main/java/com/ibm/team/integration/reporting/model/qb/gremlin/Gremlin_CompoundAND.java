/*
 * Emits an AND by generating each sub-expression in turn at the same indent. Chained steps all
 * apply to the same traverser, so plain concatenation expresses the conjunction without any
 * wrapper step.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.qb.QB_CompoundAND;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;

public class Gremlin_CompoundAND extends QB_CompoundAND {

	public Gremlin_CompoundAND(QB_GlobalData globalData) {
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		for (QB_Expression expr: getExpressions())
			expr.generateQuery(query, indent);
	}

}
