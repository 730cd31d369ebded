/*
 * Implements the vendor-neutral part of IDbDriver on top of JDBC. Subclasses supply the driver
 * class name, the jar path, URL parsing, the version assertions and the keep-alive statement, and
 * they call setNames to give their vendor and display names. getConnection first resolves the
 * driver through getJarDriver, which caches a jar-loaded driver in jarDriver; without one,
 * DriverManager picks the driver for the URL. The version checks run the subclass assertions
 * unless they are overridden on this instance or in the application configuration. SQL state
 * prefixes decide whether a failure is retried or treated as a lost connection.
 */
package com.ibm.team.integration.reporting.db.jdbcdriver;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.db.exception.DbAccessException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Common part of the JDBC drivers: loads the vendor's driver class (from the jar named by the
 * vendor's system property when set), opens connections with the vendor's URL and properties, and
 * runs the version and keep-alive checks that each vendor defines.
 */
public abstract class AbstractDbDriver implements IDbDriver {

	private static final Logger logger = Logger.getLogger(AbstractDbDriver.class.getName());

	private String vendorName;
	private String displayName;
	/**
	 * Set per instance through overrideDbVersionCheck; this flag or the application-wide setting
	 * is enough to skip both version checks.
	 */
	private boolean overrideDbVersionCheck = false;

	/**
	 * The driver loaded from the jar given by getJDBCDriverFilePath; null while it is not loaded
	 * or when the driver is found through DriverManager.
	 */
	private Driver jarDriver;

	/**
	 * Until this is called, getVendorName and getDisplayName return null.
	 */
	protected void setNames(String vendorName, String displayName) {
		this.vendorName = vendorName;
		this.displayName = displayName;
	}

	@Override
	public String getVendorName() {
		return vendorName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	/** Class name of the vendor's java.sql.Driver. */
	protected abstract String getDriverClassname();

	/** Path of the jar holding the vendor's driver, or null to use the class path. */
	protected abstract String getJDBCDriverFilePath();

	/** Builds the vendor's location parser for a connection URL. */
	protected abstract IJDBCLocation createLocationFromUrl(String connectionURL) throws DbAccessException;

	/** Rejects database versions the vendor does not support. */
	public abstract void assertRequiredVersion(Connection connection) throws DbAccessException, SQLException;

	/** Rejects or warns about JDBC driver versions the vendor does not support. */
	protected abstract void assertRequiredJDBCDriverVersion(Connection connection) throws DbAccessException, SQLException;

	/** A cheap statement that proves the connection still works. */
	protected abstract String keepAliveSql();

	@Override
	public IJDBCLocation createJDBCLocation(String location) throws DbAccessException {
		return createLocationFromUrl(location);
	}

	/**
	 * Opens a connection to the location. Returns null when the driver loaded from a jar does not
	 * accept the URL.
	 */
	@Override
	public Connection getConnection(String location) throws SQLException {
		String url = getConnectionURL(location);
		Properties props = getConnectionProperties();
		// The jar-loaded driver is preferred; without it, DriverManager chooses among its
		// registered drivers and throws SQLException when none accepts the URL.
		Driver driver = getJarDriver();
		if (driver != null) {
			return driver.connect(url, props);
		}
		return DriverManager.getConnection(url, props);
	}

	/**
	 * Loads the driver class. A class found in the jar of getJDBCDriverFilePath is used directly;
	 * otherwise the class is loaded from the class path so that it registers with DriverManager.
	 */
	private synchronized Driver getJarDriver() throws SQLException {
		// Synchronized, so concurrent first connections create only one class loader and one
		// driver instance; later calls return the cached driver.
		if (jarDriver != null) {
			return jarDriver;
		}
		String className = getDriverClassname();
		String jarPath = getJDBCDriverFilePath();
		// A null, empty or blank path falls through to the class-path lookup; a non-blank path is
		// trimmed before it becomes a file URL.
		if (jarPath != null && jarPath.trim().length() > 0) {
			try {
				URL jarUrl = new File(jarPath.trim()).toURI().toURL();
				// The parent is this class's loader, so classes the jar lacks come from the
				// application; the instance is handed to getConnection directly rather than looked
				// up through DriverManager.
				ClassLoader loader = new URLClassLoader(new URL[] { jarUrl }, getClass().getClassLoader());
				// With initialize set to true, Class.forName runs the driver's static initializer;
				// the no-argument constructor then makes the instance that is cached.
				jarDriver = (Driver) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
				return jarDriver;
			} catch (MalformedURLException e) {
				throw new SQLException(e.getMessage(), e);
			} catch (ReflectiveOperationException e) {
				throw new SQLException(e.getMessage(), e);
			}
		}
		try {
			// Loading the class runs its static initializer, which is where JDBC drivers
			// conventionally register themselves with DriverManager.
			Class.forName(className);
		} catch (ClassNotFoundException | LinkageError e) {
			// DriverManager may still have a driver for the URL; otherwise it reports none.
			logger.debug("JDBC driver class not on the class path: " + className); //$NON-NLS-1$
		}
		// Nothing is cached on this path, so every connection repeats the class-path lookup.
		return null;
	}

	@Override
	public void disconnect(String location) {
		// Pooled connections are closed by their pool; nothing is held per location here.
	}

	/**
	 * Transient failures and transaction rollbacks (SQL state class 40) are worth retrying.
	 */
	@Override
	public boolean isRetryable(SQLException e) {
		// Example: an SQLException with state 40001 is retryable through the state check even when
		// it is not an SQLTransientException; a null state that is not transient is not retryable.
		if (e instanceof SQLTransientException) {
			return true;
		}
		String state = e.getSQLState();
		return state != null && state.startsWith("40"); //$NON-NLS-1$
	}

	/**
	 * Connection exceptions (SQL state class 08) mean the database is gone.
	 */
	@Override
	public boolean isDisconnectedException(SQLException e) {
		// A null SQL state is never counted as a disconnect, so drivers that leave the state unset
		// are not treated as disconnected.
		String state = e.getSQLState();
		return state != null && state.startsWith("08"); //$NON-NLS-1$
	}

	@Override
	public void performKeepAliveOperation(Connection connection) throws SQLException {
		// The result set is closed at once and the statement in the finally block, so a failing
		// keep-alive query still releases the statement while its SQLException reaches the caller.
		Statement stmt = connection.createStatement();
		try {
			stmt.executeQuery(keepAliveSql()).close();
		} finally {
			stmt.close();
		}
	}

	/**
	 * These four methods return the standard JDBC isolation constants unchanged; a subclass can
	 * override any one of them.
	 */
	@Override
	public int readUncommitted() {
		return Connection.TRANSACTION_READ_UNCOMMITTED;
	}

	@Override
	public int readCommitted() {
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	@Override
	public int repeatableRead() {
		return Connection.TRANSACTION_REPEATABLE_READ;
	}

	@Override
	public int serializable() {
		return Connection.TRANSACTION_SERIALIZABLE;
	}

	@Override
	public boolean storesLongsForTimestamps() {
		return false;
	}

	@Override
	public Properties getConnectionProperties() {
		// A new, empty Properties object on each call, so getConnection never shares one between
		// connections; subclasses override this to add vendor options.
		return new Properties();
	}

	/**
	 * The vendor's masked location; when the location does not parse, any "password=...;" value
	 * is masked instead.
	 */
	@Override
	public String getLoggableDatabaseLocation(String location) {
		if (location == null) {
			return null;
		}
		// Any exception from parsing, runtime ones included, falls back to the regex. Example:
		// "db;user=a;password=pw1;" becomes "db;user=a;password=xxxxx;". The match ignores case
		// and stops at the next semicolon or at the end of the string.
		try {
			return createJDBCLocation(location).getMaskedLocationString();
		} catch (Exception e) {
			return location.replaceAll("(?i)(password=)[^;]*", "$1xxxxx"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void overrideDbVersionCheck(boolean override) {
		this.overrideDbVersionCheck = override;
	}

	private boolean isVersionCheckOverridden() {
		// AppConfiguration is read on every call rather than cached here.
		return overrideDbVersionCheck || AppConfiguration.getInstance().overrideDbVersionChecks();
	}

	@Override
	public void checkDbVersion(Connection connection) throws DbAccessException, SQLException {
		if (!isVersionCheckOverridden()) {
			assertRequiredVersion(connection);
		}
	}

	@Override
	public void checkJDBCDriverVersion(Connection connection) throws DbAccessException, SQLException {
		if (!isVersionCheckOverridden()) {
			assertRequiredJDBCDriverVersion(connection);
		}
	}

	@Override
	public String getDbVersion(Connection connection) throws DbAccessException, SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		return metaData.getDatabaseProductVersion();
	}

	@Override
	public String getJDBCDriverVersion(Connection connection) throws DbAccessException, SQLException {
		return connection.getMetaData().getDriverVersion();
	}
}
