/*
 * Pushes 2, 4 and 6: the mean is 4, the sample variance is ((-2)² + 0 + 2²) / (3 - 1) = 4, the min
 * is 2 and the max is 6. After clear, a single push of 10 gives mean 10, variance 0 and total 10.
 */
package com.ibm.team.integration.lqe.lib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RunningStatTest {

    @Test
    public void meanVarianceAndClear() {
        RunningStat stat = new RunningStat();
        stat.push(2);
        stat.push(4);
        stat.push(6);
        assertEquals(3, stat.getSampleSize());
        assertEquals(4.0, stat.getMean(), 1e-9);
        assertEquals(4.0, stat.getVariance(), 1e-9);
        assertEquals(2.0, stat.getMin(), 0);
        assertEquals(6.0, stat.getMax(), 0);

        stat.clear();
        stat.push(10);
        assertEquals(10.0, stat.getMean(), 1e-9);
        assertEquals(0.0, stat.getVariance(), 0);
        assertEquals(10.0, stat.getTotal(), 0);
    }
}
