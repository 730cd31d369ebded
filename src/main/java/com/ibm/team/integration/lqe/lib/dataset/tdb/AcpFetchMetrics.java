/*
 * Public mutable fields, defaulting to zero, false or null, record one HTTP fetch: timings,
 * status, cache flags, and error code and name.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

public class AcpFetchMetrics {

	public String acpUrl;
	public long httpFetchStart = 0L;
	public long httpFetchEnd =   0L;
	public long httpFetchTimeMS = 0L;
	public int		httpStatusCode = 0;
	public boolean	httpCacheHit = false;
	public boolean	httpCacheRevalidated = false;
	public int errorCode = 0;
	public String errorName = null;
	
    
}
