/*
 * Builds wrapped connections tied to a given pool, reports a loggable location and closes the
 * underlying database access.
 */
package com.ibm.team.integration.reporting.db.connection;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;

public interface IDbConnectionFactory {

	public IDbConnection createConnection(IDbConnectionPool connectionPool) throws DbAccessException;
	
	public String getLoggableDatabaseLocation();
	
	public void close();
}
