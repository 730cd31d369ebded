/*
 * Adapts the shared SQL generation to MySQL: the name and key columns use VARCHAR(255), values use
 * LONGBLOB, tables are created with InnoDB and utf8, and paging uses LIMIT/OFFSET instead of
 * ROW_NUMBER() windows.
 */
package com.ibm.team.integration.lqe.lib.kvstore.sql;

class MySqlProvider extends StandardSqlProvider {
	
	MySqlProvider(String db, String schema, String table) {
		super(db, schema, table);
	}
	
	@Override
	protected String getNameColumnType() {
		return SqlConstants.NAME_COL_TYPE_MYSQL;
	}
	
	@Override
	protected String getKeyColumnType() {
		return SqlConstants.KEY_COL_TYPE_MYSQL;
	}
	
	@Override
	protected String getValueColumnType() {
		return SqlConstants.VALUE_COL_TYPE_BLOB_MYSQL;
	}
	
	@Override
	protected String getCreateOptions () {
		return SqlConstants.CREATE_OPTS_MYSQL;
	}
	
	@Override
	public String generateSelectTimestampForLimitSql() {
		// The single ? after OFFSET is a zero-based count of rows to skip, and LIMIT 1 returns
		// just the timestamp at that position in newest-first order.
		return String.format(SqlConstants.LIMIT_SQL_MYSQL, TS_COL_NAME, getTableSelector(), SqlConstants.NAME_COL, KEY_COL_NAME, TS_COL_NAME);
	}

	@Override
	public String generateSelectOffsetSql() {
		return String.format(SqlConstants.OFFSET_LIKE_SQL_MYSQL, TS_COL_NAME, KEY_COL_NAME, VALUE_COL_NAME, VER_COL_NAME, getTableSelector(), SqlConstants.NAME_COL, KEY_COL_NAME, TS_COL_NAME);
	}
	
	@Override
	public String generateSelectAllOffsetLimitSql(String selectCols, String orderKey) {
		return String.format(SqlConstants.SELECT_ALL_OFFSET_LIMIT_SQL_MYSQL, selectCols, getTableSelector(), orderKey);
	}
	
	
	
}
