package com.ibm.team.jis.lqe.web;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.IKVPCondenser;
import com.ibm.team.integration.lqe.lib.kvstore.utils.ScrubberUtils;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.IndexerFeedServlet;
import com.ibm.team.jis.lqe.MaintenanceFeedServlet;
import com.ibm.team.jis.lqe.health.metrics.AllHealthMetricsKVReader;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsKV;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.health.ntp.ClockVerificationResultKey;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Utility for getting health and {@link MaintenanceFeedServlet} events.
 */
public class HealthUtil {

    /**
     * @param sc
     * @param since only load metrics posted by lqe server nodes after this date are considered
     */
    public static final JSONObject getOverview(ServletContext sc, Timestamp since) throws JSONException {
        IKeyValueStore<MetricsStoreId> lqeMetricsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
        IHealthMetricsKV metricskv = new AllHealthMetricsKVReader(lqeMetricsStore);
        // Load metrics are limited to since. Clock metrics are read without a time bound, because
        // only the latest observation per node is used.
        LinkedHashMap<String, Object> loadMetrics = metricskv.getMetrics(HealthMetricType.load, null, since);
        LinkedHashMap<String, Object> clockMetrics = metricskv.getMetrics(HealthMetricType.clock, null);
        Map<String, IDatasetProvider> datasetProviders = (Map<String, IDatasetProvider>) sc.getAttribute("lqe.indexDatasetProviders");
        Set<String> partitionNames = Collections.emptySet();
        if (datasetProviders != null) {
            partitionNames = datasetProviders.keySet();
        }
        // group the load metrics by node and timestamp
        Map<String, Map<Long, String>> sortedKvps = new HashMap<String, Map<Long, String>>();
        // Keys are grouped by the nodeId and timestamp parsed from them. A non-numeric timestamp
        // throws NumberFormatException. Two keys with the same node and timestamp keep the later
        // value.
        for (String key : loadMetrics.keySet()) {
            String nodeId = StorageKeyFactory.getParamFromKey(key, "nodeId");
            String time = StorageKeyFactory.getParamFromKey(key, "timestamp");
            Map<Long, String> nodeList = sortedKvps.get(nodeId);
            if (nodeList == null) {
                nodeList = new HashMap<Long, String>();
            }
            nodeList.put(Long.parseLong(time), (String) loadMetrics.get(key));
            sortedKvps.put(nodeId, nodeList);
        }
        JSONObject json = new JSONObject();
        // Only nodes that have load metrics appear. A node with clock data but no load metrics is
        // omitted.
        for (Map.Entry<String, Map<Long, String>> entry : sortedKvps.entrySet()) {
            JSONObject node = new JSONObject();
            String nodeId = entry.getKey();
            Map<Long, String> metrics = entry.getValue();
            List<Long> times = new ArrayList<Long>(metrics.keySet());
            // The sort is needed because HashMap keys have no order. The load array goes oldest to
            // newest.
            Collections.sort(times); // array is sorted oldest to newest
            JSONArray load = new JSONArray();
            for (Long time : times) {
                JSONObject j = new JSONObject(metrics.get(time));
                j.put("timestamp", time);
                load.add(j);
            }
            node.put("load", load);
            
            // we don't care about time here. Just the latest observation
            String clockDeserialized = (String) clockMetrics.get(new ClockVerificationResultKey(nodeId).toString());
            if (clockDeserialized != null) {
                JSONObject clock = new JSONObject(clockDeserialized);
                node.put("clock", clock);
            }
            node.put("partitions", getPartitionSizes(lqeMetricsStore, nodeId, partitionNames));
            json.put(nodeId, node);
        }
        return json;
    }

    private static final JSONObject getPartitionSizes(IKeyValueStore<MetricsStoreId> lqeMetricsStore, String nodeId, Set<String> partitionNames) {
        IHealthMetricsKV metricskv = new HealthMetricsKV(nodeId, lqeMetricsStore);
        JSONObject json = new JSONObject();
        for (String partition : partitionNames) {
            // params carries the partition name so that only that partition's datasetstats metrics
            // are read.
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>(1);
            params.put("partition", partition);
            LinkedHashMap<String, Object> partitionMetrics = metricskv.getMetrics(HealthMetricType.datasetstats, params, 1);
            // The size is -1 when the metric exists but has no fsSize. A partition with no metric,
            // or with unparsable JSON, is left out of the result.
            long size = -1;
            if (!partitionMetrics.isEmpty()) {
                try {
                    // Only the first returned entry is read.
                    JSONObject j = new JSONObject((String) partitionMetrics.entrySet().iterator().next().getValue());
                    if (j.containsKey("fsSize")) {
                        size = j.getLong("fsSize");
                    }
                    json.put(partition, size);
                } catch (JSONException e) {
                    // ignored
                }
            }
        }
        return json;
    }

    /**
     * Counts of indexing events.
     */
    private static final class Events {
        private int error = 0;
        private int warn = 0;
        private int ok = 0;
    }

    /**
     * Parses the json from <code>metrics</code> into an {@link Events} instance adding to the instance in <code>sortedEvents</code> for the source node.
     */
    private static final void addEventsToMap(Map<String, Events> sortedEvents, LinkedHashMap<String, Object> metrics) throws JSONException {
        for (String key : metrics.keySet()) {
            String nodeId = StorageKeyFactory.getParamFromKey(key, "nodeId");
            
            // skip metrics of unknown or disabled types
            HealthMetricType type = null;
            try {
                type = HealthMetricType.valueOf(StorageKeyFactory.getTypeFromKey(key));
            } catch (IllegalArgumentException e) {
                continue;
            }
            // Only types enabled by one of the two feed servlets are counted.
            if (!MaintenanceFeedServlet.ENABLED_METRICS.contains(type) && !IndexerFeedServlet.ENABLED_METRICS.contains(type)) {
                continue;
            }
            // A node is put into the map only after a non-null status is found. A status other
            // than the three below still creates the node with zero counts.
            Events evts = sortedEvents.get(nodeId);
            if (evts == null) {
                evts = new Events();
            }
            JSONObject json = new JSONObject((String) metrics.get(key));
            String status = json.optString("status", null);
            if (status == null) {
                continue;
            }
            if (status.equals("failed")) {
                evts.error++;
            }
            if (status.equals("warnings")) {
                evts.warn++;
            }
            if (status.equals("success")) {
                evts.ok++;
            }
            sortedEvents.put(nodeId, evts);
        }
    }

    /**
     * @param sc
     * @param since only metrics posted by lqe server nodes after this date are considered
     */
    public static final JSONObject getEvents(ServletContext sc, Timestamp since) throws JSONException {
        IKeyValueStore<MetricsStoreId> lqeMetricsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
        IHealthMetricsKV metricskv = new AllHealthMetricsKVReader(lqeMetricsStore);
        Map<String, Events> sortedEvents = new HashMap<String, Events>();
        // A type listed in both ENABLED_METRICS sets is read and counted once per set.
        for (HealthMetricType type : MaintenanceFeedServlet.ENABLED_METRICS) {
            addEventsToMap(sortedEvents, metricskv.getMetrics(type, null, since));
        }
        for (HealthMetricType type : IndexerFeedServlet.ENABLED_METRICS) {
            addEventsToMap(sortedEvents, metricskv.getMetrics(type, null, since));
        }

        JSONObject json = new JSONObject();
        for (Map.Entry<String, Events> entry : sortedEvents.entrySet()) {
            String nodeId = entry.getKey();
            Events evts = entry.getValue();
            JSONObject node = new JSONObject();
            node.put("ok", evts.ok);
            node.put("warn", evts.warn);
            node.put("error", evts.error);
            json.put(nodeId, node);
        }
        return json;
    }

    /**
     * Returns metrics after <code>since</code>.
     */
    public static final JSONArray getMetrics(LinkedHashMap<String, Object> loadMetrics, Timestamp since) throws JSONException {
        JSONArray arr = new JSONArray();
        // A null since gives a cutoff of 0, which keeps every non-negative timestamp. The
        // comparison is inclusive. Output follows the map's iteration order.
        long cutoff = 0;
        if (since != null) {
            cutoff = since.getTime();
        }
        for (String key : loadMetrics.keySet()) {
            long time = Long.parseLong(StorageKeyFactory.getParamFromKey(key, "timestamp"));
            if (time >= cutoff) {
                JSONObject json = new JSONObject((String) loadMetrics.get(key));
                json.put("timestamp", time);
                arr.add(json);
            }
        }
        return arr;
    }

    /**
     * Returns metrics posted between <code>since</code> and <code>olderThan</code>.
     * <p>
     * All metrics are condensed and filtered by condensing the metrics in memory but saving on the number of metrics returned.
     * 
     * @param type
     * @param since only load metrics posted by lqe server nodes after this date are considered
     * @param olderThan only the latest metric posted before this <code>olderThan</code> will be considered
     * @param metricskv
     * @param store
     * @param condenser
     * @param keyLike
     * @throws KeyValueStoreException
     * @throws Exception
     */
    public static final JSONArray getMetrics(HealthMetricType type, Timestamp since, Timestamp olderThan, IHealthMetricsKV metricskv,
            IKeyValueStore<MetricsStoreId> store, IKVPCondenser condenser, String keyLike) throws KeyValueStoreException, Exception {
        return getMetrics(type, since, olderThan, metricskv, store, condenser, keyLike, null);
    }

    /**
     * Returns metrics posted between <code>since</code> and <code>olderThan</code>.
     * <p>
     * All metrics are condensed and filtered by condensing the metrics in memory but saving on the number of metrics returned.
     * 
     * @param type
     * @param since only load metrics posted by lqe server nodes after this date are considered
     * @param olderThan only the latest metric posted before this <code>olderThan</code> will be considered
     * @param metricskv
     * @param store
     * @param condenser
     * @param keyLike
     * @param params parameters specific to an instance of a HealthMetricType (e.g. partition name)
     * @throws KeyValueStoreException
     * @throws Exception
     */
    public static final JSONArray getMetrics(HealthMetricType type, Timestamp since, Timestamp olderThan, IHealthMetricsKV metricskv,
            IKeyValueStore<MetricsStoreId> store, IKVPCondenser condenser, String keyLike, LinkedHashMap<String, String> params)
            throws KeyValueStoreException, Exception {
        // First the metrics the reader returns are taken, then the condensed records from the
        // store. since must not be null when the store returns records, because it is dereferenced
        // in the filter below.
        JSONArray arr = getMetrics(metricskv.getMetrics(type, params, since, olderThan), since);
        Timestamp start = since;
        if (!arr.isEmpty()) {
            // continue from the newest metric already found
            JSONObject json = (JSONObject) arr.get(arr.size() - 1);
            // Takes the last element as the newest, which assumes metricskv returned entries in
            // ascending time. Store reading then starts there instead of at since.
            start = new Timestamp(json.getLong("timestamp"));
        }
        List<KeyValuePair> condensed = ScrubberUtils.condense(store.findBetween(keyLike, start, olderThan), condenser, true);
        for (KeyValuePair kvp : condensed) {
            String time = StorageKeyFactory.getParamFromKey(kvp.key, "timestamp");
            long utc = Long.parseLong(time);
            if (utc < since.getTime()) {
                // not exclusive so filter
                continue;
            }
            JSONObject json = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
            json.put("timestamp", utc);
            arr.add(json);
        }
        // metrics sorted before condensing while not in memory so sort again
        Collections.sort(arr, new Comparator() {
            public int compare(Object object1, Object object2) {
                JSONObject json1 = (JSONObject) object1;
                JSONObject json2 = (JSONObject) object2;
                try {
                    return Long.valueOf(json1.getLong("timestamp")).compareTo(json2.getLong("timestamp"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return arr;
    }

    /**
     * Consolidates index metrics posted per TRS.
     * <p>
     * For each record on or after <code>startTime</code>, the values of all entries keyed by a repository URL are summed per
     * metric name into one object, which keeps the record's <code>timestamp</code>. Entries whose key is not a URL are ignored.
     * 
     * @param perTrs
     * @param startTime only records posted on or after this date are considered
     * @return metrics
     * @throws JSONException
     */
    @SuppressWarnings("nls")
    public static JSONArray consolidateIndexMetrics(JSONArray perTrs, Timestamp startTime) throws JSONException {
        // Records before startTime are dropped, so the result can be shorter than perTrs.
        // startTime must not be null.
        JSONArray arr = new JSONArray(perTrs.size());
        for (int i = 0; i < perTrs.size(); i++) {
            JSONObject oldJson = perTrs.getJSONObject(i);
            JSONObject json = new JSONObject();
            if (oldJson.getLong("timestamp") >= startTime.getTime()) {
                json.put("timestamp", oldJson.getLong("timestamp"));
                // The input record is changed: its timestamp is removed so it isn't taken for a
                // TRS key. The output keeps the timestamp separately.
                oldJson.remove("timestamp");
                for (String trs : JSONObject.getNames(oldJson)) {
                    try {
                        new URL(trs);
                    } catch (MalformedURLException e) {
                        // not a Repository URL
                        continue;
                    }
                    mergeIndexMetric(json, oldJson.getJSONObject(trs));
                }
                arr.add(json);
            }
        }
        return arr;
    }

    private static void mergeIndexMetric(JSONObject to, JSONObject from) throws JSONException {
        for (String key : JSONObject.getNames(from)) {
            Long l = from.optLong(key);
            // Values for the same metric name are summed across TRS entries with plain long
            // addition, which wraps on overflow.
            if (to.containsKey(key)) {
                to.put(key, l + to.optLong(key));
            } else {
                to.put(key, l);
            }
        }
    }

    /**
     * Returns metrics posted between <code>since</code> and <code>olderThan</code>.
     * <p>
     * All metrics are condensed and filtered by condensing the metrics in memory but saving on the number of metrics returned.
     * 
     * @param keyLike
     * @param store
     * @param condenser
     * @param since only load metrics posted by lqe server nodes after this date are considered
     * @param olderThan only the latest metric posted before this <code>olderThan</code> will be considered
     * @throws KeyValueStoreException
     * @throws Exception
     */
    public static JSONArray getMetrics(String keyLike, IKeyValueStore<MetricsStoreId> store, IKVPCondenser condenser, Timestamp since, Timestamp olderThan)
            throws KeyValueStoreException, Exception {
        JSONArray arr = new JSONArray();
    
        // This overload does no in-memory pass: every record comes from the store between since
        // and olderThan. since must not be null because it is dereferenced in the filter below.
        List<KeyValuePair> condensed = ScrubberUtils.condense(store.findBetween(keyLike, since, olderThan), condenser, true);
    
        for (KeyValuePair kvp : condensed) {
            String time = StorageKeyFactory.getParamFromKey(kvp.key, "timestamp");
            long utc = Long.parseLong(time);
            // findBetween's lower bound is inclusive, so records before since are dropped here.
            if (utc < since.getTime()) {
                // not exclusive so filter
                continue;
            }
            JSONObject json = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
            json.put("timestamp", utc);
            arr.add(json);
        }
    
        // metrics sorted before condensing while not in memory so sort again
        Collections.sort(arr, new Comparator() {
            public int compare(Object object1, Object object2) {
                JSONObject json1 = (JSONObject) object1;
                JSONObject json2 = (JSONObject) object2;
                try {
                    return Long.valueOf(json1.getLong("timestamp")).compareTo(json2.getLong("timestamp"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return arr;
    }

}
