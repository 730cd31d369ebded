package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.common.exceptions.QueryRunningException;
import com.ibm.team.integration.reporting.model.beans.QueryBean;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Results of one query run. Rows are read through iterators over the response, an in-memory list
 * or a disk cache file. filter() returns rows only after prepareForCaching succeeds. dispose()
 * releases the cache.
 */
public interface IQueryResults {
    
    public static final String LANG_VAR_SUFFIX = "_lang";
    
    /**
     * Gets an iterator to access the result rows of a query.
     * If this is called more than once for a query then it will
     * get a second/subsequent iterator to the query.
     *
     * There can be more than one iterator to the query results and
     * they can be used at the same time.
     *
     * <p>If the caching is in memory then the results can be accessed multiple ways.
     *
     * <p>If the query results are cached to disk then each call opens a new reader on the cache file.
     */
    public Iterator<QueryResultsEntry> iterator();

    /**
     * Tells us that we are done using the iterator.
     * Closes the underlying result processor.
     */
    public void close();

    /**
     * get the charset of the query results
     */
    public String getResultsCharSet();

    /**
     * get the configuration Id where the query (that produced this results) ran
     */
    public String getConfigurationURI();
    
    /**
     * get the query (that produced this results)  
     */
    public QueryBean getQuery();
    
    /**
     * Prepare the query results for subsequent iterations
     * @param resultsFileName - the filename of the disk cache file or null for in memory caches
     * @param resultsLimit - the row limit used to detect truncated results
     * @param userTimeZone
     * @return - true if the results were cached, false if there was nothing to cache
     * @throws QueryRunningException 
     */
    public boolean prepareForCaching(String resultsFileName, int resultsLimit, String userTimeZone) throws QueryRunningException;

    /**
     * Dispose the query results cache
     * <br>
     * Dispose will delete  the cache files, saved in either memory or on disk. If the disk files are in use
     * (i.e. the iterator is being used) then the resources will be deleted after 60 seconds.
     * After dispose is called, iterator() and filter() will not return any valid objects.
     * <br>
     * IMPORTANT: dispose() must be called before QueryResults object is released, then only it removes the resources allocated
     */
    public void dispose();

    /**
     * get a sub set of the result rows that have one or more of the values for the specifed variable
     * @param varName - a variable defining a column within a query result set
     * @param varValue - specified variable can have multiple values
     * @param remove - if true, filter will remove the varValues from results else quaery retains varValues from the results
     * @return null if results are not cached or on error, else returns the sub set of the results
     */
    public IQueryResults filter(String varName, boolean remove, String...varValue);

    /**
     * get a sub set of the result rows that have one or more of the values for the specifed variable
     * @param varName - a variable defining a column within a query result set
     * @param varValue - specified variable can have multiple values
     * @return null if results are not cached or on error, else returns the sub set of the results
     */
    public IQueryResults filter(String varName, String...varValue);

    /**
     * The QueryResults can have arbitrary key,data pairs added to it (the content is specific to the application)
     * @param key
     * @param data
     */
    public void setData(String key, Object data);

    /**
     * get the data associated with a key
     * @param key
     */
    public Object getData(String key);

    /**
     * whether the results reached the row limit
     * 
     * @return -1 if the limit was not reached, else the number of rows in the results
     */
    public int resultsTruncated();
    
    /**
     * get the number of seconds old the results are
     */
    public int getResultsAgeInSeconds();

    /**
     * Message of the exception the results were built from, or null when a query response was
     * received.
     */
    public String getQueryResponseError();

    /**
     * Returns a new list holding every row, so the whole result set is loaded into memory at once.
     */
    List<QueryResultsEntry> convertResultsToList();

    /**
     * Disk cache file, or null for in-memory caching and after dispose().
     */
    File getFileCache();

	/**
	 *  the string value of X-LQE-Query-Exec-Invalid-Count from a SPARQL query response
	 */
	public String queryInvalidCount();

	/**
	 *  the string value of X-LQE-Query-Exec-Missing-Count from a SPARQL query response
	 */
	public String queryMissingCount();

	/**
	 *  the string value of X-LQE-Query-Exec-Skipped-Count from a SPARQL query response
	 */
	public String querySkippedCount();

	/**
	 *  the string value of X-LQE-Query-Exec-Details from a SPARQL query response
	 */
	public String lqeQueryPageUrl();

	/**
	 *  the boolean value of X-LQE-Cache-Hit from a SPARQL query response
	 */
	public boolean isLqeCacheHit();
	
	/**
	 *  the string value of X-LQE-Query-Exec-Time from a SPARQL query response
	 */
	public String getLqeQueryExecTime();
}
