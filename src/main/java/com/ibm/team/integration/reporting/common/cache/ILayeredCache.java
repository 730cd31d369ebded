package com.ibm.team.integration.reporting.common.cache;

import com.ibm.team.jfs.app.cache.ICache;

import java.sql.Date;

/**
 * The layered cache.
 */
public interface ILayeredCache {

    /**
     * @return the underlying JFS cache used by the layered cache, null if the JFS server is unreachable.
     */
    public abstract ICache getCache();

    /**
     * Retrieves an object from the cache, given its key.
     * 
     * @param key
     *            The object key.
     * @return The object corresponding to the key, null if the JFS server is unreachable.
     */
    public abstract Object get(final String key);

    /**
     * Retrieves raw bytes from the cache, given the key.
     * 
     * @param key
     *            The bytes' key.
     * @return The raw bytes corresponding to the key, null if the JFS server is unreachable.
     */
    public abstract byte[] getBytes(final String key);

    /**
     * Purges all items in the cache, regardless of their expiration dates.
     */
    public abstract void purgeAllItems();

    /**
     * Purges all expired items in the cache.
     */
    public abstract void purgeExpiredItems();

    /**
     * Removes an object from the cache, given its key.
     * 
     * @param key
     *            The object key.
     * @return The removed object, null is it was not found, or if the JFS server is unreachable.
     */
    public abstract Object remove(final String key);

    /**
     * Removes raw bytes from the cache, given their key.
     * 
     * @param key
     *            The byte key.
     * @return The removed raw bytes, null is they were not found, or if the JFS server is unreachable.
     */
    public abstract byte[] removeBytes(final String key);

    /**
     * Sets an object in the cache with the specified key, unless a value is already present.
     * 
     * @param key
     *            The object key.
     * @param value
     *            The object value.
     */
    public abstract void set(final String key, final Object value);

    /**
     * Sets a block of raw bytes in the cache with the specified key, unless a value is already present.
     * 
     * @param key
     *            The bytes' key.
     * @param value
     *            The raw bytes value.
     */
    public abstract void setBytes(final String key, final byte[] value);

    /**
     * Sets a block of raw bytes in the cache with the specified key. If a value exists, it is overwritten.
     * 
     * @param key
     *            The bytes' key.
     * @param bytes
     *            The raw bytes value.
     * @param timeToDie
     *            The expiration date.
     */
    public abstract void setBytesWithExpiration(final String key, final byte[] bytes, final Date timeToDie);

    /**
     * Sets an object in the cache with the specified key.
     * 
     * @param key
     *            The object key.
     * @param value
     *            The object value.
     * @param timeToDie
     *            The expiration date of the object. Null for no expiration date.
     */
    public abstract void setWithExpiration(final String key, final Object value, final Date timeToDie);

    /**
     * Updates an object in the cache, setting it if a previous object was not present.
     * 
     * @param key
     *            The object key.
     * @param value
     *            The object value.
     */
    public abstract void update(final String key, final Object value);

    /**
     * Updates raw bytes in the cache, setting them if some previous bytes were not present.
     * 
     * @param key
     *            The bytes' key.
     * @param value
     *            The raw bytes value.
     */
    public abstract void updateBytes(final String key, final byte[] value);

    /**
     * Updates raw bytes in the cache, setting them if some previous bytes were not present.
     * 
     * @param key
     *            The bytes' key.
     * @param bytes
     *            The raw bytes.
     * @param timeToDie
     *            The expiration date. Can be null for no expiration date.
     */
    public abstract void updateBytesWithExpiration(final String key, final byte[] bytes, final Date timeToDie);

    /**
     * Updates an object in the cache, setting it if a previous object was not present.
     * 
     * @param key
     *            The object key.
     * @param value
     *            The object value.
     * @param timeToDie
     *            The expiration date of the object.
     */
    public abstract void updateWithExpiration(final String key, final Object value, final Date timeToDie);

}
