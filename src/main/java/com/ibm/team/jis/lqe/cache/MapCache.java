package com.ibm.team.jis.lqe.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * MapCache is a very simple cache backed by an arbitrary Map.
 * The key and value types of this cache are specified by type parameters.
 * 
 * @param <K> type of cache keys
 * @param <V> type of cache values
 */
public class MapCache<K,V> implements ICache<K,V> {

	private final String _name;
	private final ReadWriteLock _lock;
	private final Map<K,V> _backingMap;
	
	/**
	 * Constructor.
	 * @param name a name for this cache
	 */
	public MapCache(String name) {
		this(name, new HashMap<K,V>());
	}
	
	/**
	 * Constructor.
	 * @param name a name for this cache
	 * @param backingMap the map in which this cache will store its data
	 */
	public MapCache(String name, Map<K, V> backingMap) {
		// A fair lock grants waiting threads roughly in arrival order, so writers are not starved
		// by a steady stream of readers.
		this(name, new ReentrantReadWriteLock(true), backingMap);
	}
	
	/**
	 * Constructor.
	 * @param name a name for this cache
	 * @param lock the lock guarding the backing map, must not be null
	 * @param backingMap the map in which this cache will store its data
	 */
	public MapCache(String name, ReadWriteLock lock, Map<K, V> backingMap) {
		super();
		
		if (name == null) {
			throw new IllegalArgumentException("name must not be null"); //$NON-NLS-1$
		}
		if (lock == null) {
			throw new IllegalArgumentException("lock must not be null"); //$NON-NLS-1$
		}
		if (backingMap == null) {
			throw new IllegalArgumentException("backingMap must not be null"); //$NON-NLS-1$
		}
		this._name = name;
		this._lock = lock;
		this._backingMap = backingMap;
	}
	
	/**
	 * Subclasses that use the map directly must hold getLock() themselves.
	 */
	protected Map<K,V> getMap() {
		return _backingMap;
	}
	
	protected ReadWriteLock getLock() {
		return _lock;
	}
	
	public String getName() {
		return _name;
	}
	
	public boolean containsKey(K key) {
		_lock.readLock().lock();
		try {
			return getMap().containsKey(key);
		} finally {
			_lock.readLock().unlock();
		}
	}
	
	public V get(K key) {
		_lock.readLock().lock();
		try {
			return getMap().get(key);
		} finally {
			_lock.readLock().unlock();
		}
	}
	
	public void put(K key, V value) {
		_lock.writeLock().lock();
		try {
			getMap().put(key, value);
		} finally {
			_lock.writeLock().unlock();
		}
	}
	
	public boolean replace(K key, V expectedValue, V newValue) {
		_lock.writeLock().lock();
		try {
			// The check and the put run under one write lock, so no other writer can change the
			// value between them. An expected value of null matches an absent key too, so this
			// then inserts.
			if (!matches(key, expectedValue)) {
				return false;
			}
			getMap().put(key, newValue);
			return true;
		} finally {
			_lock.writeLock().unlock();
		}
	}
	
	public boolean remove(K key) {
		_lock.writeLock().lock();
		try {
			// A key mapped to null counts as present, so it is removed and true is returned.
			if (!getMap().containsKey(key)) {
				return false;
			}
			getMap().remove(key);
		} finally {
			_lock.writeLock().unlock();
		}
		return true;
	}
	
	public boolean remove(K key, V expectedValue) {
		_lock.writeLock().lock();
		try {
			// Checking presence first makes remove(key, null) on an absent key return false, since
			// matches alone would accept it.
			if (!getMap().containsKey(key)) {
				return false;
			}
			
			if (!matches(key, expectedValue)) {
				return false;
			}
			
			getMap().remove(key);
		} finally {
			_lock.writeLock().unlock();
		}
		return true;
	}
	
	public void removeAll() {
		_lock.writeLock().lock();
		try {
			getMap().clear();
		} finally {
			_lock.writeLock().unlock();
		}
	}
	
	/**
	 * Callers must hold the lock. Equality uses equals, and null matches only null or an absent
	 * key.
	 */
	protected boolean matches(K key, V expectedValue) {
		V currentValue = getMap().get(key);
		if ((expectedValue == null && currentValue == null) // they should both be null
			|| (expectedValue != null && expectedValue.equals(currentValue))) {
			return true;
		}
		return false;
	}
}
