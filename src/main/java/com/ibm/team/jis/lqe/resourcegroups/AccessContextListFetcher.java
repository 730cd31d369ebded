/*
 * Keeps a key-value cache of access-context resource groups in step with the access control lists
 * (ACLs) that data sources publish, and tells registered listeners about each add, update and
 * removal. A fixed-interval service calls run, which calls updateIndex. Only the holder of the
 * lock refreshes, and only when the stored timestamp is older than the interval or the update is
 * forced. A full refresh fetches each data source's ACL over HTTP as an RDF model, turns its
 * AccessContext resources into groups and diffs them against the cached groups. Dataset graph
 * events apply the same diff to one ACL's model, and allAclUrls lets graphDeleted skip graphs that
 * are not ACLs.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContextList;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.CLM_Acc;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.SKOS;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetListener;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.RDFModelResponseHandler;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.indexer.IDataSourcesListener;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.model.INamedModel;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.resourcegroups.AccessContextRG;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupProviderException;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.utils.ILock;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.indexer.DataSources;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class AccessContextListFetcher extends FixedIntervalService implements Runnable, IDataSourcesListener, IDatasetListener {
    private static final Log log = LogFactory.getLog(AccessContextListFetcher.class);
    /**
     * The entry under TIMESTAMP_KEY holds only a single zero byte; needsRefresh reads just the
     * timestamp the store records for it, which marks the end of the last completed full refresh.
     */
    public static final String TIMESTAMP_KEY = StorageKeyFactory.createStorageKey("aclCacheTimestamp", new LinkedHashMap<>());
    public static final String STATUS_KEY = StorageKeyFactory.createStorageKey("aclCacheStatus", new LinkedHashMap<>());

    private final DataSources dataSources;
    private final AccessContextRGProvider acProvider;
    private final IKeyValueStore<CacheStoreId> kvCacheStore;
    private final IAsynchronousDispatcher<HealthMetric> metrics;
    private final HttpClient httpClient;
    private final Map<String, IHttpContextFactory> httpContextFactoryMap;
    private final IErrorIdProvider errorIdProvider;
    /**
     * updateIndex writes to the cache only while this lock reports that it is held.
     */
    private final ILock lock;

    /**
     * This is volatile because setRefreshRate is not synchronized and may run on another thread
     * than the scheduled updateIndex that reads it through needsRefresh.
     */
    private volatile long intervalMS;
    /**
     * createNewRunnable sets this, and updateIndex throws IllegalStateException while it is still
     * null. Its checkpoint calls let an aborted task end a refresh between steps.
     */
    private ITaskController taskController;

    @Override
    public void run() {
        // Scheduled runs do not force an update, so they refresh only after needsRefresh reports
        // that the interval has passed.
        updateIndex(false);
    }

    // will hold any listeners for updates
    private final Object listenersLock = new Object();
    /**
     * Guarded by listenersLock; the notify methods hold that lock for as long as they call
     * listeners.
     */
    private final Set<IAccessContextListener> listeners = new HashSet<IAccessContextListener>();
    /**
     * Holds the ids of data sources whose group removal failed. Only the synchronized methods
     * removedDataSource and updateIndex touch it, so the instance monitor guards it.
     */
    private final Set<String> retryRemoveDatasources = new HashSet<String>(20);

    // will hold the URLs of all known ACL graphs in the system
    private final Set<String> allAclUrls = new ConcurrentSkipListSet<String>();

    public AccessContextListFetcher(DataSources dataSources,
        AccessContextRGProvider acProvider,
        IKeyValueStore<CacheStoreId> kvCacheStore,
        IAsynchronousDispatcher<HealthMetric> metrics,
        HttpClient httpClient,
        Map<String, IHttpContextFactory> httpContextFactoryMap,
        long refreshRateMinutes,
        ILock lock,
        IErrorIdProvider errorIdProvider) {
        // The base service receives the interval cast to int, while intervalMS keeps the long
        // value; for example, 60 minutes gives an intervalMS of 3,600,000.
        super(AccessContextListFetcher.class.getSimpleName(), (int) refreshRateMinutes, TimeUnit.MINUTES);

        if (dataSources == null) {
            throw new IllegalArgumentException("dataSources must not be null"); //$NON-NLS-1$
        }
        if (acProvider == null) {
            throw new IllegalArgumentException("acProvider must not be null"); //$NON-NLS-1$
        }
        if (kvCacheStore == null) {
            throw new IllegalArgumentException("kvCacheStore must not be null"); //$NON-NLS-1$
        }
        if (metrics == null) {
            throw new IllegalArgumentException("metrics must not be null"); //$NON-NLS-1$
        }
        if (httpClient == null) {
            throw new IllegalArgumentException("httpClient must not be null"); //$NON-NLS-1$
        }
        if (lock == null) {
            throw new IllegalArgumentException("lock must not be null"); //$NON-NLS-1$
        }
        if (errorIdProvider == null) {
            throw new IllegalArgumentException("errorIdProvider must not be null"); //$NON-NLS-1$
        }

        this.dataSources = dataSources;
        this.acProvider = acProvider;
        this.kvCacheStore = kvCacheStore;
        this.metrics = metrics;
        this.httpClient = httpClient;
        // The factory map is optional. When it is null, the empty map makes getACL find no factory
        // and use a new BasicHttpContext for every request.
        this.httpContextFactoryMap = httpContextFactoryMap == null ? new HashMap<String, IHttpContextFactory>() : httpContextFactoryMap;
        this.lock = lock;
        this.errorIdProvider = errorIdProvider;

        this.intervalMS = TimeUnit.MINUTES.toMillis(refreshRateMinutes);
    }

    @Override
    final public synchronized void start() {
        // Registers for data-source changes and starts the scheduled service, then seeds
        // allAclUrls from the cache and the current data sources.
        dataSources.registerListener(this);
        super.start();

        log.debug("Initialized"); //$NON-NLS-1$

        populateAclUrls();
    }

    @Override
    final protected synchronized void stop() {
        // The finally block stops the base service even when unregistering throws.
        try {
            dataSources.unregisterListener(this);
        } finally {
            super.stop();
        }
    }

    /**
     * A null listener is rejected, and registering the same listener twice leaves one entry in the
     * set.
     */
    public void registerListener( IAccessContextListener listener ) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null"); //$NON-NLS-1$
        }

        synchronized (listenersLock) {
            listeners.add(listener);
        }
    }

    /**
     * Removal goes by the set's equality, so an object that was never registered leaves the set
     * unchanged.
     */
    public void unregisterListener( IDataSourcesListener listener ) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null"); //$NON-NLS-1$
        }

        synchronized (listenersLock) {
            listeners.remove(listener);
        }
    }

    /**
     * The method is synchronized, so scheduled runs, the forced runs from data-source events and
     * removedDataSource never interleave their cache writes.
     */
    public synchronized void updateIndex(boolean forceUpdate) {
        // assert started
        if (taskController == null) {
            throw new IllegalStateException();
        }

        try {
            // only the lock holder performs the update
            if (hasLock()) {
                // Each attempt gets a new status that collects per-ACL results and any error. The
                // finally block pushes it as a health metric even when no refresh was due, but
                // only on the lock holder.
                final AclFetcherStatus status = new AclFetcherStatus(errorIdProvider);

                try {
                    status.setUpdateStartTime(System.currentTimeMillis());

                    // should we check for updates?
                    if (needsRefresh() || forceUpdate) {
                        // The first pass takes entries out of existingGroups as it matches them,
                        // so only groups that were not fetched again remain for the second pass.
                        Map<String, IResourceGroup> existingGroups = acProvider.getResourceGroups(false);
                        taskController.checkpoint();
                        Map<String, IResourceGroup> updatedGroups = new HashMap<String, IResourceGroup>();
                        // Only ACL URLs whose fetch succeeded are collected here, which limits
                        // what the second pass may delete.
                        Set<String> aclUrls = new HashSet<String>();

                        for (ITrsDescription trsDesc : dataSources.getTrsDescriptionsFromStorage().values()) {
                            taskController.checkpoint();
                            // Groups from all data sources are merged by group id, so a later data
                            // source that yields the same id overwrites the earlier entry.
                            updatedGroups.putAll(getGroupsForDataSource(trsDesc, status, aclUrls));
                        }

                        taskController.checkpoint();

                        // first pass, ADDs and UPDATEs
                        for (IResourceGroup updatedGroup : updatedGroups.values()) {
                            AccessContextRGKey key = new AccessContextRGKey(updatedGroup.getGroupId());
                            // Example: the cache holds {a, b} and the fetch returns {a', c}. a is
                            // taken out and compared with a', c is added as new, and b is left for
                            // the second pass.
                            IResourceGroup existingGroup = existingGroups.remove(updatedGroup.getGroupId());

                            if (existingGroup == null) {
                                // ADD
                                kvCacheStore.add(key.toString(), updatedGroup.toJSON().toString(false).getBytes());
                                notifyAdded(updatedGroup);
                            } else {
                                // The group's equals decides this, so an unchanged group causes
                                // neither a write nor a notification.
                                if (!existingGroup.equals(updatedGroup)) {
                                    // UPDATE
                                    kvCacheStore.forceSet(key.toString(), updatedGroup.toJSON().toString(false).getBytes());
                                    notifyUpdated(updatedGroup);
                                }
                            }

                            taskController.checkpoint();
                        }

                        // second pass, REMOVEs
                        for (IResourceGroup remainingGroup : existingGroups.values()) {
                            // A leftover group is deleted only if its ACL was fetched successfully
                            // in this run. So b stays cached when its ACL's fetch failed or when
                            // no data source names that ACL any more.
                            if (aclUrls.contains(remainingGroup.getAclId())) {
                                // REMOVE
                                AccessContextRGKey key = new AccessContextRGKey(remainingGroup.getGroupId());
                                kvCacheStore.forceDelete(key.toString());
                                notifyRemoved(remainingGroup);
                            }

                            taskController.checkpoint();
                        }

                        // iterate over a copy since removedDataSource modifies the retry set
                        for (String trs : new HashSet<String>(retryRemoveDatasources)) {
                            // Attempt to remove again
                            removedDataSource(trs);
                        }

                        // The timestamp is written only after both passes complete. An exception
                        // before this point leaves the old timestamp, so needsRefresh stays true
                        // on the next run.
                        updateTimestamp();

                        debugOrphanedGroups();
                    }
                } catch (TaskAbortedException | InterruptedException e) {
                    // An abort or interrupt is passed on to the outer catch, which ignores it. Any
                    // other exception is recorded in the status and not logged.
                    throw e;
                } catch (Exception e) {
                    status.setUpdateError(e);
                } finally {
                    // If this checkpoint aborts the task, the remaining steps of the finally block
                    // do not run, so no status metric is pushed.
                    taskController.checkpoint();

                    status.setUpdateEndTime(System.currentTimeMillis());

                    HealthMetric m = new HealthMetric(HealthMetricType.aclFetcherStatus,
                        status.toString(false), Long.valueOf(0));
                    metrics.push(m);

                    if (log.isDebugEnabled()) {
                        log.debug(status.toString(true));
                    }
                }
            }
        } catch (TaskAbortedException | InterruptedException e) {
            // ignore
        } catch (Exception e) {
            // This branch catches failures from outside the inner try, such as an IOException from
            // hasLock, and logs them unless the service is stopping.
            if (!isStopping()) {
                // Log the error if we are not in the stopping state, it is expected
                // that this exception will get thrown if we are in the process of stopping.
                log.error(Messages.getServerString("AccessContextListFetcher.errorUpdatingACLs"), e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Rebuilds allAclUrls from the cached groups and then from the current data sources. An
     * exception is logged and leaves the set only partly filled.
     */
    private void populateAclUrls() {
        try {
            // clear the list first
            allAclUrls.clear();

            // populate it from the current data in the kv store
            Map<String, IResourceGroup> existingGroups = acProvider.getResourceGroups(true);
            for (IResourceGroup g : existingGroups.values()) {
                String aclUrl = g.getAclId();
                if (aclUrl != null && !allAclUrls.contains(aclUrl)) {
                    allAclUrls.add(aclUrl);
                }
            }

            // populate it from the current data sources
            Map<String, ? extends ITrsDescription> descriptions = dataSources.getTrsDescriptions();
            for (ITrsDescription trsDesc : descriptions.values()) {
                String aclUrl = trsDesc.getAclUrl();
                if (aclUrl != null && !allAclUrls.contains(aclUrl)) {
                    allAclUrls.add(aclUrl);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Updates both intervalMS, which needsRefresh uses, and the base service's schedule, so the
     * two stay consistent.
     */
    public void setRefreshRate(int repeatInterval, TimeUnit repeatUnit) {
        intervalMS = repeatUnit.toMillis(repeatInterval);
        setInterval(repeatInterval, repeatUnit);
    }

    /**
     * Example: with a refresh stored at 10:00 and a 60-minute interval, a refresh is due from
     * 11:00 on. A timestamp of 0 means no refresh was ever recorded, so one is always due.
     */
    private boolean needsRefresh() throws KeyValueStoreException {
        long timestamp = getTimestamp().getTime();
        return timestamp == 0L || (timestamp + intervalMS) <= System.currentTimeMillis();
    }

    private void updateTimestamp() throws KeyValueStoreException {
        kvCacheStore.forceSet(TIMESTAMP_KEY, new byte[1]);
    }

    private Timestamp getTimestamp() throws KeyValueStoreException {
        try {
            // A missing key maps to the epoch, which makes the first run after an empty cache
            // refresh.
            return kvCacheStore.get(TIMESTAMP_KEY).timestamp;
        } catch (KeyNotFoundException e) {
            return new Timestamp(0);
        }
    }

    private boolean hasLock() throws IOException {
        return lock.hasLock();
    }

    /**
     * A data source without an ACL URL contributes no groups, and its URL is not recorded, so the
     * second pass in updateIndex deletes none of its cached groups.
     */
    private Map<String, IResourceGroup> getGroupsForDataSource(
        ITrsDescription trsDesc,
        AclFetcherStatus status,
        Set<String> aclUrls) {
        if (trsDesc == null) {
            throw new IllegalArgumentException("trsDesc must not be null"); //$NON-NLS-1$
        }

        // The immutable empty map is only returned to updateIndex, which merely reads it through
        // putAll.
        Map<String, IResourceGroup> groups = Collections.emptyMap();

        String aclUrl = trsDesc.getAclUrl();
        if (aclUrl != null) {
            // The URL is recorded only after a successful fetch, so a failed fetch leaves the
            // stored groups of that ACL in place.
            Map<String, IResourceGroup> fetched = getResourceGroupsFromACL(trsDesc, aclUrl, status);
            if (fetched != null) {
                aclUrls.add(aclUrl);
                groups = fetched;
            }
        }

        return groups;
    }

    /**
     * Returns the groups of the ACL, or <code>null</code> when fetching or reading it failed; the
     * status records either outcome.
     */
    public Map<String, IResourceGroup> getResourceGroupsFromACL(ITrsDescription trsDesc,
        String aclUrl, AclFetcherStatus status) {
        if (trsDesc == null) {
            throw new IllegalArgumentException("trsDesc must not be null"); //$NON-NLS-1$
        }

        if (aclUrl == null) {
            throw new IllegalArgumentException("aclUrl must not be null"); //$NON-NLS-1$
        }

        Map<String, IResourceGroup> groups = new HashMap<String, IResourceGroup>();

        try {
            // The HTTP context factory is looked up by the data source's TRS URL, not by the ACL
            // URL.
            Model aclModel = getACL(aclUrl, httpContextFactoryMap.get(trsDesc.getUrl()));
            groups = getGroupsFromAcl(trsDesc.getUrl(), aclUrl, aclModel);
            status.addAcl(trsDesc, aclUrl, groups);
        } catch (Exception e) {
            status.addAcl(trsDesc, aclUrl, e);
            // Returning null tells a failed fetch apart from an empty ACL. An empty map still
            // counts as a success, so updateIndex deletes every cached group of that ACL.
            return null;
        }

        return groups;
    }

    private Map<String, IResourceGroup> getGroupsFromAcl(String trsUrl, String aclUrl, Model aclModel)
        throws JSONException {
        // The tool type comes from the first tool value of the ACL resource. When it is missing or
        // unrecognised it stays null, and team area contexts are then dropped.
        AccessContextList.ToolType toolType = null;

        // send query to get the tool type
        NodeIterator toolNodes = aclModel.listObjectsOfProperty(aclModel.createResource(aclUrl),
            CLM_Acc.tool);
        if (toolNodes.hasNext()) {
            // asResource throws when the tool value is a literal; getResourceGroupsFromACL then
            // records the whole ACL as failed.
            Resource type = toolNodes.next().asResource();
            if (CLM_Acc.Ccm.equals(type)) {
                toolType = AccessContextList.ToolType.CCM;
            } else if (CLM_Acc.Qm.equals(type)) {
                toolType = AccessContextList.ToolType.QM;
            } else if (CLM_Acc.Rm.equals(type)) {
                toolType = AccessContextList.ToolType.RM;
            } else if (CLM_Acc.Dm.equals(type)) {
                toolType = AccessContextList.ToolType.DM;
            } else if (CLM_Acc.Gc.equals(type)) {
                toolType = AccessContextList.ToolType.GC;
            }
        }
        toolNodes.close();

        // parse the ACL to extract the JSON representation of the access contexts
        Map<String, IResourceGroup> groups = new HashMap<String, IResourceGroup>();
        JSONArray aclArray = new JSONArray();

        // Selects every subject typed as an AccessContext. Each matching subject appears once,
        // since RDF models hold a given statement only once.
        StmtIterator it = aclModel.listStatements(null, RDF.type,
            ResourceFactory.createProperty("http://open-services.net/ns/core/acc#AccessContext")); //$NON-NLS-1$
        while (it.hasNext()) {
            JSONObject acl = new JSONObject();
            Statement st = it.next();
            // Blank-node subjects are skipped because their URI would serve as the "id" of the
            // group.
            if (st.getSubject().isURIResource()) {
                // Team Area contexts are only kept for CCM ACLs
                if (AccessContextList.ToolType.CCM.equals(toolType) ||
                    !st.getSubject().hasProperty(RDF.type, CLM_Acc.TeamAreaContext)) {
                    Resource resource = aclModel.createResource(st.getSubject().getURI());
                    acl.put("id", st.getSubject().getURI()); //$NON-NLS-1$

                    if (resource.hasProperty(DCTerms.title)) {
                        // When a property has several values, getRequiredProperty returns one of
                        // them, so only a single title is kept.
                        Statement triple = resource.getRequiredProperty(DCTerms.title);
                        if (triple.getObject().isLiteral()) {
                            acl.put("title", triple.getObject().asLiteral().getString()); //$NON-NLS-1$
                        }
                    }
                    if (resource.hasProperty(DCTerms.description)) {
                        Statement triple = resource.getRequiredProperty(DCTerms.description);
                        if (triple.getObject().isLiteral()) {
                            acl.put("description", triple.getObject().asLiteral().getString()); //$NON-NLS-1$
                        }
                    }
                    if (resource.hasProperty(CLM_Acc.contextId)) {
                        Statement triple = resource.getRequiredProperty(CLM_Acc.contextId);
                        if (triple.getObject().isLiteral()) {
                            acl.put("contextId", triple.getObject().asLiteral().getString()); //$NON-NLS-1$
                        }
                    }
                    if (resource.hasProperty(CLM_Acc.isPublic)) {
                        Statement triple = resource.getRequiredProperty(CLM_Acc.isPublic);
                        if (triple.getObject().isLiteral()) {
                            acl.put("isPublic", triple.getObject().asLiteral().getBoolean()); //$NON-NLS-1$
                        }
                    }
                    if (resource.hasProperty(SKOS.broader)) {
                        Statement triple = resource.getRequiredProperty(SKOS.broader);
                        // broader is copied only when it is a literal, so a resource-valued
                        // broader leaves the JSON without that key.
                        if (triple.getObject().isLiteral()) {
                            acl.put("broader", triple.getObject().asLiteral().getString()); //$NON-NLS-1$
                        }
                    }
                    aclArray.put(acl);
                }

            }
        }

        // build the access contexts from the JSON data extracted above
        for (Object acl : aclArray) {
            JSONObject obj = (JSONObject) acl;
            AccessContextRG acGroup = new AccessContextRG(trsUrl, aclUrl, obj);
            groups.put(acGroup.getGroupId(), acGroup);
        }

        return groups;
    }

    private Model getACL(String aclUrl, IHttpContextFactory httpContextFactory)
        throws ClientProtocolException, IOException {
        if (log.isDebugEnabled()) {
            log.debug("Fetching ACL: " + aclUrl); //$NON-NLS-1$
        }

        // Asks for JSON-LD, and RDFModelResponseHandler parses the response body into the returned
        // model.
        HttpGet request = new HttpGet(aclUrl);
        request.addHeader("Accept", "application/ld+json");
        // When the data source has a factory, its context is created for the client-credentials
        // user; without one, a new BasicHttpContext is used.
        HttpContext httpContext = httpContextFactory == null ? null : httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER);

        Model model = httpClient.execute(request, new RDFModelResponseHandler(aclUrl),
            httpContext == null ? new BasicHttpContext() : httpContext);

        return model;
    }

    /**
     * Runs a forced index update and records the ACL URL of the added data source.
     */
    @Override
    public void addedDataSource(ITrsDescription added) {
        // The forced update runs before the URL is recorded, and it changes the cache only if this
        // node holds the lock.
        updateIndex(true);

        // get the ACL from the trs description
        String aclUrl = added.getAclUrl();
        if (aclUrl != null &&!allAclUrls.contains(aclUrl)) {
            allAclUrls.add(aclUrl);
        }
    }

    /**
     * Runs a forced index update and records the ACL URL of the updated data source.
     * @see com.ibm.team.integration.lqe.lib.indexer.IDataSourcesListener#updatedDataSource(com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription)
     */
    @Override
    public void updatedDataSource(ITrsDescription updated) {
        // the URL may have changed, so run the update
        updateIndex(true);

        // get the ACL from the trs description
        String aclUrl = updated.getAclUrl();
        // An ACL URL the data source used before is not removed here, so allAclUrls may still list
        // it.
        if (aclUrl != null &&!allAclUrls.contains(aclUrl)) {
            allAclUrls.add(aclUrl);
        }
    }

    /**
     * Deletes all access contexts whose permission parent is the removed data source. Data sources
     * whose removal fails are remembered and retried on the next index update.
     * @see com.ibm.team.integration.lqe.lib.indexer.IDataSourcesListener#removedDataSource(java.lang.String)
     */
    @Override
    synchronized public void removedDataSource(String removed) {
        // there's no matter if it's already in there or not
        retryRemoveDatasources.remove(removed);

        Map<String, IResourceGroup> existingGroups;
        try {
            existingGroups = acProvider.getResourceGroups(false);

            for (IResourceGroup existing : existingGroups.values()) {
                // Groups are matched by their permission parent id against the removed data
                // source's identifier.
                if (existing.getPermissionParentId().equals(removed)) {
                    // delete from the kv store
                    AccessContextRGKey key = new AccessContextRGKey(existing.getGroupId());
                    try {
                        kvCacheStore.forceDelete(key.toString());
                        notifyRemoved(existing);

                        // After a group of an ACL is deleted, that ACL's URL is forgotten, so
                        // graphDeleted then ignores that graph.
                        String aclUrl = existing.getAclId();
                        if (aclUrl != null && allAclUrls.contains(aclUrl)) {
                            allAclUrls.remove(aclUrl);
                        }
                    } catch (KeyValueStoreException e) {
                        // failed to delete, need to retry next time
                        log.error(e.getMessage(), e);
                        // A failure on one group marks the data source for a retry, and the loop
                        // still goes on to the remaining groups.
                        retryRemoveDatasources.add(removed);
                    }
                }
            }
        } catch (ResourceGroupProviderException e) {
            // failed to delete, need to retry next time
            log.error(e.getMessage(), e);
            retryRemoveDatasources.add(removed);
        }
    }

    @Override
    protected Runnable createNewRunnable(ITaskController taskController) {
        // Storing the controller here is what lets updateIndex pass its started check and call
        // checkpoint.
        this.taskController = taskController;
        return this;
    }

    @Override
    public void graphUpdated(String name, INamedModel value, Object notUsed) {
        // we are not interested in non-access context data
        if (!value.isRdfType("http://open-services.net/ns/core/acc#AccessContext")) {
            return;
        }

        updateAclFromModel(name, value.getCompleteModel());
    }

    @Override
    public void graphDeleted(String name) {
        // only known ACL graphs are of interest
        if (!allAclUrls.contains(name)) {
            return;
        }

        // remove all the access contexts of the ACL and send notifications for them
        try {
            // The groups are looked up by ACL URL, independent of which data source named that
            // ACL.
            Map<String, IResourceGroup> remainingGroups = acProvider.getAclGroups(name, true);
            for (IResourceGroup remainingGroup : remainingGroups.values()) {
                // REMOVE
                AccessContextRGKey key = new AccessContextRGKey(remainingGroup.getGroupId());
                kvCacheStore.forceDelete(key.toString());
                notifyRemoved(remainingGroup);
            }

            // The URL is forgotten only after every deletion succeeds. An exception leaves it in
            // allAclUrls, so a later delete event for the same graph tries again.
            if (allAclUrls.contains(name)) {
                allAclUrls.remove(name);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void graphPatched(ITrsNamedModel patch) {
        // we are not interested in non-access context data
        if (!patch.isRdfType("http://open-services.net/ns/core/acc#AccessContext")) {
            return;
        }

        // updateAclFromModel treats the given model as the ACL's full content, so any cached group
        // of this ACL that is absent from it is removed.
        updateAclFromModel(patch.getName(), patch.getModel());
    }

    private String getTrsUrl(String name, Model model) {
        if (name == null || model == null) {
            return null;
        }

        // walk from the ACL resource to its matching TrackedResourceSet
        Resource resource = model.getResource(name);
        if (resource == null) {
            return null;
        }

        // The TRS URL is read from the ACL resource's TrackedResourceSetProvider value. A missing
        // value or a literal yields null.
        Statement stmt = resource.getProperty(
            ResourceFactory.createProperty("http://jazz.net/ns/trs#TrackedResourceSetProvider")); //$NON-NLS-1$
        return stmt != null && stmt.getObject().isURIResource() ?
            stmt.getObject().asResource().getURI() : null;
    }

    private void updateAclFromModel(String aclUrl, Model model) {
        if (model == null) {
            return;
        }

        // get the TRS URL from ACL
        String trsUrl = getTrsUrl(aclUrl, model);
        // Groups are built against a TRS URL, so without one the model is ignored and the cache is
        // left unchanged.
        if (trsUrl == null) {
            return;
        }

        Map<String, IResourceGroup> existingGroups = null;
        Map<String, IResourceGroup> updatedGroups = null;

        try {
            // A failure while reading either side returns before any cache change.
            existingGroups = acProvider.getAclGroups(aclUrl, true);
            updatedGroups = getGroupsFromAcl(trsUrl, aclUrl, model);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return;
        }

        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                "Processing ACL {0} containing {2} access contexts to update and {1} contexts existing.",  //$NON-NLS-1$
                aclUrl, existingGroups.size(), updatedGroups.size()));
            log.trace("Access context updates: " + updatedGroups.keySet()); //$NON-NLS-1$
            log.trace("Access context existing: " + existingGroups.keySet()); //$NON-NLS-1$
        }

        // Unlike updateIndex, each group's write failure is logged and skipped, so the other
        // groups are still applied.
        for (IResourceGroup updatedGroup : updatedGroups.values()) {
            AccessContextRGKey key = new AccessContextRGKey(updatedGroup.getGroupId());
            IResourceGroup existingGroup = existingGroups.remove(updatedGroup.getGroupId());

            if (existingGroup == null) {
                // ADD
                try {
                    kvCacheStore.forceAdd(key.toString(), updatedGroup.toJSON().toString(false).getBytes());
                    notifyAdded(updatedGroup);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            } else if (!existingGroup.equals(updatedGroup)) {
                // UPDATE
                try {
                    kvCacheStore.forceSet(key.toString(), updatedGroup.toJSON().toString(false).getBytes());
                    notifyUpdated(updatedGroup);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        // there are groups that are left over in the existing groups so we can
        // assume that they no longer apply
        for (IResourceGroup remainingGroup : existingGroups.values()) {
            // REMOVE
            AccessContextRGKey key = new AccessContextRGKey(remainingGroup.getGroupId());
            try {
                kvCacheStore.forceDelete(key.toString());
                notifyRemoved(remainingGroup);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        // The URL is recorded even when some writes failed, so a later graphDeleted for this ACL
        // is still handled.
        if (!allAclUrls.contains(aclUrl)) {
            allAclUrls.add(aclUrl);
        }
    }

    private void notifyAdded(IResourceGroup added) {
        if (log.isDebugEnabled()) {
            log.debug("Access Context Added: " + added.getGroupId()); //$NON-NLS-1$
        }

        // A listener's Throwable is swallowed so that the remaining listeners are still notified.
        synchronized (listenersLock) {
            for (IAccessContextListener listener : listeners) {
                try {
                    listener.accessContextAdded(added);
                } catch (Throwable e) {
                    continue;
                }
            }
        }
    }

    private void notifyUpdated(IResourceGroup updated) {
        if (log.isDebugEnabled()) {
            log.debug("Access Context Updated: " + updated.getGroupId()); //$NON-NLS-1$
        }

        // This follows the same rule as notifyAdded: the lock is held during the callbacks, and a
        // failing listener does not stop the others.
        synchronized (listenersLock) {
            for (IAccessContextListener listener : listeners) {
                try {
                    listener.accessContextUpdated(updated);
                } catch (Throwable e) {
                    continue;
                }
            }
        }
    }

    private void notifyRemoved(IResourceGroup removed) {
        if (log.isDebugEnabled()) {
            log.debug("Access Context Removed: " + removed.getGroupId()); //$NON-NLS-1$
        }

        // This follows the same rule as notifyAdded: the lock is held during the callbacks, and a
        // failing listener does not stop the others.
        synchronized (listenersLock) {
            for (IAccessContextListener listener : listeners) {
                try {
                    listener.accessContextRemoved(removed);
                } catch (Throwable e) {
                    continue;
                }
            }
        }
    }

    @Override
    public void patchRejected(ITrsNamedModel patch, String etag) {
        // unused
    }

    @Override
    public void datasetOpened() {
        // unused
    }

    @Override
    public void datasetClosed() {
        // unused
    }

    /**
     * Runs only with debug logging enabled. It reports a group whose parent id is null or is not
     * among the cached groups, and it stops at the first such group, so each run reports at most
     * one.
     */
    private void debugOrphanedGroups() throws ResourceGroupProviderException {
        // make sure the resource group hierarchy is valid
        if (!log.isDebugEnabled()) {
            return;
        }

        Map<String, IResourceGroup> groups = acProvider.getResourceGroups(false);
        for (IResourceGroup effectiveGroup : groups.values()) {
            String parentId = effectiveGroup.getPermissionParentId();
            if (parentId == null) {
                log.debug(MessageFormat.format(
                    "Resource group inherits from null parent. groupId={0} parentId={1}",
                    effectiveGroup.getGroupId(), parentId));
                break;
            }

            IResourceGroup parent = groups.get(parentId);
            if (parent == null) {
                log.debug(MessageFormat.format(
                    "Resource group inherits from unknown parent. groupId={0} parentId={1}",
                    effectiveGroup.getGroupId(), parentId));
                break;
            }
        }
    }

}
