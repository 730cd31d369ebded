/*
 * Subclasses supply the entry key through the constructor and the change through update. doUpgrade
 * looks up the config store, reads the entry, parses its bytes as JSON and calls update. Only when
 * update returns true does it write the compact JSON back as UTF-8, passing the version it read. A
 * missing key is skipped and the step's one work unit is still reported. JSON, store and version
 * errors become UpgradeException, and then worked is not called.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Base of the steps that fix up the JSON of one config store entry: the entry is read, changed
 * by update and written back with its version when update reports a change. A missing entry is
 * left missing.
 */
abstract class AbstractJsonEntryHandler implements IUpgradeHandler {

	/**
	 * Config store key of the single entry this step reads and rewrites; it is fixed for the
	 * handler's life.
	 */
	private final String key;

	AbstractJsonEntryHandler(String key) {
		this.key = key;
	}

	/**
	 * Changes json in place; returns whether it changed.
	 */
	abstract boolean update(JSONObject json, IUpgradeAccessor provider) throws JSONException;

	@Override
	public int getTotalWorkUnits() {
		// One unit, reported once after the entry is handled or found missing.
		return 1;
	}

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		IKeyValueStore<ConfigStoreId> store = provider.findStore(StoreIdFactory.Config);
		try {
			KeyValuePair kvp = store.get(key);
			JSONObject json = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
			if (update(json, provider)) {
				// Passing kvp.version ties the write to the value read by get; a version conflict
				// surfaces as VersionMismatchException below.
				store.set(key, json.toString(false).getBytes(Consts.UTF_8), kvp.version);
			}
		} catch (KeyNotFoundException e) {
			// nothing stored
		} catch (JSONException e) {
			throw new UpgradeException(e);
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (VersionMismatchException e) {
			throw new UpgradeException(e);
		}
		// Also reached when the key is missing, since that catch swallows the exception.
		monitor.worked();
	}
}
