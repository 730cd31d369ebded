/*
 * Adapts the shared JDBC driver base to Oracle databases. Locations follow jdbc:oracle: with a
 * leading part and then user/password@address/schema, which the templates parse, key without the
 * password and mask, and which getLoggableDatabaseLocation rewrites with placeholder credentials
 * for logs. Connections request binary float and double handling, and the driver file path comes
 * from the ORACLE_JDBC_DRIVER_FILE system property. The two assert methods reject a server whose
 * product name is not Oracle or whose major version is below 12, and JDBC drivers below 11.2 or at
 * 12.0.
 */
package com.ibm.team.integration.reporting.db.jdbcdriver.oracle;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.AbstractDbDriver;
import com.ibm.team.integration.reporting.db.jdbcdriver.BasicJDBCLocation;
import com.ibm.team.integration.reporting.db.jdbcdriver.IJDBCLocation;
import com.ibm.team.integration.reporting.db.l10n.DbAccessMessages;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

public class OracleDriver extends AbstractDbDriver {
    // The product name exposed by the JDBC driver.
    public static final String PRODUCT_NAME = "Oracle"; //$NON-NLS-1$
    public static final String VERSION = "10g"; //$NON-NLS-1$
    public static final String VERSION_11 = "11g"; //$NON-NLS-1$

    /**
     * ${password} in the parse template becomes xxxxx in the masked one, and the unique template
     * keeps user, address and schema but not the password.
     */
    private static final String PARSE_STRING_TEMPLATE = "jdbc:oracle:${0}:${user}/${password}@${address}/${schema}"; //$NON-NLS-1$
    private static final String JDBC_STRING_TEMPLATE = null;
    private static final String UNIQUE_STRING_TEMPLATE = "oracle:${user}@/${address}/${schema}"; //$NON-NLS-1$
    private static final String MASKED_STRING_TEMPLATE = "jdbc:oracle:${0}:${user}/xxxxx@${address}/${schema}"; //$NON-NLS-1$

    /**
     * System property whose value getJDBCDriverFilePath returns; the result is null when the
     * property is unset.
     */
    private static final String ORACLE_JDBC_DRIVER_FILE_PROPERTY_NAME = "ORACLE_JDBC_DRIVER_FILE"; //$NON-NLS-1$

    public OracleDriver() {
        setNames("oracle", DbAccessMessages.getString("DbDriverRegistry_Vendor_Oracle")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected String getDriverClassname() {
        return "oracle.jdbc.OracleDriver"; //$NON-NLS-1$
    }

    @Override
    protected String getJDBCDriverFilePath() {
        return System.getProperty(ORACLE_JDBC_DRIVER_FILE_PROPERTY_NAME);
    }

    @Override
    public String getConnectionURL(String location) {
        // Example: thin:u/p@db:1521/orcl becomes jdbc:oracle:thin:u/p@db:1521/orcl.
        return new StringBuilder("jdbc:oracle:").append(location).toString(); //$NON-NLS-1$
    }
    // setFloatAndDoubleUseBinary(true)
    @Override
    public Properties getConnectionProperties() {
        Properties connectProp = super.getConnectionProperties();
        // Adds the binary float and double setting to the properties the base class returns before
        // handing them back.
        connectProp.put("SetFloatAndDoubleUseBinary", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        return connectProp;
    }
    
    @Override
    protected IJDBCLocation createLocationFromUrl(final String connectionURL) throws DbAccessException {
        return new BasicJDBCLocation(
                connectionURL, PARSE_STRING_TEMPLATE, JDBC_STRING_TEMPLATE, UNIQUE_STRING_TEMPLATE, MASKED_STRING_TEMPLATE);
    }

    /**
     * Example: thin:u/p@db:1521/orcl; the first pattern swaps the text between the first colon and
     * the next slash, giving thin:DW-User/p@db:1521/orcl.
     */
    @Override
    public String getLoggableDatabaseLocation(String location) {
        // replaces the user and the password in the location with placeholders
    	String userReplaced = location.replaceAll("^([^:]*:)([^/]*)(/|$)", "$1DW-User$3"); //$NON-NLS-1$ //$NON-NLS-2$
        // The second pattern swaps the text between the first slash and the next @, giving
        // thin:DW-User/DW-Password@db:1521/orcl; each pattern may also stop at the string's end,
        // so a location without / or @ still has its tail replaced.
        userReplaced = userReplaced.replaceAll("^([^/]*/)([^@]*)(@|$)", "$1DW-Password$3"); //$NON-NLS-1$ //$NON-NLS-2$
        return userReplaced;
    }

    @Override
    public void assertRequiredVersion(Connection connection) throws DbAccessException, SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        // The name check runs first and ignores case, so a connection to another product fails
        // with a mismatch message before any version is read.
        String productName = metaData.getDatabaseProductName();

        // Ensure we shouldn't check a different driver
        if (!productName.equalsIgnoreCase(OracleDriver.PRODUCT_NAME)) {
            throw new DbAccessException(DbAccessMessages.getString("ERROR_DbDriver_OracleProductNameMismatch", productName)); //$NON-NLS-1$
        }

        // Example: major 11 throws with the server's full version text in the message; 12 and
        // above pass.
        int major = metaData.getDatabaseMajorVersion();
        // the required minimum Oracle server version is 12
        if (major < 12) {
            String illegalVersionMessage = getIllegalVersionMessage(metaData);
            throw new DbAccessException(illegalVersionMessage);
        }
    }

    // Creates the illegal version message
    private String getIllegalVersionMessage(DatabaseMetaData metaData) throws SQLException {
        String productVersion = metaData.getDatabaseProductVersion();
        String message = DbAccessMessages.getString("ERROR_DbDriver_OracleVersionNotSupported", productVersion); //$NON-NLS-1$
        return message;
    }

    // JDBC driver version
    @Override
    protected void assertRequiredJDBCDriverVersion(Connection connection) throws DbAccessException, SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        int jdbcMajor = metaData.getDriverMajorVersion();
        int jdbcMinor = metaData.getDriverMinorVersion();
        // The message is built once up front and shared by both rejection paths; it carries the
        // full driver version string plus the major and minor numbers.
        String driverVersion = metaData.getDriverVersion();
        // Generic error message for jdbc driver not supported or recommended
        String badDriverMessage = DbAccessMessages.getString("ERROR_DbDriver_OracleBadJDBCDriverVersion", //$NON-NLS-1$
                driverVersion, Integer.toString(jdbcMajor), Integer.toString(jdbcMinor));

        // jdbc driver major versions below 11 are not supported
        if (jdbcMajor < 11) {
            throw new DbAccessException(badDriverMessage);
        }
        // version 11 needs at least 11.2, version 12 at least 12.1
        if ((jdbcMajor == 11) && (jdbcMinor < 2) || (jdbcMajor == 12) && (jdbcMinor < 1)) {
            // && binds tighter than ||, so this reads as 11.x below 11.2 or 12.x below 12.1: 11.1
            // and 12.0 fail, while 11.2, 12.1 and any major of 13 or more pass.
            throw new DbAccessException(badDriverMessage);
        }
    }   
    
    @Override
    protected String keepAliveSql() {
        // dual is Oracle's one-row table, so this returns one row on a live connection.
        return "select 1 from dual"; //$NON-NLS-1$
    }

}
