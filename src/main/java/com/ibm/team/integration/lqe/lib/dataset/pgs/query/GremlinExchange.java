/*
 * A mutable record of one Gremlin script run, handed to the query provider's eval and filled in
 * while it runs. The caller sets the script, the result writer and optionally the user, limit and
 * timeout overrides. Eval writes back the effective limit and timeout, concurrency figures, start
 * and stop clock readings, and result counts and timings. toMetrics turns whatever state is
 * present into a QueryMetrics snapshot, so it works both during a run and after it.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs.query;

import com.ibm.team.integration.lqe.lib.dataset.tdb.QueryLogEntry;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QueryMetrics;

import java.security.Principal;

public class GremlinExchange {

    /**
     * May be null, but getScript hides that by returning an empty string.
     */
    private String script;
    private boolean accessControlDisabled;
    private boolean configScopingDisabled;
    private boolean readonlyDisabled;

    /**
     * Sets whose contains checks are counted; toMetrics passes both the access-context set and a
     * flag for whether it is non-null.
     */
    private CountingSet accessContexts;
    private CountingSet selections;
    private String configUrl;
    private IResultsTransformer writer;

    private Principal user;
    /**
     * Null means the provider's configured default applies; after eval these hold the values
     * actually used.
     */
    private Long limitOverride;
    private Long timeoutOverride;

    /**
     * Lookup durations in nanoseconds, supplied by the caller through the setters rather than
     * measured here.
     */
    private long accessControlLookupNanoTime;
    private long selectionsLookupNanoTime;
    private long concurrentQueries = 0;
    private long maxConcurrentQueries = 0;
    /**
     * Millisecond values come from System.currentTimeMillis; the Nano fields are System.nanoTime
     * readings, only meaningful as a difference.
     */
    private long queryStartTime;
    private long queryStartTimeNano;
    /**
     * Stays zero until eval finishes; toMetrics treats a positive value as completion.
     */
    private long queryStopTime;
    private long queryStopTimeNano;
    private long transformTimeNano;
    private long resultsTimeNano;
    private long resultsCount;

    /**
     * JSON text of the failure, set by the provider; any non-empty value makes toMetrics report
     * failed.
     */
    private String errorInfo;

    private String exeNode;

    public GremlinExchange() {
        // NOOP
    }

    public String getExeNode() {
        return exeNode;
    }

    public void setExeNode(String exeNode) {
        this.exeNode = exeNode;
    }


    public QueryMetrics toMetrics() {

        // Failure outranks completion: error info plus a stop time gives failed, a stop time alone
        // gives success, and neither gives INPROGRESS.
        String status =
            (errorInfo != null && !errorInfo.isEmpty() ? "failed" :
            (queryStopTime > 0 ? "success" : "INPROGRESS"));

        // Example: start 1000 and stop 5000 give 4000; before a stop time exists the duration is
        // reported as 0.
        long nano = queryStopTimeNano > 0 ? queryStopTimeNano - queryStartTimeNano : 0;

        // A null script is reported as an empty query with an empty query id; otherwise the id
        // comes from a QueryLogEntry built from the script.
        String query = script;
        String queryId = "";
        if(query != null) {
            QueryLogEntry log = new QueryLogEntry(script);
            queryId = log.getQueryId();
        } else {
            query = "";
        }

        // The positional arguments are forwarded as they stand: the exchange's fields fill their
        // slots and the remaining slots get fixed constants.
        QueryMetrics queryMetrics =
            new QueryMetrics(0L, status, queryStartTime, queryStopTime, nano,
                    user, "default", false, null,
                    queryId, query, errorInfo, (this.accessContexts != null),
                    null, -1, -1, -1,
                    concurrentQueries, maxConcurrentQueries, 180L,
                    false, null, true,
                    limitOverride, timeoutOverride,
                    this.accessContexts, this.accessControlLookupNanoTime, this.configUrl,
                    this.selections, this.selectionsLookupNanoTime, this.exeNode, this.resultsTimeNano, this.resultsCount, this.transformTimeNano, null );

        return queryMetrics;
    }

    /**
     * Never returns null, so the graph eval and the running-query snapshot always receive a
     * string.
     */
    public String getScript() {
        if(script == null) return "";
        return script;
    }


    public void setScript(String script) {
        this.script = script;
    }

    public boolean isReadonlyDisabled() {
        return readonlyDisabled;
    }

    public void setReadonlyDisabled(boolean readonlyDisabled) {
        this.readonlyDisabled = readonlyDisabled;
    }

    public boolean isAccessControlDisabled() {
        return accessControlDisabled;
    }

    public void setAccessControlDisabled(boolean accessControlDisabled) {
        this.accessControlDisabled = accessControlDisabled;
    }

    public CountingSet getAccessContexts() {
        return accessContexts;
    }

    public void setAccessContexts(CountingSet accessControl) {
        this.accessContexts = accessControl;
    }

    public boolean isConfigScopingDisabled() {
        return configScopingDisabled;
    }

    public void setConfigScopingDisabled(boolean configScopingDisabled) {
        this.configScopingDisabled = configScopingDisabled;
    }

    public CountingSet getSelections() {
        return selections;
    }

    public void setSelections(CountingSet selections) {
        this.selections = selections;
    }

    public IResultsTransformer getWriter() {
        return writer;
    }

    public void setWriter(IResultsTransformer writer) {
        this.writer = writer;
    }



    public Principal getUser() {
        return user;
    }

    public void setUser(Principal user) {
        this.user = user;
    }

    public Long getLimitOverride() {
        return limitOverride;
    }

    public void setLimitOverride(Long limitOverride) {
        this.limitOverride = limitOverride;
    }

    public Long getTimeoutOverride() {
        return timeoutOverride;
    }

    public void setTimeoutOverride(Long timeoutOverride) {
        this.timeoutOverride = timeoutOverride;
    }

    public long getAccessContextLookupNanoTime() {
        return accessControlLookupNanoTime;
    }

    public void setAccessContextLookupNanoTime(long accessControlLookupNanoTime) {
        this.accessControlLookupNanoTime = accessControlLookupNanoTime;
    }

    public long getSelectionsLookupNanoTime() {
        return selectionsLookupNanoTime;
    }

    public void setSelectionsLookupNanoTime(long configScopeLookupNanoTime) {
        this.selectionsLookupNanoTime = configScopeLookupNanoTime;
    }

    public long getConcurrentQueries() {
        return concurrentQueries;
    }

    public void setConcurrentQueries(long concurrentQueries) {
        this.concurrentQueries = concurrentQueries;
    }

    public long getMaxConcurrentQueries() {
        return maxConcurrentQueries;
    }

    public void setMaxConcurrentQueries(long maxConcurrentQueries) {
        this.maxConcurrentQueries = maxConcurrentQueries;
    }

    public long getQueryStartTime() {
        return queryStartTime;
    }

    public void setQueryStartTime(long queryStartTime) {
        this.queryStartTime = queryStartTime;
    }

    public long getQueryStartTimeNano() {
        return queryStartTimeNano;
    }

    public void setQueryStartTimeNano(long queryStartTimeNano) {
        this.queryStartTimeNano = queryStartTimeNano;
    }

    public long getQueryStopTime() {
        return queryStopTime;
    }

    public void setQueryStopTime(long queryStopTime) {
        this.queryStopTime = queryStopTime;
    }

    public long getQueryStopTimeNano() {
        return queryStopTimeNano;
    }

    public void setQueryStopTimeNano(long queryStopTimeNano) {
        this.queryStopTimeNano = queryStopTimeNano;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    /**
     * Sum of time spent inside the writer's write calls during result capture; resultsTimeNano is
     * stored separately.
     */
    public long getTransformTimeNano() {
        return transformTimeNano;
    }

    public void setTransformTimeNano(long resultsTime) {
        this.transformTimeNano = resultsTime;
    }

    public long getResultsTimeNano() {
        return resultsTimeNano;
    }

    public void setResultsTimeNano(long resultsTimeNano) {
        this.resultsTimeNano = resultsTimeNano;
    }

    public long getResultsCount() {
        return resultsCount;
    }

    public void setResultsCount(long resultsCount) {
        this.resultsCount = resultsCount;
    }



}
