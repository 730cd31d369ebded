/*
 * Wraps one query's response (an HTTP reply, a database result set, or nothing) in a result
 * processor chosen at construction, and turns it into rows that callers can iterate, filter and
 * cache. prepareForCaching drains that processor once into either an in-memory list or an XML file
 * in a temp folder, and iterator() then serves rows from that cache. Each file-backed or live
 * iterator raises a shared counter under LOCK. dispose() deletes the cache only when that counter
 * is zero; otherwise it marks the results DeletePending and deletes them from a background thread
 * a minute later. Response headers from the query service are copied into string fields at
 * construction and exposed through getters.
 */
package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.common.exceptions.QueryRunningException;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.data.utils.ExportUtil;
import com.ibm.team.integration.reporting.db.connection.IDbResultSet;
import com.ibm.team.integration.reporting.model.beans.QueryBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class QueryResults implements IQueryResults {

    /**
     * Lifecycle of the results: NoData until a constructor finishes, then Active or Error.
     * DeletePending means dispose() is waiting for open iterators, and Deleted means the cache is
     * gone; counted iterators stop returning rows once Deleted.
     */
    private enum ResultsState { NoData, Active, DeletePending, Deleted, Error };

    private static Logger logger = Logger.getLogger(QueryResults.class.getName());

    private static final String CacheFileExt = ".xml";

    /**
     * Processor that reads the raw response; the constructor sets it and iterator() or
     * prepareForCaching() set it to null once they take it, so it is consumed at most once.
     */
    private IQueryResultProcessor resultProcessor = null;
    /**
     * Holds the last processor taken from resultProcessor so that close() can still release it
     * after iteration or caching has consumed it.
     */
    private IQueryResultProcessor savedResultProcessor = null;
    /**
     * Default charset, replaced by the value of the first Content-Type parameter when the response
     * has one.
     */
    private String charset = "UTF-8";
    private String configurationURI = null;
    private QueryBean query = null;
    /**
     * Disk cache written by prepareForCaching when a file name is given; null for memory caching,
     * before caching and after dispose.
     */
    protected File fileCache = null;
    /**
     * Set once every row has been copied into memoryCache or fileCache; iterator() and filter()
     * use the cache only while this is true, and dispose() clears it.
     */
    protected boolean cachingComplete = false;
    
    /** Time of creation in second   */
    private long createTimeInSeconds = 0; 

    /**
     * Used when prepareForCaching gets a null file name; it is also the only row store of results
     * built by filter().
     */
    protected List<QueryResultsEntry> memoryCache = null;
    /**
     * Application key/value pairs, created on the first setData and guarded by LOCK.
     */
    private Map<String, Object> extraData = null;
    /**
     * -1 unless caching reached the row limit, in which case it holds the number of rows cached.
     */
    private int resultsTruncated = -1;

    /**
     * Counted iterators that have not yet reported the end of their rows; dispose() defers
     * deletion while this is above zero.
     */
    private int iteratorCounter = 0;
    /**
     * Monitor shared by extraData, the iterator counter and the delayed dispose thread.
     */
    private Object LOCK = new Object();
    private ResultsState state = ResultsState.NoData;
    private String queryResponseError = null;
	/**
	 * These four fields stay empty strings unless the HTTP response carries an
	 * X-LQE-Query-Exec-Missing-Count header, in which case all four are read from their headers.
	 */
	private String lqeQueryPageUrl = "";
	private String lqeMissingCount = "";
	private String lqeSkippedCount = "";
    private String lqeInvalidCount = "";
	@Override
	public boolean isLqeCacheHit() {
		return lqeCacheHit;
	}

	@Override
	public String getLqeQueryExecTime() {
		return lqeQueryExecTime;
	}

	/**
	 * Set from X-LQE-Cache-Hit; Boolean.parseBoolean reads any value other than a case-insensitive
	 * "true" as false.
	 */
	private boolean lqeCacheHit = false;
	/**
	 * Raw X-LQE-Query-Exec-Time value, or an empty string when the header is absent.
	 */
	private String lqeQueryExecTime = "";
    
    /**
     * Builds results for a failed query: the exception message becomes getQueryResponseError(),
     * rows come from an EmptyQueryResultProcessor, and the state is Error rather than Active.
     */
    public QueryResults(Exception e, QueryBean query) {
        this.query = query;
        queryResponseError = e.getMessage();
        resultProcessor = new EmptyQueryResultProcessor(query);
        createTimeInSeconds = System.currentTimeMillis()/1000L;
        state = ResultsState.Error;
    }

    /**
     * Same as the three-argument constructor with no configuration URI.
     */
    public QueryResults(Object queryResponse, QueryBean query ) throws IOException, XMLStreamException, 
    QueryRunningException, SQLException {
        this(queryResponse, query, null);
    }

    /**
     * Picks a processor from the response's runtime type. An HttpResponse is handled by its
     * content type, an IDbResultSet is read as SQL, and null gives an empty processor. Any other
     * type leaves resultProcessor null, so iterators yield nothing and prepareForCaching returns
     * false.
     */
    public QueryResults(Object queryResponse, QueryBean query, String configurationURI ) throws IOException, XMLStreamException, 
    QueryRunningException, SQLException {

        this.query = query;
        this.configurationURI = configurationURI;
        createTimeInSeconds = System.currentTimeMillis()/1000L;
        
        if (queryResponse instanceof HttpResponse) {
            HttpResponse sparqlResults = (HttpResponse) queryResponse;
            // The missing-count header is taken as the sign that all four query-exec headers are
            // present; each value comes from the first header of its name.
            if(sparqlResults.containsHeader("X-LQE-Query-Exec-Missing-Count")) {
        		Header[] invalidCountHeader= sparqlResults.getHeaders("X-LQE-Query-Exec-Invalid-Count");
        		Header[] missingCountHeader= sparqlResults.getHeaders("X-LQE-Query-Exec-Missing-Count");
        		Header[] SkippingCountHeader= sparqlResults.getHeaders("X-LQE-Query-Exec-Skipped-Count");
        		Header[] queryPageUrlHeader= sparqlResults.getHeaders("X-LQE-Query-Exec-Details");
        		lqeInvalidCount= invalidCountHeader[0].getValue();
        		lqeMissingCount=missingCountHeader[0].getValue();
        		lqeSkippedCount=SkippingCountHeader[0].getValue();
        		lqeQueryPageUrl=queryPageUrlHeader[0].getValue();
        		
        	}
            // Each optional header is read only when at least one header of that name exists.
            if (sparqlResults.getHeaders("X-LQE-Cache-Hit")!=null && 
            sparqlResults.getHeaders("X-LQE-Cache-Hit").length>0) {
        		lqeCacheHit = Boolean.parseBoolean(sparqlResults.getHeaders("X-LQE-Cache-Hit")[0].getValue()); 
        	}
            if (sparqlResults.getHeaders("X-LQE-Query-Exec-Time")!=null && 
            sparqlResults.getHeaders("X-LQE-Query-Exec-Time").length>0) {
                lqeQueryExecTime = sparqlResults.getHeaders("X-LQE-Query-Exec-Time")[0].getValue();
            }
            String contentType = HttpUtil.getContentType(sparqlResults);
            // Lower-casing with a fixed English locale keeps the media type match independent of
            // the default locale.
            if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).contains("application/sparql-results+xml")) {
                resultProcessor = new SparqlQueryResultProcessor(sparqlResults, query, getConfigurationURI());
                // The value after '=' in the first parameter is used whatever the parameter's
                // name. For example, with "application/sparql-results+xml; charset=UTF-8", temp[1]
                // is " charset=UTF-8", '=' is at index 8, and charset becomes "UTF-8".
                String temp[] = contentType.split(";");
                if (temp.length > 1) {
                    int index = temp[1].indexOf('=');
                    if (index > 0)
                        charset = temp[1].substring(index+1);
                }
            } else if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).contains("application/gremlin-select+xml")) {
                resultProcessor = new GremlinQueryResultProcessor(sparqlResults, query, getConfigurationURI());
                String temp[] = contentType.split(";");
                if (temp.length > 1) {
                    int index = temp[1].indexOf('=');
                    if (index > 0)
                        charset = temp[1].substring(index+1);
                }
            } else {
                // A missing content type or any other media type yields an empty processor.
                resultProcessor = new EmptyQueryResultProcessor(query);
            }
            
        } else if (queryResponse instanceof IDbResultSet) {
            IDbResultSet sqlResults = (IDbResultSet) queryResponse;
            resultProcessor = new SqlQueryResultProcessor(sqlResults, query);
        } else if (queryResponse == null) {
            resultProcessor = new EmptyQueryResultProcessor(query);
        }
        
        // Every constructor that gets this far ends Active, even when no processor was chosen.
        state = ResultsState.Active;
    }

    public String getResultsCharSet() {
        return charset;
    }
    
    /**
     * Both times are truncated to whole seconds, so results created at 10.9 s and read at 12.1 s
     * report 12 - 10 = 2.
     */
    public int getResultsAgeInSeconds() {
        long currentTimeInSeconds = System.currentTimeMillis()/1000L;
        return ((int)(currentTimeInSeconds - createTimeInSeconds));
    }

    public String getConfigurationURI() {
        return configurationURI;
    }
    
    public QueryBean getQuery() {
        return query;
    }

    /**
     * Stores the pair under LOCK, creating the map on first use; a repeated key replaces its
     * earlier value.
     */
    public void setData(String key, Object data) {
        synchronized (LOCK) {
            if (extraData == null)
                extraData = new HashMap<String,Object>();
            extraData.put(key, data);
        }
    }

    /**
     * Returns null when nothing is stored under the key or when setData was never called.
     */
    public Object getData(String key) {
        Object data = null;
        synchronized (LOCK) {
            if (extraData != null)
                data = extraData.get(key);
        }
        return data;
    }

    public int resultsTruncated() {
        return resultsTruncated;
    }
    
    /**
     * Before caching, the live processor is handed out and then dropped, so only the first call on
     * uncached results gets rows. Once cached, each call gets a fresh list iterator or a new
     * reader on the cache file.
     */
    public Iterator<QueryResultsEntry> iterator() {
        // Even when the results are cached, the live slot is moved to savedResultProcessor so that
        // close() can still release that processor.
        IQueryResultProcessor processor = savedResultProcessor = resultProcessor;
        resultProcessor = null;
        if (cachingComplete) {
            // Memory-cache iterators are plain list iterators and are not counted, so dispose()
            // never waits for them.
            if (memoryCache != null)
                return memoryCache.iterator();
            else if (fileCache != null && fileCache.exists()) {
                try { 
                    processor = new FileQueryResultProcessor(fileCache, true);
                } catch (Exception e) {
                    // A cache reader that cannot be opened is logged, and the caller gets an empty
                    // iterator instead of an exception.
                    String message = ErrorMsgWithCode.getExceptionMsg("QueryResults_processor_create_error");  
                    logger.error(message, e);
                    processor = null;
                }
            }
        }
        if (processor != null) {
            // The count drops when hasNext first returns false or, failing that, when the iterator
            // is finalized; the last drop runs a pending dispose.
            adjustIteratorCounter(true);
            final IQueryResultProcessor iterProcessor = processor;
            return new Iterator<QueryResultsEntry>() {

                // Latched to false once the processor is exhausted, so the counter is decremented
                // only once per iterator.
                private boolean hasMoreData = true;

                public boolean hasNext() {
                    // After deletion the iterator reports no more rows without touching the
                    // processor or the counter.
                    if (state == ResultsState.Deleted)
                        hasMoreData = false;
                    else if (hasMoreData) {
                        hasMoreData = iterProcessor.hasNext();
                        if (hasMoreData == false) {
                            adjustIteratorCounter(false);
                        }
                    }
                    return hasMoreData;
                }

                public QueryResultsEntry next() {
                    QueryResultsEntry result = null;
                    // After deletion, or when the processor throws, next() returns null instead of
                    // throwing; a read error is only logged.
                    if (state != ResultsState.Deleted) {
                        try {
                            result = iterProcessor.next();
                        } catch (Exception e) {
                            String message = ErrorMsgWithCode.getExceptionMsg("QueryResults_processor_read_error");  
                            logger.error(message, e);
                        }
                    }
                    return result;
                }

                // Removal is not supported and does nothing.
                public void remove() {
                }

                // Releases the count of an iterator abandoned before its end, so a pending dispose
                // is not held up by dropped iterators.
                @Override
                protected void finalize() throws Throwable {
                    if (hasMoreData && state != ResultsState.Deleted) {
                        adjustIteratorCounter(false);
                    }
                    super.finalize();
                }
            };
        } else {

            // Returned when there is nothing to read: the live processor was already taken, the
            // results were never cached, or the cache file could not be opened.
            return new Iterator<QueryResultsEntry>() {

                public boolean hasNext() {
                    return false;
                }

                public QueryResultsEntry next() {
                    return null;
                }

                public void remove() {
                }
            };
        }		
        
    }

    /**
     * Closes at most one processor per call, preferring the one not yet taken by iterator() or
     * caching.
     */
    public void close() {
        if (resultProcessor != null) {
            resultProcessor.close();
            resultProcessor = null;
        } else if (savedResultProcessor != null) {
            savedResultProcessor.close();
            savedResultProcessor = null;
        }
    }

    /**
     * Drains the live processor once into a new disk file or memory list and returns true on
     * success. If the processor was already taken, it does nothing and returns the current
     * cachingComplete.
     */
    public boolean prepareForCaching(final String resultsFileName, int resultsLimit, String userTimeZone) throws QueryRunningException {
        FileQueryResultProcessor fileProcessor = null;
        if (resultProcessor != null) {
            try {
                // The user time zone reaches the processor before any row is read.
                resultProcessor.setUserTimeZone(userTimeZone);
                if (resultsFileName != null) {
                    File resultsFolder = ExportUtil.createTempFolder("QueryResultsCache", true);
                    fileCache = new File(resultsFolder.getAbsolutePath() + '/' + resultsFileName + QueryResults.CacheFileExt);
                    int modifier = 0;
                    // Skips names already holding data: if name.xml is non-empty it tries
                    // name-1.xml, name-2.xml and so on, taking the first file that is missing or
                    // empty.
                    while (fileCache.exists() && fileCache.length() > 0) {
                        modifier += 1;
                        fileCache = new File(resultsFolder.getAbsolutePath() + '/' + resultsFileName + '-' + Integer.toString(modifier) + QueryResults.CacheFileExt);
                    }
                    // The false argument opens the file for writing, while iterator() opens it for
                    // reading with true.
                    fileProcessor = new FileQueryResultProcessor(fileCache, false);
                } else
                    memoryCache = new ArrayList<QueryResultsEntry>();

                int resultCount = 0;
                while (resultProcessor.hasNext()) {
                    QueryResultsEntry result = resultProcessor.next();
                    resultCount++;
                    if (fileProcessor != null)
                        fileProcessor.writeResultEntry(result);
                    else
                        memoryCache.add(result);
                }

                // Truncation is inferred when the row count reaches the limit: with a limit of
                // 500, 500 rows give 500 and 499 rows give -1. A limit of zero or less never marks
                // truncation.
                resultsTruncated = (((resultsLimit > 0) && (resultCount >= resultsLimit)) ? resultCount : -1);
                if (fileProcessor != null) {
                    fileProcessor.writeResultEntry(null); // end the cache entry
                }
                cachingComplete = true;
                // The drained processor is kept only so close() can release it; later iterator()
                // calls read the cache instead.
                savedResultProcessor = resultProcessor;
                resultProcessor = null;
            } catch ( Exception e) {
                // On any failure the processor is closed, the partial file is ended and deleted,
                // and the error is rethrown. A new QueryRunningException carries the cache path,
                // or an empty string for memory caching; cachingComplete stays false.
                close();
                if (fileProcessor != null) {
                    try {
                        fileProcessor.writeResultEntry(null); // end the cache entry
                    } catch (XMLStreamException e1) {
                        // ignore exception while cleaning up file
                    }
                }
                if (fileCache != null) {
                    fileCache.delete();
                }

                QueryRunningException qre;
                // A QueryRunningException from the processor is rethrown as is instead of being
                // wrapped.
                if (e instanceof QueryRunningException)
                    qre = (QueryRunningException)e;
                else
                    qre = new QueryRunningException("QueryResults_processor_caching_error",
                        e, new String[] {fileCache != null ? fileCache.getAbsolutePath() : ""});
                throw qre;
            }
        } 
        
        return cachingComplete;
        
    }

    /**
     * Runs under LOCK, which iterators share with the delayed dispose. A decrement that brings the
     * count to zero or below while a dispose is pending runs that dispose at once.
     */
    private void adjustIteratorCounter(boolean increment) {
        synchronized (LOCK) {
            if (increment)
                iteratorCounter++;
            else {
                iteratorCounter--;
                if (iteratorCounter <= 0 && state == ResultsState.DeletePending)
                    dispose();
            }
        }
    }

    public void dispose() {
        // Later calls after deletion are ignored.
        if (state == ResultsState.Deleted)
            return;

        // Closing and clearing cachingComplete first means new iterator() calls return empty
        // iterators, even while deletion is deferred.
        close();
        cachingComplete = false;
        if (iteratorCounter <= 0) {
            if (fileCache != null) {
                try {
                    // The file is emptied before delete, so even if delete fails the name holds no
                    // data and prepareForCaching can reuse it.
                    FileOutputStream fos = new FileOutputStream(fileCache);
                    fos.write(new byte[0]);
                    fos.flush(); 
                    fos.close();
                    fileCache.delete();
                } catch (Exception e1) {
                    // ignore errors while removing the cache file
                }
                fileCache = null;
            }
            if (memoryCache != null) {
                memoryCache.clear();
                memoryCache = null;
            }
            state = ResultsState.Deleted;
        } else if (state != ResultsState.DeletePending) {
            // iterators are still in use: delay the dispose for a bit 
            Thread deleteResultsThread = new Thread("JRS Query Results Pending Delete") {
                // After one minute the thread forces the counter to zero and disposes under LOCK
                // even if iterators are still open; those iterators then see Deleted and stop.
                public void run() {
                    try {
                        sleep(60000);   // 1 minute
                        synchronized (LOCK) {
                            iteratorCounter = 0;
                            dispose();
                        }
                    } catch (InterruptedException ignore) {
                        // interrupted: skip the delayed dispose
                    }

                }
            };
            // DeletePending stops a second dispose() from starting another thread. It also lets
            // the last finishing iterator dispose early through adjustIteratorCounter, after which
            // the thread's own dispose returns at once.
            state = ResultsState.DeletePending;
            deleteResultsThread.start();
        }

    }

    /**
     * Builds new memory-cached results holding the rows whose varName value matches any of
     * varValues, or the rows matching none when remove is true. Returns null unless this object is
     * cached, or on a read error.
     */
    public IQueryResults filter(String varName, boolean remove, String... varValues) {
        QueryResults filteredResults = null;
        if (cachingComplete && varName != null && varValues != null)
            try {
                filteredResults = new QueryResults(null, query, configurationURI);
                filteredResults.memoryCache = new ArrayList<QueryResultsEntry>();
                // Reading through iterator() counts the walk when the cache is on disk; the loop
                // runs to the end, so the count is released again.
                Iterator<QueryResultsEntry> thisIterator = iterator();
                while (thisIterator.hasNext()) {
                    QueryResultsEntry entry = thisIterator.next();
                    String value = entry.get(varName);
                    boolean match = false;				
                    for (String varValue : varValues) {
                        // The sentinel "IS_NULL" matches rows where the variable has no value. A
                        // null element in varValues throws here, which makes the method return
                        // null.
                        if (varValue.equals(value) ||
                                ("IS_NULL".equals(varValue) && value == null)) {
                            match = true;
                            break;								
                        }
                    }
                    // XOR picks the side: remove=false keeps matches and remove=true keeps
                    // non-matches. For example, values {"a"} with remove=true keeps rows whose
                    // value is "b" or null.
                    if(match ^ remove) {
                        filteredResults.memoryCache.add(entry);
                    }
                }
                // Marking the copy complete lets it be iterated, filtered again and disposed like
                // any memory cache.
                filteredResults.cachingComplete = true;
            } catch (Exception e1) {
                String message = ErrorMsgWithCode.getExceptionMsg("QueryResults_processor_read_error");  
                logger.error(message, e1);
                filteredResults = null;
            }
        return filteredResults;
    }

    /**
     * Keeps the matching rows.
     */
    public IQueryResults filter(String varName, String... varValues) {
        return filter(varName, false, varValues );
    }

    /**
     * Use only when the data set is small, because this fills up the memory with the whole data set
     * @return list of entries
     */
    public List<QueryResultsEntry> convertResultsToList() {
    	// Returns a new list each time. With a memory cache it copies the list; otherwise it
    	// drains iterator(), which for uncached results consumes the live processor.
    	List<QueryResultsEntry> resultsList = new ArrayList<QueryResultsEntry>();
        if(memoryCache == null) {
        	Iterator<QueryResultsEntry> results = iterator();
	    	while(results.hasNext()) {
	    		QueryResultsEntry oneResult = results.next();
	    		resultsList.add(oneResult);
	    	}
	    	return resultsList;
        } else {
        	resultsList.addAll(memoryCache);
        	return resultsList;
        }
    }
    
    @Override
    public String toString() {
        StringBuilder theString = new StringBuilder();
        // Results without a query print as <internal>.
        String queryIndex = (query != null ? Integer.toString(query.getIndex()) : "<internal>");
        theString.append("QueryResults: query # ").append(queryIndex);
        // The cache type comes from whichever store is set, with the file taking precedence;
        // before caching or after dispose it reports NoCaching.
        QueryRunner.CachingType cacheType = QueryRunner.CachingType.NoCaching;
        if (fileCache != null)
            cacheType = QueryRunner.CachingType.DiskCaching;
        else if (memoryCache != null)
            cacheType = QueryRunner.CachingType.MemoryCaching;
        theString.append("  cacheType=").append(cacheType.name()).append((cachingComplete?"  complete":""));
        if (fileCache != null) {
            theString.append("\n    cache file=").append(fileCache.getAbsolutePath());
        }
        return  theString.toString();
    }

    public String getQueryResponseError() {
        return queryResponseError;
    }

    public File getFileCache() {
        return fileCache;
    }

    public String queryInvalidCount() {
        return lqeInvalidCount;   
    }

    public String queryMissingCount() {
        return lqeMissingCount;
    }

	public String querySkippedCount() {
		return lqeSkippedCount;
    }

    public String lqeQueryPageUrl() {
		return lqeQueryPageUrl;
	}
}
