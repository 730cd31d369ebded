/*
 * Moves the state store's member error entries from the config table into the errors table in
 * three steps, each reporting one work unit. First, one generated SQL statement moves every
 * matching pair. Second, another statement renames those rows in the errors table from the state
 * store name to the state error store name. Third, a key-value delete removes matching state
 * entries from the config table. Each SQL step uses its own connection and commits on its own, so
 * a failure in a later step does not undo an earlier one.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.jdbc.JDBCUtilities;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.sql.ISqlProvider;
import com.ibm.team.integration.lqe.lib.kvstore.sql.SqlProviderFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.MemberErrorKey;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This handler moves the member error entries of the state store from the config table to the errors table.
 * 
 */
public class StateErrorStoreMoveHandler implements IUpgradeHandler {
	/**
	 * Used only to log the original and rollback exceptions when a rollback fails.
	 */
	static final Log logger = LogFactory.getLog(StateErrorStoreMoveHandler.class.getName());

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor)
			throws UpgradeException {
		
		monitor.setTitle(Messages.getServerString("StateErrorStoreMoveHandler.migrate")); //$NON-NLS-1$
		monitor.setMessage(Messages.getServerString("StateErrorStoreMoveHandler.copy")); //$NON-NLS-1$
		
		DataSource dataSource = provider.getJDBCDataSource();
		TableNames names = provider.getTableNames();
		String storeName = StoreIdFactory.State.getName();
		// All four key parts are "%", so the pattern matches every member error key.
		String keyLike = new MemberErrorKey("%", "%", "%", "%").toString();
		
		// Move the member error entries
		Connection conn = null;
		PreparedStatement pstmt = null;
		int count = 0;
		long start = System.currentTimeMillis();
		try {
			ISqlProvider oldProvider = SqlProviderFactory.createProvider(names.getConfigTable(), dataSource);
			ISqlProvider newProvider = SqlProviderFactory.createProvider(names.getErrorsTable(), dataSource);
			// The SQL is generated from the errors-table provider with the config-table provider
			// as its source. Its two parameters are bound below as the store name, then the key
			// pattern.
			String sql = newProvider.generateMovePairsSql(oldProvider);
			
			JDBCUtilities.logStart(sql, storeName, keyLike);
			conn = JDBCUtilities.getConnection(dataSource);
			pstmt = conn.prepareStatement(sql);
			int index = 1;
			pstmt.setString(index++, storeName);
			pstmt.setString(index++, keyLike);
			count = pstmt.executeUpdate();
			
			conn.commit();
		} catch (SQLException e) {
			// count is above zero only when the update succeeded and the commit failed, so only
			// that case attempts a rollback. If executeUpdate itself throws, count is still 0 and
			// no rollback is tried.
			if (conn != null && count > 0) {
				try {
					conn.rollback();
				} catch (SQLException ex1) {
					// Both exceptions are logged because only the original one travels on inside
					// the UpgradeException.
					logger.error("", e);
					logger.error("", ex1);
				}
			}

			throw new UpgradeException(e);
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} finally {
			// Timing is logged and the connection and statement are closed whether the step
			// succeeded or not.
			JDBCUtilities.logEnd(start);
			JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
		}
		
		monitor.worked();
		
		// Rename the moved entries from the state store to the state error store
		conn = null;
		pstmt = null;
		count = 0;
		start = System.currentTimeMillis();
		try {
			ISqlProvider newProvider = SqlProviderFactory.createProvider(names.getErrorsTable(), dataSource);
			// The parameters are bound as the new name (state error), then the old name (state).
			String sql = newProvider.generateUpdateNameSql();
			
			JDBCUtilities.logStart(sql, StoreIdFactory.StateError.getName(), StoreIdFactory.State.getName());
			conn = JDBCUtilities.getConnection(dataSource);
			pstmt = conn.prepareStatement(sql);
			int index = 1;
			pstmt.setString(index++, StoreIdFactory.StateError.getName());
			pstmt.setString(index++, StoreIdFactory.State.getName());
			count = pstmt.executeUpdate();
			
			conn.commit();
		} catch (SQLException e) {
			if (conn != null && count > 0) {
				try {
					conn.rollback();
				} catch (SQLException ex1) {
					logger.error("", e);
					logger.error("", ex1);
				}
			}

			throw new UpgradeException(e);
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} finally {
			JDBCUtilities.logEnd(start);
			JDBCUtilities.close(conn, null, Arrays.asList(pstmt));
		}

		monitor.worked();
		monitor.setMessage(Messages.getServerString("StateErrorStoreMoveHandler.clean")); //$NON-NLS-1$
		// This store is scoped to the state store id over the config table, so the delete below
		// touches only state entries.
		IKeyValueStore<StateStoreId> store = new KeyValueStore<>(dataSource, names.getConfigTable(), StoreIdFactory.State);
		try {
			store.deleteAll(keyLike, 0);
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		}
		
        monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		// Three units, one per step.
		return 3;
	}

}
