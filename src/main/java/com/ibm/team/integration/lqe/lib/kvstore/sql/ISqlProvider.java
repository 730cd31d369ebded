/*
 * Declares what a database-specific SQL generator must supply: table naming, DDL and DML statement
 * text for a name/key/value store with timestamp and version columns, and capability flags that
 * tell callers which paging style the database can run. Implementations return statement strings
 * that keep JDBC ? markers, so callers bind the values separately.
 */
package com.ibm.team.integration.lqe.lib.kvstore.sql;

public interface ISqlProvider {
	
	/**
	 * These match KEY_COL, VALUE_COL, TS_COL and VER_COL in SqlConstants; the name column has no
	 * constant here, so providers take it from SqlConstants.NAME_COL.
	 */
	String KEY_COL_NAME = "akey";
	String VALUE_COL_NAME = "avalue";
	String TS_COL_NAME = "changetimestamp";
	String VER_COL_NAME = "aversion";
	String COUNT_NAME = "count";
	
	String getTableName();
	String getSchemaName();
	String getDbName();
	String getTableSelector();
	String getCurrentTimestampValue();
	
	String generateRenameStorageTableSql(ISqlProvider target);
	String generateCreateStorageTableSql();
	String generateDropStorageTableSql();
	String generateSelectSinglePairSql();
	String generateSelectSingleKeySql();
	String generateInsertSinglePairSql();
	String generateImportSinglePairSql();
	String generateUpdateSinglePairSql();
	String generateDeleteSinglePairSql();
	String generateForceUpdateSinglePairSql();
	String generateForceDeleteSinglePairSql();
	String generateSelectAllKeysSql();
	String generateSelectAllPairsSql();
	String generateNoVersionSelectAllPairsSql();
	String generateCountAllPairsSql();
	String generateDeleteAllPairsSql();
	String generateSelectAllPairsNewerThenSql();
	String generateSelectAllPairsOlderThenSql();
	String generateDeleteAllPairsOlderThenSql();
	String generateSelectAllPairsBetweenThenSql();
	String generateMovePairsSql(ISqlProvider target);
	String generateForceUpdateWithTimestampSinglePairSql();
	String generateUpdateNameSql();
	String generateSelectOffsetSql();
	String generateSelectTimestampForLimitSql();
	String generateSelectKeyOffsetSql();
	String generateSelectAllOffsetLimitSql(String selectCols, String orderCol);
	String generateInsertFullRowSql(String columns, String values);
	String generateDeleteAllRowsSql();
	String generateFindKeysSql();
	/**
	 * pkValues are column names, not values; the implementations shown seek on that column alone
	 * when given one name, and on the first two names as a composite pair when given more.
	 */
	String generateSelectAllSeekSql(String selectCols, int fetchSize, String... pkValues);
	boolean supportsRowValues();
	boolean optimizedForSeek();
}
