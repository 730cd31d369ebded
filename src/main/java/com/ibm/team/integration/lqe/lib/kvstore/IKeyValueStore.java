package com.ibm.team.integration.lqe.lib.kvstore;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * A Key-Value Store represents a persistent store of key-value pairs. Store entries carry a version
 * which can be checked when they are modified.
 */
public interface IKeyValueStore<S extends IKeyValueStoreId> {

    /**
     * Return the identifier of the store.
     * 
     * @return
     */
    S getStoreId();

    /**
     * Adds a key/value pair to the store. No validation of the version will be performed.
     * 
     * @param key
     * @param value
     */
    void forceAdd(String key, byte[] value) throws KeyValueStoreException;

    /**
     * Atomically adds a key/value pair to the store.
     * 
     * @param key
     * @param value
     * @return
     * @throws KeyAlreadyExistsException
     *             the key already exists in the store
     */
    long add(String key, byte[] value) throws KeyValueStoreException, KeyAlreadyExistsException;

    /**
     * Atomically adds a key/value pair to the store with a given timestamp.
     * 
     * @param key
     * @param value
     * @param timestamp
     * @return
     * @throws KeyAlreadyExistsException
     *             the key already exists in the store
     */
    long add(String key, byte[] value, Timestamp timestamp) throws KeyValueStoreException, KeyAlreadyExistsException;
    
    /**
     * Adds the list of key value pairs to the store.
     * @param keyValuePairs
     * @return
     */
    long add(List<KeyValuePair> keyValuePairs) throws KeyValueStoreException;
    
    /**
     * Get a KeyValuePair for a specific key in the store.
     * 
     * @param key
     * @return
     * @throws KeyNotFoundException
     *             the key was not found in the store
     */
    KeyValuePair get(String key) throws KeyValueStoreException, KeyNotFoundException;

    /**
     * Set the value of a key in the store. No validation of the version is performed.
     * @param key
     * @param value
     */
    void forceSet(String key, byte[] value) throws KeyValueStoreException;
    
    /**
     * Set the value of a key in the store with a given timestamp. No validation of the version is performed.
     * @param key
     * @param value
     * @param timestamp
     */
    void forceSet(String key, byte[] value, Timestamp timestamp) throws KeyValueStoreException;

    /**
     * Set the values of several keys in the store. No validation of the version is performed.
     *
     * @param values
     */
    void forceSetAll(Map<String, byte[]> values) throws KeyValueStoreException;

    /**
     * Set the value of a key in the store.
     * 
     * @param key
     * @param value
     * @param version
     * @return
     * @throws KeyNotFoundException
     *             the key does not exist in the store
     * @throws VersionMismatchException
     *             the version does not match the stored version
     */
    long set(String key, byte[] value, long version) throws KeyNotFoundException, KeyValueStoreException,
            VersionMismatchException;
    
    /**
     * Try to set multiple keys in a single batch operation.
     *
     * @param values
     * @param version
     * @throws KeyNotFoundException
     *             the 1st found key that does not exist in the table
     * @throws VersionMismatchException
     *             the 1st version found that does not match the stored version(s)
     */
    void setAll(Map<String, byte[]> values, Map<String, Long> version) throws KeyNotFoundException, KeyValueStoreException,
            VersionMismatchException;

    /**
     * Returns KeyValuePair's in the store between two timestamps.
     * 
     * @param prefix
     * @param since
     * @param until
     * @return
     */
    List<KeyValuePair> findBetween(String prefix, Timestamp since, Timestamp until) throws KeyValueStoreException;

    /**
     * Returns KeyValuePair's in the store from a given timestamp.
     * 
     * @param prefix
     * @param since
     * @param limit
     * @return
     */
    List<KeyValuePair> find(String prefix, Timestamp since, Integer limit) throws KeyValueStoreException;

    /**
     * Returns KeyValuePair's in the store with keys matching the prefix provided.
     * 
     * @param prefix
     * @param offset
     * @param limit
     * @return
     */
    List<KeyValuePair> find(String prefix, int offset, int limit) throws KeyValueStoreException;

    /**
     * Returns a count of the number of items matching the prefix.
     * 
     * @param prefix
     * @return
     */
    long count(String prefix) throws KeyValueStoreException;

    /**
     * Returns all KeyValuePair's in the store from a given timestamp.
     * 
     * @param prefix
     * @param since
     * @return
     */
    List<KeyValuePair> find(String prefix, Timestamp since) throws KeyValueStoreException;

    /**
     * Remove a value from the store.
     * 
     * @param key
     * @param version
     * @throws KeyNotFoundException
     *             the key does not exist in the store
     * @throws VersionMismatchException
     *             the version does not match the stored version
     */
    void delete(String key, long version) throws KeyNotFoundException, KeyValueStoreException, VersionMismatchException;

    /**
     * Removes a value from the store without requiring a version number
     * 
     * @param key
     * @return the count of rows removed
     */
    int forceDelete(String key) throws KeyValueStoreException;

    /**
     * Batch force delete.
     * 
     * @param prefix
     * @return the count of rows removed 
     */
    int forceDeleteBatch(List<String> prefix) throws KeyValueStoreException;

    /**
     * Removes values under the key prefix, but only up to a limit.
     * 
     * @param keyPrefix
     * @param limit
     */
    void deleteAll(String keyPrefix, int limit) throws KeyValueStoreException;

    /**
     * Removes values under the key prefix, relative to the passed in timestamp.
     * 
     * @param keyPrefix
     * @param since
     */
    void deleteAll(String keyPrefix, Timestamp since) throws KeyValueStoreException;

    /**
     * Returns the name of the Key-Value Store.
     * 
     * @return
     */
    String getName();

    /**
     * Takes no prefix or limit, so it covers every key in the store.
     */
    Map<String, Long> getAllKeys() throws KeyValueStoreException;
    
    /**
     * Maps keys under the prefix to a Timestamp, starting at since and capped at limit. Here limit
     * is a primitive int, unlike the nullable Integer taken by find(prefix, since, limit).
     */
    Map<String, Timestamp> getKeys(String prefix, Timestamp since, int limit) throws KeyValueStoreException;
    
    /**
     * Returns only the key names that match the prefix, with no values or versions, unlike the
     * find overloads that return KeyValuePair.
     */
    List<String> findKeys(String prefix) throws KeyValueStoreException;
}
