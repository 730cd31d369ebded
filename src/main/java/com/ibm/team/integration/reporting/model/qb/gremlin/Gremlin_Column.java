/*
 * Emits a placeholder only for columns with a modifier. The constant text is the lower-cased
 * modifier name followed by the modifier variable's raw name in parentheses, so modifier COUNT
 * with raw name x gives count(x). That constant is labelled with the column's variable.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.qb.QB_Column;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;

public class Gremlin_Column extends QB_Column {

	public Gremlin_Column(QB_GlobalData globalData) {
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		if (getModifier() != null) {
			String msg = getModifier().name().toLowerCase() + "(" + getModifierVariable().getRawName() + ")";
			query.append("constant(\"").append(msg);
			query.append("\").as(").append(getVariable()).append(").");
		}
	}

}
