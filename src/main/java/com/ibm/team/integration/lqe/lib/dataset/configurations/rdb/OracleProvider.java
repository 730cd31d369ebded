/*
 * Adapts the standard provider to Oracle column types and builds multi-row inserts from selects on
 * dual. It also picks a batched delete form based on the server version, read once at
 * construction.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rdb;

import com.ibm.team.integration.lqe.lib.jdbc.DatabaseInfo;

public class OracleProvider extends StandardProvider {
	
	private final boolean supportsSeek;

	public OracleProvider(String selectionsTableName, String selectsTableName,String db, String schema,DatabaseInfo product) {
		super(selectionsTableName, selectsTableName, db, schema);
		// Decided once here from the product version: 12.1 or 13.0 gives true, 11.2 gives false.
		this.supportsSeek = supportsSeek(product.getProductMajorVersion(),product.getProductMinorVersion());
	}

	// FETCH FIRST is available from 12.1 onwards
	private static boolean supportsSeek(int major, int minor) {
		if((major > 12) || ((major == 12) && (minor >= 1))) return true;
		return false;
	}

	@Override
	protected String getSelectionsColumnType() {
		return SqlConstants.SELECTIONS_COL_TYPE_ORACLE;
	}

	
	@Override
	protected String getEtagColumnType() {
		return SqlConstants.ETAG_COL_TYPE_ORACLE;
	}

	@Override
	protected String getSelectsColumnType() {
		return SqlConstants.SELECTS_COL_TYPE_ORACLE;
	}

	@Override
	public String getInsertSelectsSql() {
		return String.format(SqlConstants.INSERT_SELECTS_SQL_ORACLE, this.getSelectsTableName(), SqlConstants.SELECTIONS_HASH_COL, SqlConstants.SELECTS_HASH_COL, SqlConstants.SELECTS_COL);
	}

	@Override
	public String getInsertSelectsSqlCont() {
		// Each continuation joins one more select of three placeholders with union all.
		return SqlConstants.INSERT_SELECTS_SQL_CONT_ORACLE;
	}


	@Override
	public String getDeleteTopNSelectsSql(int batchSize) {
		if(supportsSeek) { 
			return super.getDeleteTopNSelectsSql(batchSize);
		}
		// Older servers limit the inner select with rownum. Both ? placeholders take the
		// selections hash, and batchSize bounds how many selects hashes are deleted.
		return String.format(SqlConstants.DELETE_TOPN_SELECTS_SQL_ORACLE, this.getSelectsTableSelector(), 
																		  SqlConstants.SELECTIONS_HASH_COL, 
																		  SqlConstants.SELECTS_HASH_COL, 
																		  SqlConstants.SELECTS_HASH_COL, 
																		  this.getSelectsTableSelector(), 
																		  SqlConstants.SELECTIONS_HASH_COL,
																		  batchSize);
	}
}
