package com.ibm.team.integration.lqe.lib.acsync;

import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContextList;

/**
 * Interface representing the configuration that can change between runs of the SyncTask.
 * 
 */
public interface ISyncTaskConfig {

	/**
	 * Returns whether the sync is enabled for the given access context list.
	 * 
	 * @param acl the acl to check for sync enablement
	 * @return true if enabled, otherwise false.
	 */
	public boolean isSyncEnabledForAcl(AccessContextList acl);

	/**
	 * Given a serviceModelURI, returns the base reportable REST URI or null if it can't be determined
	 * 
	 * @param serviceModelURI the service model uri
	 * @return the base reportable REST URI, or null
	 */
	public String getReportableRestBaseUri(String serviceModelURI);
}
