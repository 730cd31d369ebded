/*
 * Read-only access to the retry interval multiplier, interval threshold and retry count.
 */
package com.ibm.team.integration.lqe.lib.trsparser.retry;

public interface IRetryParams
{
	public int getRetryIntervalMultiplier();

    public long getRetryIntervalThreshold();

	public int getNumberOfRetries();
}
