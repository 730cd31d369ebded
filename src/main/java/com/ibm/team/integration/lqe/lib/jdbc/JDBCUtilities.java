/*
 * Builds data sources and runs statements with the transaction and cleanup rules the stores share.
 * lookupDataSource prefers a JNDI binding and otherwise builds a DBCP2 pool, remembering the
 * original configuration in a weak map so that getDatabase and getSchema can read it back later.
 * Every connection comes from getConnection with auto-commit off. executeStatement and getVendor
 * commit or roll back themselves and release resources through close, and logEnd reports each
 * statement's duration to JDBCTracker for the current thread.
 */
package com.ibm.team.integration.lqe.lib.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data source, connection and statement helpers shared by the stores. Connections handed out
 * here never auto-commit: callers end every unit of work with commit or rollback.
 */
public class JDBCUtilities {

    private static final Log logger = LogFactory.getLog(JDBCUtilities.class.getName());

    /**
     * Pool settings of the data sources built here, for getDatabase and getSchema.
     */
    private static final Map<DataSource, Properties> DATA_SOURCE_PROPERTIES = new WeakHashMap<DataSource, Properties>();

    /**
     * Pool property names of the stored configuration that the pool knows under another name.
     */
    private static final String[][] POOL_PROPERTY_NAMES = {
        { DataSourcePropertyNames.PROP_NAME_MAXACTIVE, "maxTotal" }, //$NON-NLS-1$
        { DataSourcePropertyNames.PROP_NAME_MAXWAIT, "maxWaitMillis" }, //$NON-NLS-1$
        { DataSourcePropertyNames.PROP_NAME_REMOVEABANDONED, "removeAbandonedOnBorrow" }, //$NON-NLS-1$
    };

    /**
     * Never instantiated; all members are static.
     */
    private JDBCUtilities() {
    }

    /**
     * Looks the data source up in JNDI under jndiName; when it is not bound there, builds a
     * connection pool from the given pool properties (driverClassName, url, maxActive, ...).
     */
    public static DataSource lookupDataSource(String jndiName, Properties properties) throws Exception {
        // A null jndiName skips the lookup and goes straight to building a pool.
        if (jndiName != null) {
            try {
                final Object bound = new InitialContext().lookup(jndiName);
                // A binding that is not a DataSource is ignored, and a pool is built as if nothing
                // were bound.
                if (bound instanceof DataSource) {
                    logger.debug("Using data source bound to " + jndiName); //$NON-NLS-1$
                    return (DataSource) bound;
                }
            }
            catch (NamingException e) {
                // A missing binding or naming context is not an error; it only selects the pool
                // path.
                logger.debug("No data source bound to " + jndiName + ", building a pool"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        // Checked only on the pool path, so a JNDI hit works even with null properties.
        if (properties == null) {
            throw new IllegalArgumentException("properties must not be null"); //$NON-NLS-1$
        }

        // Copying leaves the caller's Properties untouched and flattens any defaults, because
        // stringPropertyNames includes default entries.
        final Properties pool = new Properties();
        for (final String name : properties.stringPropertyNames()) {
            pool.setProperty(name, properties.getProperty(name));
        }
        // Renames each stored name to the pool's name, and an explicit pool-style entry wins. With
        // only the first name of a pair set to 20, the pool gets the second name at 20. With both
        // set, the second keeps its own value and the first is dropped.
        for (final String[] names : POOL_PROPERTY_NAMES) {
            final String value = (String) pool.remove(names[0]);
            if (value != null && !pool.containsKey(names[1])) {
                pool.setProperty(names[1], value);
            }
        }
        // The database and schema entries are not pool settings. They stay readable through the
        // map entry stored below.
        pool.remove(DataSourcePropertyNames.PROP_NAME_DB);
        pool.remove(DataSourcePropertyNames.PROP_NAME_SCHEMA);

        final DataSource ds = BasicDataSourceFactory.createDataSource(pool);
        // The caller's unrenamed properties are stored, so getProperty sees the configuration as
        // given. Weak keys let an unused pool be collected along with its entry. WeakHashMap is
        // not thread-safe, so every access locks the map.
        synchronized (DATA_SOURCE_PROPERTIES) {
            DATA_SOURCE_PROPERTIES.put(ds, properties);
        }
        return ds;
    }

    /**
     * The pool properties of an embedded Derby database in derbyDir, created on first use.
     */
    public static Properties createEmbeddedDerbyProperties(File derbyDir) {
        final Properties properties = new Properties();
        properties.setProperty(DataSourcePropertyNames.PROP_NAME_DRIVER, Vendor.DERBY.getDriverClass());
        // The URL is the vendor's sub-protocol plus the absolute directory, so it does not depend
        // on the working directory at connect time.
        properties.setProperty(DataSourcePropertyNames.PROP_NAME_URL, Vendor.DERBY.getSubProtocol() + derbyDir.getAbsolutePath());
        // Passed to the driver for each new connection; create=true has the embedded database
        // created when it is absent.
        properties.setProperty("connectionProperties", "create=true"); //$NON-NLS-1$ //$NON-NLS-2$
        // These use the stored property names; lookupDataSource renames them to the pool's names.
        properties.setProperty(DataSourcePropertyNames.PROP_NAME_MAXACTIVE, DataSourcePropertyNames.DEFAULT_MAXACTIVE);
        properties.setProperty(DataSourcePropertyNames.PROP_NAME_MAXWAIT, DataSourcePropertyNames.DEFAULT_MAXWAIT);
        properties.setProperty(DataSourcePropertyNames.PROP_NAME_MINIDLE, DataSourcePropertyNames.DEFAULT_MINIDLE);
        properties.setProperty(DataSourcePropertyNames.PROP_NAME_INITIALSIZE, DataSourcePropertyNames.DEFAULT_INITIALSIZE);
        properties.setProperty(DataSourcePropertyNames.PROP_NAME_POOLPREPAREDSTATEMENTS, DataSourcePropertyNames.DEFAULT_POOLPREPAREDSTATEMENTS);
        properties.setProperty(DataSourcePropertyNames.PROP_NAME_DEFAULTTRANSACTIONISOLATION, DataSourcePropertyNames.DEFAULT_DEFAULTTRANSACTIONISOLATION);
        return properties;
    }

    /**
     * A connection of the data source, with auto-commit off.
     */
    public static Connection getConnection(DataSource ds) throws SQLException {
        final Connection conn = ds.getConnection();
        // Switched only when it is on, which skips the driver call for connections that already
        // have auto-commit off.
        if (conn.getAutoCommit()) {
            conn.setAutoCommit(false);
        }
        return conn;
    }

    /**
     * Runs one statement in its own transaction.
     */
    public static void executeStatement(DataSource ds, String sql) throws SQLException {
        logStart(sql);
        final long start = System.currentTimeMillis();
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = getConnection(ds);
            stmt = conn.createStatement();
            stmt.execute(sql);
            conn.commit();
        }
        catch (SQLException e) {
            // conn is null when getConnection itself failed, and then there is nothing to roll
            // back.
            if (conn != null) {
                try {
                    conn.rollback();
                }
                catch (SQLException e2) {
                    // A rollback failure is only logged, so the original exception e is the one
                    // thrown.
                    logger.error("", e2); //$NON-NLS-1$
                }
            }
            throw e;
        }
        finally {
            // Runs on failure too, so failed statements are also reported with their duration.
            logEnd(start);
            // Arrays.asList accepts a null stmt, and close skips null entries.
            close(conn, null, Arrays.asList(stmt));
        }
    }

    /**
     * Closes the result sets, then the statements, then the connection; any of them may be null.
     * Failures are logged, not thrown.
     */
    public static void close(Connection conn, List<? extends ResultSet> resultSets, List<? extends Statement> statements) {
        // Result sets close before their statements, and statements before the connection, which
        // reverses the order of creation.
        if (resultSets != null) {
            for (final ResultSet rs : resultSets) {
                if (rs != null) {
                    try {
                        rs.close();
                    }
                    catch (SQLException e) {
                        // Each failure is logged and the loop continues, so one failed close does
                        // not leave the rest open.
                        logger.warn("", e); //$NON-NLS-1$
                    }
                }
            }
        }
        if (statements != null) {
            for (final Statement stmt : statements) {
                if (stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (SQLException e) {
                        logger.warn("", e); //$NON-NLS-1$
                    }
                }
            }
        }
        if (conn != null) {
            try {
                conn.close();
            }
            catch (SQLException e) {
                logger.warn("", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Logs a statement and its parameters before it runs.
     */
    public static void logStart(String sql, Object... params) {
        // The guard avoids building the string when tracing is off. deepToString also prints
        // nested arrays inside params.
        if (logger.isTraceEnabled()) {
            logger.trace("SQL: " + sql + " " + Arrays.deepToString(params)); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Reports the time since start (milliseconds) to the transaction listeners of this thread.
     */
    public static void logEnd(long start) {
        // Wall-clock milliseconds since start, which callers take from System.currentTimeMillis
        // before running the statement.
        final long elapsed = System.currentTimeMillis() - start;
        if (logger.isTraceEnabled()) {
            logger.trace("SQL took " + elapsed + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Reported on every call, whether or not tracing is on, keyed by the calling thread's id.
        JDBCTracker.reportTransaction(Thread.currentThread().getId(), elapsed);
    }

    /**
     * The product name and version of the database.
     */
    public static DatabaseInfo getVendor(DataSource ds) throws SQLException {
        Connection conn = null;
        try {
            conn = getConnection(ds);
            // The metadata is read while the connection is open, and DatabaseInfo keeps its own
            // values.
            final DatabaseInfo info = new DatabaseInfo(conn.getMetaData());
            // Ends the transaction that reading metadata may have opened, since auto-commit is
            // off.
            conn.commit();
            return info;
        }
        finally {
            close(conn, null, null);
        }
    }

    /**
     * The product name and version of the database, for the log; "unknown" when it cannot be read.
     */
    public static String getJDBCProductVersion(DataSource ds) {
        try {
            // Any SQLException from connecting or reading metadata is logged at debug level, and
            // the fallback text is returned instead.
            return getVendor(ds).toString();
        }
        catch (SQLException e) {
            logger.debug("", e); //$NON-NLS-1$
            return "unknown"; //$NON-NLS-1$
        }
    }

    /**
     * The database name configured for the data source (DB2 for z/OS), or null.
     */
    public static String getDatabase(DataSource ds) {
        return getProperty(ds, DataSourcePropertyNames.PROP_NAME_DB);
    }

    /**
     * The schema configured for the data source (DB2 for i and z/OS), or null.
     */
    public static String getSchema(DataSource ds) {
        return getProperty(ds, DataSourcePropertyNames.PROP_NAME_SCHEMA);
    }

    /**
     * Returns null both for a data source not built by lookupDataSource, such as a JNDI one, and
     * for a name that is not set.
     */
    private static String getProperty(DataSource ds, String name) {
        synchronized (DATA_SOURCE_PROPERTIES) {
            final Properties properties = DATA_SOURCE_PROPERTIES.get(ds);
            return (properties == null) ? null : properties.getProperty(name);
        }
    }
}
