package com.ibm.team.integration.lqe.lib.utils.service;

/**
 * Background service that delivers pushed objects to registered destinations.
 *
 * @param <T>
 */
public interface IAsynchronousDispatcher<T> extends IBackgroundService {
	
	/**
	 * Hands the object over for delivery to the destinations registered at the time of the call.
	 * AsyncDispatcher rejects null.
	 */
	public void push(final T metric);
	
	/**
	 * AsyncDispatcher returns true only when it is not shut down and at least one destination is
	 * registered.
	 */
	public boolean isAvailable();
	
	/**
	 * Registers the destination to handle metrics objects.
	 * 
	 * Registering a new destination during processing won't cause the new
	 * destination to see any already processed metrics objects; only objects
	 * pushed after this destination is registered.
	 * 
	 * This method can be called any time after construction.
	 * 
	 * @param destination
	 */
	public void register(IDispatcherDestination<T> destination);

	/**
	 * Unregisters the destination so that it is no longer responsible for
	 * handling data objects.
	 * 
	 * Removing a destination from the set during processing doesn't cause other
	 * destinations to reprocess the metrics object that were successful.
	 * 
	 * This method can be called any time after construction.
	 * 
	 * @param destination
	 * 
	 * @return Returns true if the given destination was previously registered,
	 *         otherwise returns false.
	 */
	public boolean unregister(IDispatcherDestination<T> destination);

}
