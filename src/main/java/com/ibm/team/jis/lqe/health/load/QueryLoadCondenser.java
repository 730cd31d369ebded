/*
 * Merges a batch of stored query-monitor key/value pairs for one period into a single pair.
 * condense rebuilds the storage key from the type, nodeId, timestamp and order found in the first
 * pair's key, with the timestamp passed through ScrubberUtils.normalize. condenseData builds the
 * value: it parses every pair's JSON and gathers statistics for ten query fields. It then takes
 * the newest pair's JSON as the base, overwrites those fields with means and adds Min, Max, Sd and
 * Sum. Finally it recomputes the per-field load levels, the overall load and the status string.
 */
package com.ibm.team.jis.lqe.health.load;

import com.ibm.team.integration.lqe.lib.health.load.LoadLevel;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.utils.KVPCondenser;
import com.ibm.team.integration.lqe.lib.kvstore.utils.ScrubberUtils;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Condense data points into one point for a period.
 */
public class QueryLoadCondenser extends KVPCondenser {
    
    @Override
    public KeyValuePair condense(Collection<KeyValuePair> kvps) throws JSONException {
        // Only the first pair's key is read, so the result's type, nodeId and order come from it
        // alone; an empty collection fails at this next() call.
        String key = kvps.iterator().next().key;
        String type = StorageKeyFactory.getTypeFromKey(key);
        if (type == null) {
            throw new IllegalArgumentException("Metric type was not in key.");
        }

        String nodeId = StorageKeyFactory.getParamFromKey(key, "nodeId");
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId was not in key.");
        }
        String ts = StorageKeyFactory.getParamFromKey(key, "timestamp");
        if (ts == null) {
            throw new IllegalArgumentException("timestamp was not in key.");
        }
        String order = StorageKeyFactory.getParamFromKey(key, "order");
        if (order == null) {
            throw new IllegalArgumentException("order was not in key.");
        }


        // The timestamp parameter must parse as a long, otherwise Long.valueOf throws
        // NumberFormatException; the same normalized instant is used for both the new key and the
        // pair's Timestamp.
        Date newTime = ScrubberUtils.normalize(Long.valueOf(ts).longValue());

        // Make a new key
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so createStorageKey receives the parameters as
        // nodeId, timestamp, order.
        params.put("nodeId", nodeId);
        params.put("timestamp", Long.toString(newTime.getTime()));
        params.put("order", order);

        key = StorageKeyFactory.createStorageKey(type, params);
        
        // Combine and condense all the monitor data
        return new KeyValuePair(key, 1L, condenseData(kvps), new Timestamp(newTime.getTime()));
    }

    /**
     * A metric value condensed over all the data points of a period.
     */
    private static final class Condensable {
        /**
         * JSON field name this statistic reads from each input and writes back to the result.
         */
        private final String key;
        /**
         * Stays -1 when no non-negative value was seen, and that -1 is then written out as the
         * field's value.
         */
        private double used = -1;
        /**
         * Set once at least one input held a value of zero or more for the key.
         */
        private boolean found = false;
        /**
         * Set when any input contains key + "Load", which makes condenseData recompute that load
         * level.
         */
        private boolean load = false;
        private SummaryStatistics stats = new SummaryStatistics();
        private Condensable(String key) {
            this.key = key;
        }
        
        /**
         * Hash and equals both cover found, key, stats and used, but not load.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (found ? 1231 : 1237);
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + ((stats == null) ? 0 : stats.hashCode());
            long temp;
            temp = Double.doubleToLongBits(used);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Condensable other = (Condensable) obj;
            if (found != other.found) {
                return false;
            }
            if (key == null) {
                if (other.key != null) {
                    return false;
                }
            } else if (!key.equals(other.key)) {
                return false;
            }
            if (stats == null) {
                if (other.stats != null) {
                    return false;
                }
            } else if (!stats.equals(other.stats)) {
                return false;
            }
            if (Double.doubleToLongBits(used) != Double.doubleToLongBits(other.used)) {
                return false;
            }
            return true;
        }
    }
        
    /**
     * Walks all pairs once to fill the statistics and pick the newest pair, then edits that pair's
     * JSON in place and returns it as UTF-8 bytes.
     */
    private byte[] condenseData(Collection<KeyValuePair> kvps) throws JSONException {
        // Init the condensables
        List<Condensable> condensables = new ArrayList<>(10);
        // The ten tracked fields; any other field in the result is copied unchanged from the
        // newest input.
        condensables.add(new Condensable("query")); // values to be averaged
        condensables.add(new Condensable("queryAttempted"));
        condensables.add(new Condensable("queryExecuted"));
        condensables.add(new Condensable("queryCacheHits"));
        condensables.add(new Condensable("queryFailed"));
        condensables.add(new Condensable("queryTimeouts"));
        condensables.add(new Condensable("queryExeAvg"));
        condensables.add(new Condensable("queryExeMin"));
        condensables.add(new Condensable("queryExeMax"));
        condensables.add(new Condensable("queryExeSum"));

        KeyValuePair newest = null;
        // For each monitor json do the following
        for (KeyValuePair kvp : kvps) {
        
            // Each pair's value is expected to hold JSON bytes.
            JSONObject data = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
            
            // For each condensable compute
            for (Condensable c : condensables) {
                if (data.containsKey(c.key)) {
                    // optDouble falls back to -1 for a value that is not numeric, and the v >= 0
                    // test drops that case along with real negatives; for example inputs 3, -1 and
                    // 5 record only 3 and 5, giving a mean of 4.
                    double v = data.optDouble(c.key, -1);
                    if (v >= 0) {
                        c.stats.addValue(v);
                        c.found = true;
                    }
                }
                if (data.containsKey(c.key + "Load")) {
                    c.load = true;
                }
            }

            // Keep the newest representative
            if ((newest == null) || newest.timestamp.before(kvp.timestamp)) {
                // Only a strictly later timestamp replaces the current pick, so with equal
                // timestamps the pair met first wins.
                newest = kvp;
            }
        }

        // Fields not recomputed below, such as the Lo and Hi thresholds and the mem, cpu, phy and
        // sys load levels, keep the newest pair's values.
        JSONObject json = new LqeJsonObject(new ByteArrayInputStream(newest.value));
        for (Condensable c : condensables) {
            if (c.found) {
                // With recorded values 2, 4 and 9 the field becomes 5, with Min 2, Max 9 and Sum
                // 15.
                c.used = c.stats.getMean();
                json.put(c.key + "Min", c.stats.getMin());
                json.put(c.key + "Max", c.stats.getMax());
                json.put(c.key + "Sd", c.stats.getStandardDeviation());
                json.put(c.key + "Sum", c.stats.getSum());
            }
            json.put(c.key, c.used);
        }
        // endTime must exist in the newest JSON, or getLong throws JSONException.
        long normalizedTime = ScrubberUtils.normalize(json.getLong("endTime")).getTime();
        json.put("endTime", normalizedTime);

        for (Condensable c : condensables) {
            if (c.load) {
                LoadLevel level = LoadLevel.UNKNOWN;
                if (c.found) {
                    // The mean is judged against the key + "Lo" and key + "Hi" thresholds taken
                    // from the newest JSON; a field with no usable data gets UNKNOWN.
                    level = LoadAnalyser.getUsageLoad((float)c.used, json.getInt(c.key + "Lo"), json.getInt(c.key + "Hi"));
                }
                json.put(c.key + "Load", level.name());
            }
        }

        // Compute the load field based on the load of the other fields
        LoadLevel load = LoadLevel.UNKNOWN;
        // These four level names come from the newest JSON; if any is missing or not a LoadLevel
        // name, getString or valueOf throws.
        load = LoadAnalyser.computeOverallLoad(
            LoadLevel.valueOf(json.getString("memLoad")),
            LoadLevel.valueOf(json.getString("cpuLoad")),
            LoadLevel.valueOf(json.getString("phyLoad")),
            LoadLevel.valueOf(json.getString("sysLoad"))
        );
        json.put("load", load.name());

        // Compute the status field based on the load field
        if (load.equals(LoadLevel.HIGH)) {
            // HIGH maps to failed, MEDIUM to warnings, LOW to success, and any other level to
            // unknown.
            json.put("status", "failed");
        } else if (load.equals(LoadLevel.MEDIUM)) {
            json.put("status", "warnings");
        } else if (load.equals(LoadLevel.LOW)) {
            json.put("status", "success");
        } else {
            json.put("status", "unknown");
        }

        return json.toString().getBytes(Consts.UTF_8);
    }
}
