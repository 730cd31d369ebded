/*
 * Runs a query's SQL through the shared connection service and returns the live result set. It
 * takes a pooled connection for the endpoint and rewrites schema names when the connection has a
 * schema mapping. It then executes the SQL inside executeAsRead with an optional row limit. On
 * every failure path the connection is released here; on success, the connection, statement and
 * result set pass to the caller.
 */
package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.QueryRunningException;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.db.connection.DbAccessProperties;
import com.ibm.team.integration.reporting.db.connection.IDbConnection;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionRunnable;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionService;
import com.ibm.team.integration.reporting.db.connection.IDbResultSet;
import com.ibm.team.integration.reporting.db.connection.impl.DbConnectionService;
import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.sqlparser.SqlQueryParser;
import com.ibm.team.integration.reporting.model.utils.DbUtils;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs an SQL query against a data warehouse over JDBC and returns the open result set. The
 * connection comes from the shared pool; SqlQueryResultProcessor closes the result set and its
 * statement and hands the connection back once the rows are read.
 */
public class SqlQueryRunner extends BaseQueryRunner {

	private static Logger logger = Logger.getLogger(SqlQueryRunner.class.getName());

	private final UserAccountBean user;
	/** Maximum number of rows; zero or less means no limit. */
	private final int resultsLimit;

	public SqlQueryRunner(BaseRestService service, String queryString, EndpointBean endpoint, UserAccountBean user, int resultsLimit) {
		super(service, queryString, endpoint);
		this.user = user;
		this.resultsLimit = resultsLimit;
	}

	@Override
	public IDbResultSet runQuery() throws Exception {
		EndpointBean endpoint = getEndpoint();
		DbAccessProperties dbProperties = DbUtils.createDbAccessProperties(endpoint);
		final IDbConnectionService dbService = DbConnectionService.getInstance();
		IDbConnection dbConnection = dbService.getConnection(dbProperties);
		// A missing connection for the endpoint is reported as a query failure that names the
		// endpoint URL.
		if (dbConnection == null) {
			throw new QueryRunningException("ResultBaseService_Unexpected_response_endpoint1", endpoint.getEndpointURL()); //$NON-NLS-1$
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Running SQL query on " + dbConnection.getLoggableDatabaseLocation() //$NON-NLS-1$
					+ (user != null ? " for " + user.getName() : "")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		String sql = getQueryString();
		// A data source with a schema prefix needs the schema names of the query rewritten.
		try {
			Map<String, String> schemaMapping = DbUtils.getSchemaMappingTable(dbConnection);
			// A null mapping means the query runs unchanged.
			if (schemaMapping != null) {
				sql = new SqlQueryParser(sql).getModifiedSQL(endpoint, schemaMapping);
			}
		} catch (Exception e) {
			// The connection is released before rethrowing, so that a parsing failure does not
			// keep it out of the pool.
			dbService.releaseConnection(dbConnection);
			throw e;
		}
		// A final copy is needed because the anonymous runnable captures the SQL.
		final String sqlToRun = sql;

		try {
			return (IDbResultSet) dbService.executeAsRead(dbConnection, new IDbConnectionRunnable() {
				@Override
				public Object run(IDbConnection connection) throws DbAccessException, SQLException {
					Statement statement = connection.createStatement();
					try {
						if (resultsLimit > 0) {
							// setMaxRows lets the driver drop rows past the limit; a limit of zero
							// or less leaves the statement's default.
							statement.setMaxRows(resultsLimit);
						}
						return statement.executeQuery(sqlToRun);
					} catch (SQLException e) {
						// The statement is closed only when execution fails; on success it stays
						// open along with its result set.
						statement.close();
						throw e;
					}
				}
			});
		} catch (DbAccessException e) {
			dbService.releaseConnection(dbConnection);
			// The underlying cause, when there is one, supplies the message passed to the caller.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new QueryRunningException("ResultBaseService_Unexpected_response_endpoint1", cause, cause.getMessage()); //$NON-NLS-1$
		} catch (RuntimeException e) {
			dbService.releaseConnection(dbConnection);
			throw e;
		}
	}
}
