package com.ibm.team.integration.lqe.lib.acsync.accesscontext;

/**
 * Maintains status information on data source access.
 */
public class DataSourceAccessStatus {

	/**
	 * The number of access contexts for which setting the access controls
	 * failed during the last synchronization.
	 */
	private int failedContexts;

	/**
	 * boolean indicating whether there was a problem grabbing the access
	 * context list during the last synchronization.
	 */
	private boolean aclFailed;

	/**
	 * Starts with no failed contexts and no ACL error.
	 */
	public DataSourceAccessStatus() {
		this(0, false);
	}

	public DataSourceAccessStatus(
			final int failedContexts,
			final boolean aclFailed) {
		this.failedContexts = failedContexts;
		this.aclFailed = aclFailed;
	}

	/**
	 * Plain increment with no locking. One status object should be updated from one thread at a
	 * time.
	 */
	public void incrementFailedContexts() {
		failedContexts++;
	}

	public void setAclError(boolean aclFailed) {
		this.aclFailed = aclFailed;
	}

	public int getFailedContextCount() {
		return failedContexts;
	}

	public boolean getAclFailed() {
		return aclFailed;
	}

}
