package com.ibm.team.integration.lqe.lib.dataset.query;

import java.util.Set;

/**
 * Lookup matches on query text, PRG set, FTS flag and user, and takes an override-access-control
 * flag. Delete matches on the same first four fields but has no such flag.
 */
public interface IQueryResultCache {
    /**
     * Updates a cached query result entry.
     * 
     * @param existing
     *        the cached entry to update
     * @throws QueryResultCacheException
     *         If an exception occurs in reading or writing to the cache
     */
    void updateCachedQueryResult(IQueryResultCacheEntry existing) throws QueryResultCacheException;

    /**
     * Looks up a cached {@link IQueryResultCacheEntry} matching the given query and parameters.
     * 
     * @param query
     *        the query string to search for
     * @param prgs
     *        the PRGs of the query
     * @param isFTSQuery
     *        whether the query is a full text search query
     * @param userId
     *        the user for which to search the query result
     * @param overrideAccessControl
     *        whether access control should be ignored when matching
     * @return the matching entry
     * @throws QueryResultCacheException
     *         If an exception occurs in reading or writing to the cache
     */
    IQueryResultCacheEntry getCachedQueryResult(String query, Set<String> prgs, boolean isFTSQuery, String userId, boolean overrideAccessControl)
            throws QueryResultCacheException;

    /**
     * Removes a cached query result entry.
     * 
     * @param query - the query string that matches the entry
     * @param prgs - the set of PRGs of the entry
     * @param isFTSQuery - if that is a FTS query or not
     * @param userId - the id of the user of the entry
     * @throws QueryResultCacheException If an exception occurs in reading or writing to the cache
     */
    void deleteCachedQueryResult(String query, Set<String> prgs, boolean isFTSQuery, String userId) throws QueryResultCacheException;
}
