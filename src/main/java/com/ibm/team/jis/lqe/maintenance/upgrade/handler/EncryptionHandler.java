/*
 * doUpgrade first handles the file-based database config. If it holds a password not yet
 * encrypted, Encrypter encrypts it in place and the file is saved. It then scans the config store
 * twice, once for user-group keys and once for LDAP connection keys. For each entry found, obscure
 * rewrites the authPassword if it lacks the obscured prefix. Any exception from either stage
 * becomes UpgradeException, so a store failure after the save leaves the file already encrypted.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.jdbc.crypto.Encrypter;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.usergroup.ObscuredValue;
import com.ibm.team.integration.lqe.lib.usergroup.StorageKey;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONObject;

/**
 * Encrypts the secrets that older releases stored in clear: the database password in
 * dbconnection.properties and the authPassword of the LDAP user groups and connections in the
 * config store. Values already encrypted are left as they are.
 */
public class EncryptionHandler implements IUpgradeHandler {

	/**
	 * Property name of the database password in the db config file.
	 */
	static final String DB_PASSWORD = "db.password"; //$NON-NLS-1$
	/**
	 * JSON member holding the password in user-group and LDAP connection entries.
	 */
	static final String AUTH_PASSWORD = "authPassword"; //$NON-NLS-1$

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		try {
			ILqeFileConfiguration dbConfig = provider.getDbConfig();
			// The encrypted check leaves an already encrypted password alone when the step runs
			// again.
			if (dbConfig != null && dbConfig.containsKey(DB_PASSWORD) && !Encrypter.isEncrypted(dbConfig, DB_PASSWORD)) {
				Encrypter.encryptPassword(dbConfig, DB_PASSWORD);
				dbConfig.save();
			}
			IKeyValueStore<ConfigStoreId> store = provider.findStore(StoreIdFactory.Config);
			// Key type followed by % forms a LIKE pattern matching every key of that type.
			obscure(store, StorageKey.KeyType.USER_GROUP + "%"); //$NON-NLS-1$
			obscure(store, StorageKey.KeyType.LDAP_CONNECTION + "%"); //$NON-NLS-1$
		} catch (Exception e) {
			throw new UpgradeException(e);
		}
		monitor.worked();
	}

	private static void obscure(IKeyValueStore<ConfigStoreId> store, String keyLike) throws Exception {
		for (KeyValuePair kvp : store.find(keyLike, null, null)) {
			JSONObject json = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
			String password = json.optString(AUTH_PASSWORD, null);
			// An absent member, or a value already starting with ObscuredValue.PREFIX, is skipped,
			// so a second run does not obscure a value twice.
			if (password != null && !password.startsWith(ObscuredValue.PREFIX)) {
				json.put(AUTH_PASSWORD, new ObscuredValue(password).getObscured());
				// Written back as compact UTF-8 JSON with the version that find returned for the
				// entry.
				store.set(kvp.key, json.toString(false).getBytes(Consts.UTF_8), kvp.version);
			}
		}
	}
}
