/*
 * Configures connections to DB2z by overriding DB2Driver. It uses the same JCC driver class as
 * DB2Driver but reads the jar path from the DB2Z_JDBC system property. It builds "jdbc:db2:" URLs
 * from the location exactly as given, sends no connection properties, and parses locations with
 * z-specific templates. Both checks are effectively off: the public version check always runs in
 * non-strict mode, and the JDBC driver check is empty. Retry, disconnect and keep-alive handling
 * is inherited from DB2Driver.
 */
package com.ibm.team.integration.reporting.db.jdbcdriver.db2z;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.BasicJDBCLocation;
import com.ibm.team.integration.reporting.db.jdbcdriver.IJDBCLocation;
import com.ibm.team.integration.reporting.db.jdbcdriver.db2.DB2Driver;
import com.ibm.team.integration.reporting.db.l10n.DbAccessMessages;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

public class DB2zDriver extends DB2Driver {

		private static final String PARSE_STRING_TEMPLATE = "${0}//${address}/${1}password=${password};${2}";  //$NON-NLS-1$
		private static final String JDBC_STRING_TEMPLATE = null;
		private static final String UNIQUE_STRING_TEMPLATE = "db2z:/${address}/${dB2zSchemaName}"; //$NON-NLS-1$
		private static final String MASKED_STRING_TEMPLATE = "${0}//${address}/${dB2zSchemaName}/${1}password=xxxxx;${2}"; //$NON-NLS-1$

		private static final String DB2Z_JDBC_PROPERTY_NAME = "DB2Z_JDBC";  //$NON-NLS-1$

	/**
	 * Set up the import name and text name of this driver
	 */
	public DB2zDriver() {
		setNames("db2z", DbAccessMessages.getString("DbDriverRegistry_Vendor_DB2z")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected String getDriverClassname() {
		return "com.ibm.db2.jcc.DB2Driver";  //$NON-NLS-1$
	}

	@Override
	protected String getJDBCDriverFilePath() {
		return System.getProperty(DB2Z_JDBC_PROPERTY_NAME);
	}

	@Override
	public String getConnectionURL(String location) {
		// Unlike DB2Driver, this does not remove a fullyMaterializeLobData entry, so the location
		// passes through unchanged.
		return new StringBuilder("jdbc:db2:").append(location).toString(); //$NON-NLS-1$
	}

	/**
	 * This method returns empty connection properties; the DB2 defaults are not used for DB2z.
	 * 
	 * @return The connection properties to be assigned to the connection
	 */
	@Override
	public Properties getConnectionProperties() {
		// An empty Properties object replaces the parent's, so the DB2 LOB streaming defaults are
		// not applied.
		return new Properties();
	}

	@Override
	protected IJDBCLocation createLocationFromUrl(String connectionURL) throws DbAccessException {
		return new BasicJDBCLocation(connectionURL, PARSE_STRING_TEMPLATE, JDBC_STRING_TEMPLATE, UNIQUE_STRING_TEMPLATE, MASKED_STRING_TEMPLATE);
	}

	@Override
	public void assertRequiredVersion(Connection connection) throws DbAccessException, SQLException {
		// This always passes false, so the private check returns at once and never reads the
		// metadata.
		assertRequiredVersion(connection, false);
	}

	/**
	 * @see com.ibm.team.integration.reporting.db.jdbcdriver.AbstractDbDriver#assertRequiredVersion(java.sql.Connection)
	 */
	private void assertRequiredVersion(Connection connection, boolean strict) throws DbAccessException, SQLException {
		// The method returns before calling getMetaData, so non-strict mode makes no call to the
		// database.
		if (!strict) {
			return;
		}
		DatabaseMetaData metaData = connection.getMetaData();
		// Get DB2 major version
		int majorVersion = metaData.getDatabaseMajorVersion();

		// Versions 11 and 10 are accepted with any minor number; for example, 10.5 returns here.
		if (majorVersion == 11) {
			return;
		}
		if (majorVersion == 10) {
			return;
		}
		// version 9 is only accepted as 9.1
		int minorVersion = metaData.getDatabaseMinorVersion();
		// The minor number is fetched only when the major is neither 10 nor 11. Among version 9
		// releases only 9.1 passes; 9.7 or 8.1 falls through.
		if (majorVersion == 9 && minorVersion == 1) {
			return;
		}

		// fall through means not returned earlier
		String message = DbAccessMessages.getString("ERROR_DbDriver_Db2zVersionIncorrect", Integer.toString(majorVersion), //$NON-NLS-1$
						Integer.toString(minorVersion));

		// The exception message carries both the major and the minor version numbers.
		throw new DbAccessException(message);

	}

	/**
	 * This empty override skips the DB2 Express-C driver version warning that DB2Driver would log.
	 */
	@Override
	protected void assertRequiredJDBCDriverVersion(Connection connection) throws DbAccessException, SQLException {
	}
}
