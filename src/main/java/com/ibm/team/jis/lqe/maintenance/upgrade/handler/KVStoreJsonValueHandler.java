/*
 * The constructor fixes the store id, entry key, member name and the two values. doUpgrade
 * resolves the store, reads the entry and parses it as JSON. Only when the member's string value
 * equals oldValue does it put newValue and write the compact UTF-8 JSON back with the version that
 * was read. A missing key is skipped without error. JSON errors become UpgradeException with a
 * localized serialization message; store and version errors become plain UpgradeException.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Rewrites one value inside the JSON stored under a key: when the member jsonKey holds oldValue,
 * it is replaced by newValue. A missing entry, member or other value is left as it is.
 */
public class KVStoreJsonValueHandler implements IUpgradeHandler {

	private final IKeyValueStoreId storeId;
	private final String key;
	private final String jsonKey;
	private final String oldValue;
	private final String newValue;

	public KVStoreJsonValueHandler(IKeyValueStoreId storeId, String key, String jsonKey, String oldValue, String newValue) {
		if (storeId == null) {
			throw new IllegalArgumentException("storeId can not be null"); //$NON-NLS-1$
		}
		// newValue alone is not checked and may be null; the other three are needed for the lookup
		// and the equals call below.
		if (key == null || jsonKey == null || oldValue == null) {
			throw new IllegalArgumentException("key, jsonKey and oldValue can not be null"); //$NON-NLS-1$
		}
		this.storeId = storeId;
		this.key = key;
		this.jsonKey = jsonKey;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		IKeyValueStore<IKeyValueStoreId> store = provider.findStore(storeId);
		try {
			KeyValuePair kvp = store.get(key);
			JSONObject json = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
			// containsKey plus optString with a null default mean an absent member never matches.
			// Calling equals on oldValue, which is never null, avoids a null receiver. Example:
			// with oldValue "a", {"k":"a"} becomes {"k":newValue}, while {"k":"b"} or {} stays
			// unwritten.
			if (json.containsKey(jsonKey) && oldValue.equals(json.optString(jsonKey, null))) {
				json.put(jsonKey, newValue);
				// The version read by get ties this write to that read; a conflict arrives as
				// VersionMismatchException below.
				store.set(key, json.toString(false).getBytes(Consts.UTF_8), kvp.version);
			}
		} catch (KeyNotFoundException e) {
			// nothing to fix
		} catch (JSONException e) {
			throw new UpgradeException(Messages.getServerString("KVStoreJsonValueHandler.error.serialization"), e); //$NON-NLS-1$
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (VersionMismatchException e) {
			throw new UpgradeException(e);
		}
		// Also reached when the key was missing.
		monitor.worked();
	}
}
