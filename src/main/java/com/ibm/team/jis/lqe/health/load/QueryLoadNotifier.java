/*
 * Builds a daily query-load report for each data partition covering the previous local calendar
 * day, and pushes it as a queryEvt health metric. For each partition, createNotification sums the
 * queryLoad snapshots written during that day and measures the share of HIGH, MEDIUM and LOW load
 * levels. It derives a success, warnings or failed status from those shares. It also picks the
 * longest-running finished queries, kept separately for jrs_user and for other non-internal users.
 * The run hour comes from the query config via updateQueryConfig.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.load.QueryLoadSummaryMetric;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.utils.service.DailyScheduleService;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.service.IDailySchedule;
import com.ibm.team.integration.lqe.lib.utils.service.OnceEveryDaySchedule;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.QueryConfig;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.math3.stat.Frequency;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public final class QueryLoadNotifier extends DailyScheduleService implements Runnable {

    /**
     * Orders query records by endTime minus startTime, ascending; a record missing either field
     * gets duration -1 and sorts before all readable ones.
     */
    static final class QueryMetricComparator implements Comparator<JSONObject> {
        public int compare (JSONObject o1, JSONObject o2) {
            long d1 = -1;
            try {
                final long start1 = o1.getLong("startTime");
                final long end1 = o1.getLong("endTime");
                d1 = end1 - start1;
            } catch (JSONException e) {
                logger.debug("Error reading metric", e);
            }
            long d2 = -1;
            try {
                final long start2 = o2.getLong("startTime");
                final long end2 = o2.getLong("endTime");
                d2 = end2 - start2;
            } catch (JSONException e) {
                logger.debug("Error reading metric", e);
            }
            return Long.compare(d1, d2);
        }
    }

    static final AtomicInteger _id = new AtomicInteger(0);
    private static final Log logger = LogFactory.getLog(QueryLoadNotifier.class);


    private final IKVStoreReader<ConfigStoreId> lqeConfigReader;

    private final IAsynchronousDispatcher<HealthMetric> metrics;

    private final IHealthMetricsKV metricskv;

    /**
     * Number of longest queries kept per user group in a report.
     */
    private static final int maxQueries = 10;


    public QueryLoadNotifier (final IDailySchedule config, final IHealthMetricsKV metricskv,
                              final IAsynchronousDispatcher<HealthMetric> metrics,
                              final IKVStoreReader<ConfigStoreId> lqeConfigReader) {
        super(QueryLoadNotifier.class.getSimpleName(), config);
        if (metricskv == null) throw new IllegalArgumentException("metrics store can not be null");
        if (metrics == null) throw new IllegalArgumentException("Metrics dispatcher can not be null");
        if (config == null) throw new IllegalArgumentException("config can not be null");
        if (lqeConfigReader == null) throw new IllegalArgumentException("lqeConfigReader can not be null");

        this.metricskv = metricskv;
        this.metrics = metrics;
        this.lqeConfigReader = lqeConfigReader;
    }

    /**
     * The service runs this instance itself, so each scheduled run calls run below.
     */
    protected Runnable createNewRunnable (final ITaskController tc) {
        return this;
    }

    /**
     * Replaces the schedule with a once-a-day schedule at the configured hour.
     */
    public void updateQueryConfig (QueryConfig updatedConfig) {
        setConfig(new OnceEveryDaySchedule(updatedConfig.get(IQueryConfig.LQE_QUERY_REPORT_HOUR_OF_DAY).intValue()));
    }

    public void run () {

        // create timestamps from midnight to midnight last 24 hours
        final Calendar now = Calendar.getInstance();
        now.set(Calendar.MILLISECOND, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.HOUR_OF_DAY, 0);
        final Timestamp end = new Timestamp(now.getTimeInMillis());

        now.add(Calendar.DAY_OF_YEAR, -1);
        final Timestamp start = new Timestamp(now.getTimeInMillis());

        try {
            // Loads the config of every data partition whose key matches the one built from "%",
            // and reports each one in turn.
            final List<KeyValuePair> kvps = this.lqeConfigReader.find(new DataPartitionConfigKey("%").toString());
            for (KeyValuePair kvp : kvps) {
                try {
                    final String partition = new DataPartitionConfig(kvp.value).getName();
                    final HealthMetric m = createNotification(this.metricskv, partition, start, end);
                    this.metrics.push(m);
                } catch (JSONException e) {
                    logger.error("", e);
                }
            }
        }
        catch (Throwable e) {
            logger.error("", e);
        }
    }


    /**
     * Aggregates one partition's day in two passes. The first pass reads the queryLoad snapshots:
     * it sums their counters and averages their queryExeAvg values. It also counts how often each
     * load level was recorded. The second pass reads the raw query records and keeps the longest
     * finished ones. The returned metric is stamped with the current time, not the window end.
     */
    public static HealthMetric createNotification (final IHealthMetricsKV metricskv, final String partition,
                                                   final Timestamp start, final Timestamp end) throws JSONException {

        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("partition", partition);

        final LinkedHashMap<String, Object> loadMetrics =
                metricskv.getMetrics(HealthMetricType.queryLoad, params, start, end);

        long attempted = 0;
        long executed = 0;
        long cached = 0;
        long failed = 0;
        long timedout = 0;

        final Frequency loadFrequency = new Frequency();
        final SummaryStatistics average = new SummaryStatistics();

        for (Object data : loadMetrics.values()) {
            final String deserialized = (String) data;
            try {
                final JSONObject metric = new JSONObject(deserialized);
                final String queryLoad = metric.optString("queryLoad", null);
                if (queryLoad != null) {
                    // UNKNOWN levels are excluded, so the level shares below are shares of known
                    // readings only.
                    if (!queryLoad.equals(LoadLevel.UNKNOWN.name())) {
                        loadFrequency.addValue(queryLoad);
                    }
                }

                long count = metric.optLong("queryAttempted", 0l);
                // Missing counters default to 0 and only positive values are added, so negative or
                // absent fields do not lower the totals.
                if (count > 0) attempted += count;

                count = metric.optLong("queryExecuted", 0l);
                if (count > 0) executed += count;

                count = metric.optLong("queryCacheHits", 0l);
                if (count > 0) cached += count;

                count = metric.optLong("queryFailed", 0l);
                if (count > 0) failed += count;

                count = metric.optLong("queryTimeouts", 0l);
                if (count > 0) timedout += count;

                count = metric.optLong("queryExeAvg", 0l);
                // Averages the per-interval averages, so every snapshot weighs the same regardless
                // of how many queries it covered.
                if (count > 0) average.addValue(count);
            } catch (JSONException e) {
                logger.debug("Error reading metric", e);
            }
        }


        final LinkedHashMap<String, Object> queryMetrics =
                metricskv.getMetrics(HealthMetricType.query, params, start, end);

        final int max = maxQueries;
        final QueryMetricComparator cmp = new QueryMetricComparator();
        final PriorityQueue<JSONObject> jrsQueue   = new PriorityQueue<JSONObject>(max + 1, cmp);
        final PriorityQueue<JSONObject> otherQueue = new PriorityQueue<JSONObject>(max + 1, cmp);

        final String internal = DatasetConstants.INTERNAL_USER.getName();
        final String jrs = "jrs_user";

        for (Map.Entry<String, Object> es : queryMetrics.entrySet()) {
            final String key = es.getKey();
            final String deserialized = (String) es.getValue();
            try {
                final JSONObject metric = new JSONObject(deserialized);
                final String user = metric.getString("user");
                // Records with no user or from the internal user are left out of the longest-query
                // lists.
                if (user == null || user.isEmpty() || internal.equals(user)) continue;
                final String status = metric.getString("status");
                if (status.equals("INPROGRESS")) continue;

                metric.remove("queryId");
                // The store key replaces any queryId inside the record, encoded with
                // LQEUtil.encode; if encoding fails, the record is skipped.
                metric.put("queryId", LQEUtil.encode(key));

                final PriorityQueue<JSONObject> queue;
                if (jrs.equals(user)) {
                    queue = jrsQueue;
                } else {
                    queue = otherQueue;
                }
                // Both queues keep the shortest record at the head, so polling after an overflow
                // discards the shortest. Each queue therefore ends with the up to 10 longest
                // queries, for example the 10 longest of 25.
                queue.offer(metric);
                if (queue.size() > max) {
                    queue.poll();
                }
            } catch (JSONException e) {
                logger.debug("Error reading metric", e);
            } catch (UnsupportedEncodingException e) {
                logger.debug("Error reading metric query id", e);
            }
        }

        // Frequency.getPct gives a fraction from 0 to 1, not 0 to 100. For example, 3 HIGH and 1
        // LOW readings give high 0.75 and low 0.25. With no readings, each share is NaN and
        // becomes 0.
        final double highPercent = getPercentage(loadFrequency, LoadLevel.HIGH);
        final double medPercent  = getPercentage(loadFrequency, LoadLevel.MEDIUM);
        final double lowPercent  = getPercentage(loadFrequency, LoadLevel.LOW);

        String status = "success";
        // Any HIGH reading marks the day failed; otherwise any MEDIUM reading gives warnings. A
        // day with no known readings reports success.
        if (highPercent > 0) {
            status = "failed";
        } else if (medPercent > 0) {
            status = "warnings";
        }

        final QueryLoadSummaryMetric metric = new QueryLoadSummaryMetric(
                partition, start.getTime(), end.getTime(),
                highPercent, medPercent, lowPercent,
                status,
                attempted, executed, timedout, cached, failed, getDouble(average.getMean()),
                new JSONArray(jrsQueue), new JSONArray(otherQueue));

        if (logger.isDebugEnabled()) {
            final DateFormat df = DateFormat.getDateTimeInstance();
            logger.debug(new StringBuilder("Query load analysis from ").append(df.format(start))
                    .append(" through ").append(df.format(end)).append(" for ").append(partition).toString());
            logger.debug(metric.toString(true));
        }

        return new HealthMetric(HealthMetricType.queryEvt,
                metric.toString(false),
                Long.valueOf(System.currentTimeMillis()),
                params);
    }


    // the statistics return NaN when no values were added
    private static final double getDouble (double d) {
        // Maps NaN to 0 so empty statistics report zero rather than NaN.
        if (Double.isNaN(d)) return 0d;
        return d;
    }

    private static final double getPercentage (final Frequency freq, final LoadLevel level) {
        final double d = freq.getPct(level.name());
        return getDouble(d);
    }

}
