/*
 * Collects per-endpoint query statistics (query count, total duration, result count, errors, cache
 * read and write times, thread count) and round-trips them through JSON. One constructor starts a
 * fresh status from an EndpointBean's URL, title and edit URL; the other rebuilds a status from
 * the object getJson produces. The three counters are atomic and the error list is synchronized,
 * so updateTotals, incrementTotalNumberOfQueryResults and addQueryError can be called from several
 * threads. The cache and thread fields are plain fields with no such guard. copyStatisticsFrom
 * overwrites this status's statistics with another status's.
 */
package com.ibm.team.integration.reporting.model.beans;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class EndpointComputationStatus {

   /**
    * Keys shared by getJson and the JSON constructor; renaming one means JSON written earlier no
    * longer reads back into the same field.
    */
   private static final String endpointURLProperty = "endpointURL"; //$NON-NLS-1$
   private static final String endpointTitleProperty = "endpointTitle"; //$NON-NLS-1$
   private static final String endpointEditURLProperty = "endpointEditURL"; //$NON-NLS-1$
   private static final String totalNumberOfQueriesProperty = "totalNumberOfQueries"; //$NON-NLS-1$
   private static final String totalQueryDurationMillisProperty = "totalQueryDurationMillis"; //$NON-NLS-1$
   private static final String totalNumberOfQueryResultsProperty = "totalNumberOfQueryResults"; //$NON-NLS-1$
   private static final String queryErrorsProperty = "queryErrors"; //$NON-NLS-1$
   private static final String loadedFromCacheProperty = "loadedFromCache"; //$NON-NLS-1$
   private static final String cacheReadTimeMillisProperty = "cacheReadTimeMillis"; //$NON-NLS-1$
   private static final String cacheWriteTimeMillisProperty = "cacheWriteTimeMillis"; //$NON-NLS-1$
   private static final String numberOfThreadsProperty = "numberOfThreads"; //$NON-NLS-1$
   
   private final String endpointURL;
   private final String endpointTitle;
   private final String endpointEditURL;
   private boolean loadedFromCache;
   private long cacheReadTimeMillis;
   private long cacheWriteTimeMillis;
   /**
    * Stays 1 when neither setNumberOfThreads nor the JSON supplies a value.
    */
   private int numberOfThreads = 1;
   /**
    * Atomic so that concurrent updateTotals calls don't lose increments.
    */
   private final AtomicInteger totalNumberOfQueries = new AtomicInteger(0);
   private final AtomicLong totalQueryDurationMillis = new AtomicLong(0);
   private final AtomicLong totalNumberOfQueryResults = new AtomicLong(0);
   private final List<QueryError> queryErrors = Collections.synchronizedList(new ArrayList<QueryError>());
   
   public EndpointComputationStatus(EndpointBean endpoint) {
      endpointURL = endpoint.getEndpointURL();
      endpointTitle = endpoint.getTitle();
      endpointEditURL = endpoint.getEditURL();
   }
   
   /**
    * The three identity strings are required and each missing one throws IllegalArgumentException
    * naming its key. Every other value is optional and keeps its default: 0, false, 1 thread and
    * no errors. A value of the wrong JSON type fails the cast with ClassCastException.
    */
   public EndpointComputationStatus(JSONObject json) {
      endpointURL = (String) json.get(endpointURLProperty);
      if (endpointURL == null) {
         throw new IllegalArgumentException("Missing " + endpointURLProperty + " JSON property."); //$NON-NLS-1$ //$NON-NLS-2$
      }
      endpointTitle = (String) json.get(endpointTitleProperty);
      if (endpointTitle == null) {
         throw new IllegalArgumentException("Missing " + endpointTitleProperty + " JSON property."); //$NON-NLS-1$ //$NON-NLS-2$
      }
      endpointEditURL = (String) json.get(endpointEditURLProperty);
      if (endpointEditURL == null) {
         throw new IllegalArgumentException("Missing " + endpointEditURLProperty + " JSON property."); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // Read as Number so that whatever numeric type the parser produced is accepted; intValue
      // truncates a value that exceeds int range.
      Number numberOfQueries = (Number) json.get(totalNumberOfQueriesProperty);
      if (numberOfQueries != null) {
         totalNumberOfQueries.set(numberOfQueries.intValue());
      }
      Number queryDurationMillis = (Number) json.get(totalQueryDurationMillisProperty);
      if (queryDurationMillis != null) {
         totalQueryDurationMillis.set(queryDurationMillis.longValue());
      }
      Number numberOfQueryResults = (Number) json.get(totalNumberOfQueryResultsProperty);
      if (numberOfQueryResults != null) {
         totalNumberOfQueryResults.set(numberOfQueryResults.longValue());
      }
      Boolean fromCache = (Boolean) json.get(loadedFromCacheProperty);
      if (fromCache != null) {
         loadedFromCache = fromCache;
      }
      Number cacheReadTime = (Number) json.get(cacheReadTimeMillisProperty);
      if (cacheReadTime != null) {
         cacheReadTimeMillis = cacheReadTime.longValue();
      }
      Number cacheWriteTime = (Number) json.get(cacheWriteTimeMillisProperty);
      if (cacheWriteTime != null) {
         cacheWriteTimeMillis = cacheWriteTime.longValue();
      }
      Number numberOfQueryThreads = (Number) json.get(numberOfThreadsProperty);
      if (numberOfQueryThreads != null) {
         numberOfThreads = numberOfQueryThreads.intValue();
      }
      // Each array element must be a JSONObject that QueryError's JSON constructor accepts.
      JSONArray jsonQueryErrors = (JSONArray) json.get(queryErrorsProperty);
      if (jsonQueryErrors != null) {
         for (int index = 0; index < jsonQueryErrors.size(); index++) {
            queryErrors.add(new QueryError((JSONObject) jsonQueryErrors.get(index)));
         }
      }
   }
   
   /**
    * Identity, counters, thread count and cache flag are always written. Cache times are written
    * only when nonzero, and errors only when there is at least one. The JSON constructor reads an
    * absent key as 0 or empty, so a round trip keeps the same values.
    */
   public JSONObject getJson() {
      JSONObject json = new JSONObject();
      json.put(endpointURLProperty, endpointURL);
      json.put(endpointTitleProperty, endpointTitle);
      json.put(endpointEditURLProperty, endpointEditURL);
      json.put(totalNumberOfQueriesProperty, totalNumberOfQueries.get());
      json.put(totalQueryDurationMillisProperty, totalQueryDurationMillis.get());
      json.put(totalNumberOfQueryResultsProperty, totalNumberOfQueryResults.get());
      json.put(numberOfThreadsProperty, numberOfThreads);
      json.put(loadedFromCacheProperty, loadedFromCache);
      if (cacheReadTimeMillis != 0) {
         json.put(cacheReadTimeMillisProperty, cacheReadTimeMillis);
      }
      if (cacheWriteTimeMillis != 0) {
         json.put(cacheWriteTimeMillisProperty, cacheWriteTimeMillis);
      }
      if (!queryErrors.isEmpty()) {
         JSONArray jsonQueryErrors = new JSONArray();
         for (QueryError queryError : queryErrors) {
            jsonQueryErrors.add(queryError.getJson());
         }
         json.put(queryErrorsProperty, jsonQueryErrors);
      }
      return json;
   }

   public String getEndpointURL() {
      return endpointURL;
   }
   
   public String getEndpointEditURL() {
      return endpointEditURL;
   }

   public String getEndpointTitle() {
      return endpointTitle;
   }

   public int getTotalNumberOfQueries() {
      return totalNumberOfQueries.get();
   }
   
   public long getTotalQueryDurationMillis() {
      return totalQueryDurationMillis.get();
   }
   
   public long getTotalNumberOfQueryResults() {
      return totalNumberOfQueryResults.get();
   }
   
   /**
    * Returns an unmodifiable snapshot copy: errors added later don't appear in it, and callers
    * can't change the internal list.
    */
   public List<QueryError> getQueryErrors() {
      return Collections.unmodifiableList(new ArrayList<QueryError>(queryErrors));
   }
   
   /**
    * Rejects null up front so that getJson never calls getJson on a null element.
    */
   public void addQueryError(QueryError queryError) {
      if (queryError == null) {
         throw new NullPointerException("null queryError"); //$NON-NLS-1$
      }
      queryErrors.add(queryError);
   }

   /**
    * One call records one query. For example, calls with (120, 5) and then (80, 0) leave 2
    * queries, 200 ms and 5 results. The three updates are separate atomic steps, so a concurrent
    * reader may see the count raised before the duration.
    */
   public void updateTotals(long durationMillis, long numberOfResults) {
      totalNumberOfQueries.incrementAndGet();
      totalQueryDurationMillis.addAndGet(durationMillis);
      totalNumberOfQueryResults.addAndGet(numberOfResults);
   }
   
   /**
    * Unlike updateTotals, this adds one result and leaves the query count and duration unchanged.
    */
   public void incrementTotalNumberOfQueryResults() {
      totalNumberOfQueryResults.incrementAndGet();
   }
   
   /**
    * Replaces rather than adds: the counters, cache flag, cache times and errors come from
    * fromStatus. The endpoint identity and numberOfThreads keep this object's values.
    */
   public void copyStatisticsFrom(EndpointComputationStatus fromStatus) {
      totalNumberOfQueries.set(fromStatus.getTotalNumberOfQueries());
      totalQueryDurationMillis.set(fromStatus.getTotalQueryDurationMillis());
      totalNumberOfQueryResults.set(fromStatus.getTotalNumberOfQueryResults());
      loadedFromCache = fromStatus.isLoadedFromCache();
      cacheReadTimeMillis = fromStatus.getCacheReadTimeMillis();
      cacheWriteTimeMillis = fromStatus.getCacheWriteTimeMillis();
      // Cleared first so the errors are replaced instead of appended. clear and addAll are
      // separate calls, so an addQueryError running in between can be lost.
      queryErrors.clear();
      queryErrors.addAll(fromStatus.getQueryErrors());
   }

   /**
    * Sets the flag and the read time together; only copyStatisticsFrom can set the flag back to
    * false.
    */
   public void setLoadedFromCache(long readTimeMillis) {
      this.loadedFromCache = true;
      this.cacheReadTimeMillis = readTimeMillis;
   }
   
   public boolean isLoadedFromCache() {
      return loadedFromCache;
   }
   
   public long getCacheReadTimeMillis() {
      return cacheReadTimeMillis;
   }

   /**
    * A value of 0 is left out of getJson output.
    */
   public void setCacheWriteTimeMillis(long writeTimeMillis) {
      cacheWriteTimeMillis = writeTimeMillis;
   }
   
   public long getCacheWriteTimeMillis() {
      return cacheWriteTimeMillis;
   }
   
   public void setNumberOfThreads(int numberOfThreads) {
      this.numberOfThreads = numberOfThreads;
   }
   
   public int getNumberOfThreads() {
      return numberOfThreads;
   }

   public int getQueryErrorsCount() {
      return queryErrors.size();
   }

}
