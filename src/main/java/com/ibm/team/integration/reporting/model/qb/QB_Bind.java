package com.ibm.team.integration.reporting.model.qb;

/**
 * Represents a "bind" in a filter that binds an expression to a variable.
 * 
 * For example: Bind( ?abc, ...) Binds the literal result of the expression to
 * ?abc. Normally, a variable is bound to a literal or resource.
 * 
 */
public abstract class QB_Bind extends QB_Expression {

	private static final int maxContentChars = 30;
	private QB_Expression expression;
	private QB_Variable variable;

	public QB_Bind(QB_GlobalData globalData) {
		super(globalData);
	}

	/**
	 * Both arguments must be non-null. Otherwise the fields stay unchanged, super.initialize is
	 * not called, and false is returned.
	 */
	public boolean initialize(QB_Expression expression, QB_Variable variable) {
		boolean initOK = false;
		if (expression != null && variable != null) {
			this.expression = expression;
			this.variable = variable;
			initOK = true;
		}
		if (initOK && super.initialize(false)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = super.equals(obj);
		if (isEqual) {
			QB_Bind that = (QB_Bind) obj;
			// Binds compare equal by variable only, not by expression, and hashCode likewise uses
			// only the variable.
			isEqual = this.variable.equals(that.variable);
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		return getVariable().hashCode();
	}

	protected QB_Expression getExpression() {
		return expression;
	}

	protected QB_Variable getVariable() {
		return variable;
	}

	/**
	 * Overridden to do nothing.
	 */
	@Override
	public void doGenerateQuery(StringBuilder query, int indent) {
		// do nothing
	}

	@Override
	public String toString() {
		// BIND equality expression
		String bindContent = expression.toString();
		// For generic expressions the raw content is shown instead of the expression's toString.
		if (expression instanceof QB_GenericExpression) {
			bindContent = ((QB_GenericExpression) expression).getContent();
		}
		// Content is cut to 30 characters plus "...", so a 45-character expression prints as 33
		// characters.
		if (bindContent.length() > maxContentChars) {
			bindContent = bindContent.substring(0, maxContentChars) + "...";
		}
		StringBuilder extra = new StringBuilder(super.toString());
		extra.append(variable.getRawName()).append(" = ");
		extra.append(bindContent);
		return extra.toString();
	}
}
