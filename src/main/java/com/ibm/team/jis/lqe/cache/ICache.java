/*
 * Contract for a named key/value cache declared thread safe. Next to unconditional put, remove and
 * removeAll, it has compare-and-set style replace and remove that act only when the current value
 * equals an expected one.
 */
package com.ibm.team.jis.lqe.cache;

/**
 * A named, thread safe key/value cache.
 *
 * @param <K> type of cache keys
 * @param <V> type of cache values
 */
public interface ICache<K, V> {

    String getName();

    boolean containsKey(K key);

    /** @return the value, or <code>null</code> when the key is not cached */
    V get(K key);

    void put(K key, V value);

    /** Replaces the value only if the current one equals expectedValue. */
    boolean replace(K key, V expectedValue, V newValue);

    /** @return whether the key was cached */
    boolean remove(K key);

    /** Removes the key only if its value equals expectedValue. */
    boolean remove(K key, V expectedValue);

    void removeAll();
}
