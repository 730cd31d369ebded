/*
 * Callback that gets a wrapped connection and returns any result, allowing database and SQL
 * exceptions.
 */
package com.ibm.team.integration.reporting.db.connection;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;

import java.sql.SQLException;

public interface IDbConnectionRunnable {
	
	public Object run(IDbConnection dbConnection) throws DbAccessException, SQLException;
}
