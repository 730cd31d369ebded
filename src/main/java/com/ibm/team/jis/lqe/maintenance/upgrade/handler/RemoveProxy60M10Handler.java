/*
 * Removes one legacy table from the JDBC data source behind the upgrade accessor and reports one
 * unit of work to the monitor. A store failure is rethrown as UpgradeException before that unit is
 * counted.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreTable;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;

import java.util.Properties;

/**
 * Drops the proxy_configuration_property table, unused since 6.0 M10, if it exists.
 */
public class RemoveProxy60M10Handler implements IUpgradeHandler {

	static final String TABLE = "proxy_configuration_property"; //$NON-NLS-1$

	@Override
	public int getTotalWorkUnits() {
		// This must match the single monitor.worked() call in doUpgrade.
		return 1;
	}

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		try {
			KeyValueStoreTable.dropIfExists(provider.getJDBCDataSource(), TABLE);
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		}
		monitor.worked();
	}
}
