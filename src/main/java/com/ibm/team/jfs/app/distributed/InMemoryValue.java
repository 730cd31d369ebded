/*
 * Holds one value under the object's lock, so get, compareAndSet and destroy never interleave;
 * destroy resets the value to null, the empty state.
 */
package com.ibm.team.jfs.app.distributed;

/**
 * A value held in this server's memory. compareAndSet compares with equals, so a value read back
 * from its serialized form matches the one it was made from.
 *
 * @param <V> the value type
 */
public class InMemoryValue<V> implements IDistributedValue<V, DistributedOperationException> {

	private V value;

	@Override
	public synchronized V get() throws DistributedOperationException {
		return value;
	}

	@Override
	public synchronized boolean compareAndSet(V oldValue, V newValue) {
		// Null counts as no value: null matches only null, and otherwise equals decides.
		if (value == null ? oldValue != null : !value.equals(oldValue)) {
			return false;
		}
		value = newValue;
		return true;
	}

	@Override
	public synchronized void destroy() {
		value = null;
	}
}
