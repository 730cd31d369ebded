/*
 * Tracks one suspension episode as JSON fields on the inherited json object, from creation through
 * start to one of three outcomes. The constructor sets status to warnings with both outcome flags
 * false. setStarted must then be called before setSuspended, setTimeoutElapsed or setError, each
 * of which stamps finish and elapsed times through setFinished. Suspension keeps the warnings
 * status, while a timeout or an error changes it to failed. Memory notification, memory pool and
 * transaction-state snapshots can be attached independently of this sequence.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.integration.lqe.lib.utils.JSONMetric;

import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class SuspensionMetric extends JSONMetric {
    /**
     * DecimalFormat is not thread-safe, so this shared static instance is used only inside a block
     * synchronized on itself.
     */
    private static final DecimalFormat elapsed_format = new DecimalFormat("0.000");

    public static final String STATUS = "status";
    public static final String TIME_STARTED = "timeStarted";
    public static final String TIME_STARTED_MS = "timeStartedMS";
    public static final String TIME_FINISHED = "timeFinished";
    public static final String TIME_FINISHED_MS = "timeFinishedMS";
    public static final String TIME_ELAPSED = "timeElapsed";
    public static final String REASON = "reason";
    public static final String MEM_NOTIFICATION_INFO = "memNotificationInfo";
    public static final String MEM_POOL = "memPool";
    public static final String TDB_TXN_STATE = "tdbTxnState";
    public static final String SUSPENDED = "suspended"; // True once suspended.
    public static final String TIMEOUT_ELAPSED = "timeoutElapsed"; // True if stopped due to time limit.
    public static final String ERROR = "error"; // error message text

    /**
     * Monotonic start taken from System.nanoTime, kept outside the JSON and used only for the
     * elapsed time; a value of 0 means setStarted has not run.
     */
    long nsStarted = 0;

    public SuspensionMetric(String reason) {
        try {
            json.put(STATUS, "warnings");
            json.put(SUSPENDED, false);
            json.put(TIMEOUT_ELAPSED, false);
            json.put(REASON, reason);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Throws IllegalStateException until one of the finishing methods has written the finish time.
     */
    public long getTimeFinished() {
        try {
            return json.getLong(TIME_FINISHED_MS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getReason() {
        return json.optString(REASON);
    }

    public void setMemoryNotificationInfo(MemoryNotificationInfo info) {
        try {
            json.put(MEM_NOTIFICATION_INFO, JSONUtil.toObject(info));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setMemoryPool(MemoryPoolMXBean pool) {
        try {
            JSONObject obj = JSONUtil.toObject(pool, false);
            json.put(MEM_POOL, obj);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Samples both clocks: the wall clock for the reported timestamps, and nanoTime for an elapsed
     * time that wall-clock adjustments do not affect.
     */
    public void setStarted() {
        long msStarted;
        try {
            nsStarted = System.nanoTime();
            msStarted = System.currentTimeMillis();
            json.put(TIME_STARTED_MS, msStarted);
            json.put(TIME_STARTED, DateUtil.formatTimeISO8601(new Date(msStarted)));

        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps the warnings status set at construction; only the suspended flag and the finish fields
     * change.
     */
    public void setSuspended() {
        try {
            setFinished();

            json.put(SUSPENDED, true);

        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setFinished() {
        long nsFinished;
        long msFinished;
        nsFinished = System.nanoTime();
        msFinished = System.currentTimeMillis();

        // Enforces the required call order: finishing before setStarted would produce a
        // meaningless elapsed value, so it fails instead.
        if (0 == nsStarted) {
            throw new IllegalStateException("nsStarted == 0");
        }
        try {
            synchronized (elapsed_format) {
                // Nanoseconds are truncated to whole milliseconds before dividing by 1000, so
                // seconds show three decimals. For example, 1,234,567,890 ns gives 1234 ms and
                // "1.234s".
                json.put(TIME_ELAPSED, elapsed_format.format((double) TimeUnit.NANOSECONDS.toMillis(nsFinished - nsStarted) / 1000) + "s");
            }
            json.put(TIME_FINISHED_MS, msFinished);
            json.put(TIME_FINISHED, DateUtil.formatTimeISO8601(new Date(msFinished)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * setFinished runs first, so if setStarted was never called it throws before the status
     * changes. A second finishing call overwrites the earlier finish and elapsed values.
     */
    public void setTimeoutElapsed() {
        setFinished();
        try {
            json.put(STATUS, "failed");
            json.put(TIMEOUT_ELAPSED, true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }


    public void setError(String error) {
        setFinished();
        try {
            json.put(STATUS, "failed");
            json.put(ERROR, error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setTxnState(TdbTxnState txnState) {
        try {
            JSONObject obj = txnState.toJSON();
            json.put(TDB_TXN_STATE, obj);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }

    }


}
