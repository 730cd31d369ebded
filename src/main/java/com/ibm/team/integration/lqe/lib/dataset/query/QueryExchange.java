/*
 * Carries one SPARQL query through its whole life. It holds the request settings: query text,
 * user, partition, global configuration scope, full-text flag, and limit and timeout overrides.
 * From these it builds the parsed Query with a result-set limit applied, and, as a SPARQLResult,
 * it holds the outcome, whether computed or copied from a cache entry. It also works out which
 * resource groups the user may read and keeps that map after the first call. While running it can
 * register with the running-query provider, and it can make callers wait while another query with
 * the same key runs. close() records stop times and starts a thread that counts failures, may
 * store the result in the result cache, pushes a query health metric and removes the running
 * entry.
 */
package com.ibm.team.integration.lqe.lib.dataset.query;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetRewindable;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.sparql.resultset.SPARQLResult;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.ibm.team.integration.lqe.lib.dataset.CompositeFilter;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IRunningQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.RunningQueryStatus;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IMissingArtifactsProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.ISelectedArtifacts;
import com.ibm.team.integration.lqe.lib.dataset.nls.Messages;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetClosedException;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QuadFilterMetrics;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QueryLogEntry;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QueryMetrics;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissions;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGConstants;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGUtil;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupException;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.usergroup.RestSet;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupException;
import com.ibm.team.integration.lqe.lib.utils.error.ExceptionUtil;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;
import org.apache.wink.json4j.JSONException;

/**
 * Extends Jena's SPARQLResult so that the exchange itself carries the boolean, model or result-set
 * outcome through the inherited set and is/get accessors.
 */
public class QueryExchange extends SPARQLResult {

    private static Log _log = LogFactory.getLog(QueryExchange.class);

    protected final IQueryConfig _config;
    protected final IAsynchronousDispatcher<HealthMetric> _metrics;
    protected final IErrorIdProvider _errorIdProvider;
    protected String _metricUri;
    protected String _metricDateUri;
    protected String _partition;
    protected String _sparql;
    protected Principal _user;
    protected String _globalConfigUri;
    protected Set<String> _groupIds;
    protected boolean _isFTS;

    protected volatile boolean _overdue = false;
    protected long _timeoutMs = 0;
    protected float _timeoutPadding = 1.01f;
    protected String _textQuery = null;
    protected QueryExecution _qexec = null;
    protected long _threadId = 0;
    protected Filter<Tuple<NodeId>> _quadFilter = null;
    protected QuadFilterMetrics _quadFilterMetrics = null;
    protected long _queryStart;
    protected long _queryStartNanos;
    protected long _queryStop;
    protected long _queryStopNanos;
    protected Throwable _error = null;
    /**
     * Written only inside the synchronized close(), so that a second close returns null instead of
     * closing the execution and emitting metrics twice.
     */
    protected volatile boolean _isClosed = false;
    /**
     * Random per exchange; used as the key when registering with and removing from the
     * running-query provider, and sent as the "uuid" metric parameter.
     */
    private final UUID _uuid;
    /**
     * These three values are recorded by setRunningMetrics and reported again in the final metrics
     * built by MetricsEvent.
     */
    protected long _concurrentQueries = 0;
    protected long _maxConcurrentQueries = 0;
    protected long _timeoutUsed = 0;
    /**
     * Null means the configured result-set limit applies; -1 has special meaning in getQuery (no
     * limit) and in MetricsEvent (result is not cached).
     */
    protected Long _limitOverride = null;
    protected Long _timeoutOverride = null;
    protected boolean resultSetLimitModified = false;

    /**
     * Static, so these count across every exchange in the process: the first grows in each
     * constructor, the second in MetricsEvent when an error was set.
     */
    private static final AtomicLong _queryCount = new AtomicLong(0);
    private static final AtomicLong _queryFailureCount = new AtomicLong(0);

    private final IQueryResultCache _resultCache;
    /**
     * Non-null marks a cache hit: getMissingArtifacts reads counts from it, getCacheHit reports
     * true, and MetricsEvent skips re-caching and reports the entry's scope.
     */
    private IQueryResultCacheEntry _cachedResult = null;
    protected boolean useCache = true;

    private final IResourceGroupProvider _rgProvider;
    private final IResourceGroupPermissionsStore _rgpStore;
    private final IUserGroupStore _userGroupStore;
    private final IRunningQueryProvider _runningQueries;
    private LoadLevel load = LoadLevel.UNKNOWN;
    private List<Long> transactions = null;
    private boolean _useGroupCaching;
    private boolean _includeInternalProperties = false;
    private boolean _traceConfigs = false;

    /**
     * Memo of the artifacts found on the quad filter, so the filter chain is searched only until a
     * provider is found.
     */
    private ISelectedArtifacts selectedArtifacts = null;
    /**
     * Key returned by the running-query provider on registration; handed back to it on removal in
     * writeQueryMetrics.
     */
    private String runningQueryKey = null;

    /**
     * Computed once per exchange by getPermittedResourceGroups; later calls return this map and
     * ignore their defaultGroups argument.
     */
    private Map<String, IResourceGroup> permittedResourceGroups = null;

    public QueryExchange(String partition, IQueryConfig config, IAsynchronousDispatcher<HealthMetric> metrics,
        IErrorIdProvider errorIdProvider, IQueryResultCache resultCache,
        IResourceGroupProvider rgProvider, IResourceGroupPermissionsStore rgpStore,
        IUserGroupStore userGroupStore, IRunningQueryProvider runningQueries) {

        _partition = partition;
        // Counted at construction, so the total includes exchanges that fail before or without
        // running.
        _queryCount.incrementAndGet();
        _config = config;
        _metrics = metrics;
        _errorIdProvider = errorIdProvider;
        // Wall-clock start for reported timestamps; the nanoTime value below gives the elapsed
        // duration in MetricsEvent.
        _queryStart = System.currentTimeMillis();
        _queryStartNanos = System.nanoTime();
        _uuid = UUID.randomUUID();
        _rgProvider = rgProvider;
        _rgpStore = rgpStore;
        this._userGroupStore = userGroupStore;
        _resultCache = resultCache;
        _runningQueries = runningQueries;
    }

    public void setTraceConfigs(boolean trace) {
        _traceConfigs = trace;
    }

    public boolean shouldTraceConfigs() {
        return _traceConfigs;
    }

    /**
     * Returns -1 when no artifact information exists, so callers can tell "unknown" apart from a
     * real count of zero; the next two methods follow the same rule.
     */
    public int getMissingArtifactsCount() {
        ISelectedArtifacts sa = getMissingArtifacts();
        if (sa != null) {
            return sa.getMissingCount();
        } else {
            return -1;
        }
    }

    public int getSkippedArtifactsCount() {
        ISelectedArtifacts sa = getMissingArtifacts();
        if (sa != null) {
            return sa.getSkippedCount();
        } else {
            return -1;
        }
    }

    public int getInvalidCount() {
        ISelectedArtifacts sa = getMissingArtifacts();
        if (sa != null) {
            return sa.getInvalidCount();
        } else {
            return -1;
        }
    }

    /*
     * Return the missing, skipped and invalid artifacts that were part of
     * the query processing.
     */
    public ISelectedArtifacts getMissingArtifacts() {
        // On a cache hit the counts come from the cached entry, and a new holder is built from its
        // stored values on each call.
        if (_cachedResult != null) {
            return new CachedSelectedArtifacts(
                _cachedResult.getGCMissing(),
                _cachedResult.getGCSkipped(),
                _cachedResult.getGCInvalid());
        }

        // With no quad filter there is nothing to ask for missing artifacts.
        if (_quadFilter == null) {
            return null;
        }

        if (selectedArtifacts != null) {
            return selectedArtifacts;
        }

        // In a composite filter the first member that provides missing artifacts wins; later
        // members are not consulted.
        if (_quadFilter instanceof CompositeFilter) {
            CompositeFilter cf = (CompositeFilter) _quadFilter;
            List<Filter<Tuple<NodeId>>> filters = cf.getFilters();
            for (Filter<Tuple<NodeId>> f : filters) {
                if (f instanceof IMissingArtifactsProvider) {
                    selectedArtifacts = ((IMissingArtifactsProvider) f).getMissingArtifacts();
                    return selectedArtifacts;
                }
            }
        }

        // A single filter that is itself a provider is used directly.
        if (_quadFilter instanceof IMissingArtifactsProvider) {
            selectedArtifacts = ((IMissingArtifactsProvider) _quadFilter).getMissingArtifacts();
            return selectedArtifacts;
        }

        return null;
    }

    public String getMetricUri() {

        return _metricUri;
    }

    public void setMetricUri(String _metricUri) {

        this._metricUri = _metricUri;
    }

    public String getMetricDateUri() {

        return _metricDateUri;
    }

    public void setMetricDateUri(String _metricDateUri) {

        this._metricDateUri = _metricDateUri;
    }

    public void setQueryString(String sparql) {
        _sparql = sparql;
    }

    public String getQueryString() {
        return _sparql;
    }

    public void setUser(Principal user) {
        _user = user;
    }

    public Principal getUser() {
        return _user;
    }

    public boolean useResultCache() {
        return useCache;
    }

    public void setUseResultCache(boolean useCache) {
        this.useCache = useCache;
    }

    public Long getLimitOverride() {
        return _limitOverride;
    }

    public void setLimitOverride(Long limit) {
        _limitOverride = limit;
    }

    public Long getTimeoutOverride() {
        return _timeoutOverride;
    }

    public void setTimeoutOverride(Long timeout) {
        _timeoutOverride = timeout;
    }

    public boolean includeInternalProperties() {
        return _includeInternalProperties;
    }

    public void setIncludeInternalProperties(boolean includeInternal) {
        _includeInternalProperties = includeInternal;
    }

    @SuppressWarnings("nls")
    public Map<String, IResourceGroup> getPermittedResourceGroups(Map<String, IResourceGroup> defaultGroups)
        throws ResourceGroupException, UserGroupException.UserGroupStorageException {
        // Memoised: the first caller's defaultGroups decide the result for the rest of the
        // exchange.
        if (permittedResourceGroups != null) {
            return permittedResourceGroups;
        }

        Map<String, IResourceGroup> permittedGroups = new HashMap<>();

        // Without configuration an empty map is stored and returned, and the two built-in groups
        // added below are not included.
        if (_config == null) {
            permittedResourceGroups = permittedGroups;
            return permittedGroups;
        }
        boolean caseInsensitive =
            _config.get(IQueryConfig.LQE_CASE_INSENSITIVE_USER_COMPARISON).booleanValue();

        /* Get the set of user/user group rules and compute what the user is allowed to see */
        if (_rgProvider != null && _rgpStore != null) {
            // The groups returned by the provider are used here, and the defaults below are added
            // into that same map.
            Map<String, IResourceGroup> groups = _rgProvider.getResourceGroups(_useGroupCaching);

            // Defaults only fill keys the provider lacks, so a provider group with the same id
            // takes precedence over the default.
            if (defaultGroups != null && !defaultGroups.isEmpty()) {
                for (String key : defaultGroups.keySet()) {
                    if (!groups.containsKey(key)) {
                        groups.put(key, defaultGroups.get(key));
                    }
                }
            }

            Map<String, IResourceGroupPermissions> permissions =
                _rgpStore.getAllPermissions(_useGroupCaching);
            // An anonymous exchange passes a null user name and null group ids to RGUtil, which
            // then decides the permitted groups from those nulls.
            String userName = (getUser() == null) ? null : getUser().getName();
            RestSet<String> userGroupIds = (userName == null) ? null
                : _userGroupStore.getGroupsUserBelongsTo(userName, caseInsensitive, _useGroupCaching);

            permittedGroups = RGUtil.getPermittedResourceGroups(userName,
                (userGroupIds == null) ? null : userGroupIds.resources(),
                groups, permissions, caseInsensitive);
        }

        // The authenticated-users and vocabularies groups are added on top of whatever the rules
        // allowed, including when the providers are null and no rules ran.
        permittedGroups.put(RGConstants.AUTHENTICATED_USERS_GROUP.getGroupId(), RGConstants.AUTHENTICATED_USERS_GROUP);
        permittedGroups.put(RGConstants.VOCABULARIES_GROUP.getGroupId(), RGConstants.VOCABULARIES_GROUP);
        // A TreeMap keeps the groups sorted by id.
        permittedResourceGroups = new TreeMap<String, IResourceGroup>(permittedGroups);
        return permittedResourceGroups;
    }

    public void setUserGroupIds(Set<String> groupIds) {
        _groupIds = groupIds;
    }

    public Set<String> getUserGroupIds() {
        return _groupIds;
    }

    public void setGlobalConfigScope(String globalConfigUri) {
        _globalConfigUri = globalConfigUri;
    }

    public String getGlobalConfigScope() {
        return _globalConfigUri;
    }

    public void setFTS(boolean isFTS) {
        _isFTS = isFTS;
    }

    public boolean isFTS() {
        return _isFTS;
    }

    public void setUseGroupCaching(boolean _useGroupCaching) {
        this._useGroupCaching = _useGroupCaching;
    }

    public boolean isUseGroupCaching() {
        return _useGroupCaching;
    }

    public boolean isResultSetLimitModified() {
        return resultSetLimitModified;
    }

    public void setTimeout(long timeoutMs) {
        _timeoutMs = timeoutMs;
    }

    public void setQueryExcecution(QueryExecution qexec) {
        _qexec = qexec;
    }

    public QueryExecution getQueryExcecution() {
        return _qexec;
    }

    public void setTextQuery(String textQuery) {
        _textQuery = textQuery;
    }

    public String getTextQuery() {
        return _textQuery;
    }

    public void setQuadFilter(Filter<Tuple<NodeId>> quadFilter) {
        _quadFilter = quadFilter;
    }

    public Filter<Tuple<NodeId>> getQuadFilter() {
        return _quadFilter;
    }

    /**
     * @param qfm The quad filter metrics collected during query execution.
     */
    public void setQuadFilterMetrics(QuadFilterMetrics qfm) {
        _quadFilterMetrics = qfm;
    }

    protected QuadFilterMetrics getQuadFilterMetrics() {
        return _quadFilterMetrics;
    }

    public Query getQuery() throws DatasetProviderException {
        String sparql = getQueryString();
        // A null, empty or whitespace-only query fails before any parsing.
        if (sparql == null || sparql.trim().length() == 0) {
            throw new MissingQueryStringException();
        }

        sparql = sparql.trim();

        // For full-text queries, the whole string must match FTS_QUERY_PATTERN; its second group
        // becomes the text query, and that text is then checked against FTS_PATTERN_PATTERN when
        // configured.
        if (isFTS()) {
            String query = validateFTSQuery(getQueryString());
            setTextQuery(query);
            if (_config.get(IQueryConfig.LQE_SPARQL_VALIDATE_FTS_PATTERN).booleanValue()) {
                validateFTSPattern(query);
            }
        }
        Query query;
        try {
            // Any parse failure is wrapped as QueryParseException, which MetricsEvent counts as a
            // failure but does not log as a warning.
            query = QueryFactory.create(getQueryString(), Syntax.syntaxSPARQL_11);
        } catch (Exception e) {
            throw new QueryParseException(e.getMessage(), e);
        }

        // Check the LQE_SPARQL_RESULT_SET_LIMIT and set the limit.

        boolean resultSetLimitEnabled =
            _config.get(IQueryConfig.LQE_SPARQL_RESULT_SET_LIMIT_ENABLED).booleanValue();
        Long resultSetLimitOverride = getLimitOverride();

        // The limit applies only when enabled and the user is known and is not the internal user;
        // internal and anonymous queries keep their own LIMIT.
        if (resultSetLimitEnabled && getUser() != null
            && !DatasetConstants.INTERNAL_USER.getName().equals(getUser().getName())) {

            // Example with a configured limit of 1000: no override turns LIMIT 5000 into 1000 but
            // keeps LIMIT 10. An override of 50 always sets LIMIT 50, even over LIMIT 10. An
            // override of -1 maps to Long.MIN_VALUE, Jena's no-limit value, which removes any
            // LIMIT.
            long resultSetLimit = (resultSetLimitOverride == null) ? _config
                .get(IQueryConfig.LQE_SPARQL_RESULT_SET_LIMIT).longValue()
                : ((resultSetLimitOverride.longValue() == -1) ? Long.MIN_VALUE : resultSetLimitOverride
                    .longValue());

            // If either the query has no limit or has a limit that is greater than the limit
            // that we are setting, or there was a limit override setting, update the query limit.
            // If the query has a limit less than the limit, then just leave it as the limit.
            if (resultSetLimitOverride != null || !query.hasLimit() || query.getLimit() > resultSetLimit) {

                query.setLimit(resultSetLimit);

                // Records that the query's own limit was replaced, for callers that need to report
                // a possibly truncated result.
                resultSetLimitModified = true;
            }
        }
        return query;
    }

    /**
     * Each overload hands the value to the inherited SPARQLResult setter, which the isResultSet,
     * isModel and isBoolean checks later read.
     */
    public void setResult(boolean result) {
        set(result);
    }

    public void setResult(Model result) {
        set(result);
    }

    public void setResult(ResultSet result) {
        set(result);
    }

    public void setError(Throwable t) {
        this._error = t;
    }

    /*
     * The timestamps of the database transactions during this query.
     */
    public void setDbTransactions(List<Long> times) {
        transactions = times;
    }

    public Throwable getError() {
        return _error;
    }

    public static long getQueryCount() {
        return _queryCount.get();
    }

    public static long getQueryFailureCount() {
        return _queryFailureCount.get();
    }

    public UUID getUuid() {
        return _uuid;
    }

    /**
     * Closes the query exchange. Returns the already started thread that performs the asynch
     * portion of the close processing, or null if the exchange was already closed.
     */
    synchronized public Thread close() {
        // Together with synchronized, this makes close run its body at most once per exchange.
        if (_isClosed) {
            return null;
        }

        _isClosed = true;

        if (_log.isDebugEnabled()) {
            _log.debug("Closing QueryExchange");
        }

        Thread metricsSaveEvent = null;
        try {
            // The finally block records stop times and starts the metrics thread even when closing
            // the execution throws; that exception still propagates after the thread is started.
            if (getQueryExcecution() != null) {
                getQueryExcecution().close();
            }
        } finally {
            // Stop times are set before the thread starts, so MetricsEvent reads the final
            // duration and end time.
            _queryStopNanos = System.nanoTime();
            _queryStop = System.currentTimeMillis();
            // The returned thread is already started; callers may join it to wait for caching and
            // metric dispatch.
            metricsSaveEvent = new Thread(new MetricsEvent(), new StringBuilder("lqe.")
                .append(MetricsEvent.class.getSimpleName()).toString());
            metricsSaveEvent.start();
        }
        return metricsSaveEvent;
    }

    /*
     * Create the query cache entry to be added to the query cache.
     * 
     */
    private IQueryResultCacheEntry createResultCacheEntry() {
        String queryString = getQueryString();

        // The entry stores both the string's hash and the full string, along with the permitted,
        // utilized and attempted resource-group ids taken from the quad filter metrics.
        int queryHash = queryString.hashCode();
        // Needs a non-null user and quad filter metrics; MetricsEvent calls this only for named,
        // non-internal users, and any exception is caught and logged there.
        String userId = getUser().getName();
        Set<String> prg = getQuadFilterMetrics().permittedRGIds;
        Set<String> urg = getQuadFilterMetrics().utilizedRGIds;
        Set<String> arg = getQuadFilterMetrics().attemptedRGIds;
        Timestamp startTime = new Timestamp(_queryStart);
        Timestamp endTime = new Timestamp(_queryStop);

        // The type is chosen in order: a result set first, then a model, otherwise a boolean.
        IQueryResultCacheEntry.ResultType resultType = (isResultSet()) ? IQueryResultCacheEntry.ResultType.RESULT_SET
            : ((isModel()) ? IQueryResultCacheEntry.ResultType.MODEL : IQueryResultCacheEntry.ResultType.BOOLEAN);
        ResultSet resultSet = (isResultSet()) ? getResultSet() : null;
        Model modelResult = (isModel()) ? getModel() : null;
        Boolean booleanResult = (isBoolean()) ? Boolean.valueOf(getBooleanResult()) : null;
        String gcScope = getGlobalConfigScope();

        // If the resultSet is a ResultSetRewindable then rewind it so it can be read again.

        if (resultSet instanceof ResultSetRewindable) {
            ((ResultSetRewindable) resultSet).reset();
        }

        return new QueryResultCacheEntry(_partition, queryHash, queryString, userId, prg, urg, arg,
            startTime, endTime, resultType, resultSet, modelResult, booleanResult, isFTS(), gcScope,
            getMissingArtifactsCount(),
            getSkippedArtifactsCount(),
            getInvalidCount());
    }

    public long getThreadId() {
        return _threadId;
    }

    public void setThreadId(long threadId) {
        _threadId = threadId;
    }

    public RunningQueryStatus setRunningMetrics(long concurrentQueries, long maxConcurrentQueries,
        long timeoutUsed, Set<String> pgs, boolean forceMetrics) {

        // Do not track internal queries in the metrics.
        if (_runningQueries == null || getUser() == null
            || DatasetConstants.INTERNAL_USER.getName().equals(getUser().getName())) {
            return null;
        }

        // Stored so that the final metrics in MetricsEvent repeat the concurrency and timeout seen
        // at start.
        _concurrentQueries = concurrentQueries;
        _maxConcurrentQueries = maxConcurrentQueries;
        _timeoutUsed = timeoutUsed;
        QueryMetrics metric = null;

        // The query id comes from a QueryLogEntry built on the query text; with no text, both the
        // id and the query become empty strings.
        String query = getQueryString();
        String queryId = "";
        if (query != null) {
            QueryLogEntry log = new QueryLogEntry(getQueryString());
            queryId = log.getQueryId();
        } else {
            query = "";
        }

        if (getUser() != null) {
            // Registered as INPROGRESS with elapsed time 0, and _queryStop is still unset because
            // close has not run.
            metric =
                new QueryMetrics(getThreadId(), "INPROGRESS", _queryStart, _queryStop, 0,  //$NON-NLS-1$
                    getUser(), _partition, isFTS(), getTextQuery(), queryId, query,
                    null,
                    !_config.get(IQueryConfig.LQE_IGNORE_ACCESS_CONTROL).booleanValue(),
                    getQuadFilterMetrics(),
                    _config.get(IQueryConfig.LQE_ACP_METRICS_SLOW_THRESHOLD).intValue(),
                    _config.get(IQueryConfig.LQE_ACP_METRICS_MAX_SLOW_DETAILS).intValue(),
                    _config.get(IQueryConfig.LQE_ACP_METRICS_MAX_ERROR_DETAILS).intValue(),
                    _concurrentQueries, _maxConcurrentQueries,
                    timeoutUsed, false, null, _globalConfigUri, null);
            try {
                // The full query text and timeout are also added to the metric's JSON; a JSON
                // failure is rethrown unchecked.
                metric.put("query", getQueryString());
                metric.put("timeoutUsed", timeoutUsed);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (metric != null) {
            // Registered under this exchange's UUID; the returned status key is kept so the same
            // entry can be removed when metrics are written.
            RunningQueryStatus status = this._runningQueries.add(_uuid.toString(), metric, pgs, forceMetrics);
            if (status != null) {
                this.runningQueryKey = status.getKey();
            }
            return status;
        }
        return null;
    }

    /*
     * Block the current thread execution if the running query is already running
     * through the running query provider.
     */
    public void blockIfRunning(String key) {

        // Internal queries are never blocked.
        boolean isInternal = (getUser() == null) ||
            DatasetConstants.INTERNAL_USER.getName().equals(getUser().getName());
        // Internal and anonymous queries return at once and never wait here.
        if (isInternal) {
            return;
        }

        if (_runningQueries == null) {
            return;
        }

        // Polls every 100 ms while the provider reports the key as running; an interrupt ends the
        // wait and the method returns normally.
        while (_runningQueries.isRunning(key)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void writeQueryMetrics(QueryMetrics metric) {

        // Removal comes before the null checks, so the running entry is dropped even when there is
        // no metric or dispatcher to write to.
        if (this._runningQueries != null) {
            this._runningQueries.remove(_uuid.toString(), this.runningQueryKey);
        }
        if (metric == null || _metrics == null) {
            return;
        }

        _log.trace(new StringBuilder("Adding query log ").append(_uuid.toString()).toString()); //$NON-NLS-1$

        @SuppressWarnings("nls")
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // LinkedHashMap keeps these parameters in insertion order: partition, queryId, uuid, then
        // user if present.
        params.put("partition", metric.getPartition());
        params.put("queryId", metric.getQueryId());
        params.put("uuid", _uuid.toString());
        Principal user = getUser();
        if (user != null) {
            params.put("user", user.getName());
        }

        // The metric JSON, produced with toString(false), is timestamped with the query's end time
        // and queued on the asynchronous dispatcher.
        HealthMetric m = new HealthMetric(HealthMetricType.query, metric.toString(false),
            Long.valueOf(metric.getEndTime()), params);
        _metrics.push(m);
    }

    private static String validateFTSQuery(String query) throws DatasetProviderException {
        // matches() requires the whole string to fit the pattern; only capture group 2 is returned
        // as the text query.
        Matcher matcher = DatasetConstants.FTS_QUERY_PATTERN.matcher(query);
        if (!matcher.matches()) {
            throw new InvalidTextQuerySyntax();
        }
        return matcher.group(2);
    }

    /*
     * Validate the FTS pattern string
     */
    public static void validateFTSPattern(String pattern) throws DatasetProviderException {
        // Also public and static, so callers can check a pattern without an exchange.
        Matcher matcher = DatasetConstants.FTS_PATTERN_PATTERN.matcher(pattern);
        if (!matcher.matches()) {
            throw new InvalidTextPatternSyntax();
        }
    }

    /*
     * Set the result to return the cached query result instead of the
     * computed result.
     */
    public void setCachedResult(IQueryResultCacheEntry queryResultCacheEntry) {
        _cachedResult = queryResultCacheEntry;
        if (_cachedResult != null) {
            // Copies the stored result into the inherited result slot that matches the entry's
            // type; a null entry clears the cache-hit marker and sets no result.
            switch (queryResultCacheEntry.getResultType()) {
            case RESULT_SET:
                setResult(queryResultCacheEntry.getResultSet());
                break;
            case MODEL:
                setResult(queryResultCacheEntry.getModel());
                break;
            case BOOLEAN:
                setResult(queryResultCacheEntry.getBoolean());
            }
        }
    }

    public void setLoad(LoadLevel load) {
        this.load = load;
    }

    public LoadLevel getLoad() {
        return load;
    }

    /*
     * Return whether the query exchange is using a cached result.
     *
     */
    public boolean getCacheHit() {
        if (_cachedResult != null) {
            return true;
        }
        return false;
    }

    public long getQueryStart() {
        return _queryStart;
    }

    public long getQueryStop() {
        return _queryStop;
    }

    /**
     * Runs on the thread started by close(), after the stop times are set, so nothing it throws
     * reaches the caller.
     */
    class MetricsEvent implements Runnable {

        @Override
        public void run() {
            String errorInfo = null;
            Throwable error = getError();
            try {
                if (error != null) {
                    // Counted before the user check, so failures of internal and anonymous queries
                    // are included in the static failure total.
                    _queryFailureCount.incrementAndGet();
                    // Parse errors and closed-dataset errors are still counted and reported but
                    // are not logged as warnings.
                    if (!(error instanceof QueryParseException) && !(error instanceof DatasetClosedException)) {
                        _log.warn(error);
                    }
                    // The error becomes JSON that carries its error id, using the configured
                    // query-log string limit.
                    errorInfo =
                        ExceptionUtil.toJsonObject(error, _errorIdProvider.toErrorId(error), true,
                            _config.get(IQueryConfig.LQE_SPARQL_QUERY_LOG_STRING_LIMIT).intValue()).toString();
                }

                // Internal or anonymous exchanges end here: no caching, no metrics, and no call to
                // writeQueryMetrics.
                if (getUser() == null || DatasetConstants.INTERNAL_USER.getName().equals(getUser().getName())) {
                    return;
                }

                // Set the query result cache

                if (_config.get(IQueryConfig.LQE_QUERY_RESULT_CACHING_ENABLED).booleanValue() &&
                    (getLimitOverride() == null || getLimitOverride().longValue() != -1) &&
                    _cachedResult == null && _resultCache != null && error == null &&
                    !ServiceUtil.isFederatedQuery(_qexec.getContext())) {
                    try {
                        IQueryResultCacheEntry cacheEntry = createResultCacheEntry();
                        _resultCache.updateCachedQueryResult(cacheEntry);
                    } catch (Exception e) {
                        _log.error(Messages.getServerString("QueryExchange.cacheError"), //$NON-NLS-1$
                            e);
                    }
                }

                /*
                 * Add the query metrics to the metrics dispatcher.
                 */

                int slowAcpThreshold = _config.get(IQueryConfig.LQE_ACP_METRICS_SLOW_THRESHOLD).intValue();
                int maxSlowAcpReports = _config.get(IQueryConfig.LQE_ACP_METRICS_MAX_SLOW_DETAILS).intValue();
                int maxFailedAcpReports = _config.get(IQueryConfig.LQE_ACP_METRICS_MAX_ERROR_DETAILS).intValue();
                QueryLogEntry queryLog = getQueryString() == null ? null : new QueryLogEntry(getQueryString());
                // The final status is success or failed; the duration comes from the nanosecond
                // clocks, and on a cache hit the scope comes from the cached entry.
                QueryMetrics queryMetrics =
                    new QueryMetrics(
                        getThreadId(),
                        (error == null) ? "success" : "failed", //$NON-NLS-1$ //$NON-NLS-2$
                        _queryStart,
                        _queryStop,
                        _queryStopNanos - _queryStartNanos,
                        getUser(),
                        _partition,
                        isFTS(),
                        getTextQuery(),
                        queryLog == null ? null : queryLog.getQueryId(),
                        queryLog == null ? null : queryLog.getQuery(_config.get(IQueryConfig.LQE_SPARQL_QUERY_LOG_STRING_LIMIT).intValue()),
                        errorInfo,
                        !_config.get(IQueryConfig.LQE_IGNORE_ACCESS_CONTROL).booleanValue(),
                        getQuadFilterMetrics(),
                        slowAcpThreshold,
                        maxSlowAcpReports,
                        maxFailedAcpReports,
                        _concurrentQueries, _maxConcurrentQueries,
                        _timeoutUsed,
                        (_cachedResult == null) ? false : true,
                        transactions,
                        (_cachedResult == null) ? _globalConfigUri : _cachedResult.getGCScope(),
                        getMissingArtifacts());

                // Unexpected failures log the full metrics as a warning; other outcomes are logged
                // only at trace level.
                if (error != null && !(error instanceof QueryParseException) && !(error instanceof DatasetClosedException)) {
                    _log.warn(queryMetrics.toString());
                } else if (_log.isTraceEnabled()) {
                    _log.trace(queryMetrics.toString());
                }
                // Also removes the running-query entry registered by setRunningMetrics.
                writeQueryMetrics(queryMetrics);
            } catch (Exception e) {
                _log.warn(e);
            }
        }
    }
}
