/*
 * Wraps one select-list column, which is either an all-columns item (bare or table-qualified)
 * backed by AllResultColumn or an expression with an optional alias. The isAllColumns flag, fixed
 * at construction, decides which behaviour applies: name and expression setters do nothing and
 * getters return null for all-columns items. The expression wrapper is cached after its first read
 * or set.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import com.foundationdb.sql.parser.AllResultColumn;
import com.foundationdb.sql.parser.ColumnReference;
import com.foundationdb.sql.parser.NodeTypes;
import com.foundationdb.sql.parser.ResultColumn;
import com.foundationdb.sql.parser.TableName;
import com.foundationdb.sql.parser.ValueNode;

public class SqlSelectItem extends SqlNode {

	private boolean isAllColumns = false;
	/**
	 * Cached wrapper for the node's expression; getExpression fills it and setExpression replaces
	 * it.
	 */
	private SqlExpression sqlExpression = null;
	
	
	protected SqlSelectItem(SqlQueryParser parser, ResultColumn selectItemNode) {
		super(parser, selectItemNode);
		if (selectItemNode instanceof AllResultColumn) {
			isAllColumns = true;
		}
	}

	public SqlSelectItem(SqlQueryParser parser, SqlTable sqlTable) {
		super(parser, parser.createNode(NodeTypes.ALL_RESULT_COLUMN));
		isAllColumns = true;
		// With a table, the reference uses the table's alias when it has one (e.* rather than
		// SCHEMA.EMP.*). Without a table, the item stays a bare all-columns item.
		if (sqlTable != null) {
			((AllResultColumn) getSelectItemNode()).init(sqlTable.getTableNodeReference());
		}
	}
	
	public SqlSelectItem(SqlQueryParser parser, SqlExpression sqlExpression, String variableName) {
		super(parser, parser.createNode(NodeTypes.RESULT_COLUMN));
		isAllColumns = false;
		setExpression(sqlExpression);
		setVariableName(variableName);
	}	
	
	protected ResultColumn getSelectItemNode() {
		return (ResultColumn) getNode();
	}
	
	public boolean isAllColumns() {
		return isAllColumns;
	}
	
	public SqlTable getAllColumnsTable() {
		SqlTable sqlTable = null;
		if (isAllColumns()) {
			AllResultColumn resultColumns = (AllResultColumn) getSelectItemNode(); 
			TableName table = resultColumns.getTableNameObject();
			if (table != null) {
				sqlTable = new SqlTable(getParser(), table);
			}
		}		
		return sqlTable;
	}
	
	/**
	 * Returns the alias when one is set. Otherwise a plain column expression gives the column
	 * name, so SELECT e.id gives "id" and SELECT e.id AS k gives "k"; other expressions and
	 * all-columns items give null.
	 */
	public String getVariableName() {
		String varName = null;
		if (!isAllColumns()) {
			varName = getSelectItemNode().getName(); 
			if (varName == null) {
				if (getExpression().getExpressionType() == SqlExpression.ExpressionType.Column) {
					SqlColumn column = (SqlColumn) getExpression();
					varName = column.getColumnName();
				}
			}
		}		
		return varName;
	}
	
	public void setVariableName(String variableName) {
		if (!isAllColumns()) {
			getSelectItemNode().setName(variableName);
		}
	}
	
	/**
	 * Prefers the column's reference, then an expression that is itself a ColumnReference, and
	 * wraps either as a SqlColumn; other expressions get a generic wrapper. The result is cached,
	 * so later node changes not made through setExpression are not seen.
	 */
	public SqlExpression getExpression() {
		if ((sqlExpression == null) && !isAllColumns()) {
			ResultColumn selectItemNode = getSelectItemNode();
			ColumnReference column = selectItemNode.getReference();
			ValueNode expression = selectItemNode.getExpression();
			if ((column == null) && (expression instanceof ColumnReference)) {
				column = (ColumnReference) expression;
			}
		
			if (column != null) {
				sqlExpression = new SqlColumn(getParser(), column);
			} else {
				if (expression != null) {
					sqlExpression = SqlExpression.createExpressionWrapper(getParser(), expression);
				}				
			}			
		}
		return sqlExpression;
	}
	
	/**
	 * Updates the cache and the node together so they stay consistent. All-columns items ignore
	 * the call.
	 */
	public void setExpression(SqlExpression newExpression) {
		if (!isAllColumns()) {
			sqlExpression = newExpression;
			ResultColumn selectItem = getSelectItemNode();
			if (newExpression != null) {
				selectItem.setExpression(newExpression.getExpression());
			} else {
				selectItem.setExpression(null);
			}
		}		
	}
	
	/**
	 * All-columns items are equal when both are all-columns items with equal tables, or both have
	 * no table. Expression items need equal expressions and aliases that match ignoring case.
	 */
	public boolean equals(Object object) {
		boolean isEqual = false;
		if (object instanceof SqlSelectItem) {
			SqlSelectItem that = (SqlSelectItem) object;
			if (isAllColumns()) {
				SqlTable thisTable = getAllColumnsTable();
				isEqual = that.isAllColumns() && (thisTable == null ? that.getAllColumnsTable() == null : thisTable.equals(that.getAllColumnsTable()));
			} else {
				SqlExpression thisExpression = getExpression();
				String thisVarName = getVariableName();
				isEqual = (thisExpression == null ? that.getExpression() == null : thisExpression.equals(that.getExpression())) &&
						(thisVarName == null ? that.getVariableName() == null : thisVarName.equalsIgnoreCase(that.getVariableName()));
			}
		}
		return isEqual;
	}
	
	/**
	 * Every all-columns item hashes to 0; an expression item adds the expression hash and 13 times
	 * the alias hash.
	 */
	public int hashCode() {
		if (isAllColumns()) {
			return 0;
		}
		
		int hashCode = 0;
		SqlExpression expression = getExpression();
		if (expression != null) {
			hashCode += expression.hashCode();
		}
		String varName = getVariableName();
		if (varName != null) {
			hashCode += (13 * varName.hashCode());
		}
		return hashCode;
	}
	
	public String toString() {
		return getSelectItemNode().toString();
	}
	
}
