/*
 * Holds the statements parsed once from one SQL text, plus the node factory that the wrappers use
 * to build nodes they insert into those statements. getSelectStatements builds its SqlSelect list
 * on the first call and keeps it. getModifiedSQL unparses the statements as they are at the moment
 * of the call. A schema mapping passed to getModifiedSQL renames schemas inside the tree itself,
 * so the renaming lasts for every later call.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.ColumnReference;
import com.foundationdb.sql.parser.CursorNode;
import com.foundationdb.sql.parser.FromBaseTable;
import com.foundationdb.sql.parser.QueryTreeNode;
import com.foundationdb.sql.parser.ResultSetNode;
import com.foundationdb.sql.parser.SQLParser;
import com.foundationdb.sql.parser.SelectNode;
import com.foundationdb.sql.parser.SetOperatorNode;
import com.foundationdb.sql.parser.StatementNode;
import com.foundationdb.sql.parser.TableName;
import com.foundationdb.sql.parser.Visitable;
import com.foundationdb.sql.parser.Visitor;
import com.foundationdb.sql.unparser.NodeToString;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.exceptions.SqlParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses the SQL text of a data warehouse query and gives access to its SELECT statements
 * (including each branch of a UNION). The wrappers change the parsed tree in place, and
 * getModifiedSQL writes the tree back as SQL text.
 */
public class SqlQueryParser {

	/**
	 * One SQLParser per instance; its node factory creates every node the wrappers build for this
	 * query.
	 */
	private final SQLParser parser = new SQLParser();
	private final List<StatementNode> statements;
	/**
	 * Stays null until the first getSelectStatements call fills it.
	 */
	private List<SqlSelect> selectStatements;

	public SqlQueryParser(String sqlQuery) throws SqlParseException {
		try {
			statements = parser.parseStatements(sqlQuery);
		} catch (Exception e) {
			// When the exception has a cause, the cause and its message are reported. The class
			// name passed is always that of the outer exception.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			throw new SqlParseException("AddQuery_CatchExceptionWhenValidateSql", cause, e.getClass().getName(), cause.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Creates an empty node of the given NodeTypes kind; the caller initializes it.
	 */
	public QueryTreeNode createNode(int nodeType) {
		try {
			return parser.getNodeFactory().getNode(nodeType, parser);
		} catch (StandardException e) {
			// Factory errors leave this overload as an unchecked IllegalArgumentException. The
			// overloads that take arguments pass StandardException on instead, and the wrappers
			// turn it into SqlParseException.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Creates a node of the given NodeTypes kind, initialized with the given arguments.
	 */
	QueryTreeNode createNode(int nodeType, Object arg1, Object arg2) throws StandardException {
		return parser.getNodeFactory().getNode(nodeType, arg1, arg2, parser);
	}

	QueryTreeNode createNode(int nodeType, Object arg1, Object arg2, Object arg3) throws StandardException {
		return parser.getNodeFactory().getNode(nodeType, arg1, arg2, arg3, parser);
	}

	QueryTreeNode createNode(int nodeType, Object arg1) throws StandardException {
		return parser.getNodeFactory().getNode(nodeType, arg1, parser);
	}

	/**
	 * The SELECT statements of the query in text order; each branch of a set operation (UNION,
	 * INTERSECT, EXCEPT) is one entry. The same wrappers are returned on every call.
	 */
	public List<SqlSelect> getSelectStatements() {
		if (selectStatements == null) {
			selectStatements = new ArrayList<SqlSelect>();
			for (StatementNode statement : statements) {
				// Only query statements (CursorNode) add entries; other statement kinds, e.g. an
				// INSERT, add nothing.
				if (statement instanceof CursorNode) {
					addSelects(((CursorNode) statement).getResultSetNode());
				}
			}
		}
		return selectStatements;
	}

	private void addSelects(ResultSetNode resultSet) {
		// Set operations are followed left branch first, then right. SELECT a UNION SELECT b UNION
		// SELECT c therefore gives three entries in text order. Any other result set kind adds
		// nothing.
		if (resultSet instanceof SelectNode) {
			selectStatements.add(new SqlSelect(this, (SelectNode) resultSet));
		} else if (resultSet instanceof SetOperatorNode) {
			addSelects(((SetOperatorNode) resultSet).getLeftResultSet());
			addSelects(((SetOperatorNode) resultSet).getRightResultSet());
		}
	}

	/**
	 * Writes the parsed (and possibly changed) query back as SQL text. With a schema mapping,
	 * every qualified table name whose schema is a key of the mapping (compared without case)
	 * is renamed to the mapped schema first, e.g. RIDW.VW_REQUIREMENT becomes XDW.VW_REQUIREMENT
	 * for the mapping RIDW=XDW.
	 */
	public String getModifiedSQL(EndpointBean endpoint, final Map<String, String> schemaMapping) {
		StringBuilder sql = new StringBuilder();
		try {
			for (StatementNode statement : statements) {
				// Renaming changes the parsed tree itself. A later call, with or without a
				// mapping, writes the renamed schemas.
				if (schemaMapping != null) {
					statement.accept(new Visitor() {
						public Visitable visit(Visitable node) {
							TableName table = null;
							if (node instanceof FromBaseTable) {
								table = ((FromBaseTable) node).getOrigTableName();
							} else if (node instanceof ColumnReference) {
								table = ((ColumnReference) node).getTableNameNode();
							} else if (node instanceof TableName) {
								table = (TableName) node;
							}
							if (table != null) {
								String schema = table.getSchemaName();
								if (schema != null) {
									// Only the schema is upper-cased (English locale) before the
									// lookup. A key must therefore be upper case to match, so a
									// key such as ridw never matches. A schema that is not a key
									// is left as it is.
									String mapped = schemaMapping.get(schema.toUpperCase(Locale.ENGLISH));
									if (mapped != null) {
										// The table name is passed back unchanged, so only the
										// schema part is replaced.
										table.init(mapped, table.getTableName());
									}
								}
							}
							return node;
						}

						public boolean visitChildrenFirst(Visitable node) {
							// The three remaining callbacks all answer false: parents are visited
							// before children, traversal never stops early, and no subtree is
							// skipped, so every node of the statement is visited.
							return false;
						}

						public boolean stopTraversal() {
							return false;
						}

						public boolean skipChildren(Visitable node) {
							return false;
						}
					});
				}
				// Statements are joined with a semicolon and a newline; a single statement gets no
				// separator.
				if (sql.length() > 0) {
					sql.append(";\n"); //$NON-NLS-1$
				}
				sql.append(new NodeToString().toString(statement));
			}
		} catch (StandardException e) {
			// An unparse failure becomes an unchecked IllegalStateException, so callers of
			// getModifiedSQL handle no checked exception.
			throw new IllegalStateException(e);
		}
		return sql.toString();
	}
}
