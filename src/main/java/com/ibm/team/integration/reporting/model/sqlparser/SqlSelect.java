/*
 * Wraps a parser SelectNode and exposes its select list, FROM list, join chain and WHERE clause as
 * Sql* wrapper objects, reading them from the node tree and writing edits back into it. Getters
 * build new wrapper lists on each call around the current nodes, and setters rebuild or rewire
 * those nodes. Joins are handled as a left-deep chain: the leftmost base table of the chain is the
 * main table and each join's right side is a joined table. setFromTables, setJoinStatements and
 * getMainJoinTable all rely on that shape.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.FromBaseTable;
import com.foundationdb.sql.parser.FromList;
import com.foundationdb.sql.parser.FromTable;
import com.foundationdb.sql.parser.JoinNode;
import com.foundationdb.sql.parser.NodeTypes;
import com.foundationdb.sql.parser.ResultColumn;
import com.foundationdb.sql.parser.ResultColumnList;
import com.foundationdb.sql.parser.ResultSetNode;
import com.foundationdb.sql.parser.SelectNode;
import com.foundationdb.sql.parser.TableName;
import com.foundationdb.sql.parser.ValueNode;
import com.foundationdb.sql.parser.Visitable;
import com.foundationdb.sql.parser.Visitor;
import com.ibm.team.integration.reporting.model.exceptions.SqlParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SqlSelect extends SqlNode {
	
	
	protected SqlSelect(SqlQueryParser parser, SelectNode selectNode) {
		super(parser, selectNode);
	}

	public SqlSelect(SqlQueryParser parser, List<SqlSelectItem> selectItemList, List<SqlTable> fromTableList) throws SqlParseException {
		super(parser,createSelectNode(parser, selectItemList, fromTableList));
	}
	
	/**
	 * Builds a result column list and a FROM list from the wrappers, then a SelectNode that has no
	 * WHERE or other clauses. Null lists give empty node lists. Only creating and initialising the
	 * SelectNode is inside the try; its failures become a SqlParseException carrying the unwrapped
	 * cause, the exception class name and the cause's message.
	 */
	private static SelectNode createSelectNode(SqlQueryParser parser, List<SqlSelectItem> selectItemList, List<SqlTable> fromTableList) throws SqlParseException {
		ResultColumnList resultColumns = (ResultColumnList) parser.createNode(NodeTypes.RESULT_COLUMN_LIST);
		if (selectItemList != null) {
			for (SqlSelectItem selectItem : selectItemList) {
				ResultColumn item = selectItem.getSelectItemNode();
				resultColumns.add(item);				
			}					
		}
		
		
		FromList fromTables = (FromList) parser.createNode(NodeTypes.FROM_LIST);
		if (fromTableList != null) {
			for (SqlTable fromTable : fromTableList) {
				TableName tableNode = fromTable.getTableNode();
				// Each table gets a new FromBaseTable holding its name and correlation name.
				FromBaseTable tableRef = (FromBaseTable) parser.createNode(NodeTypes.FROM_BASE_TABLE);
				tableRef.init(tableNode, fromTable.getFromCorrelationName(), null);
				fromTables.add(tableRef);
			}			
		}
		
		SelectNode selectNode = null;
		try {
			selectNode = (SelectNode) parser.createNode(NodeTypes.SELECT_NODE);
			selectNode.init(resultColumns, null, fromTables, null, null, null, null);
		} catch (Exception e) {
			// Uses the cause when there is one, so the reported message is the underlying one.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			throw new SqlParseException("AddQuery_CatchExceptionWhenValidateSql", cause, e.getClass().getName(), cause.getMessage()); //$NON-NLS-1$
		}
		return selectNode;
	}
	
	protected SelectNode getSelectNode() {
		return (SelectNode) getNode();
	}
	
	/**
	 * Returns an empty list when the node has no result columns. Each call wraps the existing
	 * ResultColumn nodes, so changes made through the returned items change this select.
	 */
	@SuppressWarnings("unchecked")
	public List<SqlSelectItem> getSelectItems() {
		List<SqlSelectItem> sqlSelectItems = new ArrayList<SqlSelectItem>();
		ResultColumnList resultColumnList = getSelectNode().getResultColumns();
		if (resultColumnList == null) {
			return sqlSelectItems;
		}
		Iterator<ResultColumn> iterator = resultColumnList.iterator();

		while (iterator.hasNext()) {
			ResultColumn selectItemNode = iterator.next();
			SqlSelectItem sqlSelectItem = new SqlSelectItem(getParser(), selectItemNode);
			sqlSelectItems.add(sqlSelectItem);
		}
		
		return sqlSelectItems;
	}
	
	public void setSelectItems(List<SqlSelectItem> selectItemList) {
		ResultColumnList resultColumns = (ResultColumnList) getParser().createNode(NodeTypes.RESULT_COLUMN_LIST);
		if (selectItemList != null) {
			for (SqlSelectItem selectItem : selectItemList) {
				ResultColumn item = selectItem.getSelectItemNode();
				resultColumns.add(item);
			}					
		}
		// An empty list is stored as null, which getSelectItems turns back into an empty list.
		getSelectNode().setResultColumns(resultColumns.size() == 0 ? null : resultColumns);
	}
	
	/**
	 * Lists the FROM entries as tables: a base table directly, and for a join only its leftmost
	 * base table. The right-hand tables of joins are reported by getJoinTables, and entries of any
	 * other kind are skipped.
	 */
	public List<SqlTable> getFromTables() {
		List<SqlTable> tableList = new ArrayList<SqlTable>();
		
		FromList fromList = getSelectNode().getFromList();
		Iterator<FromTable> iterator = fromList.iterator();
		while (iterator.hasNext()) {
			FromTable entry = iterator.next();
			if (entry instanceof FromBaseTable) {
				FromBaseTable baseTable = (FromBaseTable) entry;
				// The original table name is used, and the alias is copied into the table's
				// correlation name.
				SqlTable table = new SqlTable(getParser(), baseTable.getOrigTableName());
				table.setFromCorrelationName(baseTable.getCorrelationName());
				tableList.add(table);
			} else if (entry instanceof JoinNode) {
				JoinNode join = (JoinNode) entry;
				ResultSetNode leftResult = join.getLeftmostResultSet();
				if (leftResult instanceof FromBaseTable) {
					FromBaseTable baseTable = (FromBaseTable) leftResult;
					SqlTable table = new SqlTable(getParser(), baseTable.getOrigTableName());
					table.setFromCorrelationName(baseTable.getCorrelationName());
					tableList.add(table);					
				}
			}
		}
		
		return tableList;
	}
	
	/**
	 * The visitor descends only through join nodes and visits children before parents. For (A JOIN
	 * B) JOIN C, the inner join is visited first, so the result is [B, C]. Only base-table right
	 * sides are collected.
	 */
	public List<SqlTable> getJoinTables() {
		final List<SqlTable> tableList = new ArrayList<SqlTable>();
		
		Visitor joinVisitor = new Visitor() {
			public boolean stopTraversal() {
				return false;
			}
			
			public boolean visitChildrenFirst(Visitable node) {
				return true;
			}
			
			public boolean skipChildren(Visitable node) {
				return !(node instanceof JoinNode);
			}
			
			public Visitable visit(Visitable node) throws StandardException {
				if (node instanceof JoinNode) {
					JoinNode join = (JoinNode) node;
					ResultSetNode rightResult = join.getRightResultSet();
					if (rightResult instanceof FromBaseTable) {
						FromBaseTable baseTable = (FromBaseTable) rightResult;
						SqlTable table = new SqlTable(getParser(), baseTable.getOrigTableName());
						table.setFromCorrelationName(baseTable.getCorrelationName());
						tableList.add(table);
					}
				}
				return node;
			}
		};		
		
		// A StandardException ends the walk, and the tables collected so far are returned.
		try {
			FromList fromList = getSelectNode().getFromList();
			Iterator<FromTable> iterator = fromList.iterator();
			while (iterator.hasNext()) {
				FromTable entry = iterator.next();
				entry.accept(joinVisitor);
			}
		} catch (StandardException e) {
		}
		
		return tableList;		
	}
	
	/**
	 * When a join is present, the last table in the list becomes the main (leftmost) table of the
	 * chain. The other tables become plain FROM entries, followed by the join. For example, tables
	 * [P, Q, A2] with FROM [X, A JOIN B] give FROM [P, Q, A2 JOIN B]. The last join entry found
	 * wins, any other FROM entry is removed, and tableList must hold at least one table when such
	 * a join exists.
	 */
	public void setFromTables(List<SqlTable> tableList) {
		JoinNode topJoin = null;
		JoinNode mainJoin = null;
		FromList fromList = getSelectNode().getFromList();
		Iterator<FromTable> iterator = fromList.iterator();
		while (iterator.hasNext()) {
			FromTable entry = iterator.next();
			if (entry instanceof JoinNode) {
				topJoin = (JoinNode) entry;
				
				// find mainJoin
				JoinNode tmpJoin = topJoin;
				// Follows left children down to the innermost join; its left side is the main
				// table, but only when it is a base table.
				while (tmpJoin.getLeftResultSet() instanceof JoinNode) {
					tmpJoin = (JoinNode) tmpJoin.getLeftResultSet();
				}
				if (tmpJoin.getLeftResultSet() instanceof FromBaseTable) {
					mainJoin = tmpJoin;
				}
			}
		}
		
		int tableListSize = tableList.size();
		if (mainJoin != null) {
			// The last element is reserved for the join's left side and is not added as a plain
			// FROM entry.
			tableListSize--;
			
			SqlTable lastTable = tableList.get(tableListSize);
			TableName tableNode = lastTable.getTableNode();
			FromBaseTable tableRef = (FromBaseTable) getParser().createNode(NodeTypes.FROM_BASE_TABLE);
			tableRef.init(tableNode, lastTable.getFromCorrelationName(), null);
			
			mainJoin.setLeftResultSet(tableRef);
		}
		
		FromList selectFromList = getSelectNode().getFromList();
		// selectFromList is the same list that was iterated above; it is cleared only after that
		// iteration has finished.
		selectFromList.clear();
		
		for (int i=0; i<tableListSize; i++) {
			SqlTable nextTable = tableList.get(i);
			TableName tableNode = nextTable.getTableNode();
			FromBaseTable tableRef = (FromBaseTable) getParser().createNode(NodeTypes.FROM_BASE_TABLE);
			tableRef.init(tableNode, nextTable.getFromCorrelationName(), null);
			
			selectFromList.add(tableRef);
		}
		
		if (topJoin != null) {
			selectFromList.add(topJoin);
		}
	}
	
	/**
	 * Uses the same children-first traversal as getJoinTables, so joins come innermost first, the
	 * order in which setJoinStatements chains them.
	 */
	public List<SqlJoin> getJoinStatements() {
		final List<SqlJoin> joinList = new ArrayList<SqlJoin>();
		
		Visitor joinVisitor = new Visitor() {
			public boolean stopTraversal() {
				return false;
			}
			
			public boolean visitChildrenFirst(Visitable node) {
				return true;
			}
			
			public boolean skipChildren(Visitable node) {
				return !(node instanceof JoinNode);
			}
			
			public Visitable visit(Visitable node) throws StandardException {
				if (node instanceof JoinNode) {
					SqlJoin joinStatement = new SqlJoin(getParser(), (JoinNode) node); 
					joinList.add(joinStatement);					
				}
				return node;
			}
		};		
		
		try {
			FromList fromList = getSelectNode().getFromList();
			Iterator<FromTable> iterator = fromList.iterator();
			while (iterator.hasNext()) {
				FromTable entry = iterator.next();
				entry.accept(joinVisitor);
			}
		} catch (StandardException e) {
		}
		
		return joinList;
	}
	
	/**
	 * Links the given joins into a left-deep chain: the first join's left side is the main table,
	 * and each later join's left side is the previous join. The outermost join then takes the
	 * place of the main-table entry or of the first old join entry, whichever comes first. For
	 * example, FROM [X] with joins [j1, j2] becomes [j2], where j2's left is j1 and j1's left is
	 * X. An empty list leaves the entries unchanged.
	 */
	public void setJoinStatements(List<SqlJoin> joinList) {
		// find main join table
		FromBaseTable mainTable = getMainJoinTable();		
		JoinNode currentJoin = null;
		Iterator<SqlJoin> iterator = joinList.iterator();
		while (iterator.hasNext()) {
			SqlJoin sqlJoin = iterator.next();
			JoinNode join = sqlJoin.getJoinNode();
			join.setLeftResultSet(currentJoin != null ? (ResultSetNode) currentJoin : mainTable);
			currentJoin = join;
		}
			
		FromList newFromList = (FromList) getParser().createNode(NodeTypes.FROM_LIST);
		FromList oldFromList = getSelectNode().getFromList();
		Iterator<FromTable> fromIterator = oldFromList.iterator();
		while (fromIterator.hasNext()) {
			FromTable oldFrom = fromIterator.next();
			// Setting currentJoin to null after placing the chain means only one entry is
			// replaced; later join entries are kept as they are.
			if (oldFrom.equals(mainTable) && currentJoin != null) {
				newFromList.add(currentJoin);
				currentJoin = null;
			} else {
				if (oldFrom instanceof FromBaseTable) {
					newFromList.add(oldFrom);
				} else if ((oldFrom instanceof JoinNode) && (currentJoin != null)) {
					newFromList.add(currentJoin);
					currentJoin = null;
				} else {
					newFromList.add(oldFrom);
				}
			}
		}
		
		// The existing list object is refilled rather than replaced, because the SelectNode keeps
		// that list.
		oldFromList.clear();
		oldFromList.addAll(newFromList);
	}
	
	/**
	 * Returns the leftmost base table of the last join in FROM. When there is no such join, it
	 * returns the last base-table entry, and null when there is neither.
	 */
	private FromBaseTable getMainJoinTable() {
		FromBaseTable mainTable = null;
		JoinNode joinNode = null;
		FromList fromList = getSelectNode().getFromList();
		Iterator<FromTable> iterator = fromList.iterator();
		while (iterator.hasNext()) {
			FromTable entry = iterator.next();
			if (entry instanceof FromBaseTable) {
				mainTable = (FromBaseTable) entry;
			} else if (entry instanceof JoinNode) {
				joinNode = (JoinNode) entry;
			}
		}
		if (joinNode != null) {
			ResultSetNode leftResult = joinNode.getLeftmostResultSet();
			if (leftResult instanceof FromBaseTable) {
				mainTable = (FromBaseTable) leftResult;
			}
		}
		return mainTable;
	}
	
	/**
	 * Returns null when there is no WHERE; otherwise a new wrapper is created on each call.
	 */
	public SqlExpression getWhereClause() {
		SqlExpression whereClause = null;
		
		ValueNode expression = getSelectNode().getWhereClause();
		if (expression != null) {
			whereClause = SqlExpression.createExpressionWrapper(getParser(), expression);
		}				
		return whereClause;		
	}
	
	/**
	 * Passing null removes the WHERE clause.
	 */
	public void setWhereClause(SqlExpression whereClause) {
		if (whereClause != null) {
			getSelectNode().setWhereClause(whereClause.getExpression());
		} else {
			getSelectNode().setWhereClause(null);
		}		
	}
	
	/**
	 * The WHERE clauses must match, with both null counting as a match. Then every select item,
	 * from table and join of this select must appear in the other's lists; order and repeat counts
	 * are not checked.
	 */
	public boolean equals(Object object) {
		boolean isEqual = false;
		if (object instanceof SqlSelect) {
			SqlSelect that = (SqlSelect) object;
			SqlExpression thisWhere = getWhereClause();
			isEqual = thisWhere == null ? that.getWhereClause() == null : thisWhere.equals(that.getWhereClause());
			if (isEqual) {
				List<SqlSelectItem> thisSelectItems = getSelectItems();
				List<SqlSelectItem> thatSelectItems = that.getSelectItems();
				for (SqlSelectItem thisitem : thisSelectItems) {
					if (!thatSelectItems.contains(thisitem)) {
						isEqual = false;
						break;
					}
				}			
			}			
			if (isEqual) {
				List<SqlTable> thisFromTables = getFromTables();
				List<SqlTable> thatFromTables = that.getFromTables();
				for (SqlTable thisTable : thisFromTables) {
					if (!thatFromTables.contains(thisTable)) {
						isEqual = false;
						break;
					}
				}			
			}						
			if (isEqual) {
				List<SqlJoin> thisJoins = getJoinStatements();
				List<SqlJoin> thatJoins = that.getJoinStatements();
				for (SqlJoin thisJoin : thisJoins) {
					if (!thatJoins.contains(thisJoin)) {
						isEqual = false;
						break;
					}
				}			
			}			
		}
		return isEqual;
	}
	
	/**
	 * Only the WHERE clause is mixed into the parent hash, so selects that differ only in items,
	 * tables or joins share a hash code.
	 */
	public int hashCode() {
		int hashCode = super.hashCode();
		SqlExpression where = getWhereClause();
		if (where != null) { 
			hashCode += 13 * where.hashCode();
		}
		return hashCode;
	}
	
}
