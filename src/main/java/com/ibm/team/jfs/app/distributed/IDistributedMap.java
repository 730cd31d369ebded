/*
 * Contract for a cluster-shared map with ConcurrentMap-style atomic operations. A nested
 * Serializer converts values to their stored form and back. The bulk views are optional, and
 * callers check the matching allows method before using one.
 */
package com.ibm.team.jfs.app.distributed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map whose entries may be shared by the servers of a cluster. The methods behave as those of
 * {@link java.util.concurrent.ConcurrentMap}, comparing values with equals.
 *
 * @param <K> the key type
 * @param <V> the value type
 * @param <E> the exception a failed operation throws
 */
public interface IDistributedMap<K, V, E extends Exception> {

	/**
	 * Turns values into the form they are stored or sent in, and back.
	 *
	 * @param <T> the value type
	 * @param <S> the stored form
	 */
	interface Serializer<T, S> {
		/**
		 * Failures in either direction surface as DistributedOperationException, whatever
		 * exception type the map itself uses.
		 */
		S serialize(T value) throws DistributedOperationException;

		T deserialize(S serialized) throws DistributedOperationException;
	}

	V get(K key) throws E;

	V put(K key, V value) throws E;

	V putIfAbsent(K key, V value) throws E;

	V remove(K key) throws E;

	boolean remove(K key, V value) throws E;

	/**
	 * @param oldValue the expected value, null meaning the key must be absent
	 */
	boolean replace(K key, V oldValue, V newValue) throws E;

	boolean containsKey(K key) throws E, UnsupportedOperationException;

	/**
	 * Callers check this before calling getKeys, which may throw UnsupportedOperationException
	 * when listing keys is not allowed.
	 */
	boolean allowsGetKeys() throws E;

	Set<K> getKeys() throws E, UnsupportedOperationException;

	boolean allowsGetMap() throws E;

	Map<K, V> getMap() throws E, UnsupportedOperationException;

	boolean allowsGetValues() throws E;

	Collection<V> values() throws E, UnsupportedOperationException;

	/** Removes every entry and releases the map. */
	void destroy() throws E;
}
