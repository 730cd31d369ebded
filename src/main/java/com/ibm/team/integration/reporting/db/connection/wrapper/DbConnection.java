/*
 * Wraps one JDBC connection for its pool. Every statement it creates is returned as a dynamic
 * proxy and registered in an identity set. The proxy's handler removes the statement on close and
 * wraps returned result sets in a second proxy; both proxies can report this connection.
 * reportOpenStatements empties the set, closes leftovers and refreshes the idle clock. close shuts
 * the physical connection once and notifies DbConnectionFactory.
 */
package com.ibm.team.integration.reporting.db.connection.wrapper;

import com.ibm.team.integration.reporting.db.connection.IDbConnection;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionPool;
import com.ibm.team.integration.reporting.db.connection.IDbPreparedStatement;
import com.ibm.team.integration.reporting.db.connection.IDbResultSet;
import com.ibm.team.integration.reporting.db.connection.IDbStatement;
import com.ibm.team.integration.reporting.db.connection.impl.DbConnectionFactory;
import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.IDbDriver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * One pooled physical connection. Statements and result sets created through it are wrapped so
 * that they can reach this wrapper (IDbStatement, IDbResultSet), and statements left open are
 * tracked so that they can be reported when the connection goes back to its pool.
 */
public class DbConnection implements IDbConnection {

	private static final Logger logger = Logger.getLogger(DbConnection.class.getName());

	private final Connection connection;
	private final IDbDriver dbDriver;
	private final IDbConnectionPool connectionPool;
	private final long creationTime;
	/**
	 * Written from pool callers and statement handlers on different threads, hence volatile;
	 * getIdleTime measures from this value.
	 */
	private volatile long lastUsedTime;
	private String schemaPrefix = ""; //$NON-NLS-1$
	/**
	 * Guarded by this object's monitor in close.
	 */
	private boolean closed = false;

	/** Statements created here and not yet closed. */
	private final Set<Statement> openStatements = Collections.newSetFromMap(new IdentityHashMap<Statement, Boolean>());

	public DbConnection(Connection connection, IDbDriver dbDriver, IDbConnectionPool connectionPool) {
		this.connection = connection;
		this.dbDriver = dbDriver;
		this.connectionPool = connectionPool;
		this.creationTime = System.currentTimeMillis();
		this.lastUsedTime = creationTime;
	}

	public IDbConnectionPool getConnectionPool() {
		return connectionPool;
	}

	public void setSchemaPrefix(String schemaPrefix) {
		this.schemaPrefix = schemaPrefix;
	}

	@Override
	public String getSchemaPrefix() {
		return schemaPrefix;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public IDbDriver getDbDriver() {
		return dbDriver;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public long getIdleTime() {
		// Idle time counts from the last statement creation, statement close or report, not from
		// query execution.
		return System.currentTimeMillis() - lastUsedTime;
	}

	@Override
	public String getLoggableDatabaseLocation() {
		return connectionPool != null ? connectionPool.getLoggableDatabaseLocation() : null;
	}

	/**
	 * Logs the statements that are still open, with the given reason, and closes them.
	 */
	public void reportOpenStatements(String reason) {
		List<Statement> statements;
		// The set is copied and cleared under its lock, and the statements are closed afterwards.
		// Closing a proxy re-enters its handler, which locks the set and removes the proxy, and
		// that must not happen while the set is being iterated.
		synchronized (openStatements) {
			statements = new ArrayList<Statement>(openStatements);
			openStatements.clear();
		}
		if (!statements.isEmpty()) {
			// Nothing is logged when every statement was already closed.
			logger.warn(reason + ": " + statements.size() + " statement(s) left open on " + getLoggableDatabaseLocation()); //$NON-NLS-1$ //$NON-NLS-2$
			for (Statement statement : statements) {
				try {
					statement.close();
				} catch (SQLException e) {
					logger.debug("Closing a statement left open failed", e); //$NON-NLS-1$
				}
			}
		}
		lastUsedTime = System.currentTimeMillis();
	}

	/**
	 * Closes the physical connection once and records it as closed with the connection factory.
	 */
	public void close() throws SQLException {
		// Only the first caller gets past the flag check, so the factory is notified once even if
		// close is called again or concurrently.
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		DbConnectionFactory.connectionClosed();
		connection.close();
	}

	@Override
	public Set<String> getSchemas() throws DbAccessException {
		// LinkedHashSet keeps the driver's order and drops repeated names.
		Set<String> schemas = new LinkedHashSet<String>();
		try {
			ResultSet rs = getMetaData().getSchemas();
			try {
				while (rs.next()) {
					schemas.add(rs.getString("TABLE_SCHEM")); //$NON-NLS-1$
				}
			} finally {
				// The metadata result set is closed even when reading a row fails. It is not
				// tracked, because it does not come from a wrapped statement.
				rs.close();
			}
		} catch (SQLException e) {
			throw new DbAccessException(e.getMessage(), e);
		}
		return schemas;
	}

	@Override
	public Set<String> tablesInSchema(String schemaName) throws DbAccessException {
		Set<String> tables = new LinkedHashSet<String>();
		try {
			ResultSet rs = getMetaData().getTables(null, schemaName, "%", null); //$NON-NLS-1$
			try {
				while (rs.next()) {
					tables.add(rs.getString("TABLE_NAME")); //$NON-NLS-1$
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new DbAccessException(e.getMessage(), e);
		}
		return tables;
	}

	@Override
	public List<ColumnData> columnsInTable(String schemaName, String tableName, String allColumnsWildcard) throws DbAccessException {
		List<ColumnData> columns = new ArrayList<ColumnData>();
		try {
			ResultSet rs = getMetaData().getColumns(null, schemaName, tableName, allColumnsWildcard);
			try {
				while (rs.next()) {
					ColumnData column = new ColumnData();
					column.name = rs.getString("COLUMN_NAME"); //$NON-NLS-1$
					column.dataType = rs.getInt("DATA_TYPE"); //$NON-NLS-1$
					column.dataTypeName = rs.getString("TYPE_NAME"); //$NON-NLS-1$
					column.columnSize = rs.getInt("COLUMN_SIZE"); //$NON-NLS-1$
					column.defaultValue = rs.getString("COLUMN_DEF"); //$NON-NLS-1$
					// A column whose IS_AUTOINCREMENT is missing or is anything but YES counts as
					// not generated.
					column.isGenerated = "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")); //$NON-NLS-1$ //$NON-NLS-2$
					columns.add(column);
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new DbAccessException(e.getMessage(), e);
		}
		return columns;
	}

	@Override
	public Statement createStatement() throws SQLException {
		return wrap(connection.createStatement());
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return wrap(connection.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return wrap(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return (PreparedStatement) wrap(connection.prepareStatement(sql));
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// Metadata is passed through unwrapped.
		return connection.getMetaData();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// After close has run, the local flag answers without asking the driver.
		return closed || connection.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	private Statement wrap(Statement statement) {
		lastUsedTime = System.currentTimeMillis();
		// The proxy's interface follows the kind of the real statement.
		Class<?> type = (statement instanceof PreparedStatement) ? IDbPreparedStatement.class : IDbStatement.class;
		Statement wrapped = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
				new StatementHandler(statement));
		synchronized (openStatements) {
			// The proxy is registered before it is returned, so reportOpenStatements can find
			// every statement handed out.
			openStatements.add(wrapped);
		}
		return wrapped;
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwrapping the reflection exception lets callers see the driver's own SQLException
			// or runtime exception.
			throw e.getCause();
		}
	}

	/**
	 * Passes calls to the real statement; getDbConnection answers this wrapper, result sets come
	 * back wrapped, and close drops the statement from the open set.
	 */
	private class StatementHandler implements InvocationHandler {
		private final Statement statement;

		StatementHandler(Statement statement) {
			this.statement = statement;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			// getDbConnection is answered here because the real statement has no such method.
			if ("getDbConnection".equals(name)) { //$NON-NLS-1$
				return DbConnection.this;
			}
			// equals and hashCode use the proxy's identity instead of reaching the real statement,
			// which keeps proxy comparisons consistent.
			if ("equals".equals(name) && args != null && args.length == 1) { //$NON-NLS-1$
				return proxy == args[0];
			}
			if ("hashCode".equals(name) && (args == null || args.length == 0)) { //$NON-NLS-1$
				return System.identityHashCode(proxy);
			}
			if ("close".equals(name)) { //$NON-NLS-1$
				synchronized (openStatements) {
					// The proxy is dropped from the open set before the real close runs, so it is
					// untracked even if the driver's close throws.
					openStatements.remove(proxy);
				}
				lastUsedTime = System.currentTimeMillis();
			}
			Object result = DbConnection.invoke(statement, method, args);
			// Only result sets that are not already wrapped get a proxy; each carries this
			// statement proxy so the statement can be reached from it.
			if (result instanceof ResultSet && !(result instanceof IDbResultSet)) {
				result = Proxy.newProxyInstance(DbConnection.class.getClassLoader(), new Class<?>[] { IDbResultSet.class },
						new ResultSetHandler((ResultSet) result, (IDbStatement) proxy));
			}
			return result;
		}
	}

	/**
	 * Passes calls to the real result set and answers the wrapping statement and connection.
	 */
	private class ResultSetHandler implements InvocationHandler {
		private final ResultSet resultSet;
		private final IDbStatement statement;

		ResultSetHandler(ResultSet resultSet, IDbStatement statement) {
			this.resultSet = resultSet;
			this.statement = statement;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			// getStatement returns the statement proxy rather than the real statement. Closing it
			// through the result set therefore still goes through StatementHandler and untracks
			// it.
			if ("getDbStatement".equals(name) || "getStatement".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				return statement;
			}
			if ("getDbConnection".equals(name)) { //$NON-NLS-1$
				return DbConnection.this;
			}
			if ("equals".equals(name) && args != null && args.length == 1) { //$NON-NLS-1$
				return proxy == args[0];
			}
			if ("hashCode".equals(name) && (args == null || args.length == 0)) { //$NON-NLS-1$
				return System.identityHashCode(proxy);
			}
			// All other calls, including close, go straight to the real result set.
			return DbConnection.invoke(resultSet, method, args);
		}
	}
}
