/*
 * Decides whether this node holds a named lock kept as an entry in a cache key-value store.
 * hasLock first reads the entry: if the key is missing, it claims the lock with an atomic add; if
 * the stored owner is this node, the lock is already held; if the owner is another node that the
 * status provider reports as not alive, it takes the lock over with a version-checked set. Races
 * with other nodes end as false, not exceptions, while unreadable values become IOException.
 */
package com.ibm.team.integration.lqe.lib.nodeutils.lock;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.nodeutils.INodeStatusProvider;
import com.ibm.team.integration.lqe.lib.utils.ILock;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A lock using a key-value store. The lock has an owner and a name. If the owning node is no longer alive, the
 * lock is taken over by another owner.
 *
 */
public class KVLock implements ILock{

	/**
	 * Value stored under the lock key: a JSON object whose only field, nodeId, names the owner,
	 * encoded as UTF-8; LockUtils parses the same format.
	 */
	static class Lock {
		private final String nodeId;
		
		public Lock(String nodeId) {
			this.nodeId = nodeId;
		}
		
		/**
		 * Parse failures come out as JSONException, which hasLock wraps in IOException.
		 */
		public Lock(byte[] serialized) throws JSONException {
			JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
			this.nodeId = json.getString("nodeId");
		}
		
		public byte[] toBytes() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("nodeId", nodeId);
			return json.toString().getBytes(Charset.forName("UTF-8"));
		}

		public String getNodeId() {
			return nodeId;
		}
	}
	
    private final IKeyValueStore<CacheStoreId> kvstore;
    private final String lockKey;
    private final String nodeId;
    private final INodeStatusProvider nodeStatusProvider;

    public KVLock(IKeyValueStore<CacheStoreId> kvstore, String name, String nodeId, INodeStatusProvider nodeStatusProvider) {
        if (kvstore == null) {
            throw new IllegalArgumentException("Argument kvstore must not be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("Argument name must not be null");
        }
        if (nodeId == null) {
        	throw new IllegalArgumentException("Argument nodeId must not be null");
        }
        if (nodeStatusProvider == null) {
        	 throw new IllegalArgumentException("Argument nodeStatusProvider must not be null");
        }

        this.kvstore = kvstore;
        // The key is built once from the name; LockUtils builds the same key on its own, so the
        // two must match.
        this.lockKey = getStorageKey(name);
        this.nodeId = nodeId;
        this.nodeStatusProvider = nodeStatusProvider;
    }

    @Override
    public boolean hasLock() throws IOException {
    	try {
			KeyValuePair kvp = kvstore.get(lockKey);
			
			Lock lock = new Lock(kvp.value);

			String lockOwner = lock.getNodeId();
			
			if (lockOwner.equals(nodeId)) {
				return true; //Lock already owned
			} else if (nodeStatusProvider.isAlive(lockOwner)) {
				return false; // lock foreign and owner alive
			} else {
				// Passing the version read by get makes the takeover a compare-and-set, so when
				// two nodes try to replace a dead owner at once, only the first write succeeds and
				// the other gets VersionMismatchException.
				kvstore.set(lockKey, new Lock(nodeId).toBytes(), kvp.version);
				return true; // Lock free
			}
		} catch (KeyNotFoundException e) {
			try {
				
				// add fails if the key exists, so a node that creates the entry between this
				// node's get and add keeps the lock.
				kvstore.add(lockKey, new Lock(nodeId).toBytes());
				return true; // Lock successfully grabbed
			} catch (KeyAlreadyExistsException e1) {
				return false; // Lock was seized by someone else between get() and add() above
			} catch (JSONException e1) {
				throw new IOException(e1);
			}
		} catch (VersionMismatchException e) {
			return false; // Some other node updated the lock value between the get() and the set()
		} catch (JSONException e) {
			throw new IOException(e);
		}
    }
    
    /**
     * Uses the prefix "lock" and a single "name" parameter, exactly as LockUtils.getLockOwner
     * does; changing either one breaks the other's lookups.
     */
    public static String getStorageKey(String name) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("name", name);
        return StorageKeyFactory.createStorageKey("lock", params);
    }

}
