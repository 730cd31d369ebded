package com.ibm.team.integration.lqe.lib.acsync;

import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContext;

import java.io.IOException;

/**
 * Interface representing the per access context state kept between runs of the SyncTask
 * 
 */
public interface ISyncTaskState {

	/**
	 * Get the context modification time for the corresponding access context or null if not set.
	 * 
	 * @param context the access context to get
	 * @return The modification time for the context
	 */
	public Long getContextModificationTime(AccessContext context);

	/**
	 * Set the last context saved time for the corresponding access context
	 * 
	 * @param context
	 *            the access context to set
	 * @param modificationTime
	 *            the modification time for the context
	 * @throws IOException if any exception occurs.
	 */
	public void setContextModificationTime(AccessContext context, long modificationTime) throws IOException;

	/**
	 * Get the context version of user group for the corresponding access context
	 * 
	 * @param context
	 *            the access context to get.
	 * @return The user group members version for the context
	 */
	public long getUserGroupMemberVersion(AccessContext context);

	/**
	 * Set the last context version of user group for the corresponding access context
	 * 
	 * @param context
	 *            the access context to set
	 * @param groupVersion
	 *            the group version for the context
	 * @throws IOException if any exception occurs.
	 */
	public void setUserGroupMembersVersion(AccessContext context, long groupVersion) throws IOException;

	/**
	 * Persists the state for the given access context
	 * 
	 * @param context
	 *            the access context to persist
	 * @throws IOException if any exception occurs.
	 */
	public void saveState(AccessContext context) throws IOException;
}
