/*
 * Wraps unary nodes. It also builds NOT, IS NULL and one-argument string function nodes over an
 * existing operand through the parser's node factory, which is given the operand's own tree node.
 * getOperand wraps that child again through createExpressionWrapper on each call.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import com.foundationdb.sql.parser.NodeTypes;
import com.foundationdb.sql.parser.UnaryOperatorNode;
import com.foundationdb.sql.parser.ValueNode;
import com.ibm.team.integration.reporting.model.exceptions.SqlParseException;

/**
 * A unary expression: NOT, IS NULL, or a one-argument string function such as lower(x).
 */
public class SqlExpressionUnary extends SqlExpression {

	protected SqlExpressionUnary(SqlQueryParser parser, UnaryOperatorNode expression) {
		super(parser, expression);
	}

	public SqlExpressionUnary(SqlQueryParser parser, SqlExpression operand, ExpressionType type) throws SqlParseException {
		super(parser, createNode(parser, operand, type));
	}

	/**
	 * Applies the string function (lower or upper) to the operand.
	 */
	public SqlExpressionUnary(SqlQueryParser parser, SqlExpression operand, String function) throws SqlParseException {
		super(parser, createFunctionNode(parser, operand, function));
	}

	private static ValueNode createNode(SqlQueryParser parser, SqlExpression operand, ExpressionType type) throws SqlParseException {
		int nodeType;
		// Only Not and IsNull are accepted. Any other type, e.g. Equals, throws a
		// SqlParseException that names it.
		if (type == ExpressionType.Not) {
			nodeType = NodeTypes.NOT_NODE;
		} else if (type == ExpressionType.IsNull) {
			nodeType = NodeTypes.IS_NULL_NODE;
		} else {
			throw new SqlParseException("AddQuery_CatchExceptionWhenValidateSql", new IllegalArgumentException(String.valueOf(type)), //$NON-NLS-1$
					IllegalArgumentException.class.getName(), String.valueOf(type));
		}
		try {
			return (ValueNode) parser.createNode(nodeType, operand.getExpression());
		} catch (Exception e) {
			throw new SqlParseException("AddQuery_CatchExceptionWhenValidateSql", e, e.getClass().getName(), e.getMessage()); //$NON-NLS-1$
		}
	}

	private static ValueNode createFunctionNode(SqlQueryParser parser, SqlExpression operand, String function) throws SqlParseException {
		try {
			// The function name is passed on as given, with no check in this class. Any failure of
			// the node factory becomes a SqlParseException.
			return (ValueNode) parser.createNode(NodeTypes.SIMPLE_STRING_OPERATOR_NODE, operand.getExpression(), function);
		} catch (Exception e) {
			throw new SqlParseException("AddQuery_CatchExceptionWhenValidateSql", e, e.getClass().getName(), e.getMessage()); //$NON-NLS-1$
		}
	}

	public SqlExpression getOperand() {
		return createExpressionWrapper(getParser(), ((UnaryOperatorNode) getExpression()).getOperand());
	}
}
