package com.ibm.team.integration.reporting.db.connection.impl;

import com.ibm.team.integration.reporting.db.connection.IDbConnection;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionFactory;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionPool;
import com.ibm.team.integration.reporting.db.connection.wrapper.DbConnection;
import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.exception.DbRetrayableAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.IDbDriver;
import com.ibm.team.integration.reporting.db.l10n.DbAccessMessages;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * This class implements a database connection pool.
 */
public class DbConnectionPool extends AbstractPool<IDbConnection> implements IDbConnectionPool {

    /**
     * The base class receives this name along with the size and wait limits.
     */
    private static final String CONNECTION_POOL_NAME = "JDBC connection pool"; //$NON-NLS-1$

    /**
     * Maximum number of times to retry a failed connection.
     * Not configurable.
     */
    private static final int MAX_CONNECTION_RETRIES = 2;

    /**
     * Sleep interval between failed connection attempts (in milliseconds).
     * Not configurable.
     */
    private static final int CONNECTION_RETRY_SLEEP = 1 * 1000; // 1s


    private static final Logger logger = Logger.getLogger(DbConnectionPool.class.getName());

    private final IDbConnectionFactory connectionFactory;

    private final IDbDriver dbDriver;

    /**
     * A negative value turns off the age check in isUsable. Zero rejects any connection that is at
     * least 1 ms old.
     */
    private final long maxConnectionAgeMs;

    /**
     * Set by close() and never cleared. DbConnectionService checks it so that connections handed
     * out before close() are discarded instead of returned to the pool.
     */
    private boolean closed;

    /**
     * @param dbDriver An instance of the JDBC driver implementation to be used by this pool.
     */
    public DbConnectionPool(IDbConnectionFactory connectionFactory, int maxEntries, int maxWaitMs, long maxAgeMs, IDbDriver dbDriver) {
        super(maxEntries, maxWaitMs, CONNECTION_POOL_NAME);
        
        closed = false;

        this.connectionFactory = connectionFactory;
        this.dbDriver = dbDriver;
		maxConnectionAgeMs = maxAgeMs;
    }

    /*
     * Base class override.
     */
    @Override
    protected IDbConnection createEntry() throws DbAccessException {
        // The pool passes itself to the factory when it creates each connection.
        return connectionFactory.createConnection(this);
    }

    /*
     * IDbConnectionPool interface implementation.
     */
    @Override
    public IDbDriver getDbDriver() {
        return dbDriver;
    }

    /*
     * IDbConnectionPool interface implementation.
     */
    @Override
    public IDbConnection getConnection() throws DbAccessException {
        logger.debug("Getting connection. Database connection count: " + DbConnectionFactory.getConnectionCount()); //$NON-NLS-1$
        logger.debug("Getting connection. Database connection pool size: " + getCurrentPoolSize()); //$NON-NLS-1$
        logger.debug("Getting connection. Database connection pool max size: " + getMaxPoolSize()); //$NON-NLS-1$
        logger.debug("Getting connection. Database connection pool allocated count: " + getAllocatedCount()); //$NON-NLS-1$
        logger.debug("Getting connection. Database connection pool stats: " + getConnectionPoolStats()); //$NON-NLS-1$

        // Counts only failures of getEntry(), not unusable connections. With
        // MAX_CONNECTION_RETRIES = 2, the first failure sleeps 1 s and tries again, and the second
        // failure is rethrown. That makes two attempts in all.
        int numFailedAttempts = 0;
        while (true) {
            IDbConnection dbConnection = null;
            boolean errorOccurred = false;
            try {
                dbConnection = getEntry();
            }
            catch (DbAccessException e) {
                errorOccurred = true;
                if (++numFailedAttempts < MAX_CONNECTION_RETRIES) {
                    if (logger.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder("Failed connection attempt #").append(numFailedAttempts).append(": "); //$NON-NLS-1$ //$NON-NLS-2$
                        // Joins the messages of the exception and every cause, separated by "; ".
                        for (Throwable t = e; t != null; ) {
                            sb.append(t.getLocalizedMessage());
                            t = t.getCause();
                            if (t != null) {
                                sb.append("; "); //$NON-NLS-1$
                            }
                        }
                        System.err.println(sb.toString());
                    }
                    try {
                        Thread.sleep(CONNECTION_RETRY_SLEEP);
                    }
                    catch (InterruptedException e1) {
                        throw new DbAccessException("Connection retry interval interrupted.", e1); //$NON-NLS-1$
                    }

                    // loop and try again
                }
                else {
                    throw e;
                }
            }

            // Loops back here only after a failed attempt that was followed by the sleep. Once the
            // limit is reached, the exception has already been rethrown.
            if (errorOccurred) {
                // If this point is reached then continue to loop because pool could not provide a connection
                continue;
            }
            else if (dbConnection == null) {
                // A null entry means the pool gave out no connection within the maximum wait.
                String maxWaitInMsString = Integer.toString(getMaxWaitMilliseconds());            	
                String message = DbAccessMessages.getString("ERROR_DbConnectionPool_connectionNotAvailable",
                		getLoggableDatabaseLocation(),
                		maxWaitInMsString); //$NON-NLS-1$

                logger.error(message);

                // Thrown as retryable so DbConnectionService rethrows it without destroying the
                // pool. A busy pool is not treated as a broken one.
                throw new DbRetrayableAccessException(message);
            }
            else if (isUsable(dbConnection)) {
            	// connection is good to use
                return dbConnection;
            }
            
            // If this point is reached then the connection retrieved from the pool
            // was determined to be unusable by isUsable so it will be discarded
            // permanently from the pool and the loop will try
            // retrieving another connection from the pool
            discardEntry(dbConnection);
        }
    }

    /**
     * The rollback must come before auto-commit is restored. Under JDBC, switching auto-commit on
     * during a transaction commits that transaction, so uncommitted work would be saved. Failures
     * in either step are only logged, and the entry is always released.
     */
    @Override
    public void releaseConnection(IDbConnection dbConnection) {
        ((DbConnection) dbConnection).reportOpenStatements("Returning connection to the pool"); //$NON-NLS-1$

        Connection sqlConnection = dbConnection.getConnection();
        try {
            if (sqlConnection.getAutoCommit() == false) {
                sqlConnection.rollback(); // automatically roll back any uncommitted work if not in auto-commit mode
            }
        }
        catch (SQLException e) {
            logger.warn("SQLException during rollback of incomplete transaction.", e); //$NON-NLS-1$
        }

        try {
            sqlConnection.setAutoCommit(true); // always restore auto-commit mode
        }
        catch (SQLException e) {
            logger.warn("SQLException during reset of auto-commit.", e); //$NON-NLS-1$
        }

        releaseEntry(dbConnection);
    }

    /**
     * discardEntry takes the connection out of the pool, and flushEntry then rolls it back and
     * closes it.
     */
    @Override
    public void discardConnection(IDbConnection dbConnection) throws DbAccessException {
        ((DbConnection) dbConnection).reportOpenStatements("Discarding connection ... returning to the pool"); //$NON-NLS-1$

        discardEntry(dbConnection);

        flushEntry(dbConnection);
    }

    @Override
    public String getLoggableDatabaseLocation() {
        return connectionFactory.getLoggableDatabaseLocation();
    }
    
    /**
     * The flag is set first so that isClosed() is true while entries are flushed and the factory
     * is closed.
     */
    @Override
    public void close() {
    	closed = true;

    	flushAll();
    	connectionFactory.close();
    }
    
    @Override
    public boolean isClosed() {
    	return closed;
    }

    /**
     * The connection is closed in the finally block, so it is closed even when the rollback
     * throws. SQL errors that the driver reports as disconnections are expected for dead
     * connections and are not logged.
     */
    @Override
    protected void flushEntry(IDbConnection dbConnection) {

        if (dbConnection == null) {
            // Nothing to do.
            return;
        }

        Connection sqlConnection = dbConnection.getConnection();
        try {
            try {
                if (sqlConnection.getAutoCommit() == false) {
                    sqlConnection.rollback(); // Roll back any outstanding active transaction
                }
            }
            finally {
				((DbConnection) dbConnection).close(); // Clean up the connection
            }
        }
        catch (SQLException e) {
            if (!getDbDriver().isDisconnectedException(e)) {
                String msg = MessageFormat.format("Failure during entry flush.  SQLState:  {0}, Error code:  {1}", //$NON-NLS-1$
                                                  e.getSQLState(),
                                                  Integer.valueOf(e.getErrorCode()));
                logger.error(msg, e);
            }
        }
        catch (Exception e) {
            logger.error("Failure during entry flush.", e); //$NON-NLS-1$
        }
    }

    /**
     * Checks whether 'dbConnection' can still be handed out. A connection older than the maximum age is closed and
     * rejected. A connection that has been idle too long is revalidated with a keep-alive operation and closed and
     * rejected if that fails. Otherwise the connection is usable unless it is already closed.
     *
     * @param dbConnection An <code>IDbConnection</code>
     * @return <code>true</code> if the connection can be used, <code>false</code> if it should be discarded
     */
    private boolean isUsable(IDbConnection dbConnection) {

        // The check order matters. The age check always rejects. A successful keep-alive accepts
        // without the isClosed() check. Otherwise isClosed() decides, and an error from it counts
        // as unusable.
        if (dbConnection == null) {
            throw new IllegalArgumentException("The connection parameter must not be null."); //$NON-NLS-1$
        }

        // A negative maxConnectionAgeMs disables the age check.
        final long ageMs = System.currentTimeMillis() - dbConnection.getCreationTime();
        // The limit is inclusive. With a maximum age of 3600000 ms, a connection 3600000 ms old
        // passes and one 3600001 ms old is closed.
        if (maxConnectionAgeMs>=0 && ageMs > maxConnectionAgeMs) {

            if (logger.isDebugEnabled()) {
                String cid = dbConnection.toString();
                // Keeps only the text from the last '@' onward, including the '@'.
                if (cid.indexOf('@') != -1) {
                    cid = cid.substring(cid.lastIndexOf('@'));
                }
                String msg = String.format("[%s,%s] Closing connection [%s] that is %s ms old", //$NON-NLS-1$
                                           Integer.valueOf(getCurrentPoolSize()), Integer.valueOf(getAllocatedCount()), cid, Long.valueOf(ageMs));
                System.err.println(msg);
            }

            // The connection is closed here, before getConnection() discards it, and any close
            // error is ignored. The result is false either way.
            try {
				((DbConnection) dbConnection).close();
            }
            catch (SQLException e) {
                if (logger.isDebugEnabled()) {
                    System.err.println("Closing old connection caused exception:  " + e.getLocalizedMessage()); //$NON-NLS-1$
                }
            }

            return false;
        }

        // If the connection has been idle longer than 60 seconds, do a soft re-validation.
        if (dbConnection.getIdleTime() > 60000L) {

            // Log that we're validating the connection, if debug logging is enabled.
            if (logger.isDebugEnabled()) {
                String cid = dbConnection.toString();
                if (cid.indexOf('@') != -1) {
                    cid = cid.substring(cid.lastIndexOf('@'));
                }
                String msg = String.format("[%s,%s] Revalidation connection [%s] that has idled for %s ms", //$NON-NLS-1$
                                           Integer.valueOf(getCurrentPoolSize()), Integer.valueOf(getAllocatedCount()), cid, Long.valueOf(dbConnection.getIdleTime()));
                System.err.println(msg);
            }

            try {
            	// If this connection is invalid, this statement will throw an SQL Exception.
            	getDbDriver().performKeepAliveOperation(dbConnection.getConnection());
                // A successful keep-alive makes the connection usable without the closed check
                // below.
                return true;
            }
            // It appears that the connection is invalid.  Just continue, and we'll get another one.
            catch (SQLException e) {
                if (logger.isDebugEnabled()) {
                    System.err.println("Revalidating connection caused exception:  " + e.getLocalizedMessage()); //$NON-NLS-1$
                }
                try {
                	// Close this connection.
                	// Call close() directly instead of flushEntry() because we don't want to roll back any outstanding transactions.
					((DbConnection) dbConnection).close();
                }
                catch (SQLException e2) {
                    if (logger.isDebugEnabled()) {
                        System.err.println("Closing bad connection caused exception:  " + e2.getLocalizedMessage()); //$NON-NLS-1$
                    }
                }
                return false;
            }
        }
        
        //  Check with the driver to see if the connection is closed.
        try {
            if (!dbConnection.isClosed()) {
                return true;
            }
            else {
                if (logger.isDebugEnabled()) {
                    System.err.println("Database connection is closed.  Will be removed from pool."); //$NON-NLS-1$
                }
            }
        }
        catch (SQLException e) {
            if (logger.isDebugEnabled()) {
                System.err.println("Checking connection closed status caused exception:  " + e.getLocalizedMessage()); //$NON-NLS-1$
            }
        }
        
        // Reached when the connection reports itself closed or the status check throws.
        return false;
    }
}
