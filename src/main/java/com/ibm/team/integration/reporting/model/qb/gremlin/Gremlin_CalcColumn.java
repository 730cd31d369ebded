/*
 * Emits a calculated column by grouping its expressions into a QB_CompoundAND and generating that
 * compound.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.qb.QB_CalcColumn;
import com.ibm.team.integration.reporting.model.qb.QB_CompoundAND;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;

import java.util.List;

public class Gremlin_CalcColumn extends QB_CalcColumn {

	public Gremlin_CalcColumn(QB_GlobalData globalData) {
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		QB_CompoundAND calcColumnExpressions = null;
		List<QB_Resource> calculationResources = getCalculationResources();
		if (calculationResources != null) {
			// Both lists must be non-empty. If either is empty, or the resource list is null,
			// calcColumnExpressions stays null and the query is left untouched.
			if (calculationResources.size() > 0) {
				if (getExpressions().size() > 0) {
					calcColumnExpressions = createAbstractionInstance(QB_CompoundAND.class);
					calcColumnExpressions.initialize(true);
					calcColumnExpressions.addAll(getExpressions());
				}
			}
		}
		if (calcColumnExpressions != null)
			calcColumnExpressions.generateQuery(query, indent);

	}
}
