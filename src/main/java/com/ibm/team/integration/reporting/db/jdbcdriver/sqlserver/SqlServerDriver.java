/*
 * Adapts the shared JDBC driver base to Microsoft SQL Server. Locations after jdbc:sqlserver: are
 * parsed case-insensitively into address, database name and password, with the password masked and
 * left out of the unique key. Connections ask for adaptive response buffering, and the driver file
 * path comes from the SQLSERVER_JDBC_DRIVER_FILE system property. assertRequiredVersion checks the
 * product name and a server major version of at least 11, then calls the JDBC driver check, which
 * requires a driver version of at least 2.0.
 */
package com.ibm.team.integration.reporting.db.jdbcdriver.sqlserver;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.AbstractDbDriver;
import com.ibm.team.integration.reporting.db.jdbcdriver.BasicJDBCLocation;
import com.ibm.team.integration.reporting.db.jdbcdriver.IJDBCLocation;
import com.ibm.team.integration.reporting.db.l10n.DbAccessMessages;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

public class SqlServerDriver extends AbstractDbDriver {

    // The product name exposed by the JDBC driver.
    public static final String PRODUCT_NAME = "Microsoft SQL Server"; //$NON-NLS-1$
    /**
     * Connection property name and value that getConnectionProperties adds to the base properties.
     */
    public static final String RESPONSEBUFFERING = "responseBuffering"; //$NON-NLS-1$
    public static final String ADAPTIVE = "adaptive"; //$NON-NLS-1$

    /**
     * The masked template differs only in writing xxxxx for the password; the unique one keeps
     * just the address and database.
     */
    private static final String PARSE_STRING_TEMPLATE = "${0}//${address};databasename=${schema};${1}password=${password};${2}"; //$NON-NLS-1$
    private static final String JDBC_STRING_TEMPLATE = null;
    private static final String UNIQUE_STRING_TEMPLATE = "sqlserver:/${address}/${schema}"; //$NON-NLS-1$
    private static final String MASKED_STRING_TEMPLATE = "${0}//${address};databasename=${schema};${1}password=xxxxx;${2}"; //$NON-NLS-1$

    private static final String SQLSERVER_JDBC_DRIVER_FILE_PROPERTY_NAME = "SQLSERVER_JDBC_DRIVER_FILE"; //$NON-NLS-1$

    public SqlServerDriver() {
        setNames("sqlserver", DbAccessMessages.getString("DbDriverRegistry_Vendor_SqlServer")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected String getDriverClassname() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver"; //$NON-NLS-1$
    }

    @Override
    protected String getJDBCDriverFilePath() {
        return System.getProperty(SQLSERVER_JDBC_DRIVER_FILE_PROPERTY_NAME);
    }

    @Override
    public String getConnectionURL(String location) {
        return new StringBuilder("jdbc:sqlserver:").append(location).toString(); //$NON-NLS-1$
    }

    @Override
    public Properties getConnectionProperties() {
        Properties connectProp = super.getConnectionProperties();
        // Configure the driver to use the adaptive response buffering
        connectProp.put(RESPONSEBUFFERING, ADAPTIVE);
        return connectProp;
    }
    
    @Override
    protected IJDBCLocation createLocationFromUrl(final String connectionURL) throws DbAccessException {
        // Unlike the other vendors, case sensitivity is switched off and the URL is parsed here,
        // in that order, before the location is returned.
        IJDBCLocation loc = new BasicJDBCLocation(
                connectionURL, PARSE_STRING_TEMPLATE, JDBC_STRING_TEMPLATE, UNIQUE_STRING_TEMPLATE, MASKED_STRING_TEMPLATE);
        loc.setCaseSensitive(false);
        loc.parseLocationString(connectionURL);
        return loc;
    }

    @Override
    public void assertRequiredVersion(Connection connection) throws DbAccessException, SQLException {
        DatabaseMetaData metaData = connection.getMetaData();

        String productVersion = metaData.getDatabaseProductVersion();
        String productName = metaData.getDatabaseProductName();

        // Ensure we shouldn't check a different driver
        if (!productName.equalsIgnoreCase(PRODUCT_NAME)) {
            throw new DbAccessException(DbAccessMessages.getString("ERROR_DbDriver_SqlServerPNameMismatch", productName)); //$NON-NLS-1$
        }

        // The text before the first dot is the major version: 11.0.2100.60 gives 11 and passes,
        // 10.50.1600.1 gives 10 and is rejected; a version with no dot makes substring throw.
        int majorVersion = Integer.valueOf(productVersion.substring(0, productVersion.indexOf('.')));

        // Assert minimum server major version
        if (majorVersion < 11) {
            throw new DbAccessException(DbAccessMessages.getString("ERROR_DbDriver_SqlServerVersionNotSupported", productVersion)); //$NON-NLS-1$
        }

        // The driver check runs only after the server passes, so a server failure is reported
        // first.
        assertRequiredJDBCDriverVersion(connection);
    }

    @Override
    protected void assertRequiredJDBCDriverVersion(Connection connection) throws DbAccessException, SQLException {
        DatabaseMetaData metaData = connection.getMetaData();

        String driverVersionString = metaData.getDriverVersion();

        // Assert driver version
        float driverVersionMajor = Float.valueOf(driverVersionString.substring(0, 3));
        if (driverVersionMajor < 2.0) {
            throw new DbAccessException(DbAccessMessages.getString(
                    "ERROR_DbDriver_SqlServerBadJDBCDriverVersion", "2.0", driverVersionString)); //$NON-NLS-1$
        }
    }
    
    @Override
    protected String keepAliveSql() {
        // SQL Server accepts a SELECT without FROM, so this probe needs no table.
        return "select 1"; //$NON-NLS-1$
    }
}
