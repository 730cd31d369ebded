/*
 * Moves TRS state entries, non-member errors and member errors out of the config store into a
 * store built from the node id, within the same config table. For each of the three key patterns,
 * every matching pair is added to the target with its key, value and timestamp, and then
 * force-deleted from the source. Any storage error or already existing target key aborts the
 * upgrade, and pairs moved before the failure stay moved. The single work unit is reported only
 * after all three groups succeed.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;

import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * This handler moves the TRS state and error entries from the config store to the node's state store.
 * 
 */
public class StateStoreMoveHandler implements IUpgradeHandler {

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor)
			throws UpgradeException {
		IKeyValueStore<ConfigStoreId> fromStore = new KeyValueStore<ConfigStoreId>(provider.getJDBCDataSource(), 
				provider.getTableNames().getConfigTable(), StoreIdFactory.Config);
		// This store shares the config table with fromStore and differs only in its store id,
		// which is built from provider.getNodeId().
		IKeyValueStore<NodeState> toStore = new KeyValueStore<NodeState>(provider.getJDBCDataSource(), 
				provider.getTableNames().getConfigTable(), new NodeState(provider.getNodeId()));

		try {
			String searchKey;
			LinkedHashMap<String, String> params;

			// Move the data source provider states (trs)
			params = new LinkedHashMap<String, String>();
			// A "%" for each key part makes the pattern match every TRS; the LinkedHashMap keeps
			// the parameters in the order they are put.
			params.put("trsUrl", "%"); //$NON-NLS-1$ //$NON-NLS-2$
			searchKey = StorageKeyFactory.createStorageKey("trsState", params); //$NON-NLS-1$
			for (KeyValuePair kvp : fromStore.find(searchKey, null, null)) {
				// The add comes before the delete, so a failure between them leaves the pair in
				// both stores rather than in neither. A key already present in the target raises
				// KeyAlreadyExistsException and aborts.
				toStore.add(kvp.key, kvp.value, kvp.timestamp);
				fromStore.forceDelete(kvp.key);
			}

			// Move the non-member errors
			params = new LinkedHashMap<String, String>();
			params.put("trsUrl", "%"); //$NON-NLS-1$ //$NON-NLS-2$
			params.put("errorType", "%"); //$NON-NLS-1$ //$NON-NLS-2$
			searchKey = StorageKeyFactory.createStorageKey("nonmembererror", params); //$NON-NLS-1$
			for (KeyValuePair kvp : fromStore.find(searchKey, null, null)) {
				toStore.add(kvp.key, kvp.value, kvp.timestamp);
				fromStore.forceDelete(kvp.key);
			}

			// Move the member errors
			params = new LinkedHashMap<String, String>();
			params.put("trsUrl", "%"); //$NON-NLS-1$ //$NON-NLS-2$
			params.put("errorType", "%"); //$NON-NLS-1$ //$NON-NLS-2$
			// Member errors take a third part for the resource URL, and it too is a "%" wildcard.
			params.put("resourceUrl", "%"); //$NON-NLS-1$ //$NON-NLS-2$
			searchKey = StorageKeyFactory.createStorageKey("membererror", params); //$NON-NLS-1$
			for (KeyValuePair kvp : fromStore.find(searchKey, null, null)) {
				toStore.add(kvp.key, kvp.value, kvp.timestamp);
				fromStore.forceDelete(kvp.key);
			}
		} catch (KeyValueStoreException e) {
				throw new UpgradeException(e);
			} catch (KeyAlreadyExistsException e) {
				throw new UpgradeException(e);
		}
		
        // Reported once, after all three groups are moved.
        monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

}
