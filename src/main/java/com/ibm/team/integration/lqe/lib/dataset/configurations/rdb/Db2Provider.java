/*
 * Adapts the standard provider for Db2 by placing new tables in a named database and qualifying
 * table names with the schema. It falls back to the parent's behaviour when either name is null or
 * empty.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rdb;

public class Db2Provider extends StandardProvider implements ISqlProvider {
	
	
	
	public Db2Provider(String selectionsTableName, String selectsTableName, String db, String schema) {
		super(selectionsTableName, selectsTableName, db, schema);
	}

	@Override
	protected String getCreateOptions() {
		String db = this.getDbName();
		if((db==null) || (db.isEmpty())) {
			return super.getCreateOptions();
		}
		return String.format("IN DATABASE %s", db);
	}

	
	@Override
	public String getSelectionsTableSelector() {
		String schema = this.getSchemaName();
		if((schema==null) || (schema.isEmpty())) {
			return super.getSelectionsTableSelector();
		}
		// For schema S and table T this yields S.T; the selects selector below does the same.
		return new StringBuilder(schema).append(".").append(this.getSelectionsTableName()).toString();
	}

	@Override
	public String getSelectsTableSelector() {
		String schema = this.getSchemaName();
		if((schema==null) || (schema.isEmpty())) {
			return super.getSelectsTableSelector();
		}
		return new StringBuilder(schema).append(".").append(this.getSelectsTableName()).toString();
	}
}
