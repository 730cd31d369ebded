/*
 * Emits the constant's toString() text as a constant(...) step. No quoting is added here, so any
 * quoting the value needs must already be in that text.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.qb.QB_Constant;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;

public class Gremlin_Constant extends QB_Constant {

	public Gremlin_Constant(QB_GlobalData globalData) {
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		String theValue = toString();
		query.append("constant(").append(theValue).append(").");
	}
}
