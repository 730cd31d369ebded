/*
 * Renders one SELECT-list column as SPARQL text. With no modifier it writes just the column
 * variable. Otherwise it writes a parenthesised projection: an expression built from the modifier
 * and the modifier variable, bound with AS to the column variable.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.qb.QB_Column;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;

public class Sparql_Column extends QB_Column {
	private static final String AS = " AS ";
	private static final String AVG = "AVG(";
	/**
	 * COUNT also opens DISTINCT, so any expression started with it needs one extra closing
	 * parenthesis.
	 */
	private static final String COUNT = "COUNT(DISTINCT(";
	private static final String MIN = "MIN(";
	private static final String MAX = "MAX(";
	private static final String SUM = "SUM(";

	public Sparql_Column(QB_GlobalData globalData) {
		super(globalData);
	}
	
	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		
		if (getModifier() == null) {
			query.append(getVariable());
		} else {
			query.append('(');
			String modifierString = "";
			// Copy and Custom pass the modifier variable through unwrapped, giving for example (?m
			// AS ?v).
			if (getModifier() == QB_Modifier.Copy) {
				query.append(getModifierVariable());
			} else if (getModifier() == QB_Modifier.Custom) {
				query.append(getModifierVariable());
			} else if (getModifier() == QB_Modifier.CountAsPercent) {
				// Divides the distinct count of the modifier variable by the distinct count of the
				// percent-total variable. For ?a and ?t this yields ((COUNT(DISTINCT(?a))) /
				// COUNT(DISTINCT(?t))) AS ?v).
				query.append('(').append(COUNT).append(getModifierVariable());
				query.append("))) / ").append(COUNT).append(getPercentTotalVariable()).append("))");
			} else {
				switch (getModifier()) {
				case Avg:
					modifierString = AVG;
					break;
				case Count:
					modifierString = COUNT;
					break;
				case Min:
					modifierString = MIN;
					break;
				case Max:
					modifierString = MAX;
					break;
				case Sum:
					modifierString = SUM;
					break;		
				}
				// For example, Sum over ?x into ?total gives (SUM(?x) AS ?total), and Count gives
				// (COUNT(DISTINCT(?x)) AS ?n).
				query.append(modifierString).append(getModifierVariable());
				if (getModifier() == QB_Modifier.Count) {
					// close the DISTINCT
					query.append(')');
				} 
				// close the modifier
				query.append(')');
			}
			query.append(AS).append(getVariable()).append(')');
		}
	}
	
}
