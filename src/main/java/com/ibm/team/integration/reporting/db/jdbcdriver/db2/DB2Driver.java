package com.ibm.team.integration.reporting.db.jdbcdriver.db2;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.AbstractDbDriver;
import com.ibm.team.integration.reporting.db.jdbcdriver.BasicJDBCLocation;
import com.ibm.team.integration.reporting.db.jdbcdriver.IJDBCLocation;
import com.ibm.team.integration.reporting.db.l10n.DbAccessMessages;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * DB2 driver: supplies the JCC driver class, the "jdbc:db2:" URL prefix, LOB streaming connection
 * defaults, location templates, and the DB2 rules for retrying and detecting disconnects.
 * DB2iDriver and DB2zDriver override most of these.
 */
public class DB2Driver extends AbstractDbDriver {
	private static final String LAST_GOOD_JDBC_DRIVER_FP3 = "4.11.77"; //$NON-NLS-1$

	/**
	 * DB2 product version being tested against
	 */
	private static final String DB2_EXPRESS_C_V97 = "SQL09075"; //$NON-NLS-1$

	private static final String FULLYMATERIALIZED = "fullyMaterializeLobData"; //$NON-NLS-1$
	private static final String PROGRESSIVESTREAMING = "progressiveStreaming"; //$NON-NLS-1$

	private static final String SQLSTATE_VIRTUAL_STORAGE_NOT_AVAILABLE = "57011"; //$NON-NLS-1$

	private static final String SQLSTATE_PROCESSING_CANCELLED = "57014"; //$NON-NLS-1$

	private static final String SQLSTATE_DEADLOCK_TIMEOUT_WITHOUT_ROLLBACK = "57033"; //$NON-NLS-1$

	private static final String PARSE_STRING_TEMPLATE = "${0}//${address}/${schema}:${1}password=${password};${2}"; //$NON-NLS-1$
	private static final String JDBC_STRING_TEMPLATE = null;
	private static final String UNIQUE_STRING_TEMPLATE = "db2:/${address}/${schema}"; //$NON-NLS-1$
	private static final String MASKED_STRING_TEMPLATE = "${0}//${address}/${schema}:${1}password=xxxxx;${2}"; //$NON-NLS-1$

	private static final String DB2_JDBC_PROPERTY_NAME = "DB2_ABSPATH";  //$NON-NLS-1$

	private static final Logger logger = Logger.getLogger(DB2Driver.class.getName());


	/**
	 * Update the Abstract information with the DB2 information
	 */
	public DB2Driver() {
		setNames("db2", DbAccessMessages.getString("DbDriverRegistry_Vendor_DB2")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected String getDriverClassname() {
		return "com.ibm.db2.jcc.DB2Driver";  //$NON-NLS-1$
	}

	@Override
	protected String getJDBCDriverFilePath() {
		return System.getProperty(DB2_JDBC_PROPERTY_NAME);
	}

	@Override
	public String getConnectionURL(String location) {
		// Removes the first "fullyMaterializeLobData=...;" pair from the location, because
		// getConnectionProperties sets this key instead. Example:
		// "//h:50000/DB:fullyMaterializeLobData=true;user=u;" becomes "//h:50000/DB:user=u;". A
		// pair without a trailing ';' is kept.
		String replaced =  location.replaceFirst(FULLYMATERIALIZED + "=[^;]*;", ""); //$NON-NLS-1$ //$NON-NLS-2$ 
		// The pattern always matches at least one character and the replacement is empty, so a
		// change in length means a match.
		if (replaced.length() != location.length()) {
			// we matched and removed so accept the new url
			location = replaced;
		}
		return new StringBuilder("jdbc:db2:").append(location).toString(); //$NON-NLS-1$
	}

	/**
	 * This method modifies the connection properties to include default properties for DB2
	 * 
	 * @return The connection properties to be assigned to the connection
	 */
	@Override
	public Properties getConnectionProperties() {
		Properties connectProp = super.getConnectionProperties();
		// Base values under these two keys are overwritten.
		connectProp.put(FULLYMATERIALIZED, "false"); //$NON-NLS-1$
		// This value is stored as an Integer, not a String, so Properties.getProperty returns null
		// for it and callers must read it with get.
		connectProp.put(PROGRESSIVESTREAMING, 1);
		return connectProp;
	}

	@Override
	protected IJDBCLocation createLocationFromUrl(String connectionURL) throws DbAccessException {
		// Only the masked template hides the password, as "xxxxx". The unique template reduces a
		// location to "db2:/address/schema".
		return new BasicJDBCLocation(connectionURL, PARSE_STRING_TEMPLATE, JDBC_STRING_TEMPLATE, UNIQUE_STRING_TEMPLATE,
				MASKED_STRING_TEMPLATE);
	}

	@Override
	public void assertRequiredVersion(Connection connection) throws DbAccessException, SQLException {
		// The non-strict call reads the metadata and then returns, so no database version is
		// rejected here.
		assertRequiredVersion(connection, false);
	}

	/**
	 * @see com.ibm.team.integration.reporting.db.jdbcdriver.AbstractDbDriver#assertRequiredVersion(java.sql.Connection)
	 */
	private void assertRequiredVersion(Connection connection, boolean strict) throws DbAccessException, SQLException {
		// Metadata is read before the strict test, so a broken connection still raises
		// SQLException in non-strict mode.
		DatabaseMetaData metaData = connection.getMetaData();
		int majorVersion = metaData.getDatabaseMajorVersion();

		// versions are only checked in strict mode
		if (!strict) {
			return;
		}
		// In strict mode only major version 10 goes on to the minor check. Any other major, such
		// as 9 or 11, is rejected.
		if (majorVersion == 10) {
			assertRequiredVersion10(metaData);
		}
		else {
			int minorVersion = metaData.getDatabaseMinorVersion();
			String message = DbAccessMessages.getString("ERROR_DbDriver_DB2VersionNotSupported", Integer //$NON-NLS-1$
					.toString(majorVersion), Integer.toString(minorVersion));
			throw new DbAccessException(message);
		}

	}

	/**
	 * Check for required version of 10 with modifiers
	 * 
	 * @throws DbAccessException
	 * @throws SQLException
	 */
	private void assertRequiredVersion10(DatabaseMetaData metaData) throws DbAccessException, SQLException {
		int minorVersion;
		int majorVersion;
		majorVersion = metaData.getDatabaseMajorVersion();
		minorVersion = metaData.getDatabaseMinorVersion();

		// Only 10.1 and 10.5 pass. For example, 10.7 throws.
		if (minorVersion != 1 && minorVersion != 5) {
			String message = DbAccessMessages.getString("ERROR_DbDriver_DB2VersionNotSupported", Integer //$NON-NLS-1$
					.toString(majorVersion), Integer.toString(minorVersion));
			throw new DbAccessException(message);
		}
	}

	/**
	 * Require DB2 Express-C to use a specific driver
	 * 
	 * @param metaData
	 * @throws SQLException
	 */
	protected void assertRequiredJDBCDriverForDb2ExpressC(DatabaseMetaData metaData) throws SQLException {

		String pv = metaData.getDatabaseProductVersion();
		String dv = metaData.getDriverVersion();

		// DB2 Express-C 9.7 is expected to run with the known good driver version;
		// any other driver version only produces a warning.
		if (DB2_EXPRESS_C_V97.equals(pv)) {
			// Exact string comparison, so "4.11.78" also warns.
			if (!dv.equals(LAST_GOOD_JDBC_DRIVER_FP3)) {
				String message = DbAccessMessages.getString("ERROR_DbDriver_DB2BadJDBCDriverVersion", dv); //$NON-NLS-1$
				logger.warn(message);
			}
		}
	}


	@Override
	protected void assertRequiredJDBCDriverVersion(Connection connection) throws DbAccessException, SQLException {
		// The outcome is at most a logged warning; the connection is never refused here.
		assertRequiredJDBCDriverForDb2ExpressC(connection.getMetaData());
	}


	/**
	 * DB2 specific retry code. Some SQL states are always retryable; a cancelled
	 * statement is retryable unless it was interrupted (SQL code -952).
	 */
	@Override
	public boolean isRetryable(SQLException exp) {
		String state = exp.getSQLState();
		// Comparing on the constant also handles a null SQL state, which falls through to the base
		// class.
		if (SQLSTATE_VIRTUAL_STORAGE_NOT_AVAILABLE.equals(state)) {
			return true;
		}
		if (SQLSTATE_DEADLOCK_TIMEOUT_WITHOUT_ROLLBACK.equals(state)) {
			return true;
		}
		if (SQLSTATE_PROCESSING_CANCELLED.equals(state)) {
			int sqlCode = exp.getErrorCode();
			// -952 is the only code excluded within 57014; every other code is retryable.
			if (sqlCode == -952) {
				// processing was interrupted; not retried
				return false;
			} else {
				return true;
			}
		}
		// All other states follow the base class rules.
		return super.isRetryable(exp);
	}

	@Override
	public boolean isDisconnectedException(SQLException e) {
		int errorCode = e.getErrorCode();
		// Only these two error codes count as a disconnect. The SQL state is not checked and the
		// base class is not consulted.
		if (errorCode == -4470 || errorCode == -4499) {
			return true;
		}
		return false;
	}

	@Override
	protected String keepAliveSql() {
		// SYSIBM.SYSDUMMY1 is DB2's one-row catalog table, so this query stays cheap.
		return "select 1 from sysibm.sysdummy1"; //$NON-NLS-1$
	}

}
