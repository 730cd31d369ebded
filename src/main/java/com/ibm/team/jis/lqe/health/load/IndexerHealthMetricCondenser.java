/*
 * Merges a batch of stored indexer metric pairs from one node into a single indexer key-value
 * pair. The nodeId, timestamp and order come from the first key. In a first pass, pairs are
 * grouped by datasource. Initialindex, reindex and validation values are split into their
 * deletionmetric and basemetric parts. Each group is then condensed through the inherited
 * condenseData, and its deletion and total counters are merged. A second pass adds, at the top
 * level of the result, a count of input pairs for each known metric type, and the result is stored
 * under a new indexer key built from the normalized timestamp.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.utils.ScrubberUtils;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Condenses indexer health metrics per data source into a single metric.
 */
public class IndexerHealthMetricCondenser extends StatsCondenser {

	// These are json names.
	private static List<String> keys = new ArrayList<String>(Arrays.asList(
			"deletedCount", "fetchCount", "fetchTimeAvg", "skippedCount", "committed", "errorCount", "totalResources", "deleteCount", "totalEntries"));
	
	/**
	 * Lists both spellings of the deletion and total counters, deletedCount/deleteCount and
	 * totalEntries/totalResources, because condense sums each pair after the superclass has
	 * condensed the data.
	 */
	@Override
	protected Collection<String> getKeysToAverage() {
		return keys;
	}

    @Override
    public KeyValuePair condense(Collection<KeyValuePair> kvps) throws JSONException {
        // The batch must not be empty, because next() on an empty collection throws. Only the
        // first key supplies nodeId, timestamp and order for the output key.
        String key = kvps.iterator().next().key;
        String nodeId = StorageKeyFactory.getParamFromKey(key, "nodeId"); //$NON-NLS-1$
        if (nodeId == null) {
            throw new IllegalArgumentException ("nodeId was not in key."); //$NON-NLS-1$
        }
        String ts = StorageKeyFactory.getParamFromKey(key, "timestamp"); //$NON-NLS-1$
        if (ts == null) {
            throw new IllegalArgumentException ("timestamp was not in key."); //$NON-NLS-1$
        }
        String order = StorageKeyFactory.getParamFromKey(key, "order"); //$NON-NLS-1$
        if (order == null) {
            throw new IllegalArgumentException ("order was not in key."); //$NON-NLS-1$
        }
        
        // Maps each datasource to the pairs that are condensed together for it.
        Map<String, List<KeyValuePair>> map = new HashMap<String, List<KeyValuePair>>();
        for (KeyValuePair kvp : kvps) {
            String type = StorageKeyFactory.getTypeFromKey(kvp.key);
            if (type == null) {
                throw new IllegalArgumentException ("Metric type was not in key."); //$NON-NLS-1$
            }
            String ds = StorageKeyFactory.getParamFromKey(kvp.key, "datasource"); //$NON-NLS-1$
            if (ds == null) {
                throw new IllegalArgumentException ("ds was not in key."); //$NON-NLS-1$
            }
            String dsl = StorageKeyFactory.getParamFromKey(kvp.key, "datasource_label"); //$NON-NLS-1$
            if (dsl == null) {
                throw new IllegalArgumentException ("dsl was not in key."); //$NON-NLS-1$
            }
            String kvpTsStr = StorageKeyFactory.getParamFromKey(kvp.key, "timestamp"); //$NON-NLS-1$
            if (kvpTsStr == null) {
                throw new IllegalArgumentException ("timestamp was not in key."); //$NON-NLS-1$
            }
            // A timestamp that is not numeric throws NumberFormatException here, before the try
            // block below, so it is not skipped.
            Timestamp kvpTs = new Timestamp(Long.parseLong(kvpTsStr));
            // The list is stored back into the map even when nothing is added to it, so every
            // datasource seen gets an entry; the second pass relies on this when it calls
            // json.getJSONObject(ds).
            List<KeyValuePair> pairs;
            if (map.containsKey(ds)) {
                pairs = map.get(ds);
            } else {
                pairs = new ArrayList<KeyValuePair>();
            }
            try {
            // valueOf throws IllegalArgumentException for a type name outside the enum, and the
            // catch below drops that pair from condensing.
            switch (HealthMetricType.valueOf(type)) {
            // These types are condensed as stored. Retrytask falls to default, so it is never
            // condensed here but is still counted in the second pass.
            case changelog:
            case remove:
            case clean:
                pairs.add(kvp);
                break;
            case initialindex:
            case reindex:
            case validation:
                // The stored value is a JSON wrapper. Each of its deletionmetric and basemetric
                // sub-objects becomes its own pair, with the original key and that key's
                // timestamp.
                JSONObject top = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
            if (top.containsKey("deletionmetric")) {
                pairs.add(new KeyValuePair(kvp.key, 1, top.getJSONObject("deletionmetric").toString().getBytes(Consts.UTF_8), kvpTs));
            }
            if (top.containsKey("basemetric")) {
                pairs.add(new KeyValuePair(kvp.key, 1, top.getJSONObject("basemetric").toString().getBytes(Consts.UTF_8), kvpTs));
            }
                break;
            default:
                break;
            }
        } catch (IllegalArgumentException e) {
            // unknown metric type, skip it
        }
            map.put(ds, pairs);
        }

        // The output time is ScrubberUtils.normalize applied to the first key's timestamp, not to
        // each pair's timestamp.
        Date newTime = ScrubberUtils.normalize(Long.valueOf(ts));
        JSONObject json = new JSONObject();
        for (Map.Entry<String, List<KeyValuePair>> e : map.entrySet()) {
            JSONObject dsJson = new LqeJsonObject(new ByteArrayInputStream(condenseData(e.getValue())));
            // optLong gives 0 for a missing field. For example, deletedCount 3 and deleteCount 5
            // leave deleteCount 8 with deletedCount removed; totalEntries is folded into
            // totalResources the same way.
            long dt = dsJson.optLong("deletedCount");
            long ct = dsJson.optLong("deleteCount");
            dsJson.put("deleteCount", dt + ct);
            dsJson.remove("deletedCount");
            dt = dsJson.optLong("totalEntries");
            ct = dsJson.optLong("totalResources");
            dsJson.put("totalResources", dt + ct);
            dsJson.remove("totalEntries");
            json.put(e.getKey(), dsJson);
        }

        // The second pass counts the input pairs by metric type under top-level names such as
        // changelog, next to the datasource entries. For example, two changelog pairs and one
        // reindex pair give changelog 2 and reindex 1. Clean pairs and unknown types are not
        // counted.
        for (KeyValuePair kvp : kvps) {
            String type = StorageKeyFactory.getTypeFromKey(kvp.key);
            if (type == null) {
                throw new IllegalArgumentException ("Metric type was not in key."); //$NON-NLS-1$
            }
            String ds = StorageKeyFactory.getParamFromKey(kvp.key, "datasource"); //$NON-NLS-1$
            if (ds == null) {
                throw new IllegalArgumentException ("ds was not in key."); //$NON-NLS-1$
            }
            JSONObject dsJson = json.getJSONObject(ds);
            int count = 0;
            try {
            switch (HealthMetricType.valueOf(type)) {
            case changelog:
                count = json.optInt(HealthMetricType.changelog.name(), 0);
                json.put(HealthMetricType.changelog.name(), ++count);
                break;
            case remove:
                count = json.optInt(HealthMetricType.remove.name(), 0);
                json.put(HealthMetricType.remove.name(), ++count);
                break;
            case initialindex:
                count = json.optInt(HealthMetricType.initialindex.name(), 0);
                json.put(HealthMetricType.initialindex.name(), ++count);
                break;
            case reindex:
                count = json.optInt(HealthMetricType.reindex.name(), 0);
                json.put(HealthMetricType.reindex.name(), ++count);
                break;
            case validation:
                count = json.optInt(HealthMetricType.validation.name(), 0);
                json.put(HealthMetricType.validation.name(), ++count);
                break;
            case retrytask:
                count = json.optInt(HealthMetricType.retrytask.name(), 0);
                json.put(HealthMetricType.retrytask.name(), ++count);
                break;
            default:
                break;
            }
            } catch (IllegalArgumentException e) {
                // unknown metric type, skip it
            }
            json.put(ds, dsJson);
        }
        // The LinkedHashMap keeps nodeId, timestamp and order in this order in the new indexer
        // key.
        LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
        p.put("nodeId", nodeId); //$NON-NLS-1$
        p.put("timestamp", Long.toString(newTime.getTime())); //$NON-NLS-1$
        p.put("order", order); //$NON-NLS-1$
        key = StorageKeyFactory.createStorageKey(HealthMetricType.indexer.name(), p);
        
        // The condensed JSON is stored as UTF-8 bytes, and its timestamp is the normalized time.
        return new KeyValuePair(key, 1, json.toString().getBytes(Consts.UTF_8), new Timestamp(newTime.getTime()));
    }
}
