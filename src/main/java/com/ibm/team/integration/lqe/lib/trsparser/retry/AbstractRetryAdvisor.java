/*
 * Decides whether a failed request should be retried. The error provider turns the throwable into
 * an integer id, and the TRS description supplies both the list of retryable ids and the retry
 * settings. Both collaborators are fixed at construction and must be non-null.
 */
package com.ibm.team.integration.lqe.lib.trsparser.retry;

import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;

public abstract class AbstractRetryAdvisor implements IRetryOnErrorAdvisor
{
	protected ITrsDescription _trsDescription = null;

    protected IErrorIdProvider _errorIdProvider = null;

    public AbstractRetryAdvisor (final ITrsDescription trsDescription, final IErrorIdProvider errorIdProvider)
    {
        if (trsDescription == null)
        {
            throw new IllegalArgumentException("argument trsDescription must not be null");
        }
        if (errorIdProvider == null)
        {
            throw new IllegalArgumentException("argument errorHelper must not be null");
        }

        _trsDescription = trsDescription;
        _errorIdProvider = errorIdProvider;
    }
    
	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor#getRetryParams(java.lang.Throwable)
	 */
	@Override
	public IRetryParams getRetryParams (final Throwable throwable)
	{
		final int id = _errorIdProvider.toErrorId(throwable);
		final int [] retryables = _trsDescription.getRetryableErrorTypes();
		
		// A null list means no error is retryable, so the method falls through to returning null.
		if (retryables != null)
		{
			for (final int retryable : retryables)
			{
				if (id == retryable)
				{
		           // A new RetryParams is parsed from the description's map on every match, so a
		           // map that lacks a key throws IllegalArgumentException here.
		           return new RetryParams(_trsDescription.getRetryParams());					
				}
			}
		}
			
		return null;
	}

}
