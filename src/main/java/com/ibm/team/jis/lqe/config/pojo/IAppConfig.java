package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;

/**
 * Defines properties that are shared by multiple components in LQE.
 */
public interface IAppConfig extends IPropertiesConfig {
	/**
	 * If true, indicates query service is enabled. If false, returns 503 to all indexer queries.
	 */
	public static final ConfigPropertyId<Boolean> LQE_QUERY_SERVICE_ENABLED = new ConfigPropertyId<Boolean>("lqe.query.enabled", true); //$NON-NLS-1$

	/**
	 * Default cap of 250 for the user cache. This is a separate key from the HTTP pool total
	 * below, even though both default to 250.
	 */
	public static final ConfigPropertyId<Integer> LQE_MAX_USER_CACHE = new ConfigPropertyId<Integer>("lqe.maxUserCache", 250); //$NON-NLS-1$

	//HTTP Client "connection pool" settings
	public static final ConfigPropertyId<Integer> LQE_CONNECTION_TIMEOUT  = new ConfigPropertyId<Integer>("lqe.http.connectionTimeoutSeconds", 60); //$NON-NLS-1$
	/**
	 * The socket timeout default of 300 seconds is five minutes. That is five times the 60-second
	 * connection timeout above, so slow responses get more room than slow connects.
	 */
	public static final ConfigPropertyId<Integer> LQE_SOCKET_TIMEOUT  = new ConfigPropertyId<Integer>("lqe.http.socketTimeoutSeconds", 300); //$NON-NLS-1$
	/**
	 * Pre-auth calls use their own, shorter limits: 20 seconds here versus 60 for a normal
	 * connect. Changing the general timeouts above leaves these unchanged.
	 */
	public static final ConfigPropertyId<Integer> LQE_PREAUTH_CONNECTION_TIMEOUT  = new ConfigPropertyId<Integer>("lqe.http.preauthConnectionTimeoutSeconds", 20); //$NON-NLS-1$
	/**
	 * This defaults to 20 seconds, against 300 for the general socket timeout.
	 */
	public static final ConfigPropertyId<Integer> LQE_PREAUTH_SOCKET_TIMEOUT  = new ConfigPropertyId<Integer>("lqe.http.preauthSocketTimeoutSeconds", 20); //$NON-NLS-1$
	/**
	 * The pool total should stay at or above the per-route limit below. With the defaults of 250
	 * and 50, five routes can each reach their own cap before the total is exhausted.
	 */
	public static final ConfigPropertyId<Integer> LQE_MAX_TOTAL_CONNECTIONS = new ConfigPropertyId<Integer>("lqe.http.maxTotalConnections", 250); //$NON-NLS-1$
	/**
	 * Changing this alone shifts the ratio with the total above. For example, raising it to 250
	 * would let a single route take the whole pool.
	 */
	public static final ConfigPropertyId<Integer> LQE_MAX_CONNECTIONS_PER_ROUTE = new ConfigPropertyId<Integer>("lqe.http.maxConnectionsPerRoute", 50); //$NON-NLS-1$

	// Duration is in milliseconds
	public static final ConfigPropertyId<Long> LQE_METRICS_MAX_AGE = new ConfigPropertyId<>("lqe.metrics.maxAge", 7 * 1000 * 60 * 60 * 24L); //$NON-NLS-1$
	public static final long LQE_METRIC_MAX_AGE_CONDENSED_MS = 180L * 24 * 60 * 60 * 1000;

	/**
	 * The default is 1000 * 60 * 60 * 2 = 7,200,000, which is two hours in the milliseconds used
	 * for the maximum age above. The L on the last factor makes the product a long.
	 */
	public static final ConfigPropertyId<Long> LQE_METRICS_SCRUBBER_PERIOD = new ConfigPropertyId<Long>("lqe.metrics.scrubberPeriod", 1000 * 60 * 60 * 2L); //$NON-NLS-1$

	/** The max number of metic entries in the admin panel */
	public static final ConfigPropertyId<Integer> LQE_METRICS_MAX_QUERY_METRIC_COUNT = new ConfigPropertyId<Integer>("lqe.metrics.maxQueryMetricCount", 500); //$NON-NLS-1$

	/**
	 * The maximum number of times that an joblet may be tried by a node. INVALID CONFIGURATION SHOULD NOT ALLOW MORE THAN 3 ATTMPETS PER JOBLET
	 */
	public static final ConfigPropertyId<Integer> LQE_METRICS_MAX_DISPATCH_ATTEMPTS = new ConfigPropertyId<Integer>("lqe.metrics.maxDispatchAttempts", 3); //$NON-NLS-1$

	/** The number of seconds to wait before re-trying to dispatch a failed joblet. */
	public static final ConfigPropertyId<Integer> LQE_METRICS_DISPATCH_RETRY_DELAY = new ConfigPropertyId<Integer>("lqe.metrics.dispatchRetryDelay", 20); //$NON-NLS-1$


	/**
	 * A count of days, defaulting to 30.
	 */
	public static final ConfigPropertyId<Integer> LQE_METRICS_VALIDATION_FEED_NUMBER_DAYS = new ConfigPropertyId<Integer>("lqe.metrics.validationFeedNumDays", 30); //$NON-NLS-1$

	/**
	 * The unit is seconds, per the key name. The default of 60 means memory and dataset metrics
	 * are pushed once a minute.
	 */
	public static final ConfigPropertyId<Integer> LQE_MEMORY_DATASET_METRICS_PUSH_RATE = new ConfigPropertyId<Integer>("lqe.metrics.memoryAndDatasetMetricsPushRateSeconds", 60); //$NON-NLS-1$

	/**
	 * If true, LQE will fall back to anonymous access if it cannot find the user associated with a feed, or if the user cannot be authenticated with RTC. If false, LQE will not attempt anonymous
	 * access, and feeds will be authenticated as the user.
	 */
	public static final ConfigPropertyId<Boolean> LQE_ANONYMOUS_FEED_ACCESS_ENABLED = new ConfigPropertyId<Boolean>("lqe.anonymousFeedAccessEnabled", false); //$NON-NLS-1$

	/**
	 * The number of minutes between synchronizations of LDAP group membership in LQE groups.
	 */
	public static final ConfigPropertyId<Integer> LQE_LDAP_GROUP_SYNCH_INTERVAL_MINUTES = new ConfigPropertyId<Integer>("lqe.ldap.group.synch.interval.minutes", 30); //$NON-NLS-1$

	/**
	 * This key is separate from "lqe.acl.synch.refreshRateMinutes" below. Both default to 15
	 * minutes, but changing one does not change the other.
	 */
	public static final ConfigPropertyId<Integer> LQE_ACL_REFRESH_RATE_MINUTES = new ConfigPropertyId<Integer>("lqe.acl.refreshRateMinutes", 15); //$NON-NLS-1$

	/** The number of minutes between synchronizations of JTS ACLs (controlling who can access a project) */
	public static final ConfigPropertyId<Integer> LQE_ACL_SYNCHRONIZE_REFRESH_RATE_MINUTES = new ConfigPropertyId<Integer>("lqe.acl.synch.refreshRateMinutes", 15); //$NON-NLS-1$


	/*
	 * The maximum number of users to return per search query.
	 */
	public static final ConfigPropertyId<Integer> LQE_USER_SEARCH_MAX_RESULTS = new ConfigPropertyId<Integer>("lqe.user.search.max.results", 100); //$NON-NLS-1$

	/** The maximum amount of time to spend searching for user names, in seconds */
	public static final ConfigPropertyId<Integer> LQE_USER_SEARCH_TIMEOUT_SECS = new ConfigPropertyId<Integer>("lqe.user.search.timeout.secs", 20); //$NON-NLS-1$

	/**
	 * The interval of time between "heartbeat" ZooKeeper updates. Once a node has successfully joined an election, it must periodically publish that status. If a server crashes, the change will not
	 * be seen via the listener. Instead, the other servers will need to detect that the entry did not get its periodic update, and then take action.
	 */
	public static final ConfigPropertyId<Integer> LQE_HEARTBEAT_INTERVAL = new ConfigPropertyId<Integer>("lqe.heartbeat.interval", 60 * 1000); //$NON-NLS-1$

	/**
	 * The number of heartbeat failures that are allowed before a server publishes background node reassignments. If this value is too low, the server may re-construct processing jobs when it is almost
	 * certainly not necessary. If it is too high, the server may take much longer to recover. The total time that a node is forced to wait before performing recovery is roughly (interval * limit) + a
	 * small processing overhead.
	 */
	public static final ConfigPropertyId<Integer> LQE_HEARTBEAT_LIMIT = new ConfigPropertyId<Integer>("lqe.heartbeat.limit", 5); //$NON-NLS-1$

	/**
	 * Controls the rate at which the Key/Value Storage Manager refreshes itself from the entity store. The key/value store supports refreshing a local copy of values stored in the entity store, since
	 * polling this store is very expensive. The Key/Value Store will always read itself at startup. It will then retry reading after this many milliseconds. If the value is not found at this point, it
	 * will retry every time the value of this constant gets larger. This should be set low, as storage in the key/value store is expected to occur very rarely and should be reflected promptly.
	 */
	public static final ConfigPropertyId<Integer> LQE_KVREADER_REFRESH_RATE = new ConfigPropertyId<Integer>("lqe.kvreader.refreshRateMillis", 1000); //$NON-NLS-1$

	/**
	 * Refresh rate for user prefs, specifically for the shared vocabularies list.
	 */
	public static final ConfigPropertyId<Integer> LQE_KVREADER_USERPREFS_REFRESH_RATE =
			new ConfigPropertyId<Integer>("lqe.kvreader.userprefs.refreshRateMillis", 60 * 1000); //$NON-NLS-1$

	/**
	 * Controls the rate at which the Key/Value Storage Manager refreshes itself for static vocabularies. This number is separate from the other constants because kv values shouldn't modify the static
	 * vocabularies. We also want to reduce contention on reading them, since they are large strings.
	 */
	public static final ConfigPropertyId<Integer> LQE_KVREADER_VOCAB_REFRESH_RATE = new ConfigPropertyId<Integer>("lqe.kvreader.vocab.refreshRateMillis", 60 * 1000); //$NON-NLS-1$

	/**
	 * Similar to {@link #LQE_KVREADER_REFRESH_RATE}, but with a much higher interval. It is applied to key/value store entries in which the reading threads may be adding more data than usual. Without
	 * this setting, sometimes the same volume of reads may go to the key/value in a short period of time as with the config key/value entries.
	 */
	public static final ConfigPropertyId<Integer> LQE_KVREADER_CACHE_REFRESH_RATE = new ConfigPropertyId<Integer>("lqe.kvreader.cache.refreshRateMillis", 10 * 1000); //$NON-NLS-1$

	/**
	 * Similar to {@link #LQE_KVREADER_REFRESH_RATE}, but with a much lower interval. It is applied to key/value store entries in which the reading threads may be *writing* a new state value in quick
	 * succession. Without this setting, an overly aggressive reading thread may swamp other reading threads.
	 */
	public static final ConfigPropertyId<Integer> LQE_KVREADER_STATE_REFRESH_RATE = new ConfigPropertyId<Integer>("lqe.kvreader.state.refreshRateMillis", 1 * 1000); //$NON-NLS-1$

	/**
	 * Sets the refresh rate of the shared tracker for updates for temporary key/value objects. Note that temporary key/value store entries will be updated in memory frequently, but only refresh from
	 * the datastore at the configured rate (per-entry).
	 */
	public static final ConfigPropertyId<Integer> LQE_KVREADER_TEMP_REFRESH_RATE = new ConfigPropertyId<Integer>("lqe.kvreader.temp.refreshRateMillis", 1 * 1000); //$NON-NLS-1$

	/**
	 * Controls the refresh rate of the load monitoring.
	 */
	public static final ConfigPropertyId<Integer> LQE_LOAD_REFRESH_RATE = new ConfigPropertyId<>("lqe.load.refreshRateInSeconds", 1000 * 60); //$NON-NLS-1$

	/**
	 * A boolean value that indicates whether or not to use access control 2.0. Changes take effect at restart.
	 */
	public static final ConfigPropertyId<Boolean> LQE_ACCESS_CONTROL_20_Enabled = new ConfigPropertyId<Boolean>("lqe.useAccessControl20", true, Mutability.RESTART); //$NON-NLS-1$

	/**
	 * Controls whether to monitor physical/native memory availability as load. (Default false, since the calculation is very expensive.)
	 */
	public static final ConfigPropertyId<Boolean> LQE_LOAD_MONITOR_NATIVE = new ConfigPropertyId<Boolean>("lqe.load.monitorNativeMem", false); //$NON-NLS-1$

	/**
	 * Controls whether to monitor CPU availability as load. (Default false, since the calculation is moderatly expensive.)
	 */
	public static final ConfigPropertyId<Boolean> LQE_LOAD_MONITOR_CPU = new ConfigPropertyId<Boolean>("lqe.load.monitorCpu", false); //$NON-NLS-1$

	/**
	 * The percentage of available disk storage that needs to be used before the query service will return 503. Set to 75%.
	 */
	public static final ConfigPropertyId<Integer> LQE_DISK_LOW_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.diskLowThreshold", 75); //$NON-NLS-1$
	/**
	 * If available disk storage goes above this percentage, LQE will seek to kill running jobs (if allowed). Set to 90%
	 */
	public static final ConfigPropertyId<Integer> LQE_DISK_HIGH_THRESHOLD = new ConfigPropertyId<Integer>("lqe.query.diskHighThreshold", 90); //$NON-NLS-1$

	/** The maximum memory LQE may use for any single compaction */
	public static final ConfigPropertyId<Integer> LQE_COMPACTION_MAX_HEAP_MB = new ConfigPropertyId<Integer>("lqe.compaction.maxHeapMB", 4096); //$NON-NLS-1$

	/**
	 * The number of LQE instances that can run history jobs at once.
	 */
	public static final ConfigPropertyId<Integer> LQE_HISTORY_JOB_THREADS = new ConfigPropertyId<Integer>("lqe.history.numberThreads", 1); //$NON-NLS-1$

	/**
	 * The number of seconds to wait for history metrics to build. After this time, LQE will return a partial result (if available) and allow the requester to make another query to fetch the rest of
	 * it.
	 */
	public static final ConfigPropertyId<Integer> LQE_HISTORY_METRIC_QUERY_TIMEOUT = new ConfigPropertyId<>("lqe.history.queryTimeout", 300); //$NON-NLS-1$

	/** The number of minutes between synchronizations of JTS Properties stored on Key-Value stores */
	public static final ConfigPropertyId<Integer> LQE_JTS_PROPERTY_SYNCHRONIZE_REFRESH_RATE_MINUTES = new ConfigPropertyId<Integer>("lqe.jts.synch.refreshRateMinutes", 25); //$NON-NLS-1$

	/** The server name of JTS' NTP server to check clock sync with */
	public static final ConfigPropertyId<String> LQE_NTP_SERVER = new ConfigPropertyId<String>("lqe.ntp.server", ""); //$NON-NLS-1$ //$NON-NLS-2$

	/** Max ntp clock sync interval (milliseconds) allowed between JTS server and LQE server */
	public static final ConfigPropertyId<Long> LQE_NTP_MAX_INTERVAL = new ConfigPropertyId<Long>("lqe.ntp.max.interval", 30000L); //$NON-NLS-1$

	/** The maximum number of hours that a nonmember link can live on a target
	 * after the referring source has been deleted. After this timeout, the link will also
	 * be deleted from the target index. Values less than or equal to zero
	 * will mean links will last indefinitely.  If a deleted entity will impact
	 * a large number of links (tens of thousands or more) it is best to
	 * set this parameter to zero and LQE will only be updated when the linked
	 * source or target entity is changed, not just deleted. */
	public static final ConfigPropertyId<Integer> LQE_MAX_LINK_TIMEOUT_HOURS = new ConfigPropertyId<Integer>("lqe.max.link.timeout", 48); //$NON-NLS-1$

	/** The maximum time, in hours, that a completed API request is stored in HDFS for customer/3rd party feeds */
	public static final ConfigPropertyId<Integer> LQE_API_SELCONFIG_MAX_TIME_PERSIST_RESPONSE = new ConfigPropertyId<Integer>("lqe.api.selconfig.maxTimePersistResponse", 24); //$NON-NLS-1$

	/** The maximum time, in hours, that a completed API request is stored in the local cache on LQE */
	public static final ConfigPropertyId<Integer> LQE_API_SELCONFIG_MAX_TIME_CACHING_RESPONSE = new ConfigPropertyId<Integer>("lqe.api.selconfig.maxTimeCachingResponse", 2); //$NON-NLS-1$

	/** The maximum number of results that will be returned per page by the API */
	public static final ConfigPropertyId<Integer> LQE_API_SELCONFIG_MAX_PER_PAGE = new ConfigPropertyId<Integer>("lqe.api.selconfig.maxPerPage", 10000); //$NON-NLS-1$

	/** The number of LQE API threads that build selection configurations at once */
	public static final ConfigPropertyId<Integer> LQE_API_SELCONFIG_THREADS = new ConfigPropertyId<Integer>("lqe.api.selconfig.numThreads", 1); //$NON-NLS-1$
}
