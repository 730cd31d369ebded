/*
 * Adapts the standard provider to PostgreSQL by lowercasing both table names.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rdb;

public class PostgresProvider extends StandardProvider {
	
	
	public PostgresProvider(String selectionsTableName, String selectsTableName, String db, String schema) {
		super(selectionsTableName, selectsTableName, db, schema);
	}

	@Override
	public String getSelectionsTableName() {
		// For example, MY_SELECTIONS becomes my_selections; the parent's name must be non-null or
		// this throws.
		return super.getSelectionsTableName().toLowerCase();
	}
	
	@Override
	public String getSelectsTableName() {
		return super.getSelectsTableName().toLowerCase();
	}
}
