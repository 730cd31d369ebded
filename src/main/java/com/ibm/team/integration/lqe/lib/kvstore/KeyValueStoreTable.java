/*
 * Static helpers that check for, create, rename into and drop a key-value store table through a
 * DataSource. Each changing helper first calls exists, which reads database metadata, and then
 * runs DDL from an ISqlProvider that SqlProviderFactory builds from the table name and DataSource,
 * so schema and table names follow that provider. waitForTableToExist polls exists until the table
 * appears. SQL failures surface as KeyValueStoreException, and a null or empty argument raises
 * IllegalArgumentException before any database access.
 */
package com.ibm.team.integration.lqe.lib.kvstore;

import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.kvstore.sql.ISqlProvider;
import com.ibm.team.integration.lqe.lib.kvstore.sql.SqlProviderFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeyValueStoreTable {
	private static final Log logger = LogFactory.getLog(KeyValueStoreTable.class.getName());
    /**
     * Blocks until exists reports the table, sleeping intervalMillis between checks; a
     * KeyValueStoreException from a check is logged and retried rather than thrown. Example: with
     * an interval of 500 and the table created after 1.2 seconds, the checks at 0, 500 and 1000
     * milliseconds fail, and the check after the third sleep returns.
     */
    public static void waitForTableToExist(DataSource dataSource, String tableName, long intervalMillis) throws InterruptedException {
        if (dataSource == null) {
            throw new IllegalArgumentException(
                "Argument dataSource must not be null"); //$NON-NLS-1$
        }
        if (tableName == null || tableName.length() == 0) {
            throw new IllegalArgumentException(
                "Argument tableName must not be null"); //$NON-NLS-1$
        }
        if (intervalMillis <= 0) {
            throw new IllegalArgumentException(
                "Argument interval must be > 0"); //$NON-NLS-1$
        }

        boolean found = false;
        do {
            // Checked before each attempt so an interrupted thread stops without another database
            // round trip.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Exiting waiting for table to exist.");
            }
            try {
            	found = exists(dataSource, tableName);
            	if (found) {
            		logger.debug(MessageFormat.format("Found table {0}", new Object[] { tableName }));
            		return;
            	}
            } catch (KeyValueStoreException e) {
				// Logged with an empty message; the loop then sleeps and retries, so a temporary
				// database failure does not end the wait.
				logger.error("", e);
            }
        	logger.debug(MessageFormat.format("Waiting {0} milliseconds before retrying check for table {1}.", intervalMillis, tableName));
            // Thread.sleep throws InterruptedException if the thread is interrupted while waiting,
            // which also ends the wait.
            Thread.sleep(intervalMillis);
        } while (!found);
    }
    
    /**
     * Reports whether the table is present by asking DatabaseMetaData for objects of type TABLE
     * under the provider's schema and table name, so a view or other object type with that name
     * does not count.
     */
    public static boolean exists(DataSource dataSource, String tableName) throws KeyValueStoreException {
        if (dataSource == null) {
            throw new IllegalArgumentException(
            "Argument dataSource must not be null"); //$NON-NLS-1$
        }
        if (tableName == null || tableName.length() == 0) {
            throw new IllegalArgumentException(
            "Argument tableName must not be null"); //$NON-NLS-1$
        }
        Boolean found = false;
        Connection con = null;
        logger.trace("Looking up table metadata");
        long start = System.currentTimeMillis();
        try {
            con = JDBCUtilities.getConnection(dataSource);
            DatabaseMetaData dmd = con.getMetaData();
            ISqlProvider sqlProvider = SqlProviderFactory.createProvider(tableName, dataSource);
            
            ResultSet rs = dmd.getTables(null, sqlProvider.getSchemaName(), sqlProvider.getTableName(), new String[] {"TABLE"});
            // Any single returned row is enough, so the loop stops at the first one.
            while (rs.next()) {
            	logger.debug("LQE Database tables have already been created");
            	found = true;
            	break;
            }
            // Ends the transaction used for the metadata read before the connection is closed.
            con.commit();
        } catch (SQLException e) {
            // A rollback failure is only traced, so the original SQLException is the one that gets
            // wrapped and thrown.
            if (con != null) {
                try {
                    con.rollback();
                } catch (SQLException ex) {
                    logger.trace(
                                "An SQLException occurred when attempting to cleanup the connection."); //$NON-NLS-1$
                }
            }
            throw new KeyValueStoreException(e);
        } finally {
            // Runs on success and on failure: logs the time elapsed since start and closes the
            // connection.
            JDBCUtilities.logEnd(start);
            JDBCUtilities.close(con, null, null);
        }
        return found;
    }

    /**
     * Returns true only when it ran the provider's create-table SQL; false means exists already
     * found the table.
     */
    public static boolean createIfMissing(DataSource dataSource, String tableName) throws KeyValueStoreException {
        if (dataSource == null) {
            throw new IllegalArgumentException(
                "Argument dataSource must not be null"); //$NON-NLS-1$
        }
        if (tableName == null || tableName.length() == 0) {
            throw new IllegalArgumentException(
                "Argument tableName must not be null"); //$NON-NLS-1$
        }

        boolean changes = false;
        if (!exists(dataSource, tableName)) {
            try {
                ISqlProvider sqlProvider = SqlProviderFactory.createProvider(tableName, dataSource);
                JDBCUtilities.executeStatement(dataSource, sqlProvider.generateCreateStorageTableSql());
                changes = true;
            } catch (SQLException e) {
                throw new KeyValueStoreException(e);
            }
        }
        return changes;
    }

    /**
     * Runs rename SQL only when both the old and the new table already exist, with the new table's
     * provider generating it from the old table's provider; returns true only in that case.
     */
    public static boolean copyIfExists(DataSource dataSource, String oldTableName, String newTableName) throws KeyValueStoreException {
        if (dataSource == null) {
            throw new IllegalArgumentException(
                "Argument dataSource must not be null"); //$NON-NLS-1$
        }
        if (oldTableName == null || oldTableName.length() == 0) {
            throw new IllegalArgumentException(
                "Argument tableName must not be null"); //$NON-NLS-1$
        }
        if (newTableName == null || newTableName.length() == 0) {
            throw new IllegalArgumentException(
                "Argument newTableName must not be null"); //$NON-NLS-1$
        }

        boolean changes = false;
        // Example: if the old table exists but the new one does not, no SQL runs and the result is
        // false.
        if (exists(dataSource, oldTableName) && exists(dataSource, newTableName)) {
            try {
                ISqlProvider oldSqlProvider = SqlProviderFactory.createProvider(oldTableName, dataSource);
                ISqlProvider newSqlProvider = SqlProviderFactory.createProvider(newTableName, dataSource);
                JDBCUtilities.executeStatement(dataSource, newSqlProvider.generateRenameStorageTableSql(oldSqlProvider));
                changes = true;
            } catch (SQLException e) {
                throw new KeyValueStoreException(e);
            }
        }
        return changes;
    }

    /**
     * Drops the table with the provider's drop SQL when exists finds it; a missing table is a
     * silent no-op.
     */
    public static void dropIfExists(DataSource dataSource, String tableName) throws KeyValueStoreException {
        if (dataSource == null) {
            throw new IllegalArgumentException(
                "Argument dataSource must not be null"); //$NON-NLS-1$
        }
        if (tableName == null || tableName.length() == 0) {
            throw new IllegalArgumentException(
                "Argument tableName must not be null"); //$NON-NLS-1$
        }
        if (exists(dataSource, tableName)) {
            try {
                ISqlProvider sqlProvider = SqlProviderFactory.createProvider(tableName, dataSource);
                JDBCUtilities.executeStatement(dataSource, sqlProvider.generateDropStorageTableSql());
            } catch (SQLException e) {
                throw new KeyValueStoreException(e);
            }
        }
    }
}
