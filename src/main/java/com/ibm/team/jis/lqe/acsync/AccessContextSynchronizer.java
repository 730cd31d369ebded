/*
 * Periodically synchronizes access-context permissions and reports the outcome as a health metric,
 * and also reacts when an access context is removed. The base service is set to repeat every
 * repeatInterval minutes with a fixed delay between runs. createNewRunnable stores the task
 * controller and returns this object, and run refuses to start until that has happened. Each run
 * checks the configuration, builds fresh helpers and state around a SyncTask, and runs it. It
 * pushes a new access-context metric only when the per-data-source results differ from the last
 * stored one. accessContextRemoved works outside the schedule, using its own sync helper over the
 * same shared stores.
 */
package com.ibm.team.jis.lqe.acsync;

import com.ibm.team.integration.lqe.lib.acsync.ISyncTaskConfig;
import com.ibm.team.integration.lqe.lib.acsync.ISyncTaskState;
import com.ibm.team.integration.lqe.lib.acsync.SyncTask;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContext;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.DataSourceAccessStatus;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.ISyncHelper;
import com.ibm.team.integration.lqe.lib.acsync.reportablerest.ClmReportableRestHelper;
import com.ibm.team.integration.lqe.lib.acsync.reportablerest.IReportableRestHelper;
import com.ibm.team.integration.lqe.lib.acsync.reportablerest.IReportableRestHelperFactory;
import com.ibm.team.integration.lqe.lib.acsync.reportablerest.IUserHelper;
import com.ibm.team.integration.lqe.lib.acsync.reportablerest.JtsUserHelper;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.AcsyncTaskStateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.resourcegroups.AccessContextRG;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.health.metrics.AllHealthMetricsKVReader;
import com.ibm.team.jis.lqe.http.HttpClientManager;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.permissions.AccessContextMetrics;
import com.ibm.team.jis.lqe.resourcegroups.AccessContextRGProvider;
import com.ibm.team.jis.lqe.resourcegroups.IAccessContextListener;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Top-level class that manages access context ACL synchronization with TC.
 */
public class AccessContextSynchronizer extends FixedIntervalService implements Runnable, IAccessContextListener
{
    /**
     * Hands out one ClmReportableRestHelper per application base URI, memoized in helpers; run
     * builds a new factory on every pass, so the memo lasts for a single synchronization.
     */
    private static final class ReportableRestHelperFactory implements IReportableRestHelperFactory
    {
        private final HttpClient httpClient;
        private final Map<String, IHttpContextFactory> httpContextFactoryMap;
        private final ITaskController taskController;
        private final Map<String, IReportableRestHelper> helpers;

        public ReportableRestHelperFactory(HttpClient httpClient, Map<String, IHttpContextFactory> httpContextFactoryMap, ITaskController taskController)
        {
            this.httpClient = httpClient;
            this.httpContextFactoryMap = httpContextFactoryMap;
            this.helpers = new HashMap<String, IReportableRestHelper>();
            this.taskController = taskController;
        }

        @Override
        public IReportableRestHelper createHelper(String appBaseUri)
        {
            // Only a URI not yet in helpers triggers a search; a URI with no matching context
            // factory is never stored, so it is searched again on each call and the final get
            // returns null.
            if (!helpers.containsKey(appBaseUri))
            {
                // Find the TC context factory.
                IHttpContextFactory factory = null;
                // The trailing slash stops a base ending in /ccm from matching keys that begin
                // with the same base followed by /ccm2/.
                String prefixUri = appBaseUri + "/";
                for (Map.Entry<String, IHttpContextFactory> entry : httpContextFactoryMap.entrySet())
                {
                    // The first key that starts with the prefix is used; if several match, which
                    // one comes first depends on the iteration order of the map passed in.
                    if (entry.getKey().startsWith(prefixUri))
                    {
                        factory = entry.getValue();
                        break;
                    }
                }
                
                if (factory != null)
                {
                    // Each helper shares the admin HttpClient and the current run's task
                    // controller, paired with the matching context factory.
                    helpers.put(appBaseUri, new ClmReportableRestHelper(appBaseUri, httpClient, factory, taskController));
                }
            }
            
            return helpers.get(appBaseUri);
        }
    }

    private static final Log log = LogFactory.getLog(AccessContextSynchronizer.class);
    
	private final Map<String, IHttpContextFactory> httpContextFactoryMap;
    private final IInboundAuthConfig inboundAuthConfig;
    private final HttpClient httpClient;
    private final ISyncTaskConfig config;
    private final IKVStoreReader<ConfigStoreId> lqeConfigReader;
    private final IKVStoreReader<StateStoreId> lqeStateReader;
    private final IKeyValueStore<StateErrorStoreId> lqeErrorStore;
    private final IKeyValueStore<MetricsStoreId> lqeMetricsStore;
	private final IKeyValueStore<AcsyncTaskStateStoreId> syncTaskKeyValueStore;
    private final IResourceGroupPermissionsStore rgpStore;
    private final AccessContextRGProvider rgProvider;
    private final IUserGroupStore userGroupStore;
    private final IAsynchronousDispatcher<HealthMetric> metrics;
    /**
     * Passed through to every LQESyncHelper this class builds, both in run and on access-context
     * removal.
     */
    private final String nodeId;
    /**
     * Set by createNewRunnable; run throws IllegalStateException while it is still null.
     */
    private ITaskController taskController;

    public AccessContextSynchronizer(int repeatInterval, Map<String, IHttpContextFactory> httpContextFactoryMap,
            IInboundAuthConfig inboundAuthConfig, IResourceGroupPermissionsStore rgpStore, AccessContextRGProvider rgProvider,
            IUserGroupStore userGroupStore, IKeyValueStore<AcsyncTaskStateStoreId> syncTaskKeyValueStore,
            IKVStoreReader<ConfigStoreId> lqeConfigReader, IKVStoreReader<StateStoreId> lqeStateReader,
            IKeyValueStore<StateErrorStoreId> lqeErrorStore, IKeyValueStore<MetricsStoreId> lqeMetricsStore,
            IAsynchronousDispatcher<HealthMetric> metrics, String nodeId)
    {
        // Scheduled under the class's simple name, every repeatInterval minutes with a fixed delay
        // between runs.
        super(AccessContextSynchronizer.class.getSimpleName(), repeatInterval, TimeUnit.MINUTES, FixedIntervalService.SchedulingPolicy.FIXED_DELAY);

        this.httpContextFactoryMap = httpContextFactoryMap;
        this.inboundAuthConfig = inboundAuthConfig;
        this.lqeConfigReader = lqeConfigReader;
        this.lqeStateReader = lqeStateReader;
        this.lqeErrorStore = lqeErrorStore;
        this.lqeMetricsStore = lqeMetricsStore;
        this.syncTaskKeyValueStore = syncTaskKeyValueStore;
        this.rgProvider = rgProvider;
        this.rgpStore = rgpStore;
        this.userGroupStore = userGroupStore;
        this.metrics = metrics;
        this.nodeId = nodeId;

        this.httpClient = HttpClientManager.getAdminHttpClient(); // Synchronization runs with admin privileges.

        // One task configuration object is kept for the life of the synchronizer and shared by
        // every SyncTask that run creates.
        this.config = new SyncTaskConfig();
    }

    /**
     * Stores off the task controller before running. NB: Will not return a new
     * Runnable every time it is called. An instance of this object will NOT
     * operate on multiple threads simultaneously.
     */
    @Override
    protected Runnable createNewRunnable(ITaskController taskController)
    {
        // Each call replaces the stored controller, so later runs use the most recent one.
        this.taskController = taskController;
        return this;
    }

    /**
     * synchronized so that overlapping calls on this shared instance never run a SyncTask at the
     * same time.
     */
    @Override
    public synchronized void run()
    {
        // Every helper built below needs the controller, so a run before createNewRunnable fails
        // immediately.
        if (this.taskController == null)
        {
            throw new IllegalStateException();
        }

        try
        {
            // When the configuration says not to run, the pass only logs and returns; no sync,
            // metric or store access happens.
            if (shouldRun())
            {
                log.trace("Starting synchronization of access context permissions.");
                
                // URI for the JTS.
                String jtsUrl = inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL);
                // JTS user lookups use the context factory registered under the fixed key
                // lqe.httpcontextmap.jts; if that key is absent, null is passed on.
                IUserHelper jtsUserHelper = new JtsUserHelper(jtsUrl, httpClient, httpContextFactoryMap.get("lqe.httpcontextmap.jts"), this.taskController);

                // Reportable REST helpers. One per application base URI.
                IReportableRestHelperFactory reportableRestHelper = new ReportableRestHelperFactory(httpClient, httpContextFactoryMap, this.taskController);

                // Sync state is wrapped around the key-value store given to the constructor, and a
                // new wrapper is created on each run.
                ISyncTaskState state = new SyncTaskStateKV(syncTaskKeyValueStore);
                ISyncHelper syncHelper = new LQESyncHelper(httpClient, httpContextFactoryMap, rgpStore, rgProvider,
                        userGroupStore, lqeStateReader, lqeErrorStore, nodeId);

                // All collaborators are rebuilt each run, so only what the stores hold carries
                // over between passes.
                SyncTask syncTask = new SyncTask(config, state, syncHelper, jtsUserHelper, reportableRestHelper, this.taskController);

                // Returns a status per data source; a null result skips metric reporting entirely.
                Map<String, DataSourceAccessStatus> dsStatuses = syncTask.call();
                log.trace("Finished synchronization of access context permissions.");
                if (dsStatuses != null)
                {
                    log.trace("Beginning creation of access context metrics");
                    // The previous metric is read back from the metrics store, while a new one
                    // goes out through the metrics dispatcher.
                    AllHealthMetricsKVReader metricsKV = new AllHealthMetricsKVReader(this.lqeMetricsStore);
                    // Get previous AccessContextMetrics
                    final LinkedHashMap<String, Object> metricsMap = metricsKV.getMetrics(HealthMetricType.accessContextEvt, null, 1);
                    AccessContextMetrics prevMetrics = null;
                    boolean sendNotification = false;

                    if (!metricsMap.isEmpty())
                    {
                        // recover old metrics
                        String deserialized = (String) metricsMap.values().iterator().next();
                        // Only the first value in metricsMap is compared; it is cast to a String
                        // and parsed as JSON, so a wrong type or bad JSON throws, ends the run in
                        // the catch below, and no metric is pushed.
                        prevMetrics = new AccessContextMetrics(new JSONObject(deserialized));

                        // If the number of data sources is not the same, definitely send it.
                        if (dsStatuses.size() != prevMetrics.getDataSourceCount())
                        {
                            sendNotification = true;
                        }
                        else
                        {
                            // If any of the counts within are different, send it.
                            Map<String, DataSourceAccessStatus> currStatuses = dsStatuses;
                            Map<String, AccessContextMetrics.DataSourceAccessMetrics> prevStatuses = prevMetrics.getDataSourceStatuses();
                            // Only data sources present now are checked, but with an equal count a
                            // changed set is still caught: previous {A, B} against current {A, C}
                            // gives a null prevStatus for C and triggers a send.
                            for (String ds : currStatuses.keySet())
                            {
                                DataSourceAccessStatus status = currStatuses.get(ds);
                                AccessContextMetrics.DataSourceAccessMetrics prevStatus = prevStatuses.get(ds);

                                // If the old content does not match the new content, send the message.
                                if (prevStatus == null || 
                                        status.getFailedContextCount() != prevStatus.getFailedContextCount() || 
                                        status.getAclFailed() != prevStatus.getAclFailed())
                                {
                                    // A change in either the failed-context count or the
                                    // ACL-failed flag of any one data source is enough, so the
                                    // loop stops at the first difference.
                                    sendNotification = true;
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // No metrics, so we must definitely send
                        sendNotification = true;
                    }

                    // When nothing changed, nothing is pushed for this run.
                    if (sendNotification)
                    {
                        // Create metrics
                        AccessContextMetrics acMetrics = this.createMetrics(dsStatuses);
                        // Add health metrics
                        this.metrics.push(new HealthMetric(HealthMetricType.accessContextEvt, acMetrics.toString()));
                    }
                    log.trace("Finished creation of access context metrics");
                }
            }
            else
            {
                log.trace("Access context synchronization is not configured to run.");
            }
        }
        catch (Exception e)
        {
            // Do not rethrow.
            log.error(Messages.getServerString("AccessContextSynchronizer.errorDuringSynchronization"), e);
        }
    }

    /**
     * Determines whether we should run the synchronizer or not.  This is a function of both the LQE IgnoreAccessControl
     * setting as well as the core AccessControlConfig settings.
     */
    private boolean shouldRun()
    {
        try
        {
            // Both settings are re-read from the LQE config store on every call, so a
            // configuration change takes effect on the next scheduled run.
            IAppConfig appConfig = ConfigUtil.getAppConfig(lqeConfigReader);
            IQueryConfig queryConfig = ConfigUtil.getQueryConfig(lqeConfigReader);

            // Both conditions must hold: for example, AC 2.0 enabled with ignore-access-control
            // also set returns false.
            if (appConfig.get(IAppConfig.LQE_ACCESS_CONTROL_20_Enabled) && // AccessControlConfig says AC 2.0 is enabled
                    !queryConfig.get(IQueryConfig.LQE_IGNORE_ACCESS_CONTROL)) // Query configuration says AC is enabled
            {
                return true;
            }

            // If we get here, then the AC 2.0 config settings have not been turned on.
            return false;
        }
        catch (JSONException e)
        {
            // Unreadable configuration: run anyway.
            return true;
        }
    }
    
    /**
     * Builds the metric from every entry in dsStatuses, labelling each data source with the label
     * from its TRS configuration. The declared JSONException propagates to the catch in run, which
     * logs it and pushes nothing.
     */
    private AccessContextMetrics createMetrics(
    		Map<String, DataSourceAccessStatus> dsStatuses) throws JSONException
    {
    	final AccessContextMetrics metrics = new AccessContextMetrics();
    	for (final Map.Entry<String, DataSourceAccessStatus> entry : dsStatuses.entrySet())
    	{
    		// The config entry is looked up by the data source key wrapped in a TrsConfigKey; with
    		// no entry the label is null and the data source is still added.
    		final KeyValuePair kvp = this.lqeConfigReader.get(new TrsConfigKey(entry.getKey()).toString());
    		final String label = kvp == null ? null : new TrsConfig(kvp.value).getLabel();
    		final DataSourceAccessStatus status = entry.getValue();
    		metrics.addDataSource(entry.getKey(), label, status);
    	}

    	return metrics;
    }

	@Override
	public void accessContextUpdated(final IResourceGroup updated)
	{
        // Ignored.
	}

	@Override
	public void accessContextAdded(final IResourceGroup added)
	{
        // Ignored.
	}

	/**
	 * Only access-context groups that carry a context id are handled; other group types and groups
	 * without a context id are ignored.
	 */
	@Override
	public void accessContextRemoved(final IResourceGroup removed)
	{
	    if (removed instanceof AccessContextRG)
	    {
	        AccessContextRG acRG = (AccessContextRG)removed;
	        
	        if (acRG.getContextId() != null)
	        {
	            // A new helper is built for each removal, outside the lock on run, from the same
	            // stores and node id that the scheduled runs use.
	            LQESyncHelper syncHelper = new LQESyncHelper(httpClient, httpContextFactoryMap, rgpStore, rgProvider,
	                    userGroupStore, lqeStateReader, lqeErrorStore, nodeId);
                
	            // The deleted context is described by its group id, context id and public flag,
	            // with the permission parent id passed alongside.
	            syncHelper.accessContextDeleted(new AccessContext(acRG.getGroupId(), acRG.getContextId(), acRG.isPublic()), 
	                    acRG.getPermissionParentId());
	        }
	    }
	}
}
