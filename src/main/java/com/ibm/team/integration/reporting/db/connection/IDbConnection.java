package com.ibm.team.integration.reporting.db.connection;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.IDbDriver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

/**
 * Wraps one physical JDBC connection, adding its driver, timing and schema lookups; the JDBC-style
 * methods follow java.sql.Connection.
 */
public interface IDbConnection {
	
	/**
	 * Direct access to the physical connection. Should not be used, except 
	 * when migrating existing Derby specific code to the DB independent model!
	 */
	public Connection getConnection();
	
	public IDbDriver getDbDriver();
	
	/**
	 * Returns the time this physical connection was established
	 * in 'milliseconds since January 1, 1970, 00:00:00 GMT'. 
	 */
	public long getCreationTime();
	public long getIdleTime();
	
	/**
	 * Use this form of the location in log and error text instead of the raw location.
	 */
	public String getLoggableDatabaseLocation();
	public String getSchemaPrefix();

	/**
	 * Schema and table names come back as sets, so a name reported twice appears once.
	 */
	public Set<String> getSchemas() throws DbAccessException;
	public Set<String> tablesInSchema(String schemaName) throws DbAccessException;
	/**
	 * The pattern that matches every column is supplied by the caller rather than fixed by the
	 * connection.
	 */
	public List<ColumnData> columnsInTable(String schemaName, String tableName, String allColumnsWildcard) throws DbAccessException;

	/**
	 * @throws SQLException
	 * @see Connection#createStatement()
	 */
	public abstract Statement createStatement() throws SQLException;

	/**
	 * @param resultSetType
	 * @param resultSetConcurrency
	 * @throws SQLException
	 * @see Connection#createStatement(int, int)
	 */
	public abstract Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws SQLException;

	/**
	 * @param resultSetType
	 * @param resultSetConcurrency
	 * @param resultSetHoldability
	 * @throws SQLException
	 * @see Connection#createStatement(int, int, int)
	 */
	public abstract Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException;

	/**
	 * @throws SQLException
	 * @see Connection#getMetaData()
	 */
	public abstract DatabaseMetaData getMetaData() throws SQLException;

	/**
	 * @throws SQLException
	 * @see Connection#isClosed()
	 */
	public abstract boolean isClosed() throws SQLException;

	/**
	 * @throws SQLException
	 * @see Connection#isReadOnly()
	 */
	public abstract boolean isReadOnly() throws SQLException;

	/**
	 * @param sql
	 * @throws SQLException
	 * @see Connection#prepareStatement(String)
	 */
	public abstract PreparedStatement prepareStatement(String sql)
			throws SQLException;
	
	/**
	 * A description of a column in a table of the DW database.  Used to implement columnsInTable().
	 * <p>
	 * Note: do not add getters/setters. Simply use public accessors which makes the code slightly cleaner.
	 */
	public static class ColumnData {

		/**
		 * Fields are public and mutable; a ColumnData holds whatever the filling code last wrote.
		 */
		public String name;
		public int dataType;
		public String dataTypeName;
		public int columnSize;
		public String defaultValue;
		public boolean isGenerated;  /* auto-generated on insert */
	}
}
