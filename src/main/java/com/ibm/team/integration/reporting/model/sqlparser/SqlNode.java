/*
 * Base of all Sql* wrappers: holds one parser tree node and the SqlQueryParser that made it, both
 * fixed at construction.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.QueryTreeNode;
import com.foundationdb.sql.unparser.NodeToString;

/**
 * Base of the Sql* wrappers: one parser node and the parser that created it.
 */
public abstract class SqlNode {

	private final SqlQueryParser parser;
	private final QueryTreeNode node;

	protected SqlNode(SqlQueryParser parser, QueryTreeNode node) {
		this.parser = parser;
		this.node = node;
	}

	protected SqlQueryParser getParser() {
		return parser;
	}

	protected QueryTreeNode getNode() {
		return node;
	}

	/**
	 * Subclasses compare their content in equals, so the base hash depends on the kind only.
	 */
	public int hashCode() {
		return getClass().getName().hashCode();
	}

	/**
	 * The SQL text of the node.
	 */
	public String toString() {
		try {
			// Unparses the node back to SQL text. If the unparser throws, the node's own toString
			// is returned instead.
			return new NodeToString().toString(node);
		} catch (StandardException e) {
			return node.toString();
		}
	}
}
