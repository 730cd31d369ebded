/*
 * An in-memory IDistributedMap that keeps each value as the byte array produced by the serializer
 * in a ConcurrentHashMap and deserializes it again on every read, so callers always receive fresh
 * objects rather than shared instances. Conditional operations first read the stored bytes,
 * compare the deserialized value with equals, and then swap or remove only if that same byte array
 * is still stored, so a concurrent write between the read and the swap makes the call return false
 * instead of overwriting it. Snapshot methods copy the contents into new collections.
 */
package com.ibm.team.jfs.app.distributed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An in-memory map which stores its values in serialized form and compares
 * values by deserializing them.
 * 
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 */
public class SerializedInMemoryMap<K, V>  implements IDistributedMap<K, V, DistributedOperationException>{
	
	/**
	 * Holds serialized values; ConcurrentHashMap rejects null keys and values, so each stored
	 * entry has non-null bytes.
	 */
	private final ConcurrentMap<K, byte[]> cache = new ConcurrentHashMap<K, byte[]>();
	private final IDistributedMap.Serializer<V, byte[]> serializer;

	/**
	 * Constructor
	 * 
	 * @param serializer used to serialize values into persistent storage and deserialize them into the field type
	 */
	public SerializedInMemoryMap(IDistributedMap.Serializer<V, byte[]> serializer){
		if (serializer == null){
			throw new IllegalArgumentException("The map argument must not be null");//$NON-NLS-1$
		}
		this.serializer = serializer;
	}
	
	@Override
	public V get(K key) throws DistributedOperationException {
		if (key == null) {
			throw new IllegalArgumentException("The key argument must not be null");//$NON-NLS-1$
		}
		byte[] currentValueBytes = this.cache.get(key);
		// A missing key yields null.
		return currentValueBytes == null ? null : serializer.deserialize(currentValueBytes);
	}

	@Override
	public V putIfAbsent(K key, V value) throws DistributedOperationException {
		if (key == null) {
			throw new IllegalArgumentException("The key argument must not be null");//$NON-NLS-1$
		}
        byte[] valueBytes = serializer.serialize(value);
        // If the key already exists, the existing bytes stay in place and their deserialized value
        // is returned; the new value is serialized but discarded.
        byte[] oldValueBytes = this.cache.putIfAbsent(key, valueBytes);
        return oldValueBytes == null ? null : serializer.deserialize(oldValueBytes);
	}

	@Override
	public boolean replace(K key, V oldValue, V newValue) throws DistributedOperationException {
		if (key == null) {
			throw new IllegalArgumentException("The key argument must not be null");//$NON-NLS-1$
		}
        byte[] valueBytes = serializer.serialize(newValue);
        boolean replaced;
        if (oldValue == null) {
            // A null oldValue means "set only if absent", so it succeeds only when the key has no
            // entry.
            replaced = this.cache.putIfAbsent(key, valueBytes) == null;
        } else {
            // Byte arrays compare by reference, so the replace below succeeds only if this exact
            // array instance is still stored; for example, if another thread puts an equal value
            // in between, it stores a new array and this call returns false.
            byte[] oldValueBytes = cache.get(key);
            V currentValue = (oldValueBytes == null) ? null : serializer.deserialize(oldValueBytes);
            if (oldValue.equals(currentValue)) 
                replaced = this.cache.replace(key, oldValueBytes, valueBytes);
            else 
                replaced = false;
        }
        return replaced;
	}

	@Override
	public boolean remove(K key, V value) throws DistributedOperationException {
		if (key == null) {
			throw new IllegalArgumentException("The key argument must not be null");//$NON-NLS-1$
		}
        byte[] currentValueBytes = this.cache.get(key);
        V currentValue = (currentValueBytes == null) ? null : serializer.deserialize(currentValueBytes);
        boolean removed;
        // Matches when both are null or the deserialized values are equal in either direction; if
        // both are null, the remove below finds no entry and returns false.
        if ((currentValue == null && value == null) || (currentValue != null && currentValue.equals(value)) || value != null && value.equals(currentValue)) {
            // Removes only if the byte array read above is still the stored instance, so a
            // concurrent put makes this fail.
            removed = this.cache.remove(key, currentValueBytes);
        } else {
            removed = false;
        }
        return removed;
	}

	@Override
	public V remove(K key) throws DistributedOperationException {
		if (key == null) {
			throw new IllegalArgumentException("The key argument must not be null");//$NON-NLS-1$
		}
        byte[] currentValueBytes = this.cache.remove(key);
        return (currentValueBytes == null) ? null : serializer.deserialize(currentValueBytes);
	}

	@Override
	public void destroy() {
		this.cache.clear();
	}

	@Override
	public boolean allowsGetKeys() {
		return true;
	}

	@Override
	public Set<K> getKeys() {
		// Copies the keys, so later changes to the map do not affect the returned set.
		return new HashSet<K>(this.cache.keySet());
	}

	@Override
	public boolean containsKey(K key) throws DistributedOperationException,
			UnsupportedOperationException {
		// There is no null check here, so a null key reaches ConcurrentHashMap, which throws
		// NullPointerException.
		return this.cache.containsKey(key);
	}

	@Override
	public V put(K key, V value) throws DistributedOperationException {
		if (key == null) {
			throw new IllegalArgumentException("The key argument must not be null");//$NON-NLS-1$
		}
        byte[] valueBytes = serializer.serialize(value);
        byte[] oldValueBytes = this.cache.put(key, valueBytes);
        return oldValueBytes == null ? null : serializer.deserialize(oldValueBytes);
	}

	@Override
	public boolean allowsGetMap() throws DistributedOperationException {
		return true;
	}

	@Override
	public Map<K, V> getMap() throws DistributedOperationException,UnsupportedOperationException {
		// Builds a detached, deserialized snapshot; entries written during iteration may or may
		// not appear.
		Map<K, V> map = new HashMap<K, V>(this.cache.size());
		Set<Map.Entry<K, byte[]>> set = this.cache.entrySet();
		for (Map.Entry<K, byte[]> element : set) {
			V value = (element.getValue() == null ? null : serializer.deserialize(element.getValue()));
			map.put(element.getKey(), value);
		}
		return map;
	}

	@Override
	public boolean allowsGetValues() throws DistributedOperationException {
		return true;
	}

	@Override
	public Collection<V> values() throws DistributedOperationException,UnsupportedOperationException {
		// Values are deserialized into a new list in the cache's iteration order, which is
		// unspecified.
		Collection<V> values = new ArrayList<V>(this.cache.size());
		for (byte[] item : this.cache.values()) {
			V value = (item == null ? null : serializer.deserialize(item));
			values.add(value);
		}
		return values;
	}
}
