/*
 * Adapts the shared JDBC driver base to an Apache Derby database addressed by a path. Every
 * connection URL carries create=true, and each connection request has user=JAZZ appended to its
 * location before the base class opens it. The first request on an instance also sets
 * lock-monitoring properties, plus any database property supplied as a jazz.dbconnection.derby
 * system property; later requests skip that step. disconnect shuts the database down through a
 * shutdown URL before the base class cleanup runs, and both version checks do nothing.
 */
package com.ibm.team.integration.reporting.db.jdbcdriver.derby;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.AbstractDbDriver;
import com.ibm.team.integration.reporting.db.jdbcdriver.BasicJDBCLocation;
import com.ibm.team.integration.reporting.db.jdbcdriver.IJDBCLocation;
import com.ibm.team.integration.reporting.db.l10n.DbAccessMessages;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

public class DerbyDriver extends AbstractDbDriver {

    /**
     * Counts getConnection calls starting at 1; getAndIncrement hands the value 1 to exactly one
     * call, even under concurrency, so database properties are set at most once per instance.
     */
    private final AtomicInteger connectionNumber;

    /**
     * Templates handed to BasicJDBCLocation for parsing a URL, building its unique key and
     * producing a masked form; the unique and masked ones use ${uniquePath} rather than ${path}.
     */
    private static final String PARSE_STRING_TEMPLATE = "jdbc:derby:${path};${0}";
    private static final String JDBC_STRING_TEMPLATE = null;
    private static final String UNIQUE_STRING_TEMPLATE = "derby:/${uniquePath};";
    private static final String MASKED_STRING_TEMPLATE = "jdbc:derby:${uniquePath};${0}";

    public DerbyDriver() {
        setNames("derby", DbAccessMessages.getString("DbDriverRegistry_Vendor_Derby")); //$NON-NLS-1$ //$NON-NLS-2$
        connectionNumber = new AtomicInteger(1);
    }

    @Override
    protected String getDriverClassname() {
        return "org.apache.derby.jdbc.ClientDriver"; //$NON-NLS-1$
    }

    @Override
    protected String getJDBCDriverFilePath() {
        return null;
    }

    /**
     * Example: location db/dw yields jdbc:derby:db/dw;create=true.
     */
    @Override
    public String getConnectionURL(String location) {
        // This driver requires the ability to auto-create the database
        return String.format("jdbc:derby:%s;create=true", location); //$NON-NLS-1$
    }

    @Override
    protected IJDBCLocation createLocationFromUrl(final String connectionURL) throws DbAccessException {
        return new BasicJDBCLocation(
                connectionURL, PARSE_STRING_TEMPLATE, JDBC_STRING_TEMPLATE, UNIQUE_STRING_TEMPLATE, MASKED_STRING_TEMPLATE);
    }

    @Override
    public Connection getConnection(String location) throws SQLException {
        // The number is drawn before connecting, so the counter advances whether or not the base
        // class returns a connection; only the call that drew 1 configures the database.
        int num = connectionNumber.getAndIncrement();
        // Example: db/dw becomes db/dw;user=JAZZ, which is what the base class receives.
        location += ";user=JAZZ";

        Connection conn = super.getConnection(location);

        if (conn != null && num == 1) { // base class may return null
                                        // conn
            try {
                // Any SQLException from creating or running the statements closes the connection
                // and is rethrown, so the caller never receives a partly configured connection.
                Statement stmt = conn.createStatement();
                try {
                    stmt.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.locks.monitor','true')");  //$NON-NLS-1$
                    stmt.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.locks.deadlockTrace','false')"); //$NON-NLS-1$
                    // Each system property named jazz.dbconnection.derby.* becomes a database
                    // property; substring(18) drops the 18-character jazz.dbconnection. prefix, so
                    // jazz.dbconnection.derby.locks.waitTimeout sets derby.locks.waitTimeout.
                    for (String p : System.getProperties().stringPropertyNames()) {
                        if (p.startsWith("jazz.dbconnection.derby.")) { //$NON-NLS-1$
                            // keeps the "derby." part of the property name
                            String pName = p.substring(18).replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
                            String pVal = System.getProperty(p);
                            if (pVal != null) {
                                // Single quotes in the name and value are doubled so both stay
                                // inside their SQL string literals.
                                pVal = pVal.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            stmt.execute(String.format("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('%s','%s')", pName, pVal)); //$NON-NLS-1$
                        }
                    }
                } finally {
                    stmt.close();
                }
            } catch (SQLException ex) {
                // something went wrong: close the connection
                conn.close();
                // continue processing the exception
                throw ex;
            }

        }
        return conn;
    }

    @Override
    public void disconnect(String databaseLocation) {
        // The returned connection is never used; the call exists only to make Derby shut the
        // database down, and the base class cleanup runs afterwards either way.
        String url = String.format("jdbc:derby:%s;shutdown=true", databaseLocation); //$NON-NLS-1$
        try {
            DriverManager.getConnection(url);
        } catch (SQLException e) {
            // error will always be thrown.
        }
        super.disconnect(databaseLocation);
    }

    @Override
    public void assertRequiredVersion(Connection connection) throws DbAccessException, SQLException {
        // do not assert version for derby db driver
    }

    @Override
    protected void assertRequiredJDBCDriverVersion(Connection connection) throws DbAccessException, SQLException {
        // do not assert JDBC driver version for derby db driver
    }

    @Override
    protected String keepAliveSql() {
        // Any row proves the link is alive; sysibm.sysdummy1 is a one-row system table in Derby.
        return "select 1 from sysibm.sysdummy1"; //$NON-NLS-1$
    }
}
