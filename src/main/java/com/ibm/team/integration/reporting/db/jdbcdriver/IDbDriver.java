package com.ibm.team.integration.reporting.db.jdbcdriver;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Each implementation is registered in DbDriverRegistry under getVendorName, with case ignored, so
 * vendor names must differ across drivers.
 */
public interface IDbDriver {
	String getVendorName();
	/**
	 * Shown as the driver's name in DbDriverRegistry.DbDriver.
	 */
	String getDisplayName();
	String getJDBCDriverVersion(Connection connection) throws DbAccessException, SQLException;
	/**
	 * The password is passed per call rather than stored with the location.
	 */
	Connection getConnection(String password)  throws SQLException;
	String getConnectionURL(String password) ;

	/**
	 * Factory method to create IJDBCLocation (location parser for specific
	 * database type).
	 */
	IJDBCLocation createJDBCLocation(String location) throws DbAccessException;
	
	void disconnect(String password);
	boolean isRetryable(SQLException e);
	boolean isDisconnectedException(SQLException e);

	void performKeepAliveOperation(Connection connection) throws SQLException;

	// transaction char to use for NEW connections
	int readUncommitted();
	int readCommitted();
	int repeatableRead();
	int serializable();

	boolean storesLongsForTimestamps();

	// connection properties used when creating a connection
	Properties getConnectionProperties();
	
	/**
	 * WARNING: should only be used for purposes of logging/traces
	 * Formats URL with password masked and/or split into chunks
	 * @param password - raw password or already encrypted password
	 */
	String getLoggableDatabaseLocation(String password);
	
	void overrideDbVersionCheck(boolean override);
	void checkDbVersion(Connection connection) throws DbAccessException, SQLException;
	void checkJDBCDriverVersion(Connection connection) throws DbAccessException, SQLException;

	public String getDbVersion(Connection connection) throws DbAccessException, SQLException;
}
