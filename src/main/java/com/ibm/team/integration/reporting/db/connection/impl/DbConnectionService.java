package com.ibm.team.integration.reporting.db.connection.impl;

import com.ibm.team.integration.reporting.db.connection.DbAccessProperties;
import com.ibm.team.integration.reporting.db.connection.IDbConnection;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionFactory;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionPool;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionRunnable;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionService;
import com.ibm.team.integration.reporting.db.connection.wrapper.DbConnection;
import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.exception.DbRetrayableAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.DbDriverRegistry;
import com.ibm.team.integration.reporting.db.jdbcdriver.IDbDriver;
import com.ibm.team.integration.reporting.db.l10n.DbAccessMessages;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This service creates and manages connection pools implemented by the {@link IDbConnectionPool} interface. It
 * provides a single point of database connection management.
 *
 * A registry of {@link IDbConnectionPool} connection pools is held, indexed by their database location. This is
 * based on the assumption that <b>only one shared connection pool</b> will exist for each unique database location.
 * All callers of permanent connections for a given location share that pool. Temporary connections get a pool of
 * their own, which is destroyed when the connection is released.
 */
public class DbConnectionService implements IDbConnectionService {
    
    /**
     * Placeholder in the configured location. getConnectionFactory replaces it with the password.
     */
    static final String    PASSWORD_PATTERN = "{password}";            //$NON-NLS-1$

    private static IDbConnectionService instance = null;
    private static final Object LOCK = new Object();

    private static final Logger logger = Logger.getLogger(DbConnectionService.class
    		.getName());

    /**
     * Lazily creates the single instance. Synchronizing on both the class and LOCK ensures that
     * only one instance is ever created.
     */
    public synchronized static IDbConnectionService getInstance() {
        
    	synchronized(LOCK) {
	        if (instance == null) {
	            instance = new DbConnectionService();
	        }
    	}

        return instance;
    }

    /**
     * Keyed by the trimmed location, with the placeholder still in it rather than the password.
     * Both collections are updated only while holding the connectionPools lock.
     */
    private final Map<String, IDbConnectionPool> connectionPools = new HashMap<String, IDbConnectionPool>();
    private final Set<IDbConnectionPool> tempConnectionPools = new HashSet<IDbConnectionPool>();

    private DbConnectionService() {
    }

    @Override
    public IDbConnection getConnection(DbAccessProperties dbProperties) throws DbAccessException {
        return getConnection(dbProperties, true);
    }

    @Override
    public IDbConnection getTempConnection(DbAccessProperties dbProperties) throws DbAccessException {
        return getConnection(dbProperties, false);
    }

    /**
     * Returns null when dbProperties is null, or when no pool can be built because there is no
     * driver or the location is blank.
     */
    private IDbConnection getConnection(DbAccessProperties dbProperties, boolean permConnection) throws DbAccessException {

        IDbConnection dbConnection = null;

        if (dbProperties != null) {

            IDbConnectionPool pool = getConnectionPool(dbProperties, permConnection);

            if (pool != null) {

                try {
                    dbConnection = pool.getConnection();
                    if (dbConnection != null) {
                        ((DbConnection) dbConnection).setSchemaPrefix(dbProperties.getSchemaPrefix());
                    }
                }
                catch (DbRetrayableAccessException e) {
                    // This error code must escape the destroyConnectionPool call below
                    // for retry attempts to work properly
                    throw e;
                }
                catch (DbAccessException e) {
                    // This pool may have connection errors thus causing inadequate entries in the pool so discard and recreate
                    destroyConnectionPool(pool);
                    // For a temporary pool, this also drops the pool from tempConnectionPools.
                    throw e;
                }
            }
        }

        return dbConnection;
    }

    @Override
    public void releaseConnection(IDbConnection dbConnection) throws DbAccessException {

        if (dbConnection != null) {

            IDbConnectionPool connectionPool = ((DbConnection) dbConnection).getConnectionPool();

            // A pool closed while this connection was checked out no longer accepts it back, so
            // the connection is flushed and closed.
            if (connectionPool.isClosed()) {
            	// Force discard.
            	connectionPool.discardConnection(dbConnection);
            }
            else {
            	connectionPool.releaseConnection(dbConnection);
            }

            // A temporary pool serves one connection, so it is destroyed as soon as that
            // connection comes back.
            if (tempConnectionPools.contains(connectionPool)) {
            	// Destroy immediately if the connections are no longer useful.
            	destroyConnectionPool(connectionPool);
            }
        }
    }

    @Override
    public Object executeAsRead(IDbConnection dbConnection, IDbConnectionRunnable runnable)
            throws DbAccessException {

        Object result = null;

        // Returns null without running the runnable when either the IDbConnection or its JDBC
        // connection is null.
        if (dbConnection != null) {

            Connection sqlConnection = dbConnection.getConnection();

            // Auto-commit is left off here. Uncommitted work, including work left by a failed
            // runnable, is rolled back when the connection is released through the pool.
            try {
            	if (sqlConnection != null) {
	            	// Clear any existing warnings
	            	sqlConnection.clearWarnings();
	
	                // From now on all actions are in a transaction and can be rolled back
	                sqlConnection.setAutoCommit(false);
	
	                // Request the driver optimize for read-only access (hint)
	                sqlConnection.setReadOnly(true);
	                
	                // Oracle reads with DbDriver.readCommitted(), all other vendors with DbDriver.readUncommitted().
	                if ("oracle".equals(dbConnection.getDbDriver().getVendorName())) { //$NON-NLS-1$
	                	sqlConnection.setTransactionIsolation(dbConnection.getDbDriver().readCommitted());
	                }
	                else {
	                	sqlConnection.setTransactionIsolation(dbConnection.getDbDriver().readUncommitted());
	                }
	                
	                result = runnable.run(dbConnection);
            	}
            }
            catch (Throwable e) {
                // Any Throwable, including runtime errors from the runnable, is logged and wrapped
                // in a DbAccessException.
                String message = DbAccessMessages.getString("ERROR_DbConnectionService_executeFailed",
                                              dbConnection.getLoggableDatabaseLocation()); //$NON-NLS-1$
                logger.error(message,  e);
                throw new DbAccessException(message, e);
            }
        }

        return result;
    }

    private IDbConnectionPool getConnectionPool(DbAccessProperties dbProperties, boolean permConnection) throws DbAccessException {

        IDbConnectionPool connectionPool = null;

        // The connectionPools map is synchronized on because the read/update of the cache map must be serialized
        // to keep the creation of redundant connection pools to a minimum

        final String dbLocation = dbProperties.getLocation().trim();
        
        // Lookup and creation happen under one lock so that two callers for the same location
        // cannot both create a permanent pool.
        synchronized (connectionPools) {
        
	        // Check for a permanent pool first
	        if (permConnection) {
	        	connectionPool = connectionPools.get(dbLocation);
	        }
	        
	        // Temporary requests skip the lookup and always get a new pool.
	        if (connectionPool == null) {
	            // Not found so check the factory for one
	            IDbDriver dbDriver = DbDriverRegistry.getInstance()
	            		.getDriverByVendorName(dbProperties.getVendorName());

	            IDbConnectionFactory connectionFactory = getConnectionFactory(dbDriver, dbProperties);
	            if(connectionFactory!=null) {
	            	connectionPool = new DbConnectionPool(connectionFactory,
	            											 									dbProperties.getPoolSize(),
	            											 									dbProperties.getConnectionWait(),
	            											 									dbProperties.getConnectionMaxAge(),
	            											 									dbDriver);
	            }
	
	            // When no factory could be built, nothing is stored and null is returned, so the
	            // next call tries again.
	            if (connectionPool != null) {
	                if (permConnection) {
	                    connectionPools.put(dbLocation, connectionPool);
	                }
	                else {
	                    tempConnectionPools.add(connectionPool);
	                }
	            }
	        }
        }

        return connectionPool;
    }

    /**
     * Gets the connection factory.
     *
     * @param dbDriver the database driver implementation
     * @param dbProperties the database access properties holding the location and password
     * @return an IDbConnectionFactory object, or <code>null</code> if there is no driver or no location
     * @throws DbAccessException
     */
    private IDbConnectionFactory getConnectionFactory(IDbDriver dbDriver, DbAccessProperties dbProperties)
            throws DbAccessException {

        IDbConnectionFactory factory = null;

        // The real location gets the password, and the base location masks it with "xxxxxxxx" for
        // logging. The placeholder is left in both when the password is null.
        String jdbcLocation = dbProperties.getLocation().trim();
        String baseJdbcLocation = jdbcLocation;
        final String password = dbProperties.getPassword();
        if (dbDriver != null &&
            jdbcLocation != null &&
            jdbcLocation.trim().length() > 0) {

            // Replace password place-holder if present
            if (password != null &&
                jdbcLocation.contains(PASSWORD_PATTERN)) {

                jdbcLocation = jdbcLocation.replace(PASSWORD_PATTERN, password);
                baseJdbcLocation = baseJdbcLocation.replace(PASSWORD_PATTERN, "xxxxxxxx"); //$NON-NLS-1$
            }

            factory = new DbConnectionFactory(dbDriver, jdbcLocation, baseJdbcLocation);
        }

        return factory;
    }

    /**
     * The map does not record a pool's key, so the key is found by scanning the values. The pool
     * is closed even when it is found in neither collection.
     */
    private void destroyConnectionPool(IDbConnectionPool connectionPool) {

        synchronized (connectionPools) {

        	if (!tempConnectionPools.contains(connectionPool)) {
        		// Locate the entry in the map.

        		String poolKey = null;
        		for (String key : connectionPools.keySet()) {
        			if (connectionPool.equals(connectionPools.get(key))) {
        				poolKey = key;
        				break;
        			}
        		}
        		if (poolKey != null) {
        			connectionPools.remove(poolKey);
        		}
        	}
        	else {
        		tempConnectionPools.remove(connectionPool);
        	}
            connectionPool.close();

        }
    }
}
