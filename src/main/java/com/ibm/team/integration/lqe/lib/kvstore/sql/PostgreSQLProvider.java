/*
 * Adapts the shared SQL generation to PostgreSQL: bytea values, lowercase table names,
 * LIMIT/OFFSET paging and row-value seek queries. It builds its seek and offset statements from
 * the DB2 and MySQL templates in SqlConstants instead of defining its own.
 */
package com.ibm.team.integration.lqe.lib.kvstore.sql;

class PostgreSQLProvider extends StandardSqlProvider {

	PostgreSQLProvider(String db, String schema, String table) {
		super(db, schema, table);
	}
	
	@Override
	protected String getValueColumnType() {
		return SqlConstants.VALUE_COL_TYPE_BLOB_POSTGRESQL;
	}
	
	@Override
	public String generateSelectAllOffsetLimitSql(String selectCols, String orderKey) {
		return String.format(SqlConstants.SELECT_ALL_OFFSET_LIMIT_SQL_POSTGRESQL, selectCols, getTableSelector(),orderKey);
	}
	
	@Override
	public String getTableName() {
		// PostgreSQL tables names are case folded to lowercase, so quoted CaSeD table names will not be found
		return super.getTableName().toLowerCase();
	}
	
	@Override
	public boolean supportsRowValues() {
		// Unlike Db2Provider, row values are always on, so the two-column seek always uses the
		// (a,b) < (?,?) form.
		return true;
	}
	
	@Override
	public String generateSelectAllSeekSql(String selectCols, int fetchSize, String... pkValues) {	
		// At least one column name is required; one name seeks on that column alone, and more than
		// one uses only the first two.
		int len = pkValues.length;
		if (len == 1) {
			return String.format(SqlConstants.SELECT_ALL_SEEK_SQL_DB2, 
					selectCols, getTableSelector(), pkValues[0], pkValues[0], fetchSize);
		} else {
			return String.format(SqlConstants.SELECT_ALL_SEEK2_SQL_DB2, 
					selectCols, getTableSelector(), pkValues[0], pkValues[1], pkValues[0], pkValues[1], fetchSize);
		}
	}
	
	@Override
	public String generateSelectOffsetSql() {
		return String.format(SqlConstants.OFFSET_LIKE_SQL_MYSQL, TS_COL_NAME, KEY_COL_NAME, VALUE_COL_NAME, VER_COL_NAME, 
				getTableSelector(), SqlConstants.NAME_COL, KEY_COL_NAME, TS_COL_NAME);
	}
	
}
