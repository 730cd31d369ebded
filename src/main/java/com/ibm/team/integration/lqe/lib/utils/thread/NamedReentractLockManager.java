/*
 * Hands out one ReentrantReadWriteLock per non-null key, created on first request and kept until
 * removed.
 */
package com.ibm.team.integration.lqe.lib.utils.thread;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * helper class to manage ReentractReadWriteLock per keys
 *
 * @param <T>
 */

public class NamedReentractLockManager<T> {
	final private ConcurrentHashMap<T, ReentrantReadWriteLock> namedLocks;
	public NamedReentractLockManager() {
		namedLocks = new ConcurrentHashMap<T, ReentrantReadWriteLock>();
	}
	
	public ReentrantReadWriteLock getLock(T name) {
		if (name == null) {
			throw new IllegalArgumentException("key cannot be null");
		}
		// computeIfAbsent is atomic, so concurrent first requests for one key share a single lock.
		return namedLocks.computeIfAbsent(name, (v)->{return new ReentrantReadWriteLock();});
	}
	
	public boolean hasLock(T name) {
		if (name == null) {
			throw new IllegalArgumentException("key cannot be null");
		}
		return namedLocks.containsKey(name);
	}
	
	public void removeLock(T name) {
		if (name == null) {
			throw new IllegalArgumentException("key cannot be null");
		}
		// A later getLock for this key builds a new lock that does not exclude holders of the
		// removed one.
		namedLocks.remove(name);
	}


}
