/*
 * Captures one finished query's measurements as flat fields on the inherited json object and reads
 * a few of them back. The constructors are the only writers. The shorter one forwards to the full
 * one with the Gremlin, access-context, selection and executing-node inputs switched off or
 * zeroed, so those sections are skipped. The full constructor first copies the basic query facts.
 * When filter statistics are given, it summarizes them and builds a capped, ordered array of
 * per-ACP failure and warning reports, using SlowAcp to rank slow fetches. Each later section is
 * written only when its input is present, and the getters read fields back by the same key
 * constants.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.ibm.team.integration.lqe.lib.dataset.configurations.ISelectedArtifacts;
import com.ibm.team.integration.lqe.lib.dataset.pgs.Counter;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.CountingSet;
import com.ibm.team.integration.lqe.lib.utils.JSONMetric;
import com.ibm.team.jis.lqe.acp.AcpResponseTimeWarning;
import com.ibm.team.jis.lqe.acp.InvalidAcpContentType;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class QueryMetrics extends JSONMetric {
    /**
     * Key names under which the constructor stores each value; the getters look values up by the
     * same constants, so changing a string changes both the stored field name and what readers
     * find.
     */
    public static final String STATUS = "status";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String NANOS = "nanos";
    public static final String USER = "user";
    public static final String PARTITION = "partition";
    public static final String QUERY_ID = "queryId";
    public static final String SPARQL = "query";
    public static final String ERROR_INFO = "errorInfo";
    public static final String IS_GREMLIN_QUERY = "isGremlinQuery";
    public static final String IS_FTS_QUERY = "isFtsQuery";
    public static final String FTS_PATTERN = "ftsPattern";
    public static final String ACCESS_CONTROL_ENABLED = "accessControlEnabled";
    public static final String CONCURRENT_QUERIES = "concurrentQueries";
    public static final String MAX_CONCURRENT_QUERIES = "maxConcurrentQueries";
    public static final String TIMEOUT_USED = "timeoutUsed";

    // Filter metrics.
    public static final String FILTER_COUNT = "filterCount";
    public static final String FILTER_TIME_TOTAL = "filterTimeTotal";
    public static final String FILTER_TIME_MIN = "filterTimeMin";
    public static final String FILTER_TIME_AVG = "filterTimeAvg";
    public static final String FILTER_TIME_MAX = "filterTimeMax";
    public static final String FILTER_TIME_STD_DEV = "filterTimeStdDev";
    public static final String QUADS_TOTAL = "quadsTotal";
    public static final String QUADS_PUBLIC = "quadsPublic";
    public static final String QUADS_ACCEPTED = "quadsAccepted";
    public static final String QUADS_REJECTED = "quadsRejected";

    // ACP filter metrics.
    public static final String ACP_FILTER_ENABLED = "acpFilterEnabled";
    public static final String ACP_COUNT = "acpCount";
    public static final String ACP_L1_CACHE_HITS = "acpCacheHits";
    public static final String ACP_L1_CACHE_MISSES = "acpCacheMisses";
    public static final String ACP_L2_CACHE_HITS = "acpL2CacheHits";
    public static final String ACP_L2_CACHE_MISSES = "acpL2CacheMisses";
    public static final String ACP_FETCH_COUNT = "fetchCount";
    public static final String ACP_FETCH_TIME_TOTAL = "fetchTimeTotal";
    public static final String ACP_FETCH_ERROR_COUNT = "fetchErrorCount";
    public static final String ACP_FETCH_TIME_MIN = "fetchTimeMin";
    public static final String ACP_FETCH_TIME_AVG = "fetchTimeAvg";
    public static final String ACP_FETCH_TIME_MAX = "fetchTimeMax";
    public static final String ACP_FETCH_TIME_STD_DEV = "fetchTimeStdDev";

    /**
     * Keys for the entries inside the ACP_REPORTS array. ACP_REPORT_STATUS uses the same string as
     * STATUS, but it does not clash because it is only written into those nested report objects.
     */
    public static final String ACP_REPORTS = "acpReports";
    public static final String ACP_REPORT_URL = "acpUrl";
    public static final String ACP_REPORT_STATUS = "status";
    public static final String ACP_REPORT_CODE = "statusCode";
    public static final String ACP_REPORT_CODE_NAME = "statusCodeName";
    public static final String SLOW_ACP_TIME = "fetchTime";

    // Resource Group filter metrics.
    public static final String RG_FILTER_ENABLED = "rgFilterEnabled";
    public static final String RG_FILTER_PRG_COUNT = "rgFilterPRGCount";
    public static final String RG_FILTER_URG_COUNT = "rgFilterURGCount";
    public static final String RG_FILTER_ARG_COUNT = "rgFilterARGCount";
    public static final String RG_FILTER_RRG_COUNT = "rgFilterRRGCount";

    // Result Cache metrics.
    public static final String RESULT_CACHE_HIT = "resultCacheHit";

    // DB metrics.
    public static final String DB_COUNT = "dbCount";
    public static final String DB_TIME_MIN = "dbTimeMin";
    public static final String DB_TIME_AVG = "dbTimeAvg";
    public static final String DB_TIME_MAX = "dbTimeMax";
    public static final String DB_STD_DEV = "dbTimeStdDev";

    // AC metrics.
    public static final String AC_HIT_COUNT = "acHitCount";
    public static final String AC_HIT_TIME_TOTAL = "acHitTimeTotal";
    public static final String AC_MISS_COUNT = "acMissCount";
    public static final String AC_MISS_TIME_TOTAL = "acMissTimeTotal";

    // GC metrics.
    public static final String GC_HIT_COUNT = "gcHitCount";
    public static final String GC_HIT_TIME_TOTAL = "gcHitTimeTotal";
    public static final String GC_MISS_COUNT = "gcMissCount";
    public static final String GC_MISS_TIME_TOTAL = "gcMissTimeTotal";
    public static final String GC_TIME = "gcLookupTime";
    public static final String AC_TIME = "acLookupTime";
    public static final String GC_URL = "gcUrl";
    public static final String GC_MISSING = "gcMissing";
    public static final String GC_MISSING_COUNT = "gcMissingCount";
    public static final String GC_SKIPPED_COUNT = "gcSkippedCount";
    public static final String GC_INVALID_COUNT = "gcInvalidCount";
    public static final String GC_SIZE = "gcSize";
    public static final String AC_SIZE = "acSize";

    // Executing node
    public static final String EXE_NODE = "exeNode";

    // Gremlin metrics
    public static final String RESULTS_TIME = "resultsTime";
    public static final String RESULTS_COUNT = "resultsCount";
    public static final String RESULTS_LIMIT = "resultsLimit";
    public static final String RESULTS_TIMEOUT = "resultsTimeout";
    public static final String TRANSFORM_TIME = "transformTime";

    // Thread ID
    public static final String THREAD_ID = "threadId";

    /**
     * Candidate for a slow-fetch warning. Equality and hash use only the URL, while ordering uses
     * only the fetch time, so two entries with different URLs and equal times compare as 0 yet are
     * not equal.
     */
    protected class SlowAcp implements Comparable<SlowAcp> {
        public final String acpUrl;
        public final Long fetchTimeMS;

        public SlowAcp(String acpUrl, long fetchTimeMS) {
            this.acpUrl = acpUrl;
            this.fetchTimeMS = fetchTimeMS;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(15, 39).append(acpUrl).toHashCode();
        }

        @Override
        public boolean equals(Object that) {
            if (that == null) {
                return false;
            }
            if (that == this) {
                return true;
            } else if (that.getClass() != this.getClass()) {
                return false;
            }
            return new EqualsBuilder().append(acpUrl, ((SlowAcp) that).acpUrl).isEquals();
        }

        @Override
        public int compareTo(SlowAcp that) {
            // Orders by fetch time, ascending; the constructor sorts and then reverses a list of
            // these to put the slowest first.
            return this.fetchTimeMS.compareTo(that.fetchTimeMS);
        }
    }

    /**
     * Convenience form for non-Gremlin queries. It passes false for isGremlinQuery, null for
     * limit, timeout, access contexts, selections and executing node, and 0 for the remaining
     * timing and count arguments. None of those optional sections therefore appear in the JSON.
     */
    public QueryMetrics(long threadId, String status, long startTime, long endTime, long nanos,
            Principal user, String partition, boolean isFtsQuery, String ftsPattern, String queryRef, String sparql,
            String errorInfo, boolean accessControlEnabled, QuadFilterMetrics filterStats, int slowAcpThreshold,
            int maxSlowAcpDetails, int maxFailedAcpDetails, long concurrentQueries, long maxConcurrentQueries,
            long timeoutUsed, boolean cacheHit, List<Long> transactionTimes, String configUrl,
            ISelectedArtifacts missingConfigArtifacts) {
        this(threadId, status, startTime, endTime, nanos, user, partition, isFtsQuery, ftsPattern, queryRef, sparql,
                errorInfo, accessControlEnabled, filterStats, slowAcpThreshold, maxSlowAcpDetails, maxFailedAcpDetails,
                concurrentQueries, maxConcurrentQueries, timeoutUsed, cacheHit, transactionTimes, false, null, null, null, 0L,
                configUrl, null, 0L, null, 0L, 0L, 0L, missingConfigArtifacts);
    }

    /**
     * Writes every field in one pass, and any JSONException from a put is rethrown as
     * IllegalArgumentException. Sections guarded by a null or flag check leave their keys absent
     * rather than writing zero.
     */
    public QueryMetrics(long threadId, String status, long startTime, long endTime, long nanos,
            Principal user, String partition, boolean isFtsQuery, String ftsPattern, String queryRef, String sparql,
            String errorInfo, boolean accessControlEnabled, QuadFilterMetrics filterStats, int slowAcpThreshold,
            int maxSlowAcpDetails, int maxFailedAcpDetails, long concurrentQueries, long maxConcurrentQueries,
            long timeoutUsed, boolean cacheHit, List<Long> transactionTimes, boolean isGremlinQuery, Long limit,
            Long timeout, CountingSet accessContexts, long acTime, String configUrl, CountingSet selections,
            long selectionsTime, String exeNode, long resultsTimeNano, long resultsCount, long transformTime,
            ISelectedArtifacts missingConfigArtifacts) {
        try {
            // The thread id is stored through the inherited put rather than json.put, and
            // getThreadId reads it back through the inherited getLong.
            this.put(THREAD_ID, threadId);
            json.put(STATUS, status);
            // Start, end and nanos are always written, which lets their getters use getLong
            // without handling a missing key.
            json.put(START_TIME, new Long(startTime));
            json.put(END_TIME, new Long(endTime));
            json.put(NANOS, new Long(nanos));
            // Only the principal's name is kept; with no principal, the user field is given null.
            json.put(USER, user == null ? null : user.getName());
            json.put(IS_GREMLIN_QUERY, isGremlinQuery);
            json.put(IS_FTS_QUERY, isFtsQuery);
            // The pattern is recorded only for full-text queries; for other queries the key stays
            // absent even if a pattern was passed.
            if (isFtsQuery) {
                json.put(FTS_PATTERN, ftsPattern);
            }
            json.put(QUERY_ID, queryRef);
            json.put(PARTITION, partition);
            json.put(SPARQL, sparql);
            if (errorInfo != null) {
                json.put(ERROR_INFO, errorInfo);
            }

            json.put(CONCURRENT_QUERIES, concurrentQueries);
            json.put(MAX_CONCURRENT_QUERIES, maxConcurrentQueries);
            json.put(TIMEOUT_USED, timeoutUsed);

            json.put(RESULT_CACHE_HIT, cacheHit);

            json.put(ACCESS_CONTROL_ENABLED, accessControlEnabled);
            // Filter and fetch times are read as doubles and truncated toward zero to long. For
            // example, a mean of 12.9 is stored as 12, and a NaN becomes 0.
            if (filterStats != null) {
                json.put(FILTER_COUNT, filterStats.filterStats.getSampleSize());
                json.put(FILTER_TIME_TOTAL, new Double(filterStats.filterStats.getTotal()).longValue());
                json.put(FILTER_TIME_MIN, new Double(filterStats.filterStats.getMin()).longValue());
                json.put(FILTER_TIME_AVG, new Double(filterStats.filterStats.getMean()).longValue());
                json.put(FILTER_TIME_MAX, new Double(filterStats.filterStats.getMax()).longValue());
                json.put(FILTER_TIME_STD_DEV,
                        new Double(filterStats.filterStats.getStandardDeviation()).longValue());
                json.put(QUADS_TOTAL, filterStats.quadsTotal);
                json.put(QUADS_PUBLIC, filterStats.quadsPublic);
                json.put(QUADS_ACCEPTED, filterStats.quadsAccepted);
                json.put(QUADS_REJECTED, filterStats.quadsRejected);

                json.put(ACP_FILTER_ENABLED, filterStats.acpFilterEnabled);
                json.put(RG_FILTER_ENABLED, filterStats.rgFilterEnabled);

                // ACP details and resource-group details exclude each other in the output. When
                // ACP filtering is on, the four resource-group set sizes are not written, even if
                // that filter is also enabled.
                if (filterStats.acpFilterEnabled) {
                    json.put(ACP_COUNT, filterStats.acpCount);

                    json.put(ACP_L1_CACHE_HITS, filterStats.acpL1CacheHits);
                    json.put(ACP_L1_CACHE_MISSES, filterStats.acpL1CacheMisses);

                    json.put(ACP_L2_CACHE_HITS, filterStats.acpL2CacheHits);
                    json.put(ACP_L2_CACHE_MISSES, filterStats.acpL2CacheMisses);

                    json.put(ACP_FETCH_COUNT, filterStats.acpFetchStats.getSampleSize());
                    json.put(ACP_FETCH_ERROR_COUNT, filterStats.acpFetchErrors);
                    json.put(ACP_FETCH_TIME_MIN, new Double(filterStats.acpFetchStats.getMin()).longValue());
                    json.put(ACP_FETCH_TIME_AVG, new Double(filterStats.acpFetchStats.getMean()).longValue());
                    json.put(ACP_FETCH_TIME_MAX, new Double(filterStats.acpFetchStats.getMax()).longValue());
                    json.put(ACP_FETCH_TIME_STD_DEV,
                            new Double(filterStats.acpFetchStats.getStandardDeviation()).longValue());
                } else if (filterStats.rgFilterEnabled) {
                    json.put(RG_FILTER_PRG_COUNT, filterStats.permittedRGIds.size());
                    json.put(RG_FILTER_URG_COUNT, filterStats.utilizedRGIds.size());
                    json.put(RG_FILTER_ARG_COUNT, filterStats.attemptedRGIds.size());
                    json.put(RG_FILTER_RRG_COUNT, filterStats.rejectedRGIds.size());
                }

                // The report building below runs whenever filter stats exist, even with ACP
                // filtering off, so ACP_REPORTS is always written in that case, possibly as an
                // empty array.
                List<SlowAcp> slowAcpList = new ArrayList<SlowAcp>();
                int failedAcpDetails = 0;

                JSONArray acpReports = new JSONArray();
                // A single pass over the fetch metrics both collects slow candidates and emits
                // failure reports. That is why the cap below uses continue rather than break:
                // stopping early would leave later slow fetches uncollected.
                for (AcpFetchMetrics acpFetchMetric : filterStats.acpFetchMetrics.values()) {
                    // The threshold is inclusive; with a threshold of 500, a fetch of exactly 500
                    // ms counts as slow.
                    if (acpFetchMetric.httpFetchTimeMS >= slowAcpThreshold) {
                        slowAcpList.add(new SlowAcp(acpFetchMetric.acpUrl, acpFetchMetric.httpFetchTimeMS));
                    }

                    // Both 0 and 200 count as success, and any other code is reported as a
                    // failure.
                    if ((acpFetchMetric.errorCode != 0) && (acpFetchMetric.errorCode != 200)) {
                        // The counter is incremented before the test, so only the first
                        // maxFailedAcpDetails failures in iteration order are reported. For
                        // example, with a cap of 2 and 5 failures, reports 1 and 2 are added and 3
                        // to 5 are skipped. A cap of 0 or less reports none.
                        if (++failedAcpDetails > maxFailedAcpDetails) {
                            continue;
                        }

                        JSONObject failedACP = new JSONObject();
                        failedACP.put(ACP_REPORT_URL, acpFetchMetric.acpUrl);
                        failedACP.put(ACP_REPORT_STATUS, "failed");
                        failedACP.put(ACP_REPORT_CODE, acpFetchMetric.errorCode);
                        failedACP.put(ACP_REPORT_CODE_NAME, acpFetchMetric.errorName);
                        acpReports.add(failedACP);
                    }
                }

                int acpWarnings = 0;
                // Invalid content-type warnings have their own counter but share the failure cap,
                // so up to maxFailedAcpDetails entries of each kind can appear.
                for (String warningACP : filterStats.invalidContentTypeACPs) {
                    if (++acpWarnings > maxFailedAcpDetails) {
                        continue;
                    }

                    JSONObject acpWarning = new JSONObject();
                    acpWarning.put(ACP_REPORT_URL, warningACP);
                    acpWarning.put(ACP_REPORT_STATUS, "warnings");
                    acpWarning.put(ACP_REPORT_CODE, 5017);
                    acpWarning.put(ACP_REPORT_CODE_NAME, InvalidAcpContentType.class.getSimpleName());
                    acpReports.add(acpWarning);
                }

                // Sorting ascending by fetch time and then reversing puts the slowest first. For
                // example, fetches of 900 and 1200 ms become [1200, 900], and with
                // maxSlowAcpDetails of 1 only the 1200 ms entry is reported.
                Collections.sort(slowAcpList);
                Collections.reverse(slowAcpList);

                int slowAcpDetails = 0;
                for (SlowAcp slowAcp : slowAcpList) {
                    // Break suffices here because the list is already ordered, so every remaining
                    // entry is no slower than those already kept.
                    if (++slowAcpDetails > maxSlowAcpDetails) {
                        break;
                    }

                    JSONObject acpWarning = new JSONObject();
                    acpWarning.put(ACP_REPORT_URL, slowAcp.acpUrl);
                    acpWarning.put(ACP_REPORT_STATUS, "warnings");
                    acpWarning.put(ACP_REPORT_CODE, 5018);
                    acpWarning.put(ACP_REPORT_CODE_NAME, AcpResponseTimeWarning.class.getSimpleName());
                    acpWarning.put(SLOW_ACP_TIME, slowAcp.fetchTimeMS);
                    acpReports.add(acpWarning);
                }

                // The array holds failures first, then content-type warnings, then slow fetches.
                json.put(ACP_REPORTS, acpReports);
            }

            // DB times are stored as doubles, unlike the filter times above, which are truncated
            // to long. DB_COUNT is the list size, duplicates included.
            if (transactionTimes != null) {
                json.put(DB_COUNT, transactionTimes.size());
                SummaryStatistics stats = new SummaryStatistics();
                for (Long value : transactionTimes) {
                    stats.addValue(value.doubleValue());
                }
                json.put(DB_TIME_MIN, stats.getMin());
                json.put(DB_TIME_AVG, stats.getMean());
                json.put(DB_TIME_MAX, stats.getMax());
                json.put(DB_STD_DEV, stats.getStandardDeviation());
            }

            // Access-context figures appear only when a counting set is passed, and acTime is
            // written only in this case, so the 0 from the short constructor is never stored.
            if (accessContexts != null) {
                json.put(AC_TIME, acTime);
                json.put(AC_SIZE, accessContexts.size());

                Counter hits = accessContexts.getHits();
                json.put(AC_HIT_COUNT, hits.getCount());
                json.put(AC_HIT_TIME_TOTAL, hits.getTotalTime());

                Counter miss = accessContexts.getMisses();
                json.put(AC_MISS_COUNT, miss.getCount());
                json.put(AC_MISS_TIME_TOTAL, miss.getTotalTime());
            }

            // GC_URL is written whenever a configuration URL is known, whether or not selections
            // were tracked; getGcScope reads it back.
            if (configUrl != null) {
                json.put(GC_URL, configUrl);
            }

            // Missing-artifact details are stored both as the object's own JSON form and as three
            // separate counts, so readers can use the totals without parsing the nested value.
            if (missingConfigArtifacts != null) {
                json.put(GC_MISSING, missingConfigArtifacts.toJson());
                json.put(GC_MISSING_COUNT, missingConfigArtifacts.getMissingCount());
                json.put(GC_SKIPPED_COUNT, missingConfigArtifacts.getSkippedCount());
                json.put(GC_INVALID_COUNT, missingConfigArtifacts.getInvalidCount());
            }

            // This block writes GC_URL again from the same configUrl, alongside the selection
            // lookup time, the set size and the hit and miss counters.
            if (selections != null) {
                json.put(GC_URL, configUrl);
                json.put(GC_TIME, selectionsTime);
                json.put(GC_SIZE, selections.size());

                Counter hits = selections.getHits();
                json.put(GC_HIT_COUNT, hits.getCount());
                json.put(GC_HIT_TIME_TOTAL, hits.getTotalTime());

                Counter miss = selections.getMisses();
                json.put(GC_MISS_COUNT, miss.getCount());
                json.put(GC_MISS_TIME_TOTAL, miss.getTotalTime());
            }

            if (exeNode != null) {
                json.put(EXE_NODE, exeNode);
            }

            // Gremlin timing and count fields are written only for Gremlin queries, so the zeros
            // passed by the short constructor never appear. Limit and timeout are also left out
            // when they are null.
            if (isGremlinQuery) {
                json.put(TRANSFORM_TIME, new Long(transformTime));
                json.put(RESULTS_TIME, new Long(resultsTimeNano));
                json.put(RESULTS_COUNT, new Long(resultsCount));
                if (limit != null) {
                    json.put(RESULTS_LIMIT, limit);
                }
                if (timeout != null) {
                    json.put(RESULTS_TIMEOUT, timeout);
                }
            }

        } catch (JSONException e) {
            // A failure in any put aborts construction, so no partially filled metric is returned.
            throw new IllegalArgumentException(e);
        }
    }

    public String getStatus() {
        // The text getters use optString, so reading a key that the constructor skipped does not
        // throw.
        return json.optString(STATUS);
    }

    public long getStartTime() {
        try {
            // getLong throws JSONException for a missing or non-numeric value, and that is
            // rethrown unchecked as IllegalStateException, since the constructor always writes
            // this key.
            return json.getLong(START_TIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getEndTime() {
        try {
            return json.getLong(END_TIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getNanos() {
        try {
            return json.getLong(NANOS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUser() {
        return json.optString(USER);
    }

    public String getQueryId() {
        return json.optString(QUERY_ID);
    }

    public String getPartition() {
        return json.optString(PARTITION);
    }

    public String getQuery() {
        return json.optString(SPARQL);
    }

    public String getErrorInfo() {
        return json.optString(ERROR_INFO);
    }

    public String getGcScope() {
        // Passes null as the default, so a query recorded without a configuration URL yields null.
        return json.optString(GC_URL, null);
    }

    public boolean isResultCacheHit() {
        // Defaults to false if the flag is absent.
        return json.optBoolean(RESULT_CACHE_HIT, false);
    }

    public boolean isFts() {
        return json.optBoolean(IS_FTS_QUERY, false);
    }

    /**
     * Returns the thread id recorded for this query.
     */
    public long getThreadId() {
        // Reads through the inherited getLong, matching how the constructor stored the id with the
        // inherited put.
        try{
            return getLong(THREAD_ID);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
