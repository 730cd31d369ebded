/*
 * Reads which node owns a named lock without trying to acquire it. The owner comes from the same
 * JSON value KVLock writes, and a missing key, a store error or an unreadable value all give null.
 */
package com.ibm.team.integration.lqe.lib.nodeutils.lock;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

import org.apache.wink.json4j.JSONException;

public class LockUtils {
	
	public static String getLockOwner(IKeyValueStore<CacheStoreId> kvstore, String name) {
		try {
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("name", name);
			// Must build the same key as KVLock.getStorageKey, or lookups miss every lock.
			String lockKey = StorageKeyFactory.createStorageKey("lock", params);

			KeyValuePair kvp = kvstore.get(lockKey);
			
			KVLock.Lock lock = new KVLock.Lock(kvp.value);

			return lock.getNodeId();
		} catch (KeyValueStoreException e) {
			// A null result does not tell a missing lock apart from a failed read.
			return null;
		} catch (KeyNotFoundException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

}
