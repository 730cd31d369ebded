/*
 * Resolves email addresses to user IDs through ContributorIteratorSelected and caches every answer
 * in userEmailToIdMap, misses included. getUserIdsFromEmails serves cached emails directly and
 * hands the rest to the synchronized fetchIdsForEmails, which queries the server and fills the
 * cache. Afterwards, any email that is still unmapped is recorded with NOT_FOUND_SET so it is not
 * queried again. Nothing is evicted from the cache, so a miss stays a miss for the helper's
 * lifetime.
 */
package com.ibm.team.integration.lqe.lib.acsync.reportablerest;

import com.ibm.team.integration.lqe.lib.acsync.nls.Messages;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;

public class JtsUserHelper implements IUserHelper {

	private static final Log logger = LogFactory.getLog(JtsUserHelper.class);
	private static final String NOT_FOUND = "ID_NOT_FOUND";
	/**
	 * Cache value marking an email for which the server returned no contributor; callers test it
	 * with contains(NOT_FOUND).
	 */
	private static final Set<String> NOT_FOUND_SET = Collections.singleton(NOT_FOUND);
	
	private final String baseUri;
	private final HttpClient httpClient;
	private final IHttpContextFactory httpContextFactory;
	/**
	 * Values are replaced rather than changed in place, so concurrent readers always see whole
	 * sets.
	 */
	final Map<String, Set<String>> userEmailToIdMap = new ConcurrentHashMap<String, Set<String>>();
	private final ITaskController taskController;

	/**
	 * When true, lookups use GET requests; only the package-private constructor sets it.
	 */
	private boolean useGet = false;


	public JtsUserHelper(String baseUri, HttpClient httpClient,
			IHttpContextFactory httpContextFactory, ITaskController taskController) {
		this.baseUri = baseUri;
		this.httpClient = httpClient;
		this.httpContextFactory = httpContextFactory;
		this.taskController = taskController;
	}
	
	
	JtsUserHelper(String baseUri, HttpClient httpClient,
			IHttpContextFactory httpContextFactory, ITaskController taskController, boolean useGet) {
		this (baseUri, httpClient, httpContextFactory, taskController);
		this.useGet = useGet;
	}

	
	@Override
	public Set<String> getUserIdsFromEmails(final Set<String> emails)
			throws TaskAbortedException, InterruptedException {
		Set<String> ids = new HashSet<String>();
		Set<String> emailsToLookup = new HashSet<String>();
		for (String email : emails) {
			Set<String> idSet = userEmailToIdMap.get(email);
			if (idSet == null) {
				emailsToLookup.add(email);
			} else {
				// A NOT_FOUND entry means an earlier lookup came back empty, so the email is
				// logged and skipped without another request.
				if (idSet.contains(NOT_FOUND)) {
					logger.debug(MessageFormat.format(Messages.getString("JtsUserHelper.noIdForMail"), email));			
				} else {
					ids.addAll(idSet);
				}
			}
		}
	
		if (emailsToLookup.size() > 0) {
			logger.trace(MessageFormat.format("{0} emails not found in the cache.", emailsToLookup.size()));
			// Passes a copy because fetchIdsForEmails removes already-cached emails from its
			// argument, and the loop below must still visit every email of this call.
			fetchIdsForEmails(new HashSet<String>(emailsToLookup));
			for (String email : emailsToLookup) {
				Set<String> idSet = userEmailToIdMap.get(email);
				if (idSet != null && !idSet.contains(NOT_FOUND)) {
					ids.addAll(idSet);
				} else {
					// Emails the server did not return are cached as not found.
					userEmailToIdMap.put(email, NOT_FOUND_SET);
					logger.debug(MessageFormat.format(Messages.getString("JtsUserHelper.noIdForMail"), email));				
				}
			}

			return ids;
		} else {
			return ids;
		}
	}

	private synchronized void fetchIdsForEmails(Set<String> emails)
			throws TaskAbortedException, InterruptedException {
		// Another thread may have cached some of these emails while this one waited for the lock;
		// removing them avoids querying them twice, and if all are removed the iterator sends no
		// request.
		emails.removeAll(userEmailToIdMap.keySet());
		Iterator<ContributorIteratorSelected.Contributor> contribIterator = new ContributorIteratorSelected(
				httpClient, httpContextFactory, baseUri, emails, "emailAddress", useGet);
		long startTime = 0;
		if (logger.isTraceEnabled()) {
			startTime = System.currentTimeMillis();
		}
		while (contribIterator.hasNext()) {
			// Gives the task controller a chance to stop the lookup between contributors.
			taskController.checkpoint();
			ContributorIteratorSelected.Contributor contrib = contribIterator
					.next();
			Set<String> idSet = userEmailToIdMap.get(contrib.getEmail());
			// Several contributors can share one email, so their user IDs accumulate in one set; a
			// NOT_FOUND marker is discarded rather than extended.
			if (idSet == null || idSet.contains(NOT_FOUND)) {
				idSet = new HashSet<String>();
			} else {
				// Copy the existing set instead of modifying the cached one in place.
				idSet = new HashSet<String>(idSet);
			}
			idSet.add(contrib.getUserId());
			userEmailToIdMap.put(contrib.getEmail(), idSet);
		}
		if (logger.isTraceEnabled() && (logger.isTraceEnabled())) {
			long endTime = System.currentTimeMillis();
			// emails.size() counts only the emails actually queried after the removal above.
			String message = MessageFormat.format("Total time to fetch userIds for {0} emails was {1} ms.", emails.size(), endTime - startTime);
			logger.trace(message);
		}
	}
}
