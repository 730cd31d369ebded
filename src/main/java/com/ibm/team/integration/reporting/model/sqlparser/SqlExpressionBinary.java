/*
 * Wraps AND, OR and comparison nodes. New nodes of these kinds, and LIKE nodes, are built from two
 * existing expressions through the parser's node factory, which is given the operands' own tree
 * nodes. getLeftExpression and getRightExpression wrap the children again through
 * createExpressionWrapper on each call.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import com.foundationdb.sql.parser.BinaryOperatorNode;
import com.foundationdb.sql.parser.NodeTypes;
import com.foundationdb.sql.parser.ValueNode;
import com.ibm.team.integration.reporting.model.exceptions.SqlParseException;

/**
 * A binary expression: AND, OR or a comparison (=, <>, >, >=, <, <=) of two expressions.
 */
public class SqlExpressionBinary extends SqlExpression {

	protected SqlExpressionBinary(SqlQueryParser parser, ValueNode expression) {
		super(parser, expression);
	}

	public SqlExpressionBinary(SqlQueryParser parser, SqlExpression left, ExpressionType type, SqlExpression right) throws SqlParseException {
		super(parser, createNode(parser, left, type, right));
	}

	/**
	 * A binary operator given by name; only "like" is known: left LIKE right.
	 */
	public SqlExpressionBinary(SqlQueryParser parser, SqlExpression left, SqlExpression right, String operator) throws SqlParseException {
		super(parser, createLikeNode(parser, left, right, operator));
	}

	private static ValueNode createLikeNode(SqlQueryParser parser, SqlExpression left, SqlExpression right, String operator) throws SqlParseException {
		// Any operator name other than like (in any case) is refused with a SqlParseException
		// before a node is made.
		if (!"like".equalsIgnoreCase(operator)) { //$NON-NLS-1$
			throw new SqlParseException("AddQuery_CatchExceptionWhenValidateSql", new IllegalArgumentException(operator), //$NON-NLS-1$
					IllegalArgumentException.class.getName(), operator);
		}
		try {
			return (ValueNode) parser.createNode(NodeTypes.LIKE_OPERATOR_NODE, left.getExpression(), right.getExpression(), null);
		} catch (Exception e) {
			throw new SqlParseException("AddQuery_CatchExceptionWhenValidateSql", e, e.getClass().getName(), e.getMessage()); //$NON-NLS-1$
		}
	}

	private static ValueNode createNode(SqlQueryParser parser, SqlExpression left, ExpressionType type, SqlExpression right) throws SqlParseException {
		int nodeType;
		// Only And, Or and the six comparisons map to a node type. Not, IsNull, the value types,
		// Column, Function and Other are refused with a SqlParseException that names the type,
		// e.g. "IsNull".
		switch (type) {
		case And:
			nodeType = NodeTypes.AND_NODE;
			break;
		case Or:
			nodeType = NodeTypes.OR_NODE;
			break;
		case Equals:
			nodeType = NodeTypes.BINARY_EQUALS_OPERATOR_NODE;
			break;
		case NotEquals:
			nodeType = NodeTypes.BINARY_NOT_EQUALS_OPERATOR_NODE;
			break;
		case GreaterThan:
			nodeType = NodeTypes.BINARY_GREATER_THAN_OPERATOR_NODE;
			break;
		case GreaterThanEquals:
			nodeType = NodeTypes.BINARY_GREATER_EQUALS_OPERATOR_NODE;
			break;
		case LessThan:
			nodeType = NodeTypes.BINARY_LESS_THAN_OPERATOR_NODE;
			break;
		case LessThanEquals:
			nodeType = NodeTypes.BINARY_LESS_EQUALS_OPERATOR_NODE;
			break;
		default:
			throw new SqlParseException("AddQuery_CatchExceptionWhenValidateSql", new IllegalArgumentException(String.valueOf(type)), //$NON-NLS-1$
					IllegalArgumentException.class.getName(), String.valueOf(type));
		}
		try {
			// A failure of the node factory becomes a SqlParseException carrying the cause's class
			// name and message.
			return (ValueNode) parser.createNode(nodeType, left.getExpression(), right.getExpression());
		} catch (Exception e) {
			throw new SqlParseException("AddQuery_CatchExceptionWhenValidateSql", e, e.getClass().getName(), e.getMessage()); //$NON-NLS-1$
		}
	}

	public SqlExpression getLeftExpression() {
		// Each call wraps the operand again through createExpressionWrapper, so the result has the
		// subclass matching the operand's kind.
		return createExpressionWrapper(getParser(), ((BinaryOperatorNode) getExpression()).getLeftOperand());
	}

	public SqlExpression getRightExpression() {
		return createExpressionWrapper(getParser(), ((BinaryOperatorNode) getExpression()).getRightOperand());
	}
}
