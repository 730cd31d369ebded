package com.ibm.team.integration.lqe.lib.acsync.reportablerest;

import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.util.Set;

/**
 * Resolves email addresses to user IDs, merging the IDs of all given emails into one set.
 */
public interface IUserHelper {

	/**
	 * Returns a set of usernames based on the provided set of email addresses.
	 * @param emails to lookup User IDs from.
	 * @return a set of User IDs.
	 */
	public Set<String> getUserIdsFromEmails(final Set<String> emails)
			throws TaskAbortedException, InterruptedException;
}
