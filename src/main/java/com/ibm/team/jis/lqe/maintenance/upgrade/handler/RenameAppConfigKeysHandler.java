/*
 * Rewrites one JSON config in the config store. doUpgrade reads the value under key, renameMembers
 * moves old member names to new ones as the keyChange map says, and the result is written back
 * either under key or under newKey. The static maps are ready-made keyChange arguments, built once
 * when the class loads; five come from the config property factory and one is fixed. A key with
 * nothing stored is skipped. Every store or JSON failure surfaces as UpgradeException, and then
 * the monitor is not advanced.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.NotificationConfig;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.IConfigPropertyInfo;
import com.ibm.team.jis.lqe.config.props.PropertiesConfigType;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Renames the members of the JSON config stored under a config store key, from the names of
 * the older releases to the current storage keys. A member is moved only when the new name is
 * not already set. With a new storage key the config is also moved to that key.
 */
public class RenameAppConfigKeysHandler implements IUpgradeHandler {

	/** Properties stored under their property id before 2.0 S9 / S10, now under a storage key. */
	public static final Map<String, String> s9InboundAuthConfigKeyChange = idToStorageKey(PropertiesConfigType.AUTH);
	public static final Map<String, String> s9QueryConfigKeyChange = idToStorageKey(PropertiesConfigType.QUERY);
	public static final Map<String, String> s9AppConfigKeyChange = idToStorageKey(PropertiesConfigType.APP);
	public static final Map<String, String> s10DatasetProviderConfigKeyChange = idToStorageKey(PropertiesConfigType.DATASET);
	public static final Map<String, String> s10IndexerConfigKeyChange = idToStorageKey(PropertiesConfigType.INDEXER);

	/** The notification config members before 2.0 S10 carried the legacy field names. */
	public static final Map<String, String> s10NotificationConfigKeyChange;
	static {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("recipients", NotificationConfig.KEY_RECIPIENTS); //$NON-NLS-1$
		m.put("categories", NotificationConfig.KEY_CATEGORIES); //$NON-NLS-1$
		s10NotificationConfigKeyChange = Collections.unmodifiableMap(m);
	}

	/**
	 * Builds the rename map for one config type from the type's storage properties, keeping only
	 * those whose id string differs from the storage key, so a property stored under its id adds
	 * no entry. Insertion order follows the factory's listing, which fixes the order in which
	 * renameMembers applies the renames.
	 */
	static Map<String, String> idToStorageKey(PropertiesConfigType type) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (IConfigPropertyInfo<?> info : ConfigPropertyFactory.FACTORY.getStorageProperties(type)) {
			String id = info.getId().toString();
			if (!id.equals(info.getStorageKey())) {
				m.put(id, info.getStorageKey());
			}
		}
		return Collections.unmodifiableMap(m);
	}

	private final String key;
	private final String newKey;
	private final Map<String, String> keyChange;

	/**
	 * @param key the config store key of the config
	 * @param newKey the key to move the config to, or null to keep it under key
	 * @param keyChange old member name to new member name
	 */
	public RenameAppConfigKeysHandler(String key, String newKey, Map<String, String> keyChange) {
		if (key == null) {
			throw new IllegalArgumentException("key can not be null"); //$NON-NLS-1$
		}
		if (keyChange == null) {
			throw new IllegalArgumentException("keyChange can not be null"); //$NON-NLS-1$
		}
		this.key = key;
		this.newKey = newKey;
		this.keyChange = keyChange;
	}

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("RenameAppConfigKeysHandler.title")); //$NON-NLS-1$
		IKeyValueStore<ConfigStoreId> store = provider.findStore(StoreIdFactory.Config);
		try {
			// KeyNotFoundException here ends the step quietly through the catch below; kvp.version
			// is kept for the versioned write.
			KeyValuePair kvp = store.get(key);
			JSONObject json = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
			boolean changed = renameMembers(json, keyChange);
			// The JSON is serialised compactly as UTF-8 even when no member changed, because a
			// move to newKey still needs the bytes.
			byte[] bytes = json.toString(false).getBytes(Consts.UTF_8);
			// A move first writes under newKey with add, which fails with
			// KeyAlreadyExistsException if that key is taken. Only after that does it delete the
			// old key, so a failed add leaves the original config in place.
			if (newKey != null && !newKey.equals(key)) {
				store.add(newKey, bytes);
				store.forceDelete(key);
			} else if (changed) {
				// Without a move, the value is written only when a member was renamed, and only if
				// its version still matches the one read above; otherwise VersionMismatchException
				// becomes an UpgradeException.
				store.set(key, bytes, kvp.version);
			}
		} catch (KeyNotFoundException e) {
			// nothing stored, nothing to rename
		} catch (JSONException e) {
			throw new UpgradeException(e);
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (VersionMismatchException e) {
			throw new UpgradeException(e);
		} catch (KeyAlreadyExistsException e) {
			throw new UpgradeException(e);
		}
		monitor.worked();
	}

	/**
	 * Moves each old member to its new name unless the new name is already set; an old member
	 * whose new name is set is dropped. Returns whether json changed.
	 */
	static boolean renameMembers(JSONObject json, Map<String, String> keyChange) throws JSONException {
		boolean changed = false;
		for (Map.Entry<String, String> e : keyChange.entrySet()) {
			// Example: with recipients mapped to KEY_RECIPIENTS, {"recipients":[a]} becomes
			// {KEY_RECIPIENTS:[a]}. If the new name was already present, the old member is still
			// removed and changed is true, although the existing new value is left untouched.
			if (json.containsKey(e.getKey())) {
				Object value = json.remove(e.getKey());
				if (!json.containsKey(e.getValue())) {
					json.put(e.getValue(), value);
				}
				changed = true;
			}
		}
		return changed;
	}
}
