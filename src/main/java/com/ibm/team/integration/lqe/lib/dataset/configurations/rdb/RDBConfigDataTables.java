/*
 * Creates the selections and selects tables when they are absent. createIfMissing gets a dialect
 * provider for the data source and then, for each table, calls exists, which asks the JDBC
 * metadata for a table of that name. It runs the provider's CREATE TABLE statement only when no
 * table is found.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations.rdb;

import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RDBConfigDataTables {

	private static final Log logger = LogFactory.getLog(RDBConfigDataTables.class.getName());
	
	public static boolean exists(String table, DataSource dataSource, ISqlProvider provider) throws Exception {
		if(dataSource == null) throw new IllegalArgumentException("Argument dataSource must not be null");
		boolean exists = false;
		Connection con = null;
		logger.trace("Looking up table metadata");
		long start = System.currentTimeMillis();
		try {
			con = JDBCUtilities.getConnection(dataSource);
			DatabaseMetaData dmd = con.getMetaData();
			// Matches the uppercased name as type TABLE in the provider's schema; per JDBC, a null
			// schema does not narrow the search, and any first row counts as present.
			ResultSet rs = dmd.getTables(null, provider.getSchemaName(), table.toUpperCase(), new String[] {"TABLE"});
			if (rs.next()) {
				logger.debug(table.toUpperCase() + " table has already been created");
				exists = true;
			}
			// Ends the lookup transaction; on failure it is rolled back, and the SQLException is
			// rethrown wrapped in a plain Exception.
			con.commit();
		} catch (SQLException e) {
			if (con!=null) {
				try {
					con.rollback();
				} catch(SQLException e1) {
					logger.trace("An SQLException occurred when attempting to cleanup the connection.");
				}
			}
			throw new Exception(e);
		} finally {
			// Logs the elapsed time and closes the connection whether or not the lookup succeeded.
			JDBCUtilities.logEnd(start);
			JDBCUtilities.close(con,null,null);
		}
		return exists;
	}
	
	public static void createIfMissing(String selectionsTable, String selectsTable, DataSource dataSource) throws Exception {
		if(dataSource == null) throw new IllegalArgumentException("Argument dataSource must not be null");
		ISqlProvider provider = RDBConfigDataProvider.createProvider(selectionsTable, selectsTable, dataSource);
		if(!exists(selectionsTable.toUpperCase(),dataSource,provider)) {
			try {
				String sql = provider.generateCreateSelectionsTableSql();
				logger.trace(sql);
				JDBCUtilities.executeStatement(dataSource, sql);
			} catch (SQLException e) {
				throw new Exception(e);
			}
		}
		// Checked separately, so a missing selects table is created even when the selections table
		// already exists.
		if(!exists(selectsTable.toUpperCase(),dataSource,provider)) {
			try {
				String sql = provider.generateCreateSelectsTableSql();
				logger.trace(sql);
				JDBCUtilities.executeStatement(dataSource, sql);
			} catch (SQLException e) {
				throw new Exception(e);
			}
		}
	}
		
}
