/*
 * Declares the dialect-specific SQL text and table names used for the selections and selects
 * tables, so each database product differs only in its implementing class.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rdb;

public interface ISqlProvider {
	
	void intialize();
	
	String generateCreateSelectionsTableSql();

	String generateCreateSelectsTableSql();

	String getSelectionsTableSelector();

	String getSelectsTableSelector();

	String getSelectionsTableName();
	
	String getSelectsTableName();
	
	String getSchemaName();

	String getDbName();
	
	String getSelectsFromSelectionsSql();

	String getDeleteSelectionsSql();

	String getDeleteTopNSelectsSql(int batchSize);

	String getInsertSelectionsSql();

	String getInsertSelectsSql();

	/**
	 * A continuation fragment: in the shown providers, it adds one more row of three placeholders
	 * after getInsertSelectsSql.
	 */
	String getInsertSelectsSqlCont();

	String getDeleteSelectsSql();

	String getSelectionsETagSql();

	String getDeleteTrsSelectionsSql();

	String getTrsSelectionsSql();

	String getUpdateSelectionsETagSql();

	String getSelectionsForSelectedSql();

}
