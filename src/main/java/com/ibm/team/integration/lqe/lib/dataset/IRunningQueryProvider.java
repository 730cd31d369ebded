package com.ibm.team.integration.lqe.lib.dataset;

import com.ibm.team.integration.lqe.lib.dataset.tdb.QueryMetrics;

import java.util.Set;

/**
 * Interface for getting information about running queries.
 *
 */
public interface IRunningQueryProvider
{
	/**
	 * Create a new {@link RunningQueryStatus} instance, register it, and return it.
	 *
	 * @param queryId the unique ID for this query, consistent for the lifetime of the query.
	 * @param queryMetrics the query metrics instance.
	 * @param clients the set of clients to be sent status notifications for this query.
	 * @param includeRequestParameters include request parameters in the request?  <p> These may contain sensitive information,
	 *            and hence, should not be included by default.
	 *
	 * @return a new running query status instance.
	 */
	RunningQueryStatus add(String queryId, QueryMetrics queryMetrics, Set<String> clients, boolean includeRequestParameters);

    /**
     * Remove a running query by ID.
     *
     * @param queryId the unique ID of the query, consistent for the lifetime of the query.
     * @param clientId the client that the query is to be removed for.
     */
	void remove(String queryId, String clientId);

	/**
	 * Check whether a given query is running, identified by its internal query id.
	 *
	 * @param queryId the unique ID of the query, consistent for the lifetime of the query.
	 * @return true if a query with the given id is running.
	 */
	boolean isRunning(String queryId);
}
