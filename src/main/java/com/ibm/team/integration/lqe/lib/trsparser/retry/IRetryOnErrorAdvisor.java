package com.ibm.team.integration.lqe.lib.trsparser.retry;

/**
 * To advise if request should be retried on error or not
 *
 */
public interface IRetryOnErrorAdvisor
{
    /**
     * Tells the caller if it should retry issuing the request or not.
     * 
     * @param throwable
     * @return retryParams if we should retry, null otherwise.
     */
    public IRetryParams getRetryParams(final Throwable throwable);
}
