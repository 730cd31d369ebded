/*
 * Wraps one parsed join node. The ON condition is wrapped again through createExpressionWrapper on
 * each call, and is null when the join has none.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import com.foundationdb.sql.parser.JoinNode;
import com.foundationdb.sql.parser.ValueNode;

/**
 * One JOIN of a FROM clause: its right-hand table and its ON condition.
 */
public class SqlJoin extends SqlNode {

	protected SqlJoin(SqlQueryParser parser, JoinNode joinNode) {
		super(parser, joinNode);
	}

	protected JoinNode getJoinNode() {
		return (JoinNode) getNode();
	}

	public SqlExpression getJoinClause() {
		ValueNode clause = getJoinNode().getJoinClause();
		return clause == null ? null : SqlExpression.createExpressionWrapper(getParser(), clause);
	}

	/**
	 * Joins are equal when they are of the same kind and their ON conditions are equal.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof SqlJoin)) {
			return false;
		}
		SqlJoin that = (SqlJoin) object;
		SqlExpression thisClause = getJoinClause();
		// The join node class must match exactly, so an inner join and an outer join with the same
		// ON condition are not equal. The joined tables are not compared.
		return getJoinNode().getClass() == that.getJoinNode().getClass()
				&& (thisClause == null ? that.getJoinClause() == null : thisClause.equals(that.getJoinClause()));
	}

	public int hashCode() {
		SqlExpression clause = getJoinClause();
		// The hash is the class-name hash plus 13 times the clause hash. Equal joins have the same
		// wrapper class and equal clauses, so they get the same hash.
		return super.hashCode() + (clause == null ? 0 : 13 * clause.hashCode());
	}
}
