/*
 * Contract for cached read access and change notification over stores identified by S.
 * Implementations serve get, find, findKeys and getLatestTimestamp from the cache. refreshCache
 * brings the cache up to date and drives the listeners, registerListener and unregisterListener
 * manage who is told, and shutdown ends the periodic refresh. Anything that must bypass the cache,
 * including writes, goes through the store returned by getKeyValueStore.
 */
package com.ibm.team.integration.lqe.lib.kvstore.reader;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

/**
 * Read access to a key-value store through a cache of its contents. Key patterns follow SQL LIKE:
 * '%' matches any run of characters and '_' any single character.
 */
public interface IKVStoreReader<S extends IKeyValueStoreId> {

    /**
     * @return the store this reader reads, for direct (uncached) access and writes
     */
    IKeyValueStore<S> getKeyValueStore();

    /**
     * @return the cached pair for the key, or null when the key is not in the store
     */
    KeyValuePair get(String key);

    /**
     * @return the cached pairs whose keys match the pattern, newest first
     */
    List<KeyValuePair> find(String keyLike);

    /**
     * @return the cached keys that match the pattern
     */
    Set<String> findKeys(String keyLike);

    /**
     * @return the newest change time seen in the store, or null when it is empty
     */
    Timestamp getLatestTimestamp();

    /**
     * Reads the store now and tells the listeners of every change; blocks until done.
     */
    void refreshCache() throws KeyValueStoreException;

    /**
     * Registers a listener for changes to the keys that match the pattern.
     */
    void registerListener(String keyLike, IKVStoreChangeListener listener);

    /**
     * Removes a listener registered under the same pattern.
     */
    void unregisterListener(String keyLike, IKVStoreChangeListener listener);

    /**
     * Stops the background refresh.
     */
    void shutdown();

    /**
     * Whether shutdown has been called on this reader.
     */
    boolean isShutdown();
}
