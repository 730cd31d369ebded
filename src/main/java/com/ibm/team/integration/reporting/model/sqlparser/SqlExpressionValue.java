/*
 * Wraps constant nodes and builds new literal nodes from text through the parser's node factory.
 * getValue returns the constant's value as held by the parsed node.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import com.foundationdb.sql.parser.ConstantNode;
import com.foundationdb.sql.parser.NodeTypes;
import com.foundationdb.sql.parser.ValueNode;
import com.ibm.team.integration.reporting.model.exceptions.SqlParseException;

/**
 * A constant value. Long and Boolean values become numeric and boolean literals; every other
 * type, Date and Timestamp included, becomes a quoted string literal.
 */
public class SqlExpressionValue extends SqlExpression {

	protected SqlExpressionValue(SqlQueryParser parser, ConstantNode expression) {
		super(parser, expression);
	}

	/**
	 * A string literal.
	 */
	public SqlExpressionValue(SqlQueryParser parser, String value) throws SqlParseException {
		this(parser, value, ExpressionType.String);
	}

	public SqlExpressionValue(SqlQueryParser parser, String value, ExpressionType type) throws SqlParseException {
		super(parser, createNode(parser, value, type));
	}

	private static ValueNode createNode(SqlQueryParser parser, String value, ExpressionType type) throws SqlParseException {
		try {
			// Long and Boolean text is trimmed first, so " 42 " becomes 42. Text that is not a
			// whole number, such as "4.2", fails in Long.valueOf, and a null value fails at trim;
			// both are rethrown as SqlParseException.
			if (type == ExpressionType.Long) {
				return (ValueNode) parser.createNode(NodeTypes.LONGINT_CONSTANT_NODE, Long.valueOf(value.trim()));
			} else if (type == ExpressionType.Boolean) {
				// Boolean.valueOf does not fail on bad input: only "true", in any case, gives
				// true, so "yes" becomes false.
				return (ValueNode) parser.createNode(NodeTypes.BOOLEAN_CONSTANT_NODE, Boolean.valueOf(value.trim()));
			}
			// A string literal keeps the text untrimmed, surrounding spaces included.
			return (ValueNode) parser.createNode(NodeTypes.CHAR_CONSTANT_NODE, value);
		} catch (Exception e) {
			throw new SqlParseException("AddQuery_CatchExceptionWhenValidateSql", e, e.getClass().getName(), e.getMessage()); //$NON-NLS-1$
		}
	}

	public Object getValue() {
		return ((ConstantNode) getExpression()).getValue();
	}
}
