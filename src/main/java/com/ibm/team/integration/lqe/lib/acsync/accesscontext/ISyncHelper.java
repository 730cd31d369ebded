package com.ibm.team.integration.lqe.lib.acsync.accesscontext;

import com.ibm.team.integration.lqe.lib.acsync.util.IDeferredSet;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Interface for classes that can apply access controls to data in the LQE index.
 */
public interface ISyncHelper {

	/**
	 * Returns the current access context lists. Adds any
	 * access synchronization errors to the status objects provided.
	 * @param lastErrorsByDataSource status information for the data sources
	 * being fetched
	 * @return the current access context lists
	 * @throws IOException if there was a problem obtaining the access
	 * context lists
	 */
	Set<AccessContextList> getAccessContextLists(Map<String, DataSourceAccessStatus> lastErrorsByDataSource)
			throws IOException;

	/**
	 * Sets read access for the given context to all users.
	 * @param ac the context to be made publicly available
	 * @throws IOException if there was a problem applying the access controls
	 */
	void setPublicAccess(AccessContext ac, String dataSourceUri, String toolType, DataSourceAccessStatus status)
			throws IOException;

	/**
	 * Sets read access for the given context to all users in the list of item IDs
	 * supplied.
	 * @param ac the context to be made available to the given users
	 * @param pendingItemIds the set of item IDs that need to be pushed to LQE
	 * @param timestamp timestamp to run the query against
	 * @return the timestamp as the milliseconds-after-the-epoch time at which the resource path sub-queries were run
	 */
	long setReadAccessForContext(AccessContext ac, IDeferredSet<String> pendingItemIds, long timestamp, String dataSourceUri, String toolType, DataSourceAccessStatus status);
	
	/**
	 * Records an access error of the given type for url. contextUrl and description say where it
	 * happened and what went wrong.
	 */
	boolean recordAccessError(final ITrsAccessState.AccessErrorType type, final Throwable t, final String url, final String contextUrl,
			final String description, final boolean clear);
	
    /**
     * Removes the recorded access errors that belong to the given data source.
     */
    void clearAccessErrorsForDataSource(final String dataSourceUri);

}
