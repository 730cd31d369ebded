package com.ibm.team.integration.reporting.db.connection;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.IDbDriver;

public interface IDbConnectionPool {

	public IDbConnection getConnection() throws DbAccessException;
	/**
	 * releaseConnection hands a connection back for reuse.
	 */
	public void releaseConnection(IDbConnection connection);
	/**
	 * discardConnection drops it from the pool's bookkeeping instead, so it is never handed out
	 * again.
	 */
	public void discardConnection(IDbConnection connection) throws DbAccessException;
	
	/** Returns the database location in a loggable format.*/
	public String getLoggableDatabaseLocation();
	
	public void close();
	
	public boolean isClosed();
	
	/** Returns the DbDriver used by this connection pool.*/
	public IDbDriver getDbDriver(); 
	
}
