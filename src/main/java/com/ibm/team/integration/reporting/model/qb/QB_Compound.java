/*
 * Holds a list of child expressions that subclasses combine as a conjunction or disjunction.
 * Children are added one at a time or in bulk, and nulls are dropped. Groups compare without
 * regard to order, so equal groups also hash alike. Collecting variables walks every child
 * recursively.
 */
package com.ibm.team.integration.reporting.model.qb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for conjunctive/disjunctive expressions for filters.
 * 
 */
public abstract class QB_Compound extends QB_Expression {

	/**
	 * The contained sub-expressions.
	 */
	protected List<QB_Expression> expressions = new ArrayList<QB_Expression>();

	/**
	 * Does the compound expression contain only "simple" expressions meaning no
	 * nested compound expressions.
	 */
	private boolean isSimple = true;

	public QB_Compound(QB_GlobalData globalData) {
		super(globalData);
	}

	@Override
	public boolean initialize(boolean isSimple) {
		// The super call gets the inverse flag: a simple group passes false, a nested one passes
		// true.
		this.isSimple = isSimple;
		return super.initialize(!isSimple);

	}

	public boolean isSimpleExpression() {
		return isSimple;
	}

	public void add(QB_Expression expression) {
		if (expression != null) {
			expressions.add(expression);
		}
	}

	public void addAll(Collection<QB_Expression> expressions) {
		if (expressions != null) {
			this.expressions.addAll(expressions);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Equality first needs super.equals to hold, then equal sizes, then every child of this
		// group found in the other group; order is ignored, so [a, b] equals [b, a].
		boolean isEqual = super.equals(obj);
		if (isEqual) {
			QB_Compound that = (QB_Compound) obj;
			isEqual = this.expressions.size() == that.getExpressions().size();
			for (int i = 0; isEqual && i < this.expressions.size(); i++) {
				isEqual = that.getExpressions().contains(this.expressions.get(i));
			}
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		// Summing the child hashes does not depend on order, which matches how equals compares.
		int hashCode = 0;
		for (QB_Expression expression : getExpressions()) {
			hashCode += expression.hashCode();
		}
		return hashCode;
	}

	/**
	 * Check if this compound expression contains the given expression.
	 * 
	 * @param theExpression
	 *            the expression to compare
	 * @return the matched expression otherwise NULL.
	 */
	public QB_Expression hasExpression(QB_Expression theExpression) {
		// Returns the instance already stored rather than the argument, so a caller can reuse the
		// expression this group already holds.
		for (QB_Expression expression : getExpressions()) {
			if (expression.equals(theExpression)) {
				return expression;
			}
		}
		return null;
	}

	public List<QB_Expression> getExpressions() {
		return expressions;
	}

	public boolean isEmpty() {
		return expressions.isEmpty();
	}

	@Override
	public Set<QB_Variable> getVariablesUsed() {
		Set<QB_Variable> variables = new HashSet<QB_Variable>();
		variables.addAll(super.getVariablesUsed());

		// Nested compounds recurse through their own override, so variables from every level end
		// up in one set.
		for (QB_Expression expression : expressions) {
			variables.addAll(expression.getVariablesUsed());
		}

		return variables;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(super.toString());
		buf.append("(# expressions = ").append(expressions.size()).append(") ");
		return buf.toString();
	}
}
