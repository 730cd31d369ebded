/*
 * Writes a disjunction as SPARQL. Two or more children become brace-wrapped groups joined by
 * UNION, for example { A } UNION { B } UNION { C }. A single child is emitted without braces, and
 * an empty list emits only the optional wrapper, if any. The whole construct can itself sit inside
 * an OPTIONAL or FILTER NOT EXISTS block.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.qb.QB_CompoundOR;
import com.ibm.team.integration.reporting.model.qb.QB_Expression;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;

import java.util.List;

public class Sparql_CompoundOR extends QB_CompoundOR {

	public Sparql_CompoundOR(QB_GlobalData globalData) {
		super(globalData);
	}

	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		
		List<QB_Expression> expressions = getExpressions();
		
		// Only expressions that are not simple get labelling comments, one before the union and
		// one before each branch.
		boolean injectComments = !isSimpleExpression();
		QB_ExpressionType type = getExpressionType();
		if (type == QB_ExpressionType.Optional) {
			appendNewline(query, indent);
			query.append(Sparql_Constants.OPTIONAL);
			++indent;
		} else if (type == QB_ExpressionType.NotExists) {
			appendNewline(query, indent);
			query.append(Sparql_Constants.NOT_EXISTS);
			++indent;
		}

		// If there are multiple sections, add the curly braces
		int numSections = expressions.size();
		
		if (numSections > 1) {
			if (injectComments) {
				injectComment(query, indent, "Union");
			}
			appendNewline(query, indent);
			query.append(Sparql_Constants.SECTION_START);
			// Indent trace from a start level i: the optional wrapper moves it to i+1 and the
			// union braces to i+2. Children render at i+2, while separators and the union's
			// closing brace sit one level out.
			indent++;
		}
		
		int count = 0;
		for (QB_Expression expression : expressions) {
			count++;
			if (numSections > 1 && injectComments) {
				injectComment(query, indent -1, "Union Expr # " + count);
			}
			expression.generateQuery(query, indent);
			// The separator is written after every child except the last, so n children produce
			// n-1 UNION joins.
			if (count < numSections) {
				appendNewline(query, indent-1);
				query.append(Sparql_Constants.SECTION_UNION);
			}
		}
		
		if (numSections > 1) {
			appendNewline(query, --indent);
			query.append(Sparql_Constants.SECTION_END);
		}
		
		// This block is closed last, after the union brace, so the nesting unwinds in reverse
		// order of opening.
		if (type == QB_ExpressionType.Optional || type == QB_ExpressionType.NotExists) {
			appendNewline(query, --indent);
			query.append(Sparql_Constants.SECTION_END);
		}
	}
	
}
