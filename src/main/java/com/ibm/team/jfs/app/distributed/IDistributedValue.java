package com.ibm.team.jfs.app.distributed;

/**
 * A value that may be shared by the servers of a cluster.
 *
 * @param <V> the value type
 * @param <E> the exception a failed operation throws
 */
public interface IDistributedValue<V, E extends Exception> {

	/** @return the value, or null if none is set */
	V get() throws E;

	/**
	 * Sets the value to newValue if it equals oldValue (null matching no value).
	 *
	 * @return true if the value was set
	 */
	boolean compareAndSet(V oldValue, V newValue) throws E;

	/** Clears the value and releases it. */
	void destroy() throws E;
}
