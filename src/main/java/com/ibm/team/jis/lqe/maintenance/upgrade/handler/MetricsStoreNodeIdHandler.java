/*
 * Moves every entry out of this node's NodeMetrics store into the store with the shared Metrics
 * id, within the same table. On the way, each key is rebuilt with a "nodeId" parameter placed
 * first, so the node is recorded in the key rather than in the store name. Each entry is added
 * under its new key, keeping its value and timestamp, before the old key is deleted. An existing
 * target key or a storage error stops the upgrade, and the entries moved before that stay moved.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * Adds a node-id to all the metric store entries.
 * 
 */
public class MetricsStoreNodeIdHandler implements IUpgradeHandler {

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		String nodeId = provider.getNodeId();

		IKeyValueStore<NodeMetrics> fromStore = new KeyValueStore<NodeMetrics>(provider.getJDBCDataSource(), provider
				.getTableNames().getMetricsTable(), new NodeMetrics(nodeId));
		IKeyValueStore<MetricsStoreId> toStore = new KeyValueStore<MetricsStoreId>(provider.getJDBCDataSource(), provider
				.getTableNames().getMetricsTable(), StoreIdFactory.Metrics);

		try {
			List<KeyValuePair> keyValuePairs = fromStore.find("%", null, null); //$NON-NLS-1$

			for (KeyValuePair kvp : keyValuePairs) {
				// The metric type is kept, so only the parameter list of the key changes.
				String type = StorageKeyFactory.getTypeFromKey(kvp.key);
				LinkedHashMap<String, String> oldParams = StorageKeyFactory.rebuildParams(kvp.key);

				// create new param set, but prepend a nodeId to the list.
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				params.put("nodeId", nodeId); //$NON-NLS-1$
				// If the old key already has a nodeId, LinkedHashMap keeps it in first place but
				// takes the old value. For example, {a=1} becomes {nodeId=n1, a=1}.
				params.putAll(oldParams);

				// create the new key and move the value to it.
				toStore.add(StorageKeyFactory.createStorageKey(type, params), kvp.value, kvp.timestamp);
				// The old key is deleted only after add has succeeded, so a failing add leaves the
				// original in place.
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
