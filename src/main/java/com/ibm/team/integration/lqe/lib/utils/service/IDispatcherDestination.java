package com.ibm.team.integration.lqe.lib.utils.service;

/**
 * Destination for objects pushed by a dispatcher.
 * Implementation SHOULD NOT throws an exception.
 */

public interface IDispatcherDestination<T> {

	/**
	 * push the object into the destination
	 * @param object
	 * @return true if successful
	 */
	public boolean push(T object);
	
	/**
	 * Id that a dispatcher reports when a push to this destination fails.
	 */
	public String getId();
}
