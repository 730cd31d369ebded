/*
 * Converts TDB transaction state and java.lang.management memory types into json4j JSONObjects,
 * with one static toObject overload per type and each overload's key strings declared just above
 * it. Nested usage values go through the MemoryUsage overload, so pool and notification output
 * holds usage as sub-objects. Every overload returns null for a null input and rethrows a
 * JSONException as IllegalArgumentException.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Encoding of TDB transaction state and JVM memory types into the JSON format.
 */
public class JSONUtil {

    /**
     * Keys for the TdbTxnState encoding, which GraphUpdateMetrics stores under its txnState entry.
     */
    public static String TdbTxnState_activeReaders = "activeReaders";

    public static String TdbTxnState_activeWriters = "activeWriters";

    public static String TdbTxnState_finishedReaders = "finishedReaders";

    public static String TdbTxnState_committedWriters = "committedWriters";

    public static String TdbTxnState_abortedWriters = "abortedWriters";

    public static String TdbTxnState_pendingWritebacks = "pendingWritebacks";

    public static String TdbTxnState_suspensionPending = "suspensionPending";

    public static String TdbTxnState_suspensionCompletions = "suspensionCompletions";

    public static String TdbTxnState_suspensionTimeouts = "suspensionTimeouts";

    public static String TdbTxnState_suspensionErrors = "suspensionErrors";

    public static String TdbTxnState_heapSuspensions = "heapSuspensions";

    public static String TdbTxnState_stackSuspensions = "stackSuspensions";

    /**
     * Copies the twelve TdbTxnState fields one-to-one into keys of the same names.
     */
    public static JSONObject toObject(TdbTxnState value) {
        if (value == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            result.put(TdbTxnState_activeReaders, value.activeReaders);
            result.put(TdbTxnState_activeWriters, value.activeWriters);
            result.put(TdbTxnState_finishedReaders, value.finishedReaders);
            result.put(TdbTxnState_committedWriters, value.committedWriters);
            result.put(TdbTxnState_abortedWriters, value.abortedWriters);
            result.put(TdbTxnState_pendingWritebacks, value.pendingWritebacks);
            result.put(TdbTxnState_suspensionPending, value.suspensionPending);
            result.put(TdbTxnState_suspensionCompletions, value.suspensionCompletions);
            result.put(TdbTxnState_suspensionTimeouts, value.suspensionTimeouts);
            result.put(TdbTxnState_suspensionErrors, value.suspensionErrors);
            result.put(TdbTxnState_heapSuspensions, value.heapSuspensions);
            result.put(TdbTxnState_stackSuspensions, value.stackSuspensions);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    /**
     * Keys for MemoryUsage; "initial" holds getInit and "maximum" holds getMax.
     */
    public static String MemoryUsage_committed = "committed";

    public static String MemoryUsage_initial = "initial";

    public static String MemoryUsage_maximum = "maximum";

    public static String MemoryUsage_used = "used";

    /**
     * getMax gives -1 when the maximum is undefined, and that -1 is written through unchanged.
     */
    public static JSONObject toObject(MemoryUsage value) {
        if (value == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            result.put(MemoryUsage_committed, value.getCommitted());
            result.put(MemoryUsage_initial, value.getInit());
            result.put(MemoryUsage_maximum, value.getMax());
            result.put(MemoryUsage_used, value.getUsed());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    /**
     * Keys for MemoryPoolMXBean; which of them appear depends on the verbose flag in toObject.
     */
    public static String MemoryPoolMXBean_collectionUsage = "collectionUsage";

    public static String MemoryPoolMXBean_collectionUsageThreshold = "collectionUsageThreshold";

    public static String MemoryPoolMXBean_collectionUsageThresholdCount = "collectionUsageThresholdCount";

    public static String MemoryPoolMXBean_isCollectionUsageThresholdExceeded = "isCollectionUsageThresholdExceeded";

    public static String MemoryPoolMXBean_isCollectionUsageThresholdSupported = "isCollectionUsageThresholdSupported";

    public static String MemoryPoolMXBean_memoryManagerNames = "memoryManagerNames";

    public static String MemoryPoolMXBean_name = "name";

    public static String MemoryPoolMXBean_peakUsage = "peakUsage";

    public static String MemoryPoolMXBean_type = "type";

    public static String MemoryPoolMXBean_usage = "usage";

    public static String MemoryPoolMXBean_usageThreshold = "usageThreshold";

    public static String MemoryPoolMXBean_usageThresholdCount = "usageThresholdCount";

    public static String MemoryPoolMXBean_isUsageThresholdExceeded = "isUsageThresholdExceeded";

    public static String MemoryPoolMXBean_isUsageThresholdSupported = "isUsageThresholdSupported";

    public static String MemoryPoolMXBean_isValid = "isValid";

    /**
     * Without verbose the output has collectionUsage, the two collection threshold figures, name
     * and peakUsage; verbose adds the support flags, exceeded flags, manager names, type, current
     * usage, the usage threshold figures and isValid. A threshold getter is called only when its
     * support flag is true, since MemoryPoolMXBean throws UnsupportedOperationException otherwise;
     * unsupported values are written as null.
     */
    public static JSONObject toObject(MemoryPoolMXBean value, boolean verbose) {
        if (value == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            // getCollectionUsage returns null for pools without collection usage, and toObject
            // passes that null on.
            result.put(MemoryPoolMXBean_collectionUsage, JSONUtil.toObject(value.getCollectionUsage()));
            // For a pool that supports collection thresholds with the threshold set to 1048576,
            // the key holds 1048576; for one that does not, it holds null.
            result.put(MemoryPoolMXBean_collectionUsageThreshold, value.isCollectionUsageThresholdSupported() ? Long.valueOf(value.getCollectionUsageThreshold()) : null);
            result.put(MemoryPoolMXBean_collectionUsageThresholdCount, value.isCollectionUsageThresholdSupported() ? Long.valueOf(value.getCollectionUsageThresholdCount()) : null);
            result.put(MemoryPoolMXBean_name, value.getName());
            result.put(MemoryPoolMXBean_peakUsage, JSONUtil.toObject(value.getPeakUsage()));
            if (verbose) {
                result.put(MemoryPoolMXBean_isCollectionUsageThresholdSupported, value.isCollectionUsageThresholdSupported());
                result.put(MemoryPoolMXBean_isCollectionUsageThresholdExceeded, value.isCollectionUsageThresholdSupported() ? Boolean.valueOf(value.isCollectionUsageThresholdExceeded()) : null);
                result.put(MemoryPoolMXBean_memoryManagerNames, value.getMemoryManagerNames());
                // The type is written as the MemoryType name, HEAP or NON_HEAP, and as null if the
                // pool reports no type.
                result.put(MemoryPoolMXBean_type, value.getType() == null ? null : value.getType().toString());
                result.put(MemoryPoolMXBean_usage, JSONUtil.toObject(value.getUsage()));
                result.put(MemoryPoolMXBean_isUsageThresholdSupported, value.isUsageThresholdSupported());
                result.put(MemoryPoolMXBean_usageThreshold, value.isUsageThresholdSupported() ? Long.valueOf(value.getUsageThreshold()) : null);
                result.put(MemoryPoolMXBean_usageThresholdCount, value.isUsageThresholdSupported() ? Long.valueOf(value.getUsageThresholdCount()) : null);
                result.put(MemoryPoolMXBean_isUsageThresholdExceeded, value.isUsageThresholdSupported() ? Boolean.valueOf(value.isUsageThresholdExceeded()) : null);
                result.put(MemoryPoolMXBean_isValid, value.isValid());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    public static String MemoryNotificationInfo_poolName = "poolName";

    public static String MemoryNotificationInfo_count = "count";

    public static String MemoryNotificationInfo_usage = "usage";

    /**
     * Encodes a memory threshold notification: the pool name, how many times the threshold has
     * been crossed, and the usage when the notification was built, as a nested MemoryUsage object.
     */
    public static JSONObject toObject(MemoryNotificationInfo value) {
        if (value == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            result.put(MemoryNotificationInfo_poolName, value.getPoolName());
            result.put(MemoryNotificationInfo_count, value.getCount());
            result.put(MemoryNotificationInfo_usage, JSONUtil.toObject(value.getUsage()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }
}
