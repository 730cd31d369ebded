package com.ibm.team.integration.lqe.lib.trsparser.reader;

import org.apache.http.HttpRequest;

/**
 * Carries session-affinity data from a response into later requests, so follow-up pages reach the
 * same cluster member.
 */
public interface ISessionAffinityHandler {
	/**
	 * Enables implementations of {@link ISessionAffinityHandler} to have a useful string representation 
	 * for logging purposes
	 * @return string representation of this {@link ISessionAffinityHandler}
	 */
	@Override
	String toString();
	
	/**
	 * Adds a header or cookie to the specified request to pass the SA 
	 * info to the cluster entity
	 * @param req request
	 */
	void applyTo(HttpRequest req);
}
