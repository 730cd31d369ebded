/*
 * Parses the three retry settings from a string map into numbers once, during construction, and
 * returns them through plain getters.
 */
package com.ibm.team.integration.lqe.lib.trsparser.retry;

import java.util.Map;

public class RetryParams implements IRetryParams
{
	int _retryIntervalMultiplier;

    long _retryIntervalThreshold;

    int _numberOfRetries;
    
    /**
     * The keys intervalMultiplier, intervalThreshold and numberOfRetries are required and are
     * checked in that order, so the first missing key is the one reported. A value that is null or
     * not a decimal integer passes the key check but then throws NumberFormatException.
     */
    public RetryParams (final Map<String, String> params)
    {
        if (params == null)
        {
            throw new IllegalArgumentException("argument params must not be null");

        }

        // set retryIntervalMultiplier
        if (!params.containsKey("intervalMultiplier"))
        {
            throw new IllegalArgumentException("argument params does not contain the key intervalMultiplier");
        }

        // For example, "3" becomes 3, while "3.5" throws NumberFormatException.
        _retryIntervalMultiplier = Integer.valueOf(params.get("intervalMultiplier")).intValue();

        // set retryIntervalThreshold
        if (!params.containsKey("intervalThreshold"))
        {
            throw new IllegalArgumentException("argument params does not contain the key intervalThreshold");
        }

        // This value is parsed as a long, so it accepts values above Integer.MAX_VALUE that the
        // other two keys would reject.
        _retryIntervalThreshold = Long.valueOf(params.get("intervalThreshold")).longValue();

        // set number of retries
        if (!params.containsKey("numberOfRetries"))
        {
            throw new IllegalArgumentException("argument params does not contain the key numberOfRetries");
        }

        _numberOfRetries = Integer.valueOf(params.get("numberOfRetries")).intValue();

    }

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryParams#getRetryIntervalMultiplier()
	 */
	@Override
	public int getRetryIntervalMultiplier()
	{
		return this._retryIntervalMultiplier;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryParams#getRetryIntervalThreshold()
	 */
	@Override
	public long getRetryIntervalThreshold()
	{
		return this._retryIntervalThreshold;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryParams#getNumberOfRetries()
	 */
	@Override
	public int getNumberOfRetries()
	{
		return this._numberOfRetries;
	}    
}
