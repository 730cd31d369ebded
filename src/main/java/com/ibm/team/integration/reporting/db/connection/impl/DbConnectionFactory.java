/*
 * Opens physical connections through a driver and wraps them for a pool. createConnection opens a
 * connection, checks that it is usable and that the database version is accepted, then wraps it in
 * a DbConnection and runs a keep-alive operation. The first attempt and the first success are each
 * logged once per factory. A static counter shared by every factory tracks open physical
 * connections, and any failure after opening closes the connection and decrements the count.
 */
package com.ibm.team.integration.reporting.db.connection.impl;

import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.db.connection.IDbConnection;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionFactory;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionPool;
import com.ibm.team.integration.reporting.db.connection.wrapper.DbConnection;
import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.IDbDriver;
import com.ibm.team.integration.reporting.db.l10n.DbAccessMessages;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class DbConnectionFactory implements IDbConnectionFactory {

    /**
     * The logger for the given class
     */
    private final static Logger logger  = Logger.getLogger(DbConnectionFactory.class.getName());

    /**
     * Each flag is read and cleared inside synchronized(this), so each message is logged at most
     * once per factory, even under concurrent calls.
     */
    private Boolean logFirstConnectionAttempt = true;
    private Boolean logFirstConnectionSuccess = true;
    
    private final IDbDriver dbDriver;
	private final String databaseLocation;
	private final String baseJdbcLocation;

	private static AtomicInteger connectionCount = new AtomicInteger(0);

	public DbConnectionFactory(IDbDriver dbDriver, String databaseLocation, String baseJdbcLocation){
		this.dbDriver = dbDriver;
		this.databaseLocation = databaseLocation;
		this.baseJdbcLocation = baseJdbcLocation;
	}
	
	@Override
	public IDbConnection createConnection(IDbConnectionPool connectionPool) throws DbAccessException {
		Connection baseConnection = null;
		// counted records that the open was added to the count, and created records full success.
		// In finally, the pair decides whether the raw connection must be closed and uncounted.
		boolean counted = false;
		boolean created = false;
		try {
			synchronized (this) {
				if (logFirstConnectionAttempt) {
					String message = DbAccessMessages.getString("INFO_DbConnectionFactory_connectAttempt", getLoggableDatabaseLocation()); //$NON-NLS-1$
					logger.info(message);
					logFirstConnectionAttempt = false;
				}			
			}

			// connectionCreated runs only if getConnection returns without throwing. A null result
			// is still counted, and checkConnection then rejects it.
			baseConnection = dbDriver.getConnection(databaseLocation);
			connectionCreated();
			counted = true;

			checkConnection(baseConnection);
			
			dbDriver.checkDbVersion(baseConnection);

			synchronized (this) {				
				if (logFirstConnectionSuccess) {
					String message = DbAccessMessages.getString("INFO_DbConnectionFactory_connectSuccess", //$NON-NLS-1$
							baseConnection.getMetaData().getDatabaseProductName(),
							baseConnection.getMetaData().getDatabaseProductVersion(),
							dbDriver.getConnectionURL(getLoggableDatabaseLocation()),
							baseConnection.getMetaData().getDriverName(),
							baseConnection.getMetaData().getDriverVersion());  
					
					logger.info(message);
					logFirstConnectionSuccess = false;
				}								
			}

			// The wrapper is built before the keep-alive call. If that call throws, the wrapper is
			// dropped and finally closes the raw connection.
			IDbConnection wrappedConnection =  new DbConnection(baseConnection, dbDriver, connectionPool);
			
			dbDriver.performKeepAliveOperation(baseConnection);
			
			created = true;
			return wrappedConnection;
			
		} catch (SQLException e) {
			// An SQLException from any step, including the metadata reads for the success message,
			// becomes a DbAccessException. The location is passed through Utils.getSafeHTMLStr
			// before it goes into the message.
			String msg = DbAccessMessages.getString("ERROR_DbConnectionFactory_failedToConnect", Utils.getSafeHTMLStr(getLoggableDatabaseLocation()), e.getMessage()); //$NON-NLS-1$
			throw new DbAccessException(msg,  e);
		} finally {
			// Any failure after counting, whether a checked or a runtime exception, closes the raw
			// connection and decrements the count. A null connection is only uncounted.
			if (counted && !created) {
				releaseConnection(baseConnection);
			}
		}
	}

	/**
	 * A close failure is only logged at debug level, and the count is decremented in finally
	 * whether or not close succeeded.
	 */
	private static void releaseConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			logger.debug("Failed to close connection.", e); //$NON-NLS-1$
		} finally {
			connectionClosed();
		}
	}

	@Override
	public String getLoggableDatabaseLocation() {
		// Uses baseJdbcLocation, whereas connections are opened with databaseLocation.
		return dbDriver.getLoggableDatabaseLocation(baseJdbcLocation);
	}
	
	@Override
	public void close() {
		dbDriver.disconnect(databaseLocation);
	}
	
	/**
	 * Builds a single exception and throws it at the end. A null connection, a closed connection
	 * and a failing isClosed call each get their own message.
	 */
	private void checkConnection(Connection connection) throws DbAccessException {
		DbAccessException newExp = null;
		 
		 if (connection == null) {
			 String message = DbAccessMessages.getString("ERROR_DbConnectionFactory_connectionNotCreated", dbDriver.getVendorName(), getLoggableDatabaseLocation()); //$NON-NLS-1$
			 newExp = new DbAccessException(message);
		 } else {
			 try {
				if (connection.isClosed()) {
					 String message = DbAccessMessages.getString("ERROR_DbConnectionFactory_connectionClosed", getLoggableDatabaseLocation()); //$NON-NLS-1$
					 newExp = new DbAccessException(message); 
				} 					
			} catch (SQLException e) {
				String message = DbAccessMessages.getString("ERROR_DbConnectionFactory_connectionFailing", getLoggableDatabaseLocation()); //$NON-NLS-1$
	             newExp = new DbAccessException(message, e);
			}
		 }
		 
		 if (newExp!=null) {
			 throw newExp;
		 }
	}
	
	/**
	 * Record the fact that a connection was opened and log the current connection count.
	 */
	public static void connectionCreated() {
		int count = connectionCount.incrementAndGet();
		logger.debug("Opened connection. Database connection count: " + count); //$NON-NLS-1$
	}
	
	/**
	 * Record the fact that a connection was closed and log the current connection count.
	 */
	public static void connectionClosed() {
		int count = connectionCount.decrementAndGet();
		logger.debug("Closed connection. Database connection count: " + count); //$NON-NLS-1$
	}
	
	/**
	 * Returns the current connection count.
	 */
	public static int getConnectionCount() {
		return connectionCount.get();
	}
}
