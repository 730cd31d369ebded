/*
 * Measures query timeout load per data partition on a fixed interval and publishes one queryLoad
 * health metric per partition each run. Each run reads the query metrics recorded since that
 * partition's previous run. It tallies them in createMetric and dispatches the results through
 * reportLoadMetrics. The "default" partition's timeout percentage is then folded into
 * queryUsageData, which getQueryUsage exposes. The warning and critical thresholds in
 * queryUsageData come from the node's watermarks, falling back to the query config, and are
 * rebuilt whenever the node or config is replaced. A partition's window end is kept in lastRun so
 * the next window starts where this one ended.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.load.QueryLoadMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public final class QueryLoadMonitor extends FixedIntervalService {


    static final Log logger = LogFactory.getLog(QueryLoadMonitor.class);

    private final IAsynchronousDispatcher<HealthMetric> metrics;
    private final IKVStoreReader<ConfigStoreId> lqeConfigReader;
    private IQueryConfig queryConfig;
    private INode node;
    private final IHealthMetricsKV metricskv;

    private ITaskController taskController;

    /**
     * Partition name to the start time, in epoch milliseconds, of the next window to read for that
     * partition.
     */
    private final Map<String, Long> lastRun;

    // the following are needed to roll up load data
    private LoadCompositeData queryUsageData;

    /**
     * Cleared only after the first run's startup delay completes without interruption.
     */
    private boolean firstTime;


    public QueryLoadMonitor (final IAsynchronousDispatcher<HealthMetric> metrics,
                             final int repeatInterval,
                             final TimeUnit timeUnit,
                             final IKVStoreReader<ConfigStoreId> lqeConfigReader,
                             final IQueryConfig queryConfig,
                             final INode node,
                             final IHealthMetricsKV metricskv) {
        super(QueryLoadMonitor.class.getSimpleName(), repeatInterval, timeUnit);
        if (metrics == null) throw new IllegalArgumentException("Argument metrics must not be null");
        if (lqeConfigReader == null) throw new IllegalArgumentException("Argument lqeConfigReader must not be null");
        if (queryConfig == null) throw new IllegalArgumentException("Argument queryConfig must not be null");
        if (node == null) throw new IllegalArgumentException("Argument node must not be null");
        if (metricskv == null) {
            throw new IllegalArgumentException("metricskv must not be null and must be a directory");
        }
        this.metrics = metrics;
        this.lqeConfigReader = lqeConfigReader;
        this.queryConfig = queryConfig;
        this.node = node;
        this.metricskv = metricskv;

        this.lastRun = new HashMap<String, Long>();
        this.firstTime = true;
        // Thresholds must exist before run, which reads them without a null check.
        updateThresholds();
        initNames();
    }


    /**
     * Synchronized like run, so the thresholds never change in the middle of a run.
     */
    public synchronized void updateNode (INode node) {
        this.node = node;
        updateThresholds();
    }

    public synchronized void updateQueryConfig (IQueryConfig config) {
        this.queryConfig = config;
        updateThresholds();
    }


    public LoadCompositeData getQueryUsage() {
        return this.queryUsageData;
    }


    /**
     * Seeds every known partition with "now minus one interval", so the first run reads exactly
     * one interval of history; if the partition list cannot be read, the map stays empty and run
     * uses the same default per partition.
     */
    private void initNames () {
        try {
            final Long now = Long.valueOf(System.currentTimeMillis() - getRepeatInterval(TimeUnit.MILLISECONDS));
            for (String name : DataPartitionUtil.getPartitionNames(this.lqeConfigReader)) {
                this.lastRun.put(name, now);
            }
        }
        catch (JSONException e) {
            logger.error("", e);
        }
    }


    /**
     * A node watermark of 0 means "not set on the node" and falls back to the config default; for
     * example, node low 0 with config 5 gives 5, and node low 3 gives 3.
     */
    private static int getValue (int nodeValue, int defaultValue) {
        if (nodeValue == 0) return defaultValue;
        return nodeValue;
    }


    private void updateThresholds () {
        // Keeps the last measured value across threshold changes; -1 marks that no run has
        // reported yet.
        final float value = this.queryUsageData == null ? -1f : this.queryUsageData.getValue();
        this.queryUsageData = new LoadCompositeData(
                value,
                getValue(this.node.getQueryTimeoutLowWatermark(), this.queryConfig.get(IQueryConfig.LQE_QUERY_TIMEOUTS_LOW_THRESHOLD).intValue()),
                getValue(this.node.getQueryTimeoutHighWatermark(), this.queryConfig.get(IQueryConfig.LQE_QUERY_TIMEOUTS_HIGH_THRESHOLD).intValue()));
    }


    /**
     * The controller is stored for run, which throws IllegalStateException if it is called before
     * this method has been called.
     */
    protected Runnable createNewRunnable (ITaskController taskController) {
        this.taskController = taskController;
        return new Monitor(this);
    }


    /**
     * Delegates to the monitor's synchronized run, so runs and node or config updates serialize on
     * the same lock.
     */
    private static class Monitor implements Runnable {

        private final QueryLoadMonitor lm;

        private Monitor (QueryLoadMonitor lm) {
            this.lm = lm;
        }

        public void run () {
            this.lm.run();
        }
    }

    /**
     * Delays only the first run by 10 seconds. If the sleep is interrupted, firstTime stays true
     * and the next run waits again.
     */
    private void firstTimeWait() {
        if (!this.firstTime) return;

        try {
            // Runs inside the synchronized run, so updateNode and updateQueryConfig block for this
            // delay too.
            Thread.sleep(10000);
            this.firstTime = false;
        } catch (InterruptedException e) {
            logger.error("", e);
        }
    }


    public synchronized void run () {
        if (this.taskController == null) throw new IllegalStateException();

        try {
            // checkpoint may throw TaskAbortedException or InterruptedException; both end the run
            // silently through the catch below.
            this.taskController.checkpoint();

            firstTimeWait();

            final Map<String, QueryLoadMetric> queryData = new HashMap<String, QueryLoadMetric>(this.lastRun.size());

            // Thresholds are copied once so every partition in this run is judged against the same
            // values.
            final int queryLowWatermark = this.queryUsageData.getWarningThreshold();
            final int queryHighWatermark = this.queryUsageData.getCriticalThreshold();

            this.taskController.checkpoint();

            for (String partition : DataPartitionUtil.getPartitionNames(this.lqeConfigReader)) {
                Long last = this.lastRun.get(partition);
                if (last == null) {
                    // A partition that has appeared since startup gets the same one-interval
                    // lookback as initNames.
                    last = System.currentTimeMillis() - getRepeatInterval(TimeUnit.MILLISECONDS);
                }

                this.taskController.checkpoint();

                QueryLoadMetric data = createMetric(this.metricskv, partition, last, queryLowWatermark, queryHighWatermark);
                // The metric's end time is the moment sampled before the store was read, so the
                // next window begins there and no record falls between windows.
                this.lastRun.put(partition, data.getEndTime());
                queryData.put(partition, data);
            }
            if (logger.isTraceEnabled()) logger.trace(queryData.toString());

            this.taskController.checkpoint();

            reportLoadMetrics(queryData);

            // Only the "default" partition drives the exposed usage value; other partitions are
            // reported but not rolled up.
            if (queryData.containsKey("default")) {
                QueryLoadMetric qlm = queryData.get("default");
                updateLoadData(qlm.getQueryTimeoutPercentage());
            }
        } catch (TaskAbortedException|InterruptedException e) {
            // ignore
        } catch (Throwable e) {
            logger.error("", e);
        }
    }


    /**
     * Reads the query metrics recorded for one partition since lastRun and summarizes them.
     * INPROGRESS records are skipped. Every other record counts as attempted and adds its endTime
     * minus startTime duration to the statistics. Failed records whose duration exceeds
     * timeoutUsed times 1000 count as timeouts, and records with resultCacheHit count as cache
     * hits. The result also carries a load level derived from the timeout percentage and the two
     * watermarks. All five numeric arguments must be positive and the partition non-empty.
     */
    public static QueryLoadMetric createMetric (final IHealthMetricsKV metricskv, final String partition, final long lastRun, final int queryLowWatermark, final int queryHighWatermark)
            throws JSONException {

        if (metricskv == null) throw new IllegalArgumentException("Argument metricskv must not be null");
        if (partition == null || partition.isEmpty())
            throw new IllegalArgumentException("Argument partition must not be null or empty");
        if (lastRun <= 0) throw new IllegalArgumentException("Argument lastRun must not be greater than zero");
        if (queryLowWatermark <= 0)
            throw new IllegalArgumentException("Argument queryLowWatermark must not be greater than zero");
        if (queryHighWatermark <= 0)
            throw new IllegalArgumentException("Argument queryHighWatermark must not be greater than zero");

        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("partition", partition);

        // Sampled before reading the store and returned as the metric's end time; run uses it as
        // the next window start.
        final long time = System.currentTimeMillis();
        final LinkedHashMap<String, Object> queryMetrics =
                metricskv.getMetrics(HealthMetricType.query, params, new Timestamp(lastRun));

        long attempted = 0;
        long executed = 0;
        long timeouts = 0;
        long cacheHits = 0;
        long failed = 0;

        final SummaryStatistics exeStats = new SummaryStatistics();
        for (Object data : queryMetrics.values()) {
            final String deserialized = (String) data;
            try {
                final JSONObject metric = new JSONObject(deserialized);
                final String status = metric.getString("status");
                // Running queries are left out entirely and will be counted in a later window once
                // they finish.
                if (status.equals("INPROGRESS")) continue;

                attempted++;

                final long startTime = metric.getLong("startTime");
                final long timeout   = metric.getLong("timeoutUsed");
                final long endTime   = metric.getLong("endTime");
                final long duration  = endTime - startTime;
                exeStats.addValue(duration);

                if (status.equals("failed")) {
                    failed++;
                    // timeoutUsed is scaled by 1000 before comparison; for example, timeoutUsed 30
                    // and a duration of 31000 counts as a timeout.
                    if (duration > (timeout * 1000)) {
                        timeouts++;
                    }
                }
                if (status.equals("success")) {
                    executed++;
                }
                if (metric.getBoolean("resultCacheHit")) {
                    cacheHits++;
                }
            } catch (JSONException e) {
                // A malformed record is skipped and does not stop the loop.
                LoadMonitor.logger.debug("Error reading metric", e);
            }
        }

        float queryTimeouts = 0f;
        // Timeouts as a percentage of successful executions. For example, 2 timeouts and 40
        // executed give 5.0. With no executions or no timeouts the value stays 0.
        if (executed > 0 && timeouts > 0) queryTimeouts = (float)(((double) timeouts / (double) executed) * 100d);
        final LoadLevel queryLevel = LoadAnalyser.getUsageLoad(queryTimeouts, queryLowWatermark, queryHighWatermark);
        logger.trace(MessageFormat.format("Query Timeouts: {0}, LowMark: {1}, HighMark: {2}, Load: {3}", queryTimeouts, queryLowWatermark, queryHighWatermark, queryLevel.name()));


        // With no records, the mean, min and max are NaN, and the long casts turn them into 0.
        return new QueryLoadMetric(
                    queryTimeouts, queryLowWatermark, queryHighWatermark, queryLevel.name(),
                    attempted, executed, timeouts, cacheHits, failed,
                    (long)exeStats.getMean(), (long)exeStats.getMin(), (long)exeStats.getMax(), (long)exeStats.getSum(),
                    time);
    }



    /**
     * Pushes one queryLoad health metric per partition, tagged with the partition name and stamped
     * with that metric's end time; these are the records QueryLoadNotifier later aggregates.
     */
    private void reportLoadMetrics (final Map<String, QueryLoadMetric> queryData)
            throws TaskAbortedException, InterruptedException, JSONException {

        for (Map.Entry<String, QueryLoadMetric> e : queryData.entrySet()) {
            this.taskController.checkpoint();

            final String partition = e.getKey();
            final QueryLoadMetric metric = e.getValue();
            final long time = metric.getEndTime();

            final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("partition", partition);
            final HealthMetric m = new HealthMetric(HealthMetricType.queryLoad, metric.toString(false), Long.valueOf(time), params);
            this.metrics.push(m);
        }
    }


    /**
     * Replaces the value while keeping the current thresholds; called only after a successful
     * default-partition run.
     */
    private void updateLoadData (double queryTimeouts) {
        this.queryUsageData = new LoadCompositeData((float) queryTimeouts,
                this.queryUsageData.getWarningThreshold(),
                this.queryUsageData.getCriticalThreshold());
    }

}
