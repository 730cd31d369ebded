/*
 * Extends the standard provider only to give MySQL table options.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rdb;

public class MySqlProvider extends StandardProvider {

	public MySqlProvider(String selectionsTableName, String selectsTableName,String db, String schema) {
		super(selectionsTableName, selectsTableName,db,schema);
	}


	@Override
	protected String getCreateOptions() {
		// A fixed InnoDB engine and utf8 charset; the database name is not used.
		return "ENGINE=InnoDB DEFAULT CHARSET=utf8";
	}
}
