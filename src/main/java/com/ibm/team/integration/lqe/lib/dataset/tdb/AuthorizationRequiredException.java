/*
 * Unchecked exception that may carry the URL that failed; the no-argument form leaves it null, so
 * callers of getFailedAcpUrl must handle null.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

/**
 * Thrown when a source is not accessible without authentication.
 *
 */
public class AuthorizationRequiredException extends RuntimeException {
	
    private static final long serialVersionUID = 1L;
	private String failedAcpUrl;

	public AuthorizationRequiredException() {
		this.failedAcpUrl = null;
	}
	
	public AuthorizationRequiredException(String failedAcpUrl) {
		this.failedAcpUrl = failedAcpUrl;
	}
	
    public String getFailedAcpUrl() {
    	return this.failedAcpUrl;
    }
}
