/*
 * Holds one RunningStat per registered type and buffers each thread's timing results until that
 * thread commits them. stopStat measures the elapsed time but records it only as pending.
 * commitUpdates pushes the thread's pending results into the shared stats, and clearPendingUpdates
 * drops them unapplied. Pending lists are per thread through a ThreadLocal, while the stats
 * themselves are shared.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// use this with the RunningStat class to implement semantics so that only stats related to transactions that were committed are applied to the running stat objects
public class RunningStatTransactionManager {
    private class StatResult {
        private final RunningStat _stat;
        private final long _time;

        public StatResult(RunningStat stat, long time) {
             _stat = stat;
            _time = time;
        }
    }

    /**
     * Filled only in the constructor and then only read; asking for a type not passed to the
     * constructor throws IllegalArgumentException.
     */
    private final Map<RunningStatType, RunningStat> _runningStats = new HashMap<RunningStatType, RunningStat>();
    private final ThreadLocal<List<StatResult>> _pendingUpdates;
    private final Object _lock = new Object();

    public RunningStatTransactionManager(RunningStatType... stats) {
        for (RunningStatType statType : stats) {
            _runningStats.put(statType, new RunningStat());
        }

        _pendingUpdates = new ThreadLocal<List<StatResult>>() {
            @Override protected List<StatResult> initialValue() {
                // Each thread lazily gets its own empty list on first access.
                return new ArrayList<RunningStatTransactionManager.StatResult>();
            }
        };
    }

    public IReadableStat getStat(RunningStatType metric) {
        IReadableStat stat = _runningStats.get(metric);
        if (stat == null) {
            throw new IllegalArgumentException("No stat registered for metric " + metric);
        }
        return stat;
    }

    public long startStat(RunningStatType metric) {
        RunningStat stat = _runningStats.get(metric);
        if (stat == null) {
            throw new IllegalArgumentException("No stat registered for metric " + metric);
        }
        return stat.start();
    }

    public long stopStat(RunningStatType metric) {
        RunningStat stat = _runningStats.get(metric);
        if (stat == null) {
            throw new IllegalArgumentException("No stat registered for metric " + metric);
        }

        // stop(false, true) gives elapsed nanoseconds without pushing; dividing truncates, so
        // 3,999,999 ns records 3 ms.
        long elapsedTime = stat.stop(false, true) / 1000000L;
        _pendingUpdates.get().add(new StatResult(stat, elapsedTime));

        return elapsedTime;
    }

    public void commitUpdates() {
        // The shared lock keeps one thread's batch of pushes from interleaving with another commit
        // or with clearStats.
        synchronized (_lock) {
            for (StatResult result : _pendingUpdates.get()) {
                result._stat.push(result._time);
            }
        }

        // Clearing can happen outside the lock because the list belongs to the calling thread
        // only.
        _pendingUpdates.get().clear();
    }

    public void clearPendingUpdates() {
        _pendingUpdates.get().clear();
    }

    public void clearStats() {
        synchronized (_lock) {
            for (RunningStat stat : _runningStats.values()) {
                stat.clear();
            }
        }
    }
}
