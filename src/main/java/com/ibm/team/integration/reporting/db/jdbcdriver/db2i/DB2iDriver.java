/*
 * Configures connections to DB2i by overriding DB2Driver. It loads the AS400 JDBC driver class
 * from the jar path in the DB2I_JDBC system property, builds "jdbc:as400:" URLs, sends no
 * connection properties, and parses locations with its own templates. Unlike its parent, it always
 * checks the server version, accepting only the major/minor pairs listed in two parallel arrays.
 * The retry, disconnect and keep-alive handling is inherited from DB2Driver unchanged, while the
 * JDBC driver version check is turned off.
 */
package com.ibm.team.integration.reporting.db.jdbcdriver.db2i;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.BasicJDBCLocation;
import com.ibm.team.integration.reporting.db.jdbcdriver.IJDBCLocation;
import com.ibm.team.integration.reporting.db.jdbcdriver.db2.DB2Driver;
import com.ibm.team.integration.reporting.db.l10n.DbAccessMessages;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

public class DB2iDriver extends DB2Driver {

	/**
	 * Accepted database versions, as major/minor pairs.
	 */

	final private int[] strictMajors      = { 6  , 7  , 7  , 7 };
	/**
	 * Paired by index with strictMajors; the version loop uses strictMajors.length to index both
	 * arrays, so they must keep the same length. For example, index 2 accepts version 7.2.
	 */
	final private int[] strictMinors      = { 1  , 1  , 2  , 3 };

		/**
		 * The masked template writes xxxxx where the parse template holds ${password}.
		 */
		private static final String PARSE_STRING_TEMPLATE = "${0}//${address};${1}password=${password};${2}";  //$NON-NLS-1$
		private static final String JDBC_STRING_TEMPLATE = null;
		private static final String UNIQUE_STRING_TEMPLATE = "db2i:/${address}:${dB2iSchemaName};"; //$NON-NLS-1$
		private static final String MASKED_STRING_TEMPLATE = "${0}//${address}:${dB2iSchemaName};${1}password=xxxxx;${2}"; //$NON-NLS-1$

		private static final String DB2I_JDBC_PROPERTY_NAME = "DB2I_JDBC";  //$NON-NLS-1$

	/**
	 * Set up the import name and text name of this driver
	 */
	public DB2iDriver() {
		setNames("db2i", DbAccessMessages.getString("DbDriverRegistry_Vendor_DB2i")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected String getDriverClassname() {
		return "com.ibm.as400.access.AS400JDBCDriver";  //$NON-NLS-1$
	}

	@Override
	protected String getJDBCDriverFilePath() {
		return System.getProperty(DB2I_JDBC_PROPERTY_NAME);
	}

	@Override
	public String getConnectionURL(String location) {
		// The location is appended as given; the fullyMaterializeLobData entry that DB2Driver
		// strips out is left in place here.
		return new StringBuilder("jdbc:as400:").append(location).toString(); //$NON-NLS-1$
	}

	/**
	 * This method returns empty connection properties; the DB2 defaults are not used for DB2i.
	 * 
	 * @return The connection properties to be assigned to the connection
	 */
	@Override
	public Properties getConnectionProperties() {
		// A fresh Properties object replaces the inherited one, so the parent's
		// fullyMaterializeLobData and progressiveStreaming defaults are never set.
		return new Properties();
	}

	@Override
	protected IJDBCLocation createLocationFromUrl(String connectionURL) throws DbAccessException {
		return new BasicJDBCLocation(connectionURL, PARSE_STRING_TEMPLATE, JDBC_STRING_TEMPLATE, UNIQUE_STRING_TEMPLATE, MASKED_STRING_TEMPLATE);
	}

	@Override
	public void assertRequiredVersion(Connection connection) throws DbAccessException, SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		int majorVersion = metaData.getDatabaseMajorVersion();
		int minorVersion = metaData.getDatabaseMinorVersion();
		// Linear scan over the pairs: a server at 7.3 matches index 3 and returns, while 7.4 or
		// 6.2 matches none and falls through to the exception.
		for (int i = 0; i < strictMajors.length; i++) {
			if (majorVersion == strictMajors[i] && minorVersion == strictMinors[i]) {
				return;
			}
		}

		// The error names the product version string instead of the numeric major and minor
		// values.
		String productVersion = metaData.getDatabaseProductVersion();
		String message = DbAccessMessages.getString("ERROR_DbDriver_DB2iVersionNotSupported", productVersion); //$NON-NLS-1$
		throw new DbAccessException(message);
		
	}

	/**
	 * This empty override skips the DB2 Express-C driver version warning that DB2Driver would log.
	 */
	@Override
	protected void assertRequiredJDBCDriverVersion(Connection connection) throws DbAccessException, SQLException {
		
	}

}
