/*
 * Runs on a fixed interval and, only on the node that holds the cluster lock, copies each LDAP
 * group's current membership from its LDAP connection into the group store. run walks every stored
 * group, and synchronizeMembers compares the store's members with the DNs that LDAP returns,
 * writing back only when they differ. Counters and rolling 24-hour event counts are kept in a
 * shared SynchStats object. After each active run, SynchStats is pushed as a JSON health metric.
 * The task controller handed over in createNewRunnable is checkpointed between groups and before
 * each LDAP user lookup, so a stop can abort a run partway.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.usergroup.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.ILock;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Asynchronously fetches LDAP user groups from an {@link IUserGroupStore}
 * and refreshes the corresponding group membership from LDAP.  
 * 
 */
public class UserGroupSynchronizer extends FixedIntervalService implements Runnable
{
	/** A simple wrapper to count recent events
	 *   
	 */
	public static class RecentEventCounter
	{
		/**
		 * Timestamps in milliseconds, newest at the head and oldest at the tail, so both trimming
		 * loops only ever remove from the tail.
		 */
		private final Deque<Long> events = new LinkedList<Long>();
		private final long maxAgeMsecs;
		private final int maxEvents;

		/**
		 * The age limit is converted to milliseconds once here; for example, 24 HOURS becomes
		 * 86,400,000.
		 */
		public RecentEventCounter(long maxAge, TimeUnit ageUnits, int maxEvents)
		{
			maxAgeMsecs = TimeUnit.MILLISECONDS.convert(maxAge, ageUnits);
			this.maxEvents = maxEvents;
		}

		/**
		 * Trims first, so the count leaves out expired events and is at most maxEvents.
		 */
		public synchronized long getCount()
		{
			trim();
			return events.size();
		}

		/**
		 * The trim runs before the add, so the deque can briefly hold maxEvents + 1 entries until
		 * the next trim or getCount.
		 */
		public synchronized void increment()
		{
			trim();
			events.addFirst(now());
		}

		/**
		 * First drops the oldest entries beyond maxEvents, then drops entries from the tail while
		 * they are older than the age limit. The second loop stops at the first fresh entry, which
		 * relies on entries being added in time order.
		 */
		private void trim()
		{
			while (events.size() > maxEvents)
			{
				events.removeLast();
			}
			long now = now();
			while (events.size() > 0 && isStale(events.peekLast(), now))
			{
				events.removeLast();
			}
		}

		private boolean isStale(long then, long now)
		{
			// The comparison is strict: with a 24-hour limit, an event exactly 86,400,000 ms old
			// is still counted, while one a millisecond older is dropped.
			if (now - then > maxAgeMsecs)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Keeps track of all relevant statistics for {@link UserGroupSynchronizer}.
	 *  
	 */
	public static class SynchStats
	{
		/**
		 * Age window for both recent-event counters; toJson also reports it as howLongHours.
		 */
		private static final long MAX_AGE = 24; // hours
		private final AtomicInteger synchIntervalMinutes = new AtomicInteger();
		private final AtomicLong lastRunTime = new AtomicLong();
		private final AtomicLong elapsedTimeMillis = new AtomicLong();
		private final AtomicLong connectionCount = new AtomicLong();
		private final AtomicLong groupCount = new AtomicLong();
		private final AtomicLong memberCount = new AtomicLong();
		private final AtomicLong runCount = new AtomicLong();
		private final AtomicLong idleCount = new AtomicLong();
		/**
		 * Counts groups whose members were actually rewritten in the store, not every group that
		 * was checked.
		 */
		private final RecentEventCounter recentGroupSynchs = new RecentEventCounter(MAX_AGE, TimeUnit.HOURS, 9999);
		private final RecentEventCounter recentErrors = new RecentEventCounter(MAX_AGE, TimeUnit.HOURS, 9999);

		/**
		 * @return int 
		 */
		public int getSynchIntervalMinutes()
		{
			return synchIntervalMinutes.get();
		}
		/**
		 * @return long 
		 */
		public long getLastRunTime()
		{
			return lastRunTime.get();
		}
		

		/**
		 * @return long 
		 */
		public long getElapsedTimeMillis()
		{
			return elapsedTimeMillis.get();
		}
		

		/**
		 * @return long 
		 */
		public long getRunCount()
		{
			return runCount.get();
		}
		

		/**
		 * @return long 
		 */
		public long getRecentErrorCount()
		{
			return recentErrors.getCount();
		}
		

		/**
		 * @return long - number of times synchronizer skipped run due to not having cluster lock 
		 */
		public long getIdleCount()
		{
			return idleCount.get();
		}
		

		/**
		 * @return long 
		 */
		public long getConnectionCount()
		{
			return connectionCount.get();
		}
		

		/**
		 * @return long 
		 */
		public long getGroupCount()
		{
			return groupCount.get();
		}
		

		/**
		 * @return long 
		 */
		public long getMemberCount()
		{
			return memberCount.get();
		}
		

		/**
		 * @return long 
		 */
		public long getRecentGroupSynchCount()
		{
			return recentGroupSynchs.getCount();
		}

		/** Convenience method for serializing synch stats 
		 * @return {@link JSONObject} 
		 */
		public JSONObject toJson() throws JSONException
		{
			// Leaves out runCount and idleCount; synchCount and errorCount cover only the last
			// MAX_AGE hours.
			JSONObject json = new JSONObject();
			json.put("lastRunTime", getLastRunTime());
			json.put("elapsedTimeMillis", getElapsedTimeMillis());
			json.put("synchIntervalMinutes", getSynchIntervalMinutes());
			json.put("connectionCount", getConnectionCount());
			json.put("groupCount", getGroupCount());
			json.put("memberCount", getMemberCount());
			json.put("synchCount", getRecentGroupSynchCount());
			json.put("errorCount", getRecentErrorCount());
			json.put("howLongHours", MAX_AGE);
			return json;
		}

	}

	private static final Log logger = LogFactory.getLog(UserGroupSynchronizer.class);
	private final IUserGroupStore groupStore;
	private final ILDAPConnectionStore connStore;
	private final SynchStats synchStats;
	private final ILock nodeLock;
	private final IAsynchronousDispatcher<HealthMetric> metrics;

	private ITaskController taskController = null;
	
	public UserGroupSynchronizer(
		IUserGroupStore groupStore
	,	ILDAPConnectionStore connStore
	,	ILock nodeLock
	,	int synchInterval
	,	TimeUnit intervalUnit
	,	IAsynchronousDispatcher<HealthMetric> metrics
	)
	{
		// The constructor calls start, so a new instance begins scheduling at once, and its
		// counters are ready before the first run.
		super(UserGroupSynchronizer.class.getSimpleName(), synchInterval, intervalUnit);
		this.groupStore = groupStore;
		this.connStore = connStore;
		this.nodeLock = nodeLock;
		this.synchStats = new SynchStats();
		this.metrics = metrics;
		logger.info(Messages.MsgKey.LDAP_GROUP_SYNCHRONIZER_STARTED.format());
		start();
	}

	@Override
	public synchronized void run()
	{		
		// A node without the cluster lock counts an idle run and returns without touching the
		// other stats or pushing a metric.
		if (!thisNodeIsActive())
		{
			synchStats.idleCount.incrementAndGet();
			return;
		}

		long start = now();
		// Reset per run, so after an abort or an error these hold only the partial totals of that
		// run.
		synchStats.groupCount.set(0);
		synchStats.memberCount.set(0);
		
		try
		{
			synchStats.lastRunTime.set(start);
			// The interval is cast to int minutes for reporting only.
			synchStats.synchIntervalMinutes.set((int) getRepeatInterval(TimeUnit.MINUTES));
			logger.debug("fetching LDAP user groups from kvstore");
			Set<IUserGroup> allGroups = groupStore.getAllGroups().resources();
			synchStats.connectionCount.set(connStore.getAllConnections().resources().size());
			for (IUserGroup group : allGroups)
			{
				if (group instanceof ILDAPUserGroup)
				{
					// Checkpoint before each group lets a stop or interrupt end the run between
					// groups; only LDAP groups are checked or counted.
					taskController.checkpoint();
					synchronizeMembers((ILDAPUserGroup) group);
					synchStats.groupCount.incrementAndGet();
				}
			}
		}
		catch (UserGroupException.UserGroupStorageException ex)
		{
			synchStats.recentErrors.increment();
			logger.warn(Messages.MsgKey.ERROR_SYNCHRONIZING_LDAP_GROUPS.format(ex.getLocalizedMessage()));
		}
		catch(TaskAbortedException tae)
		{
			logger.debug("LDAP synchronization aborted");
		}
		catch(InterruptedException e)
		{
			logger.debug("LDAP synchronization aborted");			
		}

		// Elapsed time and the run count are recorded, and the metric is pushed, even when the run
		// ended in an error or an abort.
		synchStats.elapsedTimeMillis.set(now() - start);
		synchStats.runCount.incrementAndGet();

		try
		{
			metrics.push(new HealthMetric(HealthMetricType.ldapGroupSynch, synchStats.toJson().toString()));
		}
		catch(JSONException ex)
		{
			logger.debug("Problem saving LDAP synchronization metrics");
		}
	}

	/**
	 * Reads member DNs from the group's LDAP connection and the stored member set with its
	 * version. Users stored under the same DN are reused, and unknown DNs are looked up one by
	 * one. The group counts as changed if any stored member is not an LDAP user, any user was
	 * newly fetched, or any stored DN is missing from LDAP. Example: stored {A,B} and LDAP {B,C}:
	 * B is reused, C is fetched, and A is left over, so {B,C} is written.
	 */
	void synchronizeMembers(ILDAPUserGroup group) throws TaskAbortedException,InterruptedException
	{
		try
		{
			logger.debug("fetching group's members from LDAP: "+group.getDN());
			ILDAPConnection conn = connStore.getConnectionById(group.getConnectionId());
			Set<String> newUserDNs = conn.getGroupMembers(group.getDN());
			boolean membersHaveChanged = false;
			// Adds the number of DNs returned by LDAP, including any whose user lookup later
			// fails.
			synchStats.memberCount.addAndGet(newUserDNs.size());
			RestSet<IUser> current = groupStore.getUsersInGroup(group.getResourceId());
			Set<IUser> currentUsers = current.resources();
			// The version is read together with the member set and passed back on write, tying the
			// update to the state the comparison was made against.
			long currentVersion = current.getVersionInfo().getVersion();

			// create map of current users, keys are the DNs
			Map<String,IUser> currentUserMap = new HashMap<>();
			for (IUser user : currentUsers)
			{
				if (user instanceof ILDAPUser)
				{
					String userDN = ((ILDAPUser)user).getDN();
					currentUserMap.put(userDN, user);
				}
				else
				{
					membersHaveChanged = true; // non-LDAP user
				}
			}

			// iterate through the DNs of the fetched member set
			// if a DN is in the current user map, the user has not changed and may be re-used
			// otherwise we need to fetch the user from LDAP directly
			Set<IUser> newUsers = new HashSet<>();
			for (String userDN : newUserDNs)
			{
				if (currentUserMap.containsKey(userDN))
				{
					newUsers.add(currentUserMap.remove(userDN));
				}
				else // not found in current set
				{
					try
					{
						taskController.checkpoint();
						logger.debug("fetching group member from LDAP: "+userDN);
						newUsers.add(conn.getUserByDN(userDN));
						membersHaveChanged = true;
					}
					catch (UserGroupException e)
					{
						// individual problems fetching members, shouldn't
						// interrupt the synchronizing of other users/groups
						logger.warn(Messages.MsgKey.ERROR_FETCHING_LDAP_USER.format(userDN, e.getLocalizedMessage()));
					}
				}
			}

			if (!currentUserMap.isEmpty()) // the fetched member set did not include all of the current users
			{
				membersHaveChanged = true;
			}

			if (!membersHaveChanged)
			{
				logger.debug("group's members haven't changed; not updating kvstore");
			}
			else
			{
				logger.debug("group's members HAVE changed; updating kvstore; # members: "+newUserDNs.size());
				// Writes the reused and fetched users only; the leftover entries in currentUserMap
				// are not included.
				groupStore.setUsersInGroup(group.getResourceId(), newUsers, currentVersion);
				synchStats.recentGroupSynchs.increment();
				logger.debug("kvstore update successful");
			}
		}
		catch (UserGroupException e)
		{
			logger.warn(Messages.MsgKey.ERROR_SYNCHRONIZING_LDAP_GROUP.format(group.getName(), e.getLocalizedMessage()));
			synchStats.recentErrors.increment();
		}
	}

	/**
	 * @return {@link SynchStats} 
	 */
	public synchronized SynchStats getSynchStats()
	{
		return this.synchStats;
	}
	
	/**
	 * An IOException while checking the lock is treated as not holding it, so the run counts as
	 * idle.
	 */
	private synchronized boolean thisNodeIsActive()
	{
		try
		{
			return nodeLock.hasLock();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService#createNewRunnable(com.ibm.team.integration.lqe.lib.utils.task.ITaskController)
	 */
	@Override
	protected synchronized Runnable createNewRunnable(ITaskController taskController)
	{
		// Stores the controller that run and synchronizeMembers checkpoint against, and returns
		// this object as the task.
		this.taskController = taskController;
		return this;
	}

	public synchronized void restart()
	{
		stop();
		start();
	}

	private static long now()
	{
		return System.currentTimeMillis();
	}
	
}
