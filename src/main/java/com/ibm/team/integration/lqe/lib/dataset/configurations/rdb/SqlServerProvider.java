/*
 * Adapts the standard provider to SQL Server's batched delete syntax.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rdb;

public class SqlServerProvider extends StandardProvider implements ISqlProvider{

	public SqlServerProvider(String selectionsTableName, String selectsTableName, String db, String schema) {
		super(selectionsTableName, selectsTableName, db, schema);
	}

	
	@Override
	public String getDeleteTopNSelectsSql(int batchSize) {
		// The row count comes first to match the template; a batch of 500 gives DELETE TOP(500)
		// FROM table WHERE SELECTIONS_HASH=?.
		return String.format(SqlConstants.DELETE_TOPN_SELECTS_SQLSERVER_SQL, batchSize, this.getSelectsTableSelector(), SqlConstants.SELECTIONS_HASH_COL);
	}

}
