/*
 * Emits an OR: several sub-expressions are wrapped in union(...), one comma-separated branch each,
 * while a single expression is emitted as is. Each select variable from the main query that a
 * branch does not use is labelled with an empty string, so every branch labels all the select
 * variables. Comments are injected only for non-simple expressions.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.qb.QB_CompoundOR;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_MainQuery;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Gremlin_CompoundOR extends QB_CompoundOR {

	public Gremlin_CompoundOR(QB_GlobalData globalData) {
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		QB_MainQuery mainQuery = getGlobalData(QB_MainQuery.class);
		List<QB_Variable> selectVariables = mainQuery.getSelectVariables();
		boolean injectComments = (isSimpleExpression() == false);
		int numSections = expressions.size();
		//
		// If we have multiple expressions, encapsulate in a union.
		//
		if (numSections > 1) {
			if (injectComments)
				injectComment(query, indent, "Union");
			appendNewline(query, indent);
			query.append("union(");
			indent++;
		}
		int count = 0;
		for (QB_Expression expression : expressions) {
			count++;
			if ((numSections > 1) && (injectComments)) {
				appendNewline(query, 0);
				injectComment(query, indent - 1, "Union Expr # " + count);
			}
			expression.generateQuery(query, indent);
			//
			// Select variables not used in the union section get an empty value.
			//
			if (numSections > 1) {
				// With select variables a, b and c and a branch that uses only a, the branch ends
				// with constant("") labelled as b and as c, in set order.
				Set<QB_Variable> variablesUsed = expression.getVariablesUsed();
				Set<QB_Variable> selectVariablesNotSet = new HashSet<QB_Variable>();
				for (QB_Variable selectVariable : selectVariables)
					if (!variablesUsed.contains(selectVariable))
						selectVariablesNotSet.add(selectVariable);
				if (selectVariablesNotSet.size() > 0) {
					if (injectComments)
						injectComment(query, indent, "Initialize " + selectVariablesNotSet.size()
								+ " variables not used in this union section.");
					appendNewline(query, indent);
					query.append("constant(\"\").");
					for (QB_Variable variable : selectVariablesNotSet)
						query.append("as(").append(variable).append(").");
				}
			}
			//
			// Do we need to add a comma?
			//
			if (count < numSections) {
				// The branch's trailing period is dropped before the comma so no branch ends with
				// a dangling step separator.
				Gremlin_Utils.removeLastPeriod(query);
				query.append(',');
			}
		}
		// The last branch gets no comma, so its period is removed here before union(...) is
		// closed.
		if (numSections > 1) {
			Gremlin_Utils.removeLastPeriod(query);
			indent--;
			appendNewline(query, indent);
			query.append(')');
		}
	}

}
