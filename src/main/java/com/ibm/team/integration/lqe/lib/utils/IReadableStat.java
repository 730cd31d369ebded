/*
 * Gives read-only access to summary statistics over a set of numeric samples.
 */
package com.ibm.team.integration.lqe.lib.utils;

public interface IReadableStat {
	public long getSampleSize();
	public double getTotal();
	public double getMin();
	public double getMax();
	public double getMean();
	public double getVariance();
	public double getStandardDeviation();
}
