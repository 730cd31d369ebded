/*
 * Rewrites each stored TRS description in the config key-value store so that its renamed top-level
 * keys and authProperties keys use the new names. doUpgrade finds the records, parses each value
 * as JSON, and builds a new object with keys translated through s10TrsDescriptionKeyChange. It
 * then renames entries inside the nested authProperties map through s10TrsAuthPropertyKeyChange.
 * Finally it writes the result back with the version it read, and any storage or JSON failure is
 * rethrown as UpgradeException.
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
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Rename the TRS description keys and the keys of their auth properties
 */
public class RenameTrsDescriptionKeyHandler implements IUpgradeHandler
{
	/**
	 * Old top-level key to new key; keys absent from this map are copied unchanged, so the
	 * identity entry for aclUrl has the same effect as leaving it out.
	 */
	public static Map<String, String> s10TrsDescriptionKeyChange = new HashMap<String, String>()
	{
		{
			put("maxThreadsBase", "maxBaseIndexingThreads");
			put("maxThreadsChangeLog",  "maxIncrementalIndexingThreads");
			put("continueWithUpdate", "continueWithIncrementalUpdate");
			// Key stays the same
			put("aclUrl","aclUrl");
		}
	};

	/**
	 * Old authProperties key to new key, for example "auth-type" becomes "authType"; other auth
	 * entries are kept as they are.
	 */
	public static Map<String, String> s10TrsAuthPropertyKeyChange = new HashMap<String, String>()
	{
		{
			put("auth-type", "authType");

			put("oauth-consumer-key", "oAuth.consumerKey");
			put("oauth-consumer-secret","oAuth.consumerSecret");
			put("oauth-request-token-url","oAuth.requestTokenURL");
			put("oauth-user-authorization-url","oAuth.userAuthorizationURL");
			put("oauth-access-token-url","oAuth.accessTokenURL");
		}
	};

	@Override
	public int getTotalWorkUnits()
	{
		// Matches the single monitor.worked() call made at the end of doUpgrade.
		return 1;
	}

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
	{
		monitor.setTitle(Messages.getServerString("RenameAppConfigKeyHandler.title"));

		IKeyValueStore<ConfigStoreId> kvStore = provider.findStore(StoreIdFactory.Config);

		try
		{
			// The pattern selects every config record whose key contains "trsUrl".
			List<KeyValuePair> trsDescriptions = kvStore.find("%trsUrl%", null, null);

			for (KeyValuePair keyValuePair : trsDescriptions)
			{

				JSONObject oldJSONObject = new LqeJsonObject(new ByteArrayInputStream(keyValuePair.value));

				JSONObject newJSONObject = new JSONObject();

				// Every key of the old object is copied, so values are never dropped, only
				// renamed.
				for( Iterator iterator = oldJSONObject.keySet().iterator(); iterator.hasNext(); )
				{
					String oldKey = (String) iterator.next();
					if(s10TrsDescriptionKeyChange.containsKey(oldKey))
					{
						String newKey = s10TrsDescriptionKeyChange.get(oldKey);
						newJSONObject.put(newKey, oldJSONObject.get(oldKey));
					}
					else
					{
						newJSONObject.put(oldKey, oldJSONObject.get(oldKey));
					}
				}

				//Change name of keys within the authProperties
				if(oldJSONObject.containsKey("authProperties"))
				{
					@SuppressWarnings("unchecked")
					Map<String,String> authProperties = (Map<String, String>) oldJSONObject.get("authProperties");
					// Loops over the rename table rather than over authProperties, so putting and
					// removing entries in authProperties inside the loop does not disturb the
					// iteration.
					for( Iterator iterator = s10TrsAuthPropertyKeyChange.keySet().iterator(); iterator.hasNext(); )
					{
						String key = (String) iterator.next();
						if (authProperties.containsKey(key))
						{
							// The new key is added before the old one is removed; with the reverse
							// order the value would already be gone.
							authProperties.put(s10TrsAuthPropertyKeyChange.get(key),authProperties.get(key));
							authProperties.remove(key);
						}
					}
					// Replaces the untranslated authProperties copied by the first loop with the
					// renamed map.
					newJSONObject.put("authProperties",authProperties);
				}

				// The key is rebuilt from the "url" field, which the rename tables leave alone.
				// Passing the version that was read lets the store reject the write with
				// VersionMismatchException if the record changed in the meantime.
				kvStore.set(new TrsConfigKey(oldJSONObject.getString("url")).toString(), newJSONObject.toString(false).getBytes(), keyValuePair.version);
			}
		}
		catch (KeyValueStoreException e) {
			throw new UpgradeException(Messages.getServerString("RenameAppConfigKeyHandler.error.storage"), e);
		}
		catch (KeyNotFoundException e) {
			throw new UpgradeException(Messages.getServerString("RenameAppConfigKeyHandler.error.other"), e);
		}
		catch (VersionMismatchException e) {
			throw new UpgradeException(Messages.getServerString("RenameAppConfigKeyHandler.error.other"), e);
		}
		catch (JSONException e)
		{
			throw new UpgradeException(Messages.getServerString("RenameAppConfigKeyHandler.error.serialization"), e);
		}

		monitor.worked();
	}
}
