/*
 * Adapts the shared SQL generation to DB2: it uses DB2 column types, the DB2 spelling of the
 * current timestamp and ROW_NUMBER() windows for paging, qualifies the table with the schema when
 * one is set, and adds IN DATABASE when a database name is set. One flag, fixed at construction
 * from whether a schema was given, decides whether row-value seek queries are produced or seek
 * generation falls back to the superclass.
 */
package com.ibm.team.integration.lqe.lib.kvstore.sql;

class Db2Provider extends StandardSqlProvider {
	
	private final boolean isLUW;
	
	Db2Provider(String db, String schema, String table) {
		super(db, schema, table);
		// A null schema sets isLUW, which turns on supportsRowValues, optimizedForSeek and the
		// row-value seek path in generateSelectAllSeekSql.
		isLUW = (schema == null);
	}

	@Override
	public String generateSelectTimestampForLimitSql() {
		// ROW_NUMBER() counts from 1, so the two (?+1) bounds map a zero-based offset onto it:
		// binding 0 to both markers returns only the newest timestamp.
		return String.format(SqlConstants.LIMIT_SQL_DB2, TS_COL_NAME, TS_COL_NAME, TS_COL_NAME, getTableSelector(), SqlConstants.NAME_COL, KEY_COL_NAME);
	}

	@Override
	public String generateSelectOffsetSql() {
		return String.format(SqlConstants.OFFSET_LIKE_SQL_DB2, TS_COL_NAME, KEY_COL_NAME, VALUE_COL_NAME, VER_COL_NAME, TS_COL_NAME, TS_COL_NAME, KEY_COL_NAME, VALUE_COL_NAME, VER_COL_NAME, 
				getTableSelector(), SqlConstants.NAME_COL, KEY_COL_NAME);
	}

	@Override
	protected String getValueColumnType() {
		return SqlConstants.VALUE_COL_TYPE_BLOB_DB2;
	}

	@Override
	protected String getTimestampColumnType() {
		return SqlConstants.TS_COL_TYPE_DB2;
	}

	@Override
	public String getCurrentTimestampValue() {
		return SqlConstants.CURRENT_TIMESTAMP_DB2;
	}
	
	
	@Override
	public String getTableSelector() {
		String schemaName = getSchemaName();
		if (schemaName != null && !schemaName.isEmpty()) {
			return schemaName + "." + getTableName();
		} else {
			return super.getTableSelector();
		}
	}
	
	@Override
	protected String getCreateOptions() {
		String dbName = getDbName();
		if (dbName != null && !dbName.isEmpty()) {
			return String.format(SqlConstants.CREATE_OPTS_DB2, dbName);
		} else {
			return super.getCreateOptions();
		}
	}
	
	@Override
	public String generateCreateStorageTableSql() {
		 return super.generateCreateStorageTableSql();
	}
	
	@Override
	public String generateSelectAllOffsetLimitSql(String selectCols, String orderKey) {
		return String.format(SqlConstants.SELECT_ALL_OFFSET_LIMIT_SQL_DB2, orderKey, selectCols, getTableSelector());
	}

	@Override
	public boolean supportsRowValues() {
		return isLUW ? true : false;
	}
	
	@Override
	public boolean optimizedForSeek() {
		return isLUW ? true : false;
	}

	@Override
	public String generateSelectAllSeekSql(String selectCols, int fetchSize, String... pkValues) {	
		if (!isLUW) {
			return super.generateSelectAllSeekSql(selectCols, fetchSize, pkValues);
		}
		
		// pkValues hold column names spliced into the text, so at least one is required; e.g.
		// {"aname","akey"} with fetchSize 100 gives WHERE (aname,akey) < (?,?) ORDER BY aname
		// DESC, akey DESC FETCH FIRST 100 ROWS ONLY.
		int len = pkValues.length;
		if (len == 1) {
			return String.format(SqlConstants.SELECT_ALL_SEEK_SQL_DB2, 
					selectCols, getTableSelector(), pkValues[0], pkValues[0], fetchSize);
		} else {
			return String.format(SqlConstants.SELECT_ALL_SEEK2_SQL_DB2, 
					selectCols, getTableSelector(), pkValues[0], pkValues[1], pkValues[0], pkValues[1], fetchSize);
		}
	}
	

}
