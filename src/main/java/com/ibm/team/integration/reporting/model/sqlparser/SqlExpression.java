/*
 * Wraps a parsed SQL value expression and classifies it by node class into ExpressionType. The
 * other wrappers use createExpressionWrapper when they step down to an operand, so each step
 * returns a new wrapper of the matching subclass over the same tree node. equals and hashCode are
 * based on the SQL text from SqlNode.toString, so two separately parsed expressions that print
 * alike count as equal.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import com.foundationdb.sql.parser.AndNode;
import com.foundationdb.sql.parser.BinaryRelationalOperatorNode;
import com.foundationdb.sql.parser.BooleanConstantNode;
import com.foundationdb.sql.parser.CharConstantNode;
import com.foundationdb.sql.parser.ColumnReference;
import com.foundationdb.sql.parser.ConstantNode;
import com.foundationdb.sql.parser.IsNullNode;
import com.foundationdb.sql.parser.NodeTypes;
import com.foundationdb.sql.parser.NotNode;
import com.foundationdb.sql.parser.NumericConstantNode;
import com.foundationdb.sql.parser.OrNode;
import com.foundationdb.sql.parser.UnaryOperatorNode;
import com.foundationdb.sql.parser.ValueNode;

/**
 * An expression of a query (a WHERE or ON condition, a select item). Expressions the wrappers
 * do not know are kept as they are, with the type Other.
 */
public class SqlExpression extends SqlNode {

	/**
	 * getExpressionType never returns Date or Timestamp. SqlExpressionValue uses them only to
	 * choose how a literal is built, and turns both into string literals.
	 */
	public enum ExpressionType {
		// logical operators
		And, Or, Not,
		// comparisons
		Equals, NotEquals, GreaterThan, GreaterThanEquals, LessThan, LessThanEquals, IsNull,
		// values
		String, Long, Boolean, Date, Timestamp,
		// others
		Column, Function, Other
	}

	protected SqlExpression(SqlQueryParser parser, ValueNode expression) {
		super(parser, expression);
	}

	/**
	 * Wraps a parsed expression in the wrapper of its kind.
	 */
	public static SqlExpression createExpressionWrapper(SqlQueryParser parser, ValueNode expression) {
		if (expression instanceof ColumnReference) {
			return new SqlColumn(parser, (ColumnReference) expression);
		}
		// AND, OR and relational comparisons share the binary wrapper. Any other node that is not
		// a unary operator or a constant falls through to the plain wrapper, which gives no access
		// to operands.
		if (expression instanceof AndNode || expression instanceof OrNode || expression instanceof BinaryRelationalOperatorNode) {
			return new SqlExpressionBinary(parser, expression);
		}
		if (expression instanceof UnaryOperatorNode) {
			return new SqlExpressionUnary(parser, (UnaryOperatorNode) expression);
		}
		if (expression instanceof ConstantNode) {
			return new SqlExpressionValue(parser, (ConstantNode) expression);
		}
		return new SqlExpression(parser, expression);
	}

	public ValueNode getExpression() {
		return (ValueNode) getNode();
	}

	public ExpressionType getExpressionType() {
		ValueNode node = getExpression();
		// NotNode and IsNullNode are tested before the general UnaryOperatorNode check. As a
		// result, only the other unary nodes, such as lower(x), report Function.
		if (node instanceof ColumnReference) {
			return ExpressionType.Column;
		} else if (node instanceof AndNode) {
			return ExpressionType.And;
		} else if (node instanceof OrNode) {
			return ExpressionType.Or;
		} else if (node instanceof NotNode) {
			return ExpressionType.Not;
		} else if (node instanceof IsNullNode) {
			return ExpressionType.IsNull;
		} else if (node instanceof BinaryRelationalOperatorNode) {
			// The node type, not the class, tells the comparison operators apart.
			switch (node.getNodeType()) {
			case NodeTypes.BINARY_EQUALS_OPERATOR_NODE:
				return ExpressionType.Equals;
			case NodeTypes.BINARY_NOT_EQUALS_OPERATOR_NODE:
				return ExpressionType.NotEquals;
			case NodeTypes.BINARY_GREATER_THAN_OPERATOR_NODE:
				return ExpressionType.GreaterThan;
			case NodeTypes.BINARY_GREATER_EQUALS_OPERATOR_NODE:
				return ExpressionType.GreaterThanEquals;
			case NodeTypes.BINARY_LESS_THAN_OPERATOR_NODE:
				return ExpressionType.LessThan;
			case NodeTypes.BINARY_LESS_EQUALS_OPERATOR_NODE:
				return ExpressionType.LessThanEquals;
			default:
				return ExpressionType.Other;
			}
		} else if (node instanceof CharConstantNode) {
			return ExpressionType.String;
		} else if (node instanceof NumericConstantNode) {
			// Every NumericConstantNode reports Long, whatever its numeric kind.
			return ExpressionType.Long;
		} else if (node instanceof BooleanConstantNode) {
			return ExpressionType.Boolean;
		} else if (node instanceof UnaryOperatorNode) {
			return ExpressionType.Function;
		}
		return ExpressionType.Other;
	}

	/**
	 * Expressions are equal when they are of the same type and read the same, ignoring case.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof SqlExpression)) {
			return false;
		}
		SqlExpression that = (SqlExpression) object;
		// Comparison is on the text without case. For example, lower(a.NAME) = 'x' and
		// LOWER(A.name) = 'X' are equal even though their string literals differ in case.
		return getExpressionType() == that.getExpressionType() && toString().equalsIgnoreCase(that.toString());
	}

	public int hashCode() {
		// Lower-casing before hashing keeps the hash consistent with the case-insensitive equals.
		return toString().toLowerCase().hashCode();
	}
}
