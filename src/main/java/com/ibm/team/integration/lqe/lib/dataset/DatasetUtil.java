package com.ibm.team.integration.lqe.lib.dataset;

import com.ibm.team.integration.lqe.lib.dataset.tdb.JSONUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONArray;

/**
 * Static helpers around the JVM's memory MXBeans.
 */
public class DatasetUtil
{
    private static Log _log = LogFactory.getLog(DatasetUtil.class);


    /**
     * Sets the heap usage collection threshold for the specified <code>pool</code> memory to the
     * specified <code>percentageOfMax</code> of the pool's total memory.
     *
     * @param pool the heap memory pool to set usage threshold on.
     * @param percentageOfMax the percentage of pool's max available memory.
     *
     * @throws IllegalArgumentException if <code>pool</code> is <code>null</code>.
     * @throws UnsupportedOperationException if this memory pool does not support usage thresholds.
     */
    public static void
    		setHeapUsageThreshold(final MemoryPoolMXBean pool,
    							  final float             percentageOfMax)
    {
        if (pool == null) {
            throw new IllegalArgumentException("pool == null");
        }

        // getMax() is -1 when the pool has no defined maximum. The threshold is then negative, and
        // setting it throws IllegalArgumentException.
        final long maxMemory = pool.getUsage().getMax();
        // percentageOfMax is a fraction, not a percent. A max of 1,000,000,000 bytes at 0.85 gives
        // 850,000,000. The product is computed in float, so large values are rounded.
        final long warningThreshold = (long)(maxMemory * percentageOfMax);

        // This is the collection usage threshold, checked against usage after a garbage
        // collection, not against current usage.
        pool.setCollectionUsageThreshold(warningThreshold);
    }

    /**
     * Enumerates all MXBean memory pools and returns richly detailed
     * information about each pool as a list of JSON objects in the
     * specified <code>pools</code>.
     *
     * @param pools receives the list of enumerated pools.
     */
    public static void enumPools(final JSONArray pools)
    {
        if (pools == null) {
            throw new IllegalArgumentException("pools == null");
        }

        // Appends one entry per pool in MXBean order. Existing contents of pools are kept.
        for (final MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            pools.add(JSONUtil.toObject(pool, true));
        }
    }

    /**
     * Returns the MXBean "tenured" heap memory pool. This is the largest pool that
     * supports usage thresholds. Returns <code>null</code> if the tenured heap pool
     * is not found.
     *
     * @return the MXBean "tenured" heap memory pool.
     */
    public static MemoryPoolMXBean getTenuredPool()
    {
        MemoryPoolMXBean tenuredPool = null;

        for (final MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // Only heap pools that support collection thresholds qualify. The largest maximum
            // wins, ties keep the first found, and the result is null if none qualify.
            if (pool.isCollectionUsageThresholdSupported() && MemoryType.HEAP.equals(pool.getType())) {
                if (tenuredPool == null || pool.getUsage().getMax() > tenuredPool.getUsage().getMax()) {
                    tenuredPool = pool;
                }
            }
        }

        return tenuredPool;
    }

    /**
     * Registers the specified memory <code>listener</code> with the MXBean MemoryMXBean.
     *
     * @param listener
     *
     * @throws IllegalArgumentException if <code>listener</code> is <code>null</code>.
     */
    public static void registerMemoryNotificationListener(final NotificationListener listener)
    {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        final MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        // The platform MemoryMXBean also implements NotificationEmitter, which is what makes this
        // cast work.
        final NotificationEmitter emitter = (NotificationEmitter)mbean;

        // No filter and no handback, so the listener receives every memory notification.
        emitter.addNotificationListener(listener, null, null);
    }

    /**
     * Unregisters the specified memory <code>listener</code> from the MXBean MemoryMXBean.
     *
     * @param listener
     *
     * @throws IllegalArgumentException if <code>listener</code> is <code>null</code>.
     */
    public static void unregisterMemoryNotificationListener(final NotificationListener listener)
    {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        try {
            final MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
            final NotificationEmitter emitter = (NotificationEmitter)mbean;
            // Removing a listener that is not registered throws. The exception is only logged at
            // debug level, so callers see repeat unregistering as harmless.
            emitter.removeNotificationListener(listener);
        }
        catch(final Throwable throwable) {
            _log.debug("Error removing MemoryMXBean listenter", throwable);
        }
    }
}
