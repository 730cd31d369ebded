// Stand-in for the document generator's (RPE) property value; not the real library.
package com.ibm.rational.rpe.common.data;

import com.ibm.rational.rpe.common.data.expression.IExpression;

/**
 * A literal text, or an expression that is evaluated against the data.
 */
public class Value {
	private final String type;
	private final String rawValue;
	private final IExpression expression;

	public Value(String type, String rawValue) {
		this.type = type;
		this.rawValue = rawValue;
		this.expression = null;
	}

	public Value(String type, IExpression expression) {
		this.type = type;
		this.rawValue = null;
		this.expression = expression;
	}

	public String getType() {
		return type;
	}

	public String getRawValue() {
		return rawValue;
	}

	public IExpression getExpression() {
		return expression;
	}
}
