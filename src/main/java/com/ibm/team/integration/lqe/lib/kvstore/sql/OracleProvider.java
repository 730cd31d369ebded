/*
 * Adapts the shared SQL generation to Oracle: VARCHAR2 and NUMBER(19) column types, ROW_NUMBER()
 * paging without AS aliases, and a seek capability flag computed from the product version that
 * DatabaseInfo reports.
 */
package com.ibm.team.integration.lqe.lib.kvstore.sql;

import com.ibm.team.integration.lqe.lib.jdbc.DatabaseInfo;

class OracleProvider extends StandardSqlProvider {
	
	private final boolean supportsSeek;
		
	OracleProvider(DatabaseInfo product, String db, String schema, String table) {
		super(db, schema, table);
		 // The flag is final, so each provider decides about seek once, at construction.
		 supportsSeek = supportsSeek(product.getProductMajorVersion(), product.getProductMinorVersion());
	}

	// Seek pagination needs Oracle 12.1 or later
	private static boolean supportsSeek(int majorVersion, int minorVersion) {
		// For example, 12.1 and 19.0 qualify, while 12.0 and 11.2 do not.
		if( majorVersion > 12 || (majorVersion == 12 && minorVersion >= 1)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected String getNameColumnType() {
		return SqlConstants.NAME_COL_TYPE_ORACLE;
	}
	
	@Override
	protected String getKeyColumnType() {
		return SqlConstants.KEY_COL_TYPE_ORACLE;
	}
	
	@Override
	protected String getVersionColumnType() {
		return SqlConstants.VER_COL_TYPE_ORACLE;
	}
	
	@Override
	public String generateSelectTimestampForLimitSql() {
		return String.format(SqlConstants.LIMIT_SQL_ORACLE, TS_COL_NAME, TS_COL_NAME, TS_COL_NAME, getTableSelector(), SqlConstants.NAME_COL, KEY_COL_NAME);
	}

	@Override
	public String generateSelectOffsetSql() {
		return String.format(SqlConstants.OFFSET_LIKE_SQL_ORACLE, TS_COL_NAME, KEY_COL_NAME, VALUE_COL_NAME, VER_COL_NAME, TS_COL_NAME, TS_COL_NAME, KEY_COL_NAME, VALUE_COL_NAME, VER_COL_NAME, 
				getTableSelector(), SqlConstants.NAME_COL, KEY_COL_NAME);
	}

	@Override
	public String generateSelectAllOffsetLimitSql(String selectCols, String orderKey) {
		// The order key always sorts descending inside the window, and the rows whose rn lies
		// between the two bound offsets plus one are returned.
		return String.format(SqlConstants.SELECT_ALL_OFFSET_LIMIT_SQL_ORACLE, orderKey, selectCols, getTableSelector());
	}
	
	/**
	 * Only seek optimization depends on the version; supportsRowValues is not overridden here and
	 * comes from the superclass.
	 */
	@Override
	public boolean optimizedForSeek() {
		return supportsSeek;
	}

}
