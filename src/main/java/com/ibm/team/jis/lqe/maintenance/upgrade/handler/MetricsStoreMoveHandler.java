/*
 * Moves every entry from the metrics store with the shared Metrics id into the store for this
 * node, within the same metrics table. The target store id comes from NodeMetrics, whose name is
 * the Metrics name followed by "." and the node id. Keys, values and timestamps stay as they are,
 * and each original is deleted only after its copy has been added. If an entry fails partway
 * through, the move stops there, and the entries already moved stay where they are.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;

import java.util.List;
import java.util.Properties;

/**
 * Moves all the entries from the old metric-store into the node-specific
 * metric-store.
 * 
 */
public class MetricsStoreMoveHandler implements IUpgradeHandler {

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		
		IKeyValueStore<MetricsStoreId> fromStore = new KeyValueStore<MetricsStoreId>(provider.getJDBCDataSource(), provider
				.getTableNames().getMetricsTable(), StoreIdFactory.Metrics);
		IKeyValueStore<NodeMetrics> toStore = new KeyValueStore<NodeMetrics>(provider.getJDBCDataSource(), provider.getTableNames()
				.getMetricsTable(), new NodeMetrics(provider.getNodeId()));
		
		try {
			// "%" alone matches every key in the source store.
			List<KeyValuePair> keyValuePairs = fromStore.find("%", null, null); //$NON-NLS-1$
			for (KeyValuePair kvp : keyValuePairs) {
				// add, unlike forceSet, raises KeyAlreadyExistsException if the node store already
				// holds this key, which aborts the whole move.
				toStore.add(kvp.key, kvp.value, kvp.timestamp);
				fromStore.forceDelete(kvp.key);
			}
		}
		catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		}
		catch (KeyAlreadyExistsException e) {
			throw new UpgradeException(e);
		}
		
		monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

}
