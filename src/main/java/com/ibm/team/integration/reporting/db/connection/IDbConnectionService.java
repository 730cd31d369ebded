/*
 * Hands out wrapped connections for given access properties, either pooled or temporary, and takes
 * them back. executeAsRead runs a callback against a connection and returns the callback's result.
 */
package com.ibm.team.integration.reporting.db.connection;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;

public interface IDbConnectionService {
	
	public IDbConnection getConnection(DbAccessProperties properties) throws DbAccessException;
	public IDbConnection getTempConnection(DbAccessProperties properties) throws DbAccessException;
	
	public void releaseConnection(IDbConnection connection) throws DbAccessException;
	public Object executeAsRead(IDbConnection connection, IDbConnectionRunnable runnable) throws DbAccessException;

}
