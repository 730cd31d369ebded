package com.ibm.team.integration.lqe.lib.utils.service;

import java.util.List;

/**
 * Synchronous dispatcher of objects to registered destinations.
 * Implementation SHOULD NOT throws an exception.
 */

public interface ISynchronousDispatcher<T> {

	/**
	 * push the object to all register destination, and return the list 
	 * of destination id for which push has failed
	 * @param object
	 */
	public List<String> push(T object) ;
	
	/**
	 * Register a destination
	 * @param dest
	 */
	public void register(IDispatcherDestination<T> dest);
	
	/**
	 * unregister a Destination 
	 * @param dest
	 * @return true if successful
	 */
	public boolean unregister(IDispatcherDestination<T> dest) ;
}
