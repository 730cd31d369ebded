/*
 * Wraps a parsed column reference. The wrapper either comes from a parsed query or is built new
 * for a table and column name through the parser's node factory. getTable wraps the qualifying
 * table name node in a new SqlTable.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import com.foundationdb.sql.parser.ColumnReference;
import com.foundationdb.sql.parser.NodeTypes;
import com.foundationdb.sql.parser.TableName;
import com.ibm.team.integration.reporting.model.exceptions.SqlParseException;

/**
 * A column reference, optionally qualified by its table (or the table's alias).
 */
public class SqlColumn extends SqlExpression {

	protected SqlColumn(SqlQueryParser parser, ColumnReference column) {
		super(parser, column);
	}

	/**
	 * A column of the given table. A table with an alias is referenced by the alias.
	 */
	public SqlColumn(SqlQueryParser parser, SqlTable table, String columnName) throws SqlParseException {
		super(parser, createNode(parser, table, columnName));
	}

	private static ColumnReference createNode(SqlQueryParser parser, SqlTable table, String columnName) throws SqlParseException {
		try {
			// A null table produces an unqualified column reference.
			return (ColumnReference) parser.createNode(NodeTypes.COLUMN_REFERENCE, columnName,
					table != null ? table.getTableNodeReference() : null);
		} catch (Exception e) {
			// Any failure of the node factory is rethrown as SqlParseException, carrying the
			// original exception's class name and message.
			throw new SqlParseException("AddQuery_CatchExceptionWhenValidateSql", e, e.getClass().getName(), e.getMessage()); //$NON-NLS-1$
		}
	}

	protected ColumnReference getColumnNode() {
		return (ColumnReference) getNode();
	}

	public String getColumnName() {
		return getColumnNode().getColumnName();
	}

	/**
	 * The table (or alias) that qualifies the column, or null for an unqualified column.
	 */
	public SqlTable getTable() {
		TableName table = getColumnNode().getTableNameNode();
		// A new SqlTable is made on each call, so two calls return separate wrappers over the same
		// table name node.
		return table == null ? null : new SqlTable(getParser(), table);
	}
}
