/*
 * Runs Gremlin scripts against the connection's graph and records each run. Eval resolves the
 * effective timeout and result limit, raises a shared in-flight count, and registers the query as
 * running. The graph then feeds results through CaptureResults into the exchange's writer, while a
 * Timer task cancels the future if the timeout elapses. Whatever the outcome, the finally block
 * releases the count, stores timings and counts on the exchange, and queryDone builds metrics that
 * replace the running entry. internalEval and internalSelect wrap eval with the exchange's disable
 * flags set and a zero timeout.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs.query;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IRunningQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConnection;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsGraph;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryParseException;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryServiceUnavailable;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QueryMetrics;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.utils.error.ExceptionUtil;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;

import java.io.IOException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class PgsQueryProvider implements IPgsQueryProvider  {

    /**
     * Timer task that cancels the query's future; cancel(true) makes the pending join in eval
     * throw CancellationException, which eval catches as a RuntimeException and reports as a
     * failure.
     */
    private final static class QueryTimeout extends TimerTask {
        private final CompletableFuture<Object> rs;
        private QueryTimeout(CompletableFuture<Object> rs) {
            this.rs = rs;
        }

        @Override
        public void run() {
            try {
                rs.cancel(true);
            } catch (CancellationException e) {
                // NOOP
            }
            logger.debug("Query has reached timeout limit");
        }
    }

    private static Log logger = LogFactory.getLog(PgsQueryProvider.class);

    private final IPgsConnection connection;

    private int gremPool;
    private int workPool;

    /**
     * Atomic so set can swap in a new timeout while eval calls read it concurrently. resultLimit
     * starts at -1, which CaptureResults treats as unlimited because it only stops at a limit
     * above zero.
     */
    private final AtomicInteger timeoutInMs;
    private final AtomicLong resultLimit;
    /**
     * One shared Timer thread serves every query; once close cancels it, schedule throws
     * IllegalStateException, so close must come after the last eval that uses a timeout.
     */
    private final Timer timeoutTimer;

    private final Object lock = new Object();

    /**
     * Guards the in-flight count and its high-water mark so the increment, the max update and the
     * read happen as one step.
     */
    private final Object _concurrentQueriesLock = new Object();
    private volatile long _maxConcurrentQueries = 0;
    private volatile long _concurrentQueries = 0;

    private final IRunningQueryProvider runningQueries;
    private final IErrorIdProvider errorIdProvider;
    private final IAsynchronousDispatcher<HealthMetric> metrics;
    private final IQueryProviderHelper helper;

    public PgsQueryProvider(IPgsConnection connection,
            IPgsConfig pgsConfig,
            IRunningQueryProvider runningQueries,
            IErrorIdProvider errorIdProvider,
            IAsynchronousDispatcher<HealthMetric> metrics,
            IQueryProviderHelper helper) {

        if(connection == null) throw new IllegalArgumentException( "must supply pgs connection" );
        if(pgsConfig == null) throw new IllegalArgumentException( "must supply pgsConfig" );

        this.gremPool = pgsConfig.get(IPgsConfig.PGS_GREMLIN_POOL_SIZE).intValue();
        this.workPool = pgsConfig.get(IPgsConfig.PGS_TIMEOUT_POOL_SIZE).intValue();
        Integer queryTimeoutInMs = pgsConfig.get(IPgsConfig.PGS_QUERY_TIMEOUT);

        this.connection = connection;
        this.timeoutInMs = new AtomicInteger(queryTimeoutInMs.intValue());
        this.resultLimit = new AtomicLong(-1L);

        this.runningQueries = runningQueries;
        this.errorIdProvider = errorIdProvider;
        this.metrics = metrics;
        this.helper = helper;

        logger.debug("Creating timeout timer");
        // The no-argument Timer runs its tasks on a non-daemon thread that stays alive until close
        // cancels it.
        this.timeoutTimer = new Timer();

    }

    @Override
    public void close()  {
        try {
            // Cancelling the timer discards any timeout tasks still scheduled.
            if(this.timeoutTimer != null) this.timeoutTimer.cancel();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /*
     * The caller of this method needs to
     * serialize as desired and set accordingly.
     */
    @Override
    public void eval(GremlinExchange exchange) throws DatasetProviderException {

        if(exchange==null) {
            throw new IllegalArgumentException("Cannot run a gremlin script without an exchange");
        }
        final IPgsGraph graph = connection.getGraph();
        if( graph == null ) {
            throw new QueryServiceUnavailable();
        }

        final IResultsTransformer writer = exchange.getWriter();
        if(writer == null) {
            throw new IllegalArgumentException("Cannot run a gremlin script without a writer to capture output");
        }

        // A caller override, including 0, replaces the configured timeout, and the chosen value is
        // written back so the exchange and its metrics show what was applied.
        long timeout = this.timeoutInMs.get();
        Long timeoutOverride = exchange.getTimeoutOverride();
        if(timeoutOverride != null) {
            timeout = timeoutOverride.longValue();
        }
        exchange.setTimeoutOverride(timeout);

        // The limit is resolved the same way; with no override and the default -1, -1 is stored
        // and results are unlimited.
        Long limitOverride = exchange.getLimitOverride();
        long limit = (limitOverride != null)
                ? limitOverride.longValue()
                : resultLimit.get();
        exchange.setLimitOverride(limit);


        long concurrentQueries = 0, maxConcurrentQueries = 0;
        // Example: with two queries already in flight this one sees 3, and the maximum becomes 3
        // if it was lower; the local copies are what get reported, not later values of the shared
        // fields.
        synchronized (_concurrentQueriesLock) {
            concurrentQueries = ++_concurrentQueries;
            _maxConcurrentQueries = Math.max(_maxConcurrentQueries, concurrentQueries);
            maxConcurrentQueries = _maxConcurrentQueries;
        }

        // The uuid keys the running-query entry so writeQueryMetrics can remove the same entry
        // later.
        String uuid = UUID.randomUUID().toString();
        long queryStart = System.currentTimeMillis();
        long queryStartNanos = System.nanoTime();
        exchange.setConcurrentQueries(concurrentQueries);
        exchange.setMaxConcurrentQueries(maxConcurrentQueries);
        exchange.setQueryStartTime(queryStart);
        exchange.setQueryStartTimeNano(queryStartNanos);

        // Registered before any stop time is set, so the running snapshot reports INPROGRESS.
        setRunningMetrics(exchange, uuid);
        // A fresh capture per call, since it holds this query's count and timings.
        CaptureResults results = new CaptureResults(writer, limit);
        QueryTimeout queryTimeout = null;
        RuntimeException error = null;
        try {
                if (logger.isDebugEnabled())
            logger.debug("Evaluating in script executor");

            // The graph is handed the capture function, which is what passes results to the writer
            // and counts them.
            CompletableFuture<Object> future =
                    graph.eval(exchange.getScript(), results);

            // A timeout of 0 or less schedules nothing, which is how the internal calls run
            // unbounded. The clock starts only once graph.eval has returned the future.
            if (timeoutTimer != null && timeout>0l) {
                queryTimeout = new QueryTimeout(future);
                this.timeoutTimer.schedule(queryTimeout, timeout);
            }

            if (logger.isDebugEnabled())
                logger.debug("Joining results");
            // Blocks until the script finishes; failures surface as CompletionException or
            // CancellationException, both unchecked and caught below.
            future.join();

            if (logger.isDebugEnabled())
                logger.debug("Returning results");

        } catch ( RuntimeException t ) {
            // Kept rather than rethrown at once so the bookkeeping in finally runs before the
            // caller sees the failure.
            error = t;
        } finally {
            // Stops a still-pending timeout from cancelling a future that has already finished.
            if(queryTimeout != null) queryTimeout.cancel();
            // Decremented in finally so the in-flight count stays balanced whether the script
            // succeeds or fails.
            synchronized (_concurrentQueriesLock) {
                _concurrentQueries--;
            }

            exchange.setConcurrentQueries(concurrentQueries);

            long queryStopNanos = System.nanoTime();
            long queryStop = System.currentTimeMillis();
            exchange.setQueryStopTime(queryStop);
            exchange.setQueryStopTimeNano(queryStopNanos);
            // Read after join, when the capture has stopped updating these fields.
            exchange.setResultsTimeNano(results.time);
            exchange.setResultsCount(results.count);
            exchange.setTransformTimeNano(results.transTime);

            // Runs before the rethrow below, so failed queries still get error info and metrics.
            queryDone(error, exchange, uuid);
        }

        if(error != null) {
            // The original runtime exception becomes the cause of the checked
            // DatasetProviderException.
            throw new DatasetProviderException(error);
        }
    }

    /*
     * Evaluate, internally, without access control and return results text.
     *
     * (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.dataset.pgs.query.IPgsQueryProvider#internalEval(java.lang.String)
     */
    @Override
    public List<String> internalEval(String script) throws DatasetProviderException {
        // TextPlain collects the rows that getResults returns after eval; the zero timeout means
        // no timer task is scheduled.
        TextPlain out = new TextPlain();
        GremlinExchange exchange = new GremlinExchange();
        exchange.setScript(script);
        exchange.setWriter(out);
        exchange.setAccessControlDisabled(true);
        exchange.setConfigScopingDisabled(true);
        exchange.setReadonlyDisabled(true);
        exchange.setTimeoutOverride(0l);
        this.eval(exchange);
        return out.getResults();
    }


    /*
     * Evaluate, internally, without access control and return results as Json.
     *
     * (non-Javadoc)
     * @see com.ibm.team.integration.lqe.lib.dataset.pgs.query.IPgsQueryProvider#internalSelect(java.lang.String)
     */
    @Override
    public JSONObject internalSelect(String script) throws DatasetProviderException {
        // ResultsJson collects rows for toJson in the same way.
        ResultsJson out = new ResultsJson();
        GremlinExchange exchange = new GremlinExchange();
        exchange.setScript(script);
        exchange.setWriter(out);
        exchange.setAccessControlDisabled(true);
        exchange.setConfigScopingDisabled(true);
        exchange.setReadonlyDisabled(true);
        exchange.setTimeoutOverride(0l);
        this.eval(exchange);
        return out.toJson();
    }

    @Override
    public void set(IPgsConfig pgsConfig) {
        int gremPool = pgsConfig.get(IPgsConfig.PGS_GREMLIN_POOL_SIZE).intValue();
        int workPool = pgsConfig.get(IPgsConfig.PGS_TIMEOUT_POOL_SIZE).intValue();
        int queryTimeoutInMs = pgsConfig.get(IPgsConfig.PGS_QUERY_TIMEOUT).intValue();
        // getAndSet makes the new timeout apply to the next eval and returns the old one for the
        // change check.
        int timeout = this.timeoutInMs.getAndSet(queryTimeoutInMs);

        synchronized ( lock ) {
            // Pool sizes are replaced under the lock only when a pool size or the timeout has
            // changed.
            if( this.gremPool != gremPool
                    || this.workPool != workPool
                    || timeout != queryTimeoutInMs ) {

                this.gremPool = gremPool;
                this.workPool = workPool;

            }
        }
    }

    /**
     * Error info is built only when an errorIdProvider exists, and parse errors are not logged as
     * warnings. Metrics are written only for a non-null user other than the internal user.
     */
    private void queryDone( Throwable error, GremlinExchange exchange, String uuid ) {
        String errorInfo = null;
        try {
            if (error != null && errorIdProvider != null) {
                if (!(error instanceof QueryParseException))
                    logger.warn(error);
                errorInfo = ExceptionUtil.toJsonObject(
                        error, errorIdProvider.toErrorId(error), true, 10240)
                            .toString();
                exchange.setErrorInfo(errorInfo);
            }

            Principal user = exchange.getUser();
            if(user != null && !DatasetConstants.INTERNAL_USER.getName().equals(user.getName())) {
                QueryMetrics queryMetrics = exchange.toMetrics();
                if(error != null && !(error instanceof QueryParseException)) {
                    // Failures other than parse errors log the full metrics at warn level;
                    // otherwise they appear only under trace.
                    logger.warn(queryMetrics.toString());
                } else {
                    if(logger.isTraceEnabled()) {
                        logger.trace(queryMetrics.toString());
                    }
                }
                writeQueryMetrics(queryMetrics, uuid);
            }

        } catch ( Exception e ) {
            // Any failure while reporting is logged and swallowed so it cannot replace the query's
            // own outcome in eval.
            logger.warn( e );
        }
    }

    private void setRunningMetrics(GremlinExchange exchange, String uuid) {
        Principal user = exchange.getUser();
        // Skips the same users that queryDone skips, and also skips when there is no running-query
        // registry.
        if(runningQueries == null || user == null || DatasetConstants.INTERNAL_USER.getName().equals(user.getName())) {
            return;
        }
        QueryMetrics metric = null;
        if(user != null) {
            metric = exchange.toMetrics();
            try {
                // The snapshot also gets the full script text; a JSONException here is rethrown
                // unchecked.
                metric.put("query", exchange.getScript());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if(metric != null && runningQueries != null) {
            runningQueries.add(uuid, metric, null, true);
        }
    }

    /**
     * Removes the running entry by uuid, then pushes a query health metric stamped with the end
     * time and tagged with the partition and query id.
     */
    private void writeQueryMetrics(QueryMetrics metric, String uuid) {
        if( runningQueries != null ) {
            runningQueries.remove(uuid, null);
        }
        if( metric != null && this.metrics != null ) {
            logger.trace("Adding query log " + uuid);
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put( "partition", metric.getPartition() );
            params.put( "queryId", metric.getQueryId() );
            HealthMetric m = new HealthMetric( HealthMetricType.query, metric.toString(false),
                    Long.valueOf( metric.getEndTime() ), params );
            this.metrics.push( m );
        }
    }

    /**
     * Per-query function applied to results: it writes and counts items until the limit is
     * reached, after which items are returned untouched without being written or counted.
     */
    private final static class CaptureResults implements Function<Object, Object> {

        /**
         * Eval reads count, time and transTime after join to fill the exchange.
         */
        IResultsTransformer writer;
        long limit;
        long count = 0;
        long time = 0;
        long transTime = 0;

        private CaptureResults(IResultsTransformer writer, long limit) {
            this.writer = writer;
            this.limit = limit;
        }

        @Override
        public Object apply(Object o) {
            // Example: with limit 2 the first two items are written and count reaches 2; a third
            // returns at once. A limit of 0 or less never stops.
            if (limit > 0 && count >= limit) {
                return o;
            }
            long start = System.nanoTime();
            try {
                try {
                    if (logger.isTraceEnabled())
                        logger.trace("Iterating traversal");
                    // transTime adds up only the duration of each writer.write call.
                    long tstart = System.nanoTime();
                    writer.write(o);
                    long tstop = System.nanoTime();
                    transTime += (tstop - tstart);
                    count++;
                    if (limit > 0 && count >= limit) {
                        if (logger.isTraceEnabled())
                            logger.trace("Traversal hit limit of " + limit);
                    }
                    return o;
                } catch ( IOException ioe) {
                    // Function.apply cannot throw checked exceptions, so the IOException travels
                    // in a CompletionException and reaches eval through join.
                    throw new CompletionException(ioe);
                }
            } finally {
                // Holds the elapsed time of the latest apply call only, write included, because it
                // is assigned rather than added to.
                time = System.nanoTime()-start;
                if(logger.isDebugEnabled()) {
                    logger.debug("Count of results is " + count);
                    logger.debug("Exe Time(ms) for results is " + time);
                }
            }
        }

    }


}
