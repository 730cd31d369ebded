/*
 * Caches query results per key with a timeout and makes concurrent requests for the same key wait
 * for a single computation. Each map value is either a ResultsPending marker or a ResultsWithTime
 * holding the results and when they were stored. getCachedResults places the marker when a caller
 * finds nothing usable; that caller is expected to compute and call putCachedResults, while others
 * block on the marker's lock until putCachedResults releases it. Expired entries are removed by
 * getCachedResults, by a background thread every ten minutes, and by clear for one endpoint, and
 * removed results are always disposed outside the map lock.
 */
package com.ibm.team.integration.reporting.data.cache;

import com.ibm.team.integration.reporting.common.configs.BaseContextBuilder;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.utils.ExportUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("serial")
public class QueryResultsCache {
	
	public static final String QueryResults_Folder = "QueryResultsCache";
	
	/**
	 * Values are ResultsPending or ResultsWithTime; the map itself is the lock for every read and
	 * update.
	 */
	private final Map<String, Object> cache = new HashMap<String, Object>();
	private final Thread cacheCleanupThread;
	// interval for the background thread to do more aggressive cleanup of the cache (default 10 minutes)
	private final int CacheCleanupThreadInterval = 600000;
	// use this to maintain a list of the current cache keys based on what we know is in the cache
	private final Set<String> activeCacheKeys;
	
	public static QueryResultsCache INSTANCE = new QueryResultsCache();
	private QueryResultsCache() {
		// create the folder right away if it isn't there
		File resultsFolder = ExportUtil.createTempFolder(QueryResults_Folder, true);
		
		// delete any files in the directory to make sure we don't run out of disk space
		if (resultsFolder.isDirectory()) {
            // Removes only the folder's direct entries left over from earlier runs.
            for (File file : resultsFolder.listFiles()) {
                file.delete();
            }
        }
		
		activeCacheKeys = new HashSet<String>();
		
		this.cacheCleanupThread = new Thread("JRS Query Results Cache cleanup"){
			@Override
			public void run() {
				boolean running = true;
				while (running) {
					try {
						// sleep until it is time for another cleanup
						sleep(CacheCleanupThreadInterval);
						
						// do cache cleanup
						performCacheCleanup(null);
					}
					catch (InterruptedException e) {
						running = false;
					}
				}
			};
		};
		
		BaseContextBuilder.startBackgroundJob(cacheCleanupThread);
	}
	
	/**
	 * Completely clear the cache for query results associated with the specified endpoint
	 */
	public void clear(String endpointURL) {
		// Removes entries for this endpoint whatever their age, plus any others that have already
		// expired.
		performCacheCleanup(endpointURL);
	}
	
	private static class ResultsWithTime {
		private IQueryResults queryResults;
		private String endpointURL;
		private Date timeStamp;
		private long timeout;
		
		public ResultsWithTime(IQueryResults results, int timeoutInSeconds) {
			this.queryResults = results;
			this.timeStamp = Calendar.getInstance().getTime();
			// convert seconds to ms
			this.timeout = 1000 * timeoutInSeconds;

			QueryBean query = results.getQuery();
			// Results without a query get a null endpoint, which clear never matches.
			this.endpointURL = (query != null) ? query.getEndpoint().getEndpointURL() : null;
		}
	}
	
	private static class ResultsPending {
		/**
		 * Locked by the constructor on the creating thread, so other threads calling
		 * waitForResults block until resultsReady unlocks it.
		 */
		private final ReentrantLock lock;
		
		public ResultsPending() {
			lock = new ReentrantLock();
			lock.lock();
		}
		
		public void waitForResults() {
			lock.lock();
		}
		
		public void resultsReady() {
			lock.unlock();
		}
	}
	
	/**
	 * Get the cached results (if present) for the given query and parameter set.
	 * If the results are older than the specified age
	 * or if the last modified time of the query is newer than that of the cached results set <code>null</code> will be returned.
	 * 
	 * @param cacheKey the key used to find the cached results
	 * @param queryModTime the last time the query was modified (may be <code>null</code>)
	 * @return the cached results or <code>null</code> if no results were cached or the results were out of date
	 */
	public IQueryResults getCachedResults(String cacheKey, Date queryModTime, boolean useCached) {
		long currentTime = System.currentTimeMillis();
		IQueryResults resultsToDelete = null;
		IQueryResults resultsToReturn = null;
		ResultsPending resultsPending = null;

		synchronized(cache) {
			Object cachedData = cache.get(cacheKey);
			if (cachedData instanceof ResultsPending) {
				resultsPending = (ResultsPending) cachedData;
			} else if (cachedData instanceof ResultsWithTime) { 
				ResultsWithTime resultsWithTime = (ResultsWithTime)cachedData;
				
				// users can specify which of the following occur
				// 1. being able to get cached results
				// 2. being able to retrieve results from cache without checking for cache expiration
				if (useCached || !(  currentTime - resultsWithTime.timeStamp.getTime() > resultsWithTime.timeout ||
						queryModTime != null && queryModTime.getTime() > resultsWithTime.timeStamp.getTime()) ) {
				   resultsToReturn = resultsWithTime.queryResults;
				}
				else {
					resultsToDelete = resultsWithTime.queryResults;
					activeCacheKeys.remove(cacheKey);
					cache.remove(cacheKey);
				}
			}
			
			// Nothing usable and nobody computing: a marker is left so this caller, after getting
			// null, computes and calls putCachedResults while later callers wait.
			if (resultsToReturn == null && resultsPending == null) {
				cache.put(cacheKey, new ResultsPending());
			}
		}

		if (resultsToDelete != null) {
			// Disposed outside the lock so other threads are not held up by disposal.
			resultsToDelete.dispose();
		};

		// Loops because the marker it waited on may have been replaced or removed in the meantime.
		while (resultsPending != null) {
			resultsPending.waitForResults();
			synchronized(cache) {
				Object cachedData = cache.get(cacheKey);
				if (cachedData instanceof ResultsWithTime) {
					resultsToReturn = ((ResultsWithTime) cachedData).queryResults;
                    // Releases the lock it just took so the next waiter on the same marker can
                    // proceed in turn.
                    resultsPending.resultsReady();
                    resultsPending = null;
                } else if (cachedData == null) {
                    // The entry vanished, so this thread takes over: it reinstalls the marker
                    // whose lock it holds and returns null so that it computes the results itself.
                    cache.put(cacheKey, resultsPending);
                    resultsPending = null;
				} else if (cachedData instanceof ResultsPending) {
					// Its own marker is still in place, so it stops waiting and returns null.
					if (resultsPending.equals(cachedData)) {
						resultsPending = null;
					} else {
						// signal any waiting threads that we are through waiting
						resultsPending.resultsReady();
						// Moves on to wait for the newer marker.
						resultsPending = (ResultsPending)cachedData;
					}
				}
			}
		}
		return resultsToReturn;
	}
	
	/**
	 * Cache the query results for the given query and parameter set and record the time they were cached
	 * 
	 * @param cacheKey the key for the cached results
	 * @param results The query results to cached or <code>null</code> if the cached results should be cleared
	 * @param timeoutInSeconds the number of seconds to wait before the results should be considered stale
	 */
	public void putCachedResults(String cacheKey, IQueryResults results, int timeoutInSeconds) {
		ResultsWithTime resultsToCache = null;
		
		// With null results the map is left as it is, and only waiting threads are released.
		if (results != null) {
			resultsToCache = new ResultsWithTime(results, timeoutInSeconds);
		}
		ResultsPending resultsPending = null;
		
		synchronized(cache) {
			Object cachedData = cache.get(cacheKey);
			if (cachedData instanceof ResultsPending) {
				resultsPending = (ResultsPending) cachedData;
			}
			if (resultsToCache != null) {
                cache.put(cacheKey, resultsToCache);
                activeCacheKeys.add(cacheKey);
            }
		}
        if (resultsPending != null) {
            // Unlocked after the map update so that woken waiters find the new ResultsWithTime.
            resultsPending.resultsReady();
        }
	}
	
	/**
	 * remove the cached results
	 * 
	 * @param cacheKey the key for the cached results
	 */	
	public void removeCachedResults(String cacheKey) {
		IQueryResults queryResults = null;
		synchronized(cache) {
			Object cachedData = cache.get(cacheKey);
			// Pending markers are left in place so waiting threads are unaffected.
			if (cachedData instanceof ResultsWithTime) {
				ResultsWithTime resultsWithTime = (ResultsWithTime)cachedData;
				queryResults = resultsWithTime.queryResults;
				activeCacheKeys.remove(cacheKey);
				cache.remove(cacheKey);
			}
		}
		if (queryResults != null) {
			queryResults.dispose();
		}
	}

	/**
	 * Remove any stale cache entries which are older than the specified age
	 * 
	 * @param endpointURL if not <code>null</code> then results associated with this endpoint will be removed otherwise they are excluded from
	 * deletion
	 */
	private void performCacheCleanup(String endpointURL) {
		long currentTime = System.currentTimeMillis();

		// put the query results that we need to delete in this list so that we don't 
		// have to synchronize the cache the whole time we're deleting
		List<IQueryResults> resultsToDelete = new ArrayList<IQueryResults>();

		synchronized(cache) {
			// need to be careful about ConcurrentModificationException so iterate over keys -- to determine the keys for deletion
			// we have to synchronize the whole time since deleting files is not an option and we won't have the really long
			// deleting period that we will have with the ExportDataCache
			Set<String> cacheKeys = new HashSet<String>(activeCacheKeys);
			for (String cacheKey : cacheKeys) {
				Object cachedData = cache.get(cacheKey);
				if(cachedData instanceof ResultsWithTime){
					ResultsWithTime resultsWithTime = (ResultsWithTime)cachedData;
					// Removes an entry when it is past its timeout or, for a non-null endpointURL,
					// when it belongs to that endpoint.
					if (currentTime - resultsWithTime.timeStamp.getTime() > resultsWithTime.timeout ||
							endpointURL != null && endpointURL.equals(resultsWithTime.endpointURL) ) {
						resultsToDelete.add(resultsWithTime.queryResults);
						activeCacheKeys.remove(cacheKey);
						cache.remove(cacheKey);
					}
				}
			}
		}

		// if there are any queries we should delete, remove the results from the cache
		for (IQueryResults results : resultsToDelete) {
			results.dispose();
		}
	}
}
