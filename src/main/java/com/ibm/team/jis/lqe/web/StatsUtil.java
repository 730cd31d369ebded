/*
 * Gathers statistics for the admin web pages. It produces short localized summaries of a
 * DatasetMetrics snapshot, and JSON views of query, running-query, blocked-query, health, clock,
 * ACL fetcher, LDAP group synch and graph-update metrics. Most metric values are stored as JSON
 * strings in key-value stores, and the storage key itself carries parameters such as nodeId, which
 * StorageKeyFactory parses back out and NodeUtil turns into node names. Store readers come from
 * SCUtil lookups, while the shared metrics reader, configuration provider and node status provider
 * are read from servlet context attributes that must already be set. All methods are static and
 * keep no state of their own.
 */
package com.ibm.team.jis.lqe.web;

import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsCache;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetMetrics;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.nodeutils.INodeStatusProvider;
import com.ibm.team.integration.lqe.lib.nodeutils.heartbeat.NodeStatusProvider;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.config.pojo.BlockedQueryKey;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.RunningQueryKey;
import com.ibm.team.jis.lqe.health.metrics.AllHealthMetricsKVReader;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsKV;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.health.ntp.ClockVerificationResultKey;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.rest.RestUtils;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class StatsUtil {
	private static final Log logger = LogFactory.getLog(StatsUtil.class);

	/**
	 * Each summary method fills a message pattern, looked up through Messages for this request,
	 * with counters from one DatasetMetrics snapshot. The argument order must match the
	 * placeholders of that pattern key.
	 */
	public static String getActiveTxnSummary(DatasetMetrics dsm, HttpServletRequest req) {
		return MessageFormat.format(
				Messages.getClientString("web.pages.admin.stats.dataset.txnActive.format", req),
				dsm.getActiveReaders(), dsm.getActiveWriters());
	}

	public static String getCompletedTxnSummary(DatasetMetrics dsm, HttpServletRequest req) {
		return MessageFormat.format(
				Messages.getClientString("web.pages.admin.stats.dataset.txnCompleted.format", req),
				dsm.getFinishedReaders(), dsm.getCommittedWriters(), dsm.getAbortedWriters());
	}

	/**
	 * The second argument is committed writers minus those still queued, so 10 committed with 3
	 * queued formats as 3 and 7.
	 */
	public static String getWritebackSummary(DatasetMetrics dsm, HttpServletRequest req) {
		return MessageFormat.format(
				Messages.getClientString("web.pages.admin.stats.dataset.txnWriteback.format", req),
				dsm.getQueuedCommits(), dsm.getCommittedWriters() - dsm.getQueuedCommits());
	}

	public static String getSuspendedTxnSummary(DatasetMetrics dsm, HttpServletRequest req) {
		// The pending flag becomes 1 or 0 so the pattern can show it as a count beside the
		// completion, timeout and error totals.
		return MessageFormat.format(
				Messages.getClientString("web.pages.admin.stats.dataset.txnSuspensions.format", req),
				dsm.isSuspensionPending() ? 1 : 0, dsm.getSuspensionCompletions(),
				dsm.getSuspensionTimeouts(), dsm.getSuspensionErrors());
	}

	public static String getOverloadSummary(DatasetMetrics dsm, HttpServletRequest req) {
		return MessageFormat.format(
				Messages.getClientString("web.pages.admin.stats.dataset.txnOverloads.format", req),
				dsm.getHeapSuspensions(), dsm.getStackSuspensions());
	}

	public static String getQueryExecutionSummary(DatasetMetrics dsm, HttpServletRequest req) {
		return MessageFormat.format(
				Messages.getClientString("web.pages.admin.stats.dataset.queryExecutions.format", req),
				dsm.getQueryCount(), dsm.getQueryFailureCount());
	}

	public static String getConcurrentQuerySummary(DatasetMetrics dsm, HttpServletRequest req) {
		return MessageFormat.format(
				Messages.getClientString("web.pages.admin.stats.dataset.concurrentQueries.format", req),
				dsm.getConcurrentQueries(), dsm.getMaxConcurrentQueries());
	}

	/**
	 * Looks up one query metric, first by uuid and, if that finds nothing, by the encoded storage
	 * key in metricKey, then adds node names and the configuration name. Returns an empty object
	 * when neither lookup matches or when an IOException is logged.
	 */
	public static JSONObject getQueryDetail(ServletContext sc, String metricKey, String uuid) throws JSONException {
		JSONObject result = new JSONObject();

		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil
				.lookupReaderByName(sc, StoreIdFactory.Config);

		IHealthMetricsKV metricskv = (IHealthMetricsKV) sc.getAttribute("lqe.metrics.kv");

		IConfigurationsProvider provider = (IConfigurationsProvider) sc.getAttribute("lqe.configurationDataProvider");
		IConfigurationsCache cache = provider.getCache();
		// A missing configurations cache gives an empty name map, so gcName is simply left out
		// instead of failing.
		Map<String, String> names = (cache == null) ? Collections.<String, String>emptyMap() : cache.getConfigurationNames();

		try {
			String akey = null;
			Map<String, Object> metric = null;
			if (uuid != null) {
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				// Partition and queryId are passed as "%" so that only the uuid narrows the
				// query-type lookup.
				params.put("partition", "%");
				params.put("queryId", "%");
				params.put("uuid", uuid);
				metric = metricskv.getMetrics(HealthMetricType.query, params);
				if (!metric.isEmpty()) {
					// If several entries match the uuid, only the first key in the returned order
					// is used.
					akey = metric.keySet().iterator().next();
				}
			}
			if (akey == null && metricKey != null) {
				// metricKey has the form produced by LQEUtil.encode, which setQueryMetrics writes
				// into queryExecutionId. The decoded key yields both the metric type and the
				// parameters needed to look it up again, and an unknown type name makes valueOf
				// throw, which is not caught here.
				akey = LQEUtil.decode(metricKey);
				HealthMetricType type = HealthMetricType.valueOf(StorageKeyFactory.getTypeFromKey(akey));
				LinkedHashMap<String, String> params = StorageKeyFactory.rebuildParams(akey);
				metric = metricskv.getMetrics(type, params);
			}
			// An empty map from the uuid lookup with no metricKey ends here, leaving the empty
			// result.
			if (metric != null && metric.size() != 0) {
				String deserialized = (String) metric.get(akey);
				JSONObject json = new JSONObject(deserialized);
				// nodeId is taken from the storage key and overwrites any nodeId the stored JSON
				// held.
				String nodeId = StorageKeyFactory.getParamFromKey(akey, "nodeId");
				json.put("nodeId", nodeId);
				json.put("nodeName", NodeUtil.getNodeName(lqeConfigReader, nodeId));
				if (json.containsKey("exeNode")) {
					json.put("exeNodeName", NodeUtil.getNodeName(lqeConfigReader, json.getString("exeNode")));
				}
				if (json.containsKey("gcUrl")) {
					String url = json.optString("gcUrl", null);
					// Only URLs known to the cache get a gcName; others keep just gcUrl.
					if (url != null && names.containsKey(url)) {
						json.put("gcName", names.get(url));
					}
				}
				result = json;
			}
		} catch (IOException io) {
			logger.error(Messages.getServerString("Web.queryMetrics"), io);
		}

		return result;
	}

	/**
	 * Cluster-wide variant: returns only the LDAP group synch metric and the ACL fetcher status,
	 * each under the key name the caller passes.
	 */
	public static JSONObject getMetrics(
			ServletContext sc,
			String queryMetricsName, 
			String runningMetricsName,
			String ldapGroupSynchMetricsName, 
			String aclFetcherStatusMetricName, 
			String blockedQueriesName) throws JSONException, IOException {
		
		JSONObject statsJson = new JSONObject();
		
		statsJson.put(ldapGroupSynchMetricsName, 
				getLdapGroupSynchMetrics(sc));
		
		statsJson.put(aclFetcherStatusMetricName, 
				getAclFetcherStatus(sc));
		
		return statsJson;
	}	
	
	
	/**
	 * Per-node variant. It builds a node status provider from the heartbeat interval and limit
	 * settings and a metrics reader bound to nodeId. It then collects that node's query metrics,
	 * capped at the configured maximum count, plus its running queries and the blocked queries,
	 * and echoes the node as selectedNodeId.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getMetrics(
			ServletContext sc,
			String nodeId,
			String queryMetricsName,
			String runningMetricsName,
			String blockedQueriesName) throws JSONException, IOException {

		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil
				.lookupReaderByName(sc, StoreIdFactory.Config);

		IKeyValueStore<MetricsStoreId> lqeMetricsStore = SCUtil
				.lookupStoreByName(sc, StoreIdFactory.Metrics);

		IAppConfig appConfig = ConfigUtil.getAppConfig(SCUtil
				.lookupReaderByName(sc, StoreIdFactory.Config));

		int metricLimit = appConfig.get(IAppConfig.LQE_METRICS_MAX_QUERY_METRIC_COUNT)
				.intValue();

		NodeStatusProvider nsp = new NodeStatusProvider(nodeId,
				lqeConfigReader,
				appConfig.get(IAppConfig.LQE_HEARTBEAT_INTERVAL).intValue(),
				appConfig.get(IAppConfig.LQE_HEARTBEAT_LIMIT).intValue());

		IHealthMetricsKV metricskv = new HealthMetricsKV(nodeId, lqeMetricsStore);

		IConfigurationsProvider provider = (IConfigurationsProvider) sc
				.getAttribute("lqe.configurationDataProvider");
		IConfigurationsCache cache = provider.getCache();
		Map<String, String> names = (cache == null) ? Collections.<String, String> emptyMap() : cache
				.getConfigurationNames();

		JSONArray runningMetrics = getRunningMetrics(nodeId,
				SCUtil.lookupReaderByName(sc, StoreIdFactory.Temp),
				lqeConfigReader,
				nsp);

		JSONObject statsJson = new JSONObject();
		// setQueryMetrics writes into statsJson itself, storing the query array under
		// queryMetricsName plus the three gc ratio fields, so its return value is not needed here.
		setQueryMetrics(lqeConfigReader, metricskv, HealthMetricType.query, metricLimit, names,
				queryMetricsName, statsJson);

		statsJson.put(runningMetricsName, runningMetrics);

		// Blocked queries are read from the config store and are not filtered by nodeId.
		statsJson.put(blockedQueriesName, getBlockedQueries(sc));

		statsJson.put("selectedNodeId", nodeId);
		return statsJson;
	}

	/**
	 * Builds one entry per LQE node, in the order given by NodeUtil.getSortedNodeIds, holding its
	 * id, name, liveness, first matching load metric under health, and clock check result under
	 * clock. Load and clock metrics are read once for all nodes and then matched node by node.
	 */
	@SuppressWarnings("unchecked")
	public static final JSONArray getHealthStatus(ServletContext sc) throws JSONException {

		
		// get a handle to the lqe config reader
		IKVStoreReader<ConfigStoreId> lqeConfigReader = 
				SCUtil.lookupReaderByName(sc,
						StoreIdFactory.Config);

		// Get a handle to the lqe metrics store too
		IKeyValueStore<MetricsStoreId> lqeMetricsStore = 
				SCUtil
						.lookupStoreByName(sc, StoreIdFactory.Metrics);

		// Using that handle create a metrics reader that will read from all keys/values.
		IHealthMetricsKV metricskv = 
				new AllHealthMetricsKVReader(lqeMetricsStore);

		// Get all nodes (lqe nodes)
		Map<String, INode> nodes = 
				NodeUtil.getLqeNodes(lqeConfigReader);

		// Get the ids of all the lqe nodes.
		String[] nodeIds = 
				NodeUtil.getSortedNodeIds(nodes);

		// Get all the load health keys/values for all lqe nodes
		LinkedHashMap<String, Object> loadMetrics =
				metricskv.getMetrics(HealthMetricType.load, null);
		// Get all the clock health check keys/values for all lqe nodes
		LinkedHashMap<String, Object> clockMetrics =
				metricskv.getMetrics(HealthMetricType.clock, null);

		INodeStatusProvider nsp =
				(INodeStatusProvider) sc.getAttribute("lqe.nodeStatusProvider");

		// The final array that will be returned.
		JSONArray loadStatus = new JSONArray();

		// Node ids whose load metrics were already taken, so the same node is
		// never processed twice when it appears more than once in the load metrics.
		Set<String> nodeMap = new HashSet<String>();

		// For each node we create its own data structure, and add it to the load status array
		// that will be returned.
		for (String nodeId : nodeIds) {
			JSONObject nodeMetric = new JSONObject();
			boolean alive = false;
			// A failed liveness check is logged and the node is reported as not alive, rather than
			// aborting the whole list.
			try {
				alive = nsp.isAlive(nodeId);
			} catch (IOException e) {
				logger.error(e);
			}
			nodeMetric.put("nodeId", nodeId);
			nodeMetric.put("nodeName", nodes.get(nodeId).getName());
			nodeMetric.put("alive", alive);

			// extract the health load metrics for the nodeId
			for (String key : loadMetrics.keySet()) {
				// The load metric's node is found by parsing nodeId out of each storage key, so
				// each node scans the load keys until its first match.
				String metricNodeId = StorageKeyFactory.getParamFromKey(key, "nodeId");
				if (nodeId.equals(metricNodeId) && !nodeMap.contains(nodeId)) {

					nodeMap.add(metricNodeId);
					String deserialized = (String) loadMetrics.get(key);
					JSONObject metric = new JSONObject(deserialized);
					nodeMetric.put("health", metric);
					break;
				}
			}

			// extract the clock verification results for the nodeId
			String clockDeserialized =
					(String) clockMetrics.get(new ClockVerificationResultKey(nodeId).toString());
			// Nodes with no stored clock result simply get no clock field.
			if (clockDeserialized != null) {
				JSONObject clockMetric = new JSONObject(clockDeserialized);
				nodeMetric.put("clock", clockMetric);
			}
			// add the health computed for nodeId to the return array
			loadStatus.add(nodeMetric);
		}

		return loadStatus;
	}

	/**
	 * Reads at most one ACL fetcher status value across all nodes. When nothing is stored, or the
	 * stored JSON has no status, it reports success with start and end time set to now; an empty
	 * store yields status success with both times at the current milliseconds, which may differ by
	 * one between the two calls.
	 */
	private static JSONObject getAclFetcherStatus(ServletContext sc)
			throws JSONException {
		IKeyValueStore<MetricsStoreId> lqeMetricsStore = SCUtil
				.lookupStoreByName(sc, StoreIdFactory.Metrics);
		IHealthMetricsKV metricskv = new AllHealthMetricsKVReader(lqeMetricsStore);
		LinkedHashMap<String, Object> metrics =
				metricskv.getMetrics(HealthMetricType.aclFetcherStatus, null, 1);

		JSONObject entity = metrics.size() == 0 
				? new JSONObject() // default
						: new JSONObject((String) metrics.values().iterator().next());
		
		if (!entity.containsKey("status")) {
			entity.put("status", "success");
			entity.put("updateStartTime", System.currentTimeMillis());
			entity.put("updateEndTime", System.currentTimeMillis());
		}
		return entity;
	}

	/**
	 * Reads up to metricLimit metrics of metricType and adds the encoded key as queryExecutionId
	 * plus node and configuration names. It fills in missing, skipped and invalid counts, then
	 * stores the array and the gc ratios in statsJson.
	 */
	@SuppressWarnings("unchecked")
	private static JSONArray setQueryMetrics(IKVStoreReader<ConfigStoreId> lqeConfigReader,
			IHealthMetricsKV metricskv, HealthMetricType metricType, int metricLimit,
			Map<String, String> names, String queryMetricsName, JSONObject statsJson) throws JSONException {
		JSONArray json = new JSONArray();

		LinkedHashMap<String, Object> queryMetrics = metricskv.getMetrics(
				metricType, null, metricLimit);
		String[] metricKeys = queryMetrics.keySet().toArray(
				new String[queryMetrics.size()]);

		long currentTimeMillis = System.currentTimeMillis();

		int configCount = 0;
		int missingCount = 0;
		int skippedCount = 0;
		int invalidCount = 0;

		// Both bounds apply, so metricLimit caps the output even if the reader returns more keys.
		for (int i = 0; i < metricLimit && i < metricKeys.length; i++) {
			String key = metricKeys[i];
			try {
				// An IOException is logged and only that entry is dropped; the loop goes on with
				// the next key.
				String deserialized = (String) queryMetrics.get(key);
				JSONObject metric = new JSONObject(deserialized);
				metric.put("queryExecutionId", LQEUtil.encode(key));
				String nodeId = StorageKeyFactory.getParamFromKey(key, "nodeId");
				metric.put("nodeId", nodeId);
				metric.put("nodeName", NodeUtil.getNodeName(lqeConfigReader, nodeId));
				if (metric.containsKey("exeNode")) {
					metric.put("exeNodeName", NodeUtil.getNodeName(lqeConfigReader, metric.getString("exeNode")));
				}
				if (metric.containsKey("gcUrl")) {
					String url = metric.optString("gcUrl", null);
					if (url != null && names.containsKey(url)) {
						metric.put("gcName", names.get(url));
					}
					// configCount counts every metric that has a gcUrl, whether or not a name was
					// found, and is the denominator of the ratios below.
					configCount++;
				}
				JSONObject selected = null;
				if (metric.containsKey("gcMissing")) {
					selected = metric.getJSONObject("gcMissing");
				}
				// A stored gcMissingCount wins. Only when it is absent is the count derived from
				// the missing map inside gcMissing and written back onto the metric, and the
				// skipped and invalid counts below follow the same rule.
				if (metric.containsKey("gcMissingCount")) {
					if (metric.getInt("gcMissingCount") > 0) {
						missingCount++;
					}
				} else if (selected != null && selected.containsKey("missing")) {
					// The count is the number of members in the missing object, so two entries set
					// gcMissingCount to 2 and count this metric once in missingCount.
					int count = selected.getJSONObject("missing").size();
					metric.put("gcMissingCount", count);
					if (count > 0) {
						missingCount++;
					}
				}
				if (metric.containsKey("gcSkippedCount")) {
					if (metric.getInt("gcSkippedCount") > 0) {
						skippedCount++;
					}
				} else if (selected != null && selected.containsKey("skipped")) {
					int count = selected.getJSONObject("skipped").size();
					metric.put("gcSkippedCount", count);
					if (count > 0) {
						skippedCount++;
					}
				}
				if (metric.containsKey("gcInvalidCount")) {
					if (metric.getInt("gcInvalidCount") > 0) {
						invalidCount++;
					}
				} else if (selected != null && selected.containsKey("invalid")) {
					int count = selected.getJSONObject("invalid").size();
					metric.put("gcInvalidCount", count);
					if (count > 0) {
						invalidCount++;
					}
				}
				// Running-query metrics also get the uuid from the key and an elapsed time against
				// the single timestamp taken before the loop, e.g. startTime 1000 with now 4000
				// gives 3000.
				if (metricType.equals(HealthMetricType.runningquery)) {
					String uuid = StorageKeyFactory.getParamFromKey(key, "queryUuid");
					metric.put("uuid", uuid);
					metric.put("elapsedTime", currentTimeMillis
							- ((Long) metric.get("startTime")).longValue());
				}
				json.add(metric);
			} catch (IOException e) {
				logger.error(Messages.getServerString("Web.queryMetrics"), e);
			}
		}

		// Values are fractions, not percentages, and default to 0.0 when no metric has a gcUrl, to
		// avoid dividing by zero; 1 metric with missing entries among 4 with a gcUrl gives 0.25.
		statsJson.put("missingPercentage", configCount == 0 ? 0.0 : (double) missingCount / configCount);
		statsJson.put("skippedPercentage", configCount == 0 ? 0.0 : (double) skippedCount / configCount);
		statsJson.put("invalidPercentage", configCount == 0 ? 0.0 : (double) invalidCount / configCount);

		statsJson.put(queryMetricsName, json);
		return json;
	}

	/**
	 * Lists the running queries recorded for nodeId in the temp store, each parsed from its stored
	 * bytes. Each is enriched with node name, liveness, query hash, elapsed time and the encoded
	 * key as queryExecutionId, and a failed liveness check propagates as IOException.
	 */
	@SuppressWarnings("unchecked")
	private static JSONArray getRunningMetrics(String nodeId,
			IKVStoreReader<TempStoreId> lqeTempReader,
			IKVStoreReader<ConfigStoreId> lqeConfigReader,
			NodeStatusProvider nodeStatusProvider) throws JSONException, IOException {
		JSONArray arr = new JSONArray();

		List<KeyValuePair> kvps = lqeTempReader.find(RunningQueryKey
				.keyLikePatternForAll(nodeId));
		long now = System.currentTimeMillis();
		for (KeyValuePair kvp : kvps) {
			RunningQueryKey key = RunningQueryKey.ofKey(kvp.key);
			JSONObject json = new LqeJsonObject(new ByteArrayInputStream(
					kvp.value));
			json.put("nodeId", key.getNodeId());
			json.put("nodeName", NodeUtil.getNodeName(lqeConfigReader, key.getNodeId()));
			json.put("nodeAlive", nodeStatusProvider.isAlive(key.getNodeId()));
			if (json.containsKey("exeNode")) {
				json.put("exeNodeName", NodeUtil.getNodeName(lqeConfigReader, json.getString("exeNode")));
			}

			String q = json.optString("query");
			if (q != null) {
				// The hash is String.hashCode of the query text, so identical texts share a
				// queryHash, while distinct texts can collide.
				json.put("queryHash", Integer.toString(q.hashCode()));
			}

			Long startTime = (Long) json.get("startTime");
			if (startTime != null) {
				// One now value is used for all entries, so elapsed times within a response are
				// measured against the same instant.
				json.put("elapsedTime", now - startTime.longValue());
			}
			json.put("queryExecutionId", LQEUtil.encode(kvp.key));
			arr.add(json);
		}
		return arr;
	}

	/**
	 * Returns every stored graph-update metric as a JSON object, in the order the shared metrics
	 * reader returns them.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray getTdbMetrics(ServletContext sc) throws JSONException {
		JSONArray json = new JSONArray();
		IHealthMetricsKV metricskv = (IHealthMetricsKV) sc.getAttribute("lqe.metrics.kv");
		LinkedHashMap<String, Object> tdbMetrics = metricskv.getMetrics(HealthMetricType.graphupdates, null);
		for (String key : tdbMetrics.keySet()) {
			json.add(new JSONObject((String) tdbMetrics.get(key)));
		}
		
		return json;
	}
	
	/**
	 * Returns the first stored LDAP group synch metric, or an empty object when none exists.
	 */
	private static JSONObject getLdapGroupSynchMetrics(ServletContext sc) throws JSONException {

		IKeyValueStore<MetricsStoreId> lqeMetricsStore = SCUtil
				.lookupStoreByName(sc, StoreIdFactory.Metrics);
		IHealthMetricsKV metricskv = new AllHealthMetricsKVReader(lqeMetricsStore);
		Collection<Object> metricsObjs = metricskv.getMetrics(HealthMetricType.ldapGroupSynch, null) 
				.values();

		JSONObject result;
		if (metricsObjs.isEmpty()) {
			result = new JSONObject();
		} else {
			Object metricsObj = metricsObjs.iterator().next();
			result = new JSONObject((String) metricsObj);
		}
		return result;
	}

	/**
	 * Lists every blocked query entry in the config store, adding an etag built from the stored
	 * version and the JSON content type, and a queryHash as for running queries. A store failure
	 * is logged and whatever was collected is returned, which is an empty array if find itself
	 * fails.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray getBlockedQueries(ServletContext sc) throws JSONException {
		JSONArray jsonArr = new JSONArray();

		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil
				.lookupStoreByName(sc, StoreIdFactory.Config);
		try {
			List<KeyValuePair> kvps = lqeConfigStore.find(new BlockedQueryKey("%").toString(), 
					null, null);
			for (KeyValuePair kvp : kvps) {
				JSONObject json = new LqeJsonObject(
						new ByteArrayInputStream(kvp.value));
				json.put("etag", RestUtils.constructEtag(kvp.version,
						ContentType.APPLICATION_JSON
								.toString()));
				String q = json.optString("query");
				if (q != null) {
					json.put("queryHash", Integer.toString(q.hashCode()));
				}
				jsonArr.add(json);
			}
		} catch (KeyValueStoreException e) {
			logger.error("", e);
		}
		return jsonArr;
	}

	/**
	 * Reports whether query tracing is switched on in the query configuration.
	 */
	public static boolean isQueryTracingEnabled(ServletContext sc) throws JSONException {

		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil
				.lookupStoreByName(sc, StoreIdFactory.Config);

		IQueryConfig config = ConfigUtil.getQueryConfig(lqeConfigStore);
		return config.get(IQueryConfig.LQE_QUERY_TRACE_CONFIGS).booleanValue();
	}
}
