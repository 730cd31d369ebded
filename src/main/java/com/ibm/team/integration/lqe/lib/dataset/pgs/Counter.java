/*
 * Accumulates a count and time totals with minimum and maximum, each in its own AtomicLong so
 * concurrent updates need no lock. Each getAndReset method reads and zeroes one value on its own,
 * so resetting all four is not one atomic snapshot. The unit of time is whatever callers pass to
 * addTime.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import java.util.concurrent.atomic.AtomicLong;

/** Thread safe counter with elapsed time tracking as well */
public final class Counter {

    /** Name of this counter */
    private final CounterName name;

    /** Count of various instances */
    private AtomicLong counter = new AtomicLong(0);

    /** How long time operations took */
    private AtomicLong totalTime = new AtomicLong(0);
    /**
     * Both start at 0, and the getAndReset methods return them to 0.
     */
    private AtomicLong minTime = new AtomicLong(0);
    private AtomicLong maxTime = new AtomicLong(0);

    public Counter(CounterName name) {
        this.name = name;
    }

    public CounterName getName() {
        return this.name;
    }

    // count tracking

    public void incrementCount() {
        counter.incrementAndGet();
    }

    public void incrementCount(long addBy) {
        counter.addAndGet(addBy);
    }

    public void decrementCount() {
        counter.decrementAndGet();
    }

    public long getCount() {
        return counter.get();
    }

    // elapsed time tracking

    public void addTime(long moreTime) {
        // A recorded time of 0 reads as unset and is replaced: addTime(0) then addTime(5) leaves
        // min at 5.
        totalTime.addAndGet(moreTime);
        // 0 means no time recorded yet
        minTime.updateAndGet(x -> x == 0 ? moreTime : Math.min(x, moreTime));
        // Starts from 0, so negative times never raise the maximum.
        maxTime.updateAndGet(x -> Math.max(x, moreTime));
    }

    public long getTotalTime() {
        return totalTime.get();
    }

    public long getMinTime() {
        return this.minTime.get();
    }

    public long getMaxTime() {
        return this.maxTime.get();
    }

    // reset

    public long getAndResetCount() {
        return counter.getAndSet(0);
    }

    public long getAndResetTotalTime() {
        return totalTime.getAndSet(0);
    }

    public long getAndResetMinTime() {
        // Resetting to 0 restores the unset state, so the next addTime sets the minimum directly.
        return minTime.getAndSet(0);
    }

    public long getAndResetMaxTime() {
        return maxTime.getAndSet(0);
    }
}
