/*
 * Keeps the count, total, min, max and running mean and variance of pushed samples, all under the
 * instance lock. It also gives nested start/stop timing whose elapsed milliseconds can be pushed
 * as samples. The timing memo is a static ThreadLocal stack shared by every instance, so on each
 * thread each stop pairs with the most recent unmatched start, whichever instance made it.
 */
package com.ibm.team.integration.lqe.lib.utils;

// Incrementally computed mean and variance of the pushed samples
public class RunningStat implements IReadableStat {
    private long _n = 0;
    private double _oldM, _newM, _oldS, _newS, _min, _max, _total;

    /**
     * Only count and total are reset; the next push takes the _n == 1 branch, which reinitialises
     * mean, spread, min and max, and the getters return 0 while _n is 0.
     */
    public synchronized void clear() {
        _n = 0;
        _total = 0.0;
    }

    public synchronized void push(double x) {
        _n++;
        _total += x;

        if (_n == 1) {
            _newM = _oldM = x;
            _oldS = 0.0;

            _min = x;
            _max = x;
        } else {
            // For samples 2, 4, 6: after 2, M=2 and S=0; after 4, M=3 and S=0+2*1=2; after 6, M=4
            // and S=2+3*2=8, so the variance is 8/2=4.
            _newM = _oldM + (x - _oldM)/_n;
            _newS = _oldS + (x - _oldM)*(x - _newM);

            // set up for next iteration
            _oldM = _newM;
            _oldS = _newS;

            _min = Math.min(_min, x);
            _max = Math.max(_max, x);
        }
    }

    @Override
    public synchronized long getSampleSize() {
        return _n;
    }

    @Override
    public synchronized double getTotal() {
        return _total;
    }

    @Override
    public synchronized double getMin() {
        return _n > 0 ? _min : 0.0;
    }

    @Override
    public synchronized double getMax() {
        return _n > 0 ? _max : 0.0;
    }

    @Override
    public synchronized double getMean() {
        return (_n > 0) ? _newM : 0.0;
    }

    @Override
    public synchronized double getVariance() {
        // Sample variance with an n-1 denominator; with fewer than two samples it is 0.
        return ( (_n > 1) ? _newS/(_n - 1) : 0.0 );
    }

    @Override
    public synchronized double getStandardDeviation() {
        return Math.sqrt( getVariance() );
    }

    protected class StartTimeMemo {
        public final StartTimeMemo _parent;
        public final long _startTimeNS;

        protected StartTimeMemo(StartTimeMemo parent) {
            _parent = parent;
            _startTimeNS = System.nanoTime();
        }
    }

    // to ensure thread safety, a stat can only be started and stopped on the same thread.
    protected static final ThreadLocal<StartTimeMemo> _startTimeMemo = new ThreadLocal<StartTimeMemo>() {
        @Override protected StartTimeMemo initialValue() {
            return null;
        }
    };

    public long start() {
        StartTimeMemo parent = _startTimeMemo.get();
        StartTimeMemo current = new StartTimeMemo(parent);
        _startTimeMemo.set(current);
        return current._startTimeNS;
    }

    /**
     * Pops this thread's latest start and returns either the elapsed nanoseconds or the stop
     * timestamp; a stop with no matching start throws IllegalStateException.
     */
    public long stop(boolean update, boolean returnElapsed) {
        long stopTimeNS = System.nanoTime();
        StartTimeMemo current = _startTimeMemo.get();
        if (current == null) {
            throw new IllegalStateException("current running stat is null");
        }
        _startTimeMemo.set(current._parent);

        long elapsed = stopTimeNS - current._startTimeNS;

        if (update) {
            // Integer division truncates to whole milliseconds: 2,500,000 ns pushes 2.
            push(elapsed/1000000L);
        }

        return returnElapsed ? elapsed : stopTimeNS;
    }

    public long stop() {
        return stop(true, false);
    }
}
