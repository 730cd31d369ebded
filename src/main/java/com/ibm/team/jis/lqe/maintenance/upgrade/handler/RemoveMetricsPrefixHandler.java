/*
 * doUpgrade builds a metrics key-value store over the provider's JDBC data source and metrics
 * table. It finds every key matching the prefix and adds a copy under the stripped key in batches
 * of BATCH_SIZE, recording each old key. After all adds it reports one unit, then deletes the old
 * keys in batches and reports the second. Old keys are deleted only after every add has succeeded,
 * so a failure partway leaves new keys beside old ones rather than dropping values. Store errors
 * become UpgradeException.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Removes the "metric." prefix that the metric keys copied from the legacy string table carry:
 * each such entry is stored again under the key without the prefix (keeping its timestamp), then
 * the prefixed keys are deleted.
 */
public class RemoveMetricsPrefixHandler implements IUpgradeHandler {

	/**
	 * Used both as a LIKE pattern with % and to strip keys by its length.
	 */
	static final String PREFIX = "metric."; //$NON-NLS-1$

	/**
	 * Pairs per add call and keys per delete call; e.g. 1,200 prefixed keys give adds of 500, 500
	 * and 200, and deletes likewise.
	 */
	private static final int BATCH_SIZE = 500;

	@Override
	public int getTotalWorkUnits() {
		// one unit after all additions, one after all deletions
		return 2;
	}

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("RemoveMetricsPrefixHandler.title")); //$NON-NLS-1$
		IKeyValueStore<MetricsStoreId> store = new KeyValueStore<MetricsStoreId>(provider.getJDBCDataSource(),
				provider.getTableNames().getMetricsTable(), StoreIdFactory.Metrics);
		try {
			List<KeyValuePair> kvps = store.find(PREFIX + "%", null, null); //$NON-NLS-1$
			int size = kvps.size();
			List<String> keysToDelete = new ArrayList<String>(size);
			List<KeyValuePair> batch = new ArrayList<KeyValuePair>(BATCH_SIZE);
			int count = 0;
			for (KeyValuePair kvp : kvps) {
				count++;
				monitor.setMessage(MessageFormat.format(Messages.getServerString("RemoveMetricsPrefixHandler.status.add"), count, size)); //$NON-NLS-1$
				// Rechecked in Java; a key matched by the pattern that does not start with the
				// exact prefix is neither copied nor deleted.
				if (!kvp.key.startsWith(PREFIX)) {
					continue;
				}
				// The new pair gets the stripped key, version 1, and the old value and timestamp;
				// e.g. "metric.x" becomes "x".
				batch.add(new KeyValuePair(kvp.key.substring(PREFIX.length()), 1L, kvp.value, kvp.timestamp));
				keysToDelete.add(kvp.key);
				if (batch.size() >= BATCH_SIZE) {
					store.add(batch);
					batch.clear();
				}
			}
			// Flushes the last, partial batch; skipped when the count was an exact multiple of
			// BATCH_SIZE or nothing matched.
			if (!batch.isEmpty()) {
				store.add(batch);
			}
			monitor.worked();

			// The counter restarts for the delete phase's progress message.
			count = 0;
			List<String> deleteBatch = new ArrayList<String>(BATCH_SIZE);
			for (String key : keysToDelete) {
				count++;
				monitor.setMessage(MessageFormat.format(Messages.getServerString("RemoveMetricsPrefixHandler.status.remove"), count, keysToDelete.size())); //$NON-NLS-1$
				deleteBatch.add(key);
				if (deleteBatch.size() >= BATCH_SIZE) {
					// forceDeleteBatch takes only keys, no versions, so the old entries are
					// removed by name.
					store.forceDeleteBatch(deleteBatch);
					deleteBatch.clear();
				}
			}
			// Same flush, for the last partial delete batch.
			if (!deleteBatch.isEmpty()) {
				store.forceDeleteBatch(deleteBatch);
			}
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		}
		monitor.worked();
	}
}
