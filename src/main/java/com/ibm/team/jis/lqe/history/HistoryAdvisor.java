/*
 * Answers the history indexer's questions about configuration and runtime state. It reads from the
 * servlet context's attributes and from the config and state key-value stores found through it.
 * Config lookups fetch a single key and return null when the key is absent or cannot be parsed.
 * getFollowup decides which refresh jobs to queue after a job finishes, using timestamps from the
 * health metrics store. Other methods report whether TDB or PGS indexing is active and whether a
 * full index blocks a metric from running. Nothing is cached besides the servlet context and a
 * static property map, so each call reads the current store contents.
 */
package com.ibm.team.jis.lqe.history;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.history.HistoryMetric;
import com.ibm.team.integration.lqe.lib.history.ICloudantConnection;
import com.ibm.team.integration.lqe.lib.history.IHistoryAdvisor;
import com.ibm.team.integration.lqe.lib.history.IHistoryMetricConfig;
import com.ibm.team.integration.lqe.lib.history.IHistoryMetricExecutionConfig;
import com.ibm.team.integration.lqe.lib.history.MetricVocab;
import com.ibm.team.integration.lqe.lib.history.util.ExecutionPreconditionFailedException;
import com.ibm.team.integration.lqe.lib.indexer.IIndexer;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.Node;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.NodeKey;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.integration.lqe.lib.utils.service.ISynchronousDispatcher;
import com.ibm.team.jis.lqe.config.pojo.CloudantConnection;
import com.ibm.team.jis.lqe.config.pojo.CloudantConnectionKey;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfig;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfigKey;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricExecutionConfig;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricExecutionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.pgs.PgsSetup;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;
import com.ibm.team.jis.lqe.web.DataSourceUtil;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * Advises the history indexer on job and job scehdule configurations
 *
 */
public final class HistoryAdvisor implements IHistoryAdvisor {

    /**
     * Twelve hours in milliseconds: 12*60*60*1000 = 43,200,000, well within int range.
     */
    private static final int ENUM_REFRESH_INTERVAL = 12 * 60 * 60 * 1000;

    private final static Log logger = LogFactory.getLog(HistoryAdvisor.class.getName());

    /**
     * Source of the key-value stores and of shared attributes such as "lqe.indexer",
     * "lqe.metrics.kv" and "lqe.node.id".
     */
    private final ServletContext sc;

    /**
     * Maps the property ids callers pass to getConfigurationPropertyValue onto typed app-config
     * properties; ids without an entry map to null.
     */
    private final static Map<String, ConfigPropertyId<?>> idToConfigProp = new HashMap<String, ConfigPropertyId<?>>();

    static {
        // "lqe.history.queryTimeout" is the only property id mapped here.
        idToConfigProp.put("lqe.history.queryTimeout", IAppConfig.LQE_HISTORY_METRIC_QUERY_TIMEOUT); //$NON-NLS-1$
    }

    public HistoryAdvisor(ServletContext sc) {
        if (sc == null) {
            throw new IllegalArgumentException("sc must not be null"); //$NON-NLS-1$
        }
        this.sc = sc;
    }

    @Override
    public String getHistoryRootUrl() {
        return "http://jazz.net/ns/lqe/metrics/gensym/"; //$NON-NLS-1$
    }

    @Override
    public IHistoryMetricConfig getMetricConfig(String id) {
        try {
            IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
            // A missing key raises KeyNotFoundException and yields null. Any other failure, such
            // as unparsable JSON, is logged and also yields null, so callers cannot tell the two
            // cases apart.
            KeyValuePair  kvp = lqeConfigStore.get(new HistoryMetricConfigKey(id).toString());
            return new HistoryMetricConfig(kvp.value);
        }catch (KeyNotFoundException e) {
            return null;
        }catch (Throwable e) {
            logger.error("", e); //$NON-NLS-1$
            return null;
        }
    }
    
    @Override
    public IHistoryMetricExecutionConfig getExecutionConfig(String id) {
        try {
            IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
            KeyValuePair  kvp = lqeConfigStore.get(new HistoryMetricExecutionConfigKey(id).toString());
            return new HistoryMetricExecutionConfig(kvp.value);
        }catch (KeyNotFoundException e) {
            return null;
        }catch (Throwable e) {
            logger.error("", e); //$NON-NLS-1$
            return null;
        }
    }
    
    @Override
    public IDatasetProvider getDatasetProvider(String name) {
        // Returns no provider while the TDB indexer is absent, terminating or shut down, even if
        // the map exists.
        if (!IsTdbIndexerRunning()) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, IDatasetProvider> datasetProviders = (Map<String, IDatasetProvider>)sc.getAttribute("lqe.indexDatasetProviders"); //$NON-NLS-1$
        if (datasetProviders == null) {
            return null;
        }

        // A null name selects the "default" provider; an unknown name yields null.
        return datasetProviders.get(name==null ? "default" : name); //$NON-NLS-1$
    }
    
    @Override
    public IGraphStoreProvider getGraphStoreProvider() {
        if (!isPgsIndexerRunning()) {
            return null;
        }
        // Available only while the PGS indexer is running and indexing.
        return (IGraphStoreProvider)sc.getAttribute("lqe.pgs.store.provider");
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ISynchronousDispatcher<HistoryMetric> getTdbDispatcher() {
        // Yields null when the context has no such attribute.
        return (ISynchronousDispatcher<HistoryMetric>)sc.getAttribute("lqe.tdb.history"); //$NON-NLS-1$
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ISynchronousDispatcher<HistoryMetric> getPgsDispatcher() {
        return (ISynchronousDispatcher<HistoryMetric>)sc.getAttribute("lqe.pgs.history"); //$NON-NLS-1$
    }
    
    @Override
    public Set<IHistoryMetricExecutionConfig> getAllExecutionConfigs() {
        IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
        // The key is built with "%" in place of an id, so the lookup covers every stored execution
        // config.
        List<KeyValuePair>  kvps = lqeConfigReader.find(new HistoryMetricExecutionConfigKey("%").toString()); //$NON-NLS-1$
        Set<IHistoryMetricExecutionConfig> allConfigs = new HashSet<IHistoryMetricExecutionConfig>(kvps.size());
        for (KeyValuePair kvp : kvps) {
            try {
                // An entry that fails to parse is logged and skipped, so one bad entry does not
                // drop the others.
                allConfigs.add(new HistoryMetricExecutionConfig(kvp.value));
            }catch (JSONException e) {
                logger.error("", e); //$NON-NLS-1$
            }
        }
        return allConfigs;
    }

    @Override
    public ICloudantConnection getCloudantConfig(String id) {

        try {
            IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
            KeyValuePair  kvp = lqeConfigStore.get(new CloudantConnectionKey(id).toString());
            return new CloudantConnection(kvp.value);
        }catch (KeyNotFoundException e) {
            return null;
        }catch (Throwable e) {
            logger.error("", e); //$NON-NLS-1$
            return null;
        }
    }
    
    @Override
    public Set<IHistoryMetricExecutionConfig> getFollowup(IHistoryMetricExecutionConfig finished) {
        final Set<IHistoryMetricExecutionConfig> followup = new HashSet<IHistoryMetricExecutionConfig>(4);
        // The three refresh jobs themselves get no follow-up, so finishing a refresh never queues
        // more refreshes.
        if ("dimension_execution".equals(finished.getId()) || "date_execution".equals(finished.getId()) ||  "shapes_execution".equals(finished.getId())) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return followup;
        }
        
        IHealthMetricsKV metricsKV = (IHealthMetricsKV)sc.getAttribute("lqe.metrics.kv");
        // get the relevant dimension execution config
        long lastTimeRun = HistoryJobUtils.getLastTimeRun(metricsKV, HealthMetricType.history, "ResourceShapeEnumDetails", null, null); //$NON-NLS-1$
        logger.trace(MessageFormat.format("Job {0} last ran at {1}", "ResourceShapeEnumDetails", lastTimeRun)); //$NON-NLS-1$ //$NON-NLS-2$
        // Example: a last run 13 hours ago gives 46,800,000 > 43,200,000, so the dimension job is
        // queued; a last run 11 hours ago does not queue it.
        if (intervalElapsed(lastTimeRun, ENUM_REFRESH_INTERVAL)) {
            logger.trace(MessageFormat.format("Job {0} needs to be run again", "ResourceShapeEnumDetails")); //$NON-NLS-1$ //$NON-NLS-2$
            IHistoryMetricExecutionConfig executionConfig = getExecutionConfig("dimension_execution"); //$NON-NLS-1$
            if (executionConfig != null) {
            followup.add(executionConfig);
            }
        }
        lastTimeRun = HistoryJobUtils.getLastTimeRun(metricsKV, HealthMetricType.history, "ResourceTypeEnumDetails", null, null); //$NON-NLS-1$
        logger.trace(MessageFormat.format("Job {0} last ran at {1}", "ResourceTypeEnumDetails", lastTimeRun)); //$NON-NLS-1$ //$NON-NLS-2$
        if (intervalElapsed(lastTimeRun, ENUM_REFRESH_INTERVAL)) {
            logger.trace(MessageFormat.format("Job {0} needs to be run again", "ResourceTypeEnumDetails")); //$NON-NLS-1$ //$NON-NLS-2$
            // The type enum check queues the same dimension_execution config as the shape enum
            // check.
            IHistoryMetricExecutionConfig executionConfig = getExecutionConfig("dimension_execution"); //$NON-NLS-1$
            if (executionConfig != null) {
                followup.add(executionConfig);
            }
        }
        lastTimeRun = HistoryJobUtils.getLastTimeRun(metricsKV, HealthMetricType.history, "ExtraResourceShapeEnumDetails", null, null); //$NON-NLS-1$
        logger.trace(MessageFormat.format("Job {0} last ran at {1}", "ExtraResourceShapeEnumDetails", lastTimeRun)); //$NON-NLS-1$ //$NON-NLS-2$
        if (intervalElapsed(lastTimeRun, ENUM_REFRESH_INTERVAL)) {
            logger.trace(MessageFormat.format("Job {0} needs to be run again", "ExtraResourceShapeEnumDetails")); //$NON-NLS-1$ //$NON-NLS-2$
            // The extra shape enum check queues shapes_execution instead.
            IHistoryMetricExecutionConfig executionConfig = getExecutionConfig("shapes_execution"); //$NON-NLS-1$
            if (executionConfig != null) {
                followup.add(executionConfig);
            }
        }
        // The date job is judged by the newest date resource timestamp rather than by a last-run
        // time.
        lastTimeRun = HistoryJobUtils.getNewestDateResourceTimestamp(metricsKV, HealthMetricType.history);
        logger.trace(MessageFormat.format("Job {0} last ran at {1}", "Date", lastTimeRun)); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            // Formatting the current time as a date and parsing it back drops the time of day. For
            // example, at 15:30 today the result is midnight today, so a newest date resource from
            // yesterday is older and the date job is queued.
            final long utcMidnight = MetricVocab.parse(MetricVocab.formatDate(System.currentTimeMillis())); // round down to nearest day
            if (utcMidnight > lastTimeRun) {
                logger.trace(MessageFormat.format("Job {0} needs to be run again", "Date")); //$NON-NLS-1$ //$NON-NLS-2$
                IHistoryMetricExecutionConfig executionConfig = getExecutionConfig("date_execution"); //$NON-NLS-1$
                if (executionConfig != null) {
                    followup.add(executionConfig);
                }
            }
        }
        catch (ParseException e) {
        	// If the date cannot be parsed, the date job is scheduled anyway rather than risk
        	// skipping it.
        	logger.trace(MessageFormat.format("Unable to determine whether job {0} needs to be run again. Scheduling execution.", "Date")); //$NON-NLS-1$ //$NON-NLS-2$
        	IHistoryMetricExecutionConfig executionConfig = getExecutionConfig("date_execution"); //$NON-NLS-1$
            if (executionConfig != null) {
                followup.add(executionConfig);
            }
        }
        return followup;
    }

    private static boolean intervalElapsed(long lastTime, long interval) {
        // The comparison is strict, so exactly 43,200,000 ms since the last run does not yet count
        // as elapsed.
        if (lastTime == -1 || System.currentTimeMillis() - lastTime > interval) {
            return true;
        }
        return false;
    }

    @Override
    public Object getConfigurationPropertyValue(String propId) {
        IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
        try {
            IAppConfig appConfig = ConfigUtil.getAppConfig(lqeConfigReader);
            return appConfig.get(idToConfigProp.get(propId));
        } catch (JSONException e) {
            // An app config that cannot be parsed is logged at debug level, and the property reads
            // as null.
            logger.debug("Error fetching app config", e); //$NON-NLS-1$
            return null;
        }
    }

    @Override
    public long getApplicableDateTime(String metricId) {
        // Example: a call at 02:00 GMT on one day returns 02:00 GMT on the previous day;
        // Calendar.add moves back one day and keeps the time of day.
        if  ("WorkItemClosure".equals(metricId) || "WorkItemCreation".equals(metricId)) { //$NON-NLS-1$ //$NON-NLS-2$
            // these metrics use yesterday's date in GMT
            Calendar yesterday = Calendar.getInstance(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            return yesterday.getTimeInMillis();
        } else {
            // Every other metric is dated at the current instant.
            return System.currentTimeMillis();
        }
    }

    @Override
    public void checkPreconditionsForExecution(IHistoryMetricConfig metricConfig,
                                               IHistoryMetricExecutionConfig executionConfig) throws ExecutionPreconditionFailedException {
        IKeyValueStore<StateStoreId> lqeStateStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
        try {
            // Both key parts are "%", so the lookup reads all TRS state core entries, with no
            // further bounds.
            List<KeyValuePair> trsStateKvps = lqeStateStore.find(new TrsStateCoreKey("%", //$NON-NLS-1$
                                                                                     "%").toString(), //$NON-NLS-1$
                                                                 null,
                                                                 null);

            // Looks through the state entries for an initial indexing or reindex operation in
            // progress.
            boolean fullIndexInProgress = DataSourceUtil.isOpInProgress(trsStateKvps,
                                                                        IOperation.OpType.INITIAL_INDEXING,
                                                                        IOperation.OpType.REINDEX);

            // A full index in progress blocks execution; the exception carries the metric's name.
            if (fullIndexInProgress) {
                throw new ExecutionPreconditionFailedException(MessageFormat.format(Messages.getServerString("HistoryAdvisor.indexInProgress"), metricConfig.getName())); //$NON-NLS-1$
            }

        }
        catch (KeyValueStoreException e) {
            // If the state store cannot be read, the error is logged and execution is allowed to
            // proceed.
            logger.error(e);
        }

    }

    @Override
    public boolean shouldExecuteSparql() {
        // Defaults to true, so SPARQL execution stays enabled when the node entry cannot be read
        // or parsed.
        boolean enableTdb = true;
        final String nodeId = (String) sc.getAttribute("lqe.node.id"); //$NON-NLS-1$
        final IKeyValueStore<ConfigStoreId> configStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
        try {
            // This node's entry in the config store is looked up by the id held in the
            // "lqe.node.id" context attribute.
            final KeyValuePair kvp = configStore.get(new NodeKey(nodeId).toString());
            final INode node = new Node(kvp.value);
            enableTdb = node.isIndexing();
        } catch (Throwable th) {
            logger.error(th);
        }
        return enableTdb;
    }
    
    @Override
    public boolean shouldExecuteGremlin() {
        // When PGS is not activated, the node entry is never read.
        if (!PgsSetup.isActivated(sc)) {
            return false;
        }
        // Defaults to false, the opposite of shouldExecuteSparql, so Gremlin runs only when the
        // node entry explicitly enables PGS indexing.
        boolean enablePgs = false;
        final String nodeId = (String) sc.getAttribute("lqe.node.id"); //$NON-NLS-1$
        final IKeyValueStore<ConfigStoreId> configStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
        try {
            final KeyValuePair kvp = configStore.get(new NodeKey(nodeId).toString());
            final INode node = new Node(kvp.value);
            enablePgs = node.isPgsIndexing();
        } catch (Throwable th) {
            logger.error(th);
        }
        return enablePgs;        
    }

    @Override
    public boolean IsTdbIndexerRunning() {
        final IIndexer state = (IIndexer)sc.getAttribute("lqe.indexer");
        // An absent, terminating or shut-down indexer counts as not running.
        return state == null || state.isTerminating() || state.isShutdown() ? false : true;
    }
    
    @Override
    public boolean isPgsIndexerRunning() {
        final IIndexer state = (IIndexer)sc.getAttribute("lqe.indexer.pgs");
        // The PGS indexer must also report isIndexing() to count as running, which the TDB check
        // does not require.
        return state == null || !state.isIndexing() || state.isTerminating() || state.isShutdown() ? false : true;
    }
}
