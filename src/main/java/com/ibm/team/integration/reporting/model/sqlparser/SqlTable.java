/*
 * Wraps a parser TableName and keeps the table's correlation name (alias) in this object, not in
 * the node. The alias decides how select items refer to the table and lets equals match a table by
 * alias as well as by name.
 */
package com.ibm.team.integration.reporting.model.sqlparser;

import com.foundationdb.sql.parser.NodeTypes;
import com.foundationdb.sql.parser.TableName;

public class SqlTable extends SqlNode {

	/**
	 * Alias used in FROM; null when there is none.
	 */
	private String correlationName = null;
	
	
	protected SqlTable(SqlQueryParser parser, TableName tableNode) {
		super(parser, tableNode);
	}
	
	public SqlTable(SqlQueryParser parser, String schemaName, String tableName) {
		super(parser, parser.createNode(NodeTypes.TABLE_NAME));
		// These checks run only when assertions are enabled.
		assert schemaName != null;
		assert tableName != null;
		getTableNode().init(schemaName, tableName);
	}
	
	protected TableName getTableNode() {
		return (TableName) getNode();
	}
	
	/**
	 * A non-empty alias gives a new TableName with no schema and the alias as its name, so APP.EMP
	 * aliased e is referred to as e. Otherwise the table's own node is returned.
	 */
	protected TableName getTableNodeReference() {
		if ((correlationName != null) && correlationName.length() != 0) {
			TableName tableNode = (TableName) getParser().createNode(NodeTypes.TABLE_NAME);
			tableNode.init(null, correlationName);
			return tableNode;		
		}
		
		return getTableNode();
	}
	
	public String getFromCorrelationName() {
		return correlationName;
	}
	
	public void setFromCorrelationName(String correlationName) {
		this.correlationName = correlationName;
	}
	
	public String getSchemaName() {
		return getTableNode().getSchemaName();
	}

	public String getTableName() {
		return getTableNode().getTableName();
	}

	/**
	 * Tables match when their schemas match ignoring case (both null counts as a match) and their
	 * names match ignoring case. Failing that, an alias on either side matches the other's alias
	 * or the other's unqualified table name, so EMP aliased e equals an unqualified table named E.
	 */
	public boolean equals(Object object) {
		boolean isEqual = false;
		if (object instanceof SqlTable) {
			SqlTable that = (SqlTable) object;
			String thisSchema = getSchemaName();
			String thatSchema = that.getSchemaName();
			String thisCorrelation = getFromCorrelationName(); 
			String thatCorrelation = that.getFromCorrelationName();
			isEqual = (thisSchema == null ? thatSchema == null : thisSchema.equalsIgnoreCase(thatSchema)) &&
				(getTableName().equalsIgnoreCase(that.getTableName()));
			if (!isEqual && (thisCorrelation != null)) {
				isEqual = thisCorrelation.equalsIgnoreCase(thatCorrelation) || 
					((thatSchema == null) && thisCorrelation.equalsIgnoreCase(that.getTableName()));
			}
			if (!isEqual && (thatCorrelation != null)) {
				isEqual = (thisSchema == null) && thatCorrelation.equalsIgnoreCase(getTableName());
			}
		}
		return isEqual;
	}
	
	public int hashCode() {
		// equals may match tables by alias against a table name or another alias, across
		// different schemas and table names, so no field is shared by all equal objects.
		return 0;
	}
	
	public String getQualifiedName() {
		return getTableNode().getFullTableName();
	}

	public String toString() {
		return getQualifiedName();
	}
}
