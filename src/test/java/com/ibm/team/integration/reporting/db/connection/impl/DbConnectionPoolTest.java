/*
 * Tests the connection service singleton and the pool beneath it. It covers reuse of released
 * connections, rollback on release, the retryable error of a full pool, replacement of aged
 * connections, version check failures, and an unknown database. Tests that go through the service
 * share its state, so each one names its own in-memory database. Tests that need specific pool
 * settings build their own DbConnectionFactory and DbConnectionPool.
 */
package com.ibm.team.integration.reporting.db.connection.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.db.connection.DbAccessProperties;
import com.ibm.team.integration.reporting.db.connection.IDbConnection;
import com.ibm.team.integration.reporting.db.connection.IDbConnectionService;
import com.ibm.team.integration.reporting.db.connection.IDbResultSet;
import com.ibm.team.integration.reporting.db.exception.DbAccessException;
import com.ibm.team.integration.reporting.db.exception.DbRetrayableAccessException;
import com.ibm.team.integration.reporting.db.jdbcdriver.DbDriverRegistry;
import com.ibm.team.integration.reporting.db.jdbcdriver.IDbDriver;
import com.ibm.team.integration.reporting.db.jdbcdriver.derby.DerbyDriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data warehouse connection pool against an in-memory embedded Derby database.
 */
public class DbConnectionPoolTest {

	private static IDbDriver derby;

	@BeforeClass
	public static void enableDerby() {
		AppConfiguration.getInstance().setRawProperty("support.db.derby", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		// The driver is looked up once, after Derby support is on. It is used by the pools built
		// directly below.
		derby = DbDriverRegistry.getInstance().getDriverByVendorName("Derby"); //$NON-NLS-1$
	}

	private static DbAccessProperties properties(String db) {
		// The vendor, an in-memory URL named per test, and a password, so service-based tests do
		// not share a database.
		return new DbAccessProperties("derby", "memory:" + db, "pw"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void releasedConnectionIsReusedAndRunsQueries() throws Exception {
		IDbConnectionService service = DbConnectionService.getInstance();
		IDbConnection first = service.getConnection(properties("reuse"));
		Statement statement = first.createStatement();
		ResultSet rs = statement.executeQuery("select 1 from sysibm.sysdummy1"); //$NON-NLS-1$
		// Statements on a pooled connection return result sets that implement IDbResultSet and
		// point back to the connection that made them.
		assertTrue(rs instanceof IDbResultSet);
		assertSame(first, ((IDbResultSet) rs).getDbConnection());
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		rs.close();
		statement.close();
		service.releaseConnection(first);

		IDbConnection second = service.getConnection(properties("reuse"));
		// After release, the same properties return the very same connection object.
		assertSame(first, second);
		// The reused connection is handed out with autocommit on.
		assertTrue(second.getConnection().getAutoCommit());
		service.releaseConnection(second);
	}

	@Test
	public void releaseRollsBackUncommittedWork() throws Exception {
		IDbConnectionService service = DbConnectionService.getInstance();
		IDbConnection connection = service.getConnection(properties("rollback"));
		Statement ddl = connection.createStatement();
		ddl.execute("create table T (ID int)"); //$NON-NLS-1$
		ddl.close();
		Connection raw = connection.getConnection();
		// Autocommit is turned off, so the following insert is still uncommitted when the
		// connection is released.
		raw.setAutoCommit(false);
		Statement insert = connection.createStatement();
		insert.executeUpdate("insert into T values (1)"); //$NON-NLS-1$
		insert.close();
		service.releaseConnection(connection);

		connection = service.getConnection(properties("rollback"));
		Statement count = connection.createStatement();
		ResultSet rs = count.executeQuery("select count(*) from T"); //$NON-NLS-1$
		rs.next();
		// A count of 0 shows that releasing the connection rolled back the insert.
		assertEquals(0, rs.getInt(1));
		count.close();
		service.releaseConnection(connection);
	}

	@Test
	public void fullPoolAnswersRetryableAfterTheWait() throws Exception {
		DbConnectionFactory factory = new DbConnectionFactory(derby, "memory:full", "memory:full"); //$NON-NLS-1$ //$NON-NLS-2$
		// A pool of one connection. A second request, while that one is out, waits and then throws
		// the retryable exception instead of blocking.
		DbConnectionPool pool = new DbConnectionPool(factory, 1, 50, -1, derby);
		IDbConnection only = pool.getConnection();
		try {
			pool.getConnection();
			fail("a second connection from a pool of one"); //$NON-NLS-1$
		} catch (DbRetrayableAccessException e) {
			// expected
		}
		pool.releaseConnection(only);
		// Once released, the single connection is handed out again.
		assertSame(only, pool.getConnection());
		pool.close();
		assertTrue(pool.isClosed());
	}

	@Test
	public void connectionsOlderThanTheMaximumAgeAreReplaced() throws Exception {
		DbConnectionFactory factory = new DbConnectionFactory(derby, "memory:age", "memory:age"); //$NON-NLS-1$ //$NON-NLS-2$
		// Same arguments as the full-pool case, but 0 in the position where that pool has -1, the
		// maximum age. With 0, any connection that has lived at all is replaced; the 5 ms sleep
		// guarantees that.
		DbConnectionPool pool = new DbConnectionPool(factory, 2, 50, 0, derby);
		IDbConnection old = pool.getConnection();
		pool.releaseConnection(old);
		Thread.sleep(5);
		IDbConnection fresh = pool.getConnection();
		assertNotSame(old, fresh);
		// The connection that was replaced has been closed, not just dropped.
		assertTrue(old.isClosed());
		pool.releaseConnection(fresh);
		pool.close();
	}

	@Test
	public void connectionFailingTheVersionCheckIsClosedAndNotCounted() throws Exception {
		final Connection[] opened = new Connection[1];
		// This driver rejects every connection in the version check and records the connection it
		// was given.
		IDbDriver tooOld = new DerbyDriver() {
			@Override
			public void assertRequiredVersion(Connection connection) throws DbAccessException {
				opened[0] = connection;
				throw new DbAccessException("too old"); //$NON-NLS-1$
			}
		};
		// The factory's static connection count before the attempt. Afterwards it must be
		// unchanged, and the rejected connection must be closed.
		int count = DbConnectionFactory.getConnectionCount();
		try {
			new DbConnectionFactory(tooOld, "memory:old", "memory:old").createConnection(null); //$NON-NLS-1$ //$NON-NLS-2$
			fail("a connection to a database that failed the version check"); //$NON-NLS-1$
		} catch (DbAccessException e) {
			// expected
		}
		assertTrue(opened[0].isClosed());
		assertEquals(count, DbConnectionFactory.getConnectionCount());
	}

	@Test
	public void unknownDatabaseFailsAndIsNotPooled() throws Exception {
		// Derby's classpath subprotocol reads a database from the class path. This path does not
		// exist.
		DbAccessProperties missing = new DbAccessProperties("derby", "classpath:no/such/db", "pw"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			DbConnectionService.getInstance().getConnection(missing);
			fail("connected to a database that does not exist"); //$NON-NLS-1$
		} catch (DbAccessException e) {
			// A missing database is reported as a plain DbAccessException, not as the retryable
			// subtype a full pool throws.
			assertFalse(e instanceof DbRetrayableAccessException);
		}
	}
}
