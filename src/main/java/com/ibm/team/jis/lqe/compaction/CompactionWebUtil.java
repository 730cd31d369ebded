/*
 * Turns stored compaction configs, states, node details and the latest compaction metrics into
 * JSON objects for display. getCompactionJson assembles them under the keys "configs", "states",
 * "nodes" and "history", each keyed by node id. getCompactionConfig renders one node's config and
 * state, and isCompactionRunningOnNode answers from the stored states. "requested" is true when a
 * state has non-empty progress but is not running.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.jis.lqe.health.metrics.AllHealthMetricsKVReader;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.NodeUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class CompactionWebUtil {

    public static final Log logger = LogFactory.getLog(CompactionWebUtil.class);

    /**
     * If either store is null, an empty object is returned with none of the four keys. The config
     * and state maps come from CompactionUtils, so they also hold default entries for registered
     * nodes without records.
     */
    public static JSONObject getCompactionJson(IKeyValueStore<ConfigStoreId> store,
            IKeyValueStore<MetricsStoreId> metrics) throws JSONException, IOException {

        JSONObject allStatuses = new JSONObject();
        if (store == null || metrics == null) {
            return allStatuses;
        }

        JSONObject configs = new JSONObject();
        for (Entry<String, ICompactionConfig> e : CompactionUtils.getAllConfigs(store).entrySet()) {
            ICompactionConfig config = e.getValue();
            JSONObject json = new JSONObject();
            json.put("nodeid", config.getNodeId()); //$NON-NLS-1$
            json.put("enabled", config.isEnabled()); //$NON-NLS-1$

            json.put("hour", config.getHour()); //$NON-NLS-1$
            json.put("min", config.getMinute()); //$NON-NLS-1$

            json.put("sunday", config.isSunday()); //$NON-NLS-1$
            json.put("monday", config.isMonday()); //$NON-NLS-1$
            json.put("tuesday", config.isTuesday()); //$NON-NLS-1$
            json.put("wednesday", config.isWednesday()); //$NON-NLS-1$
            json.put("thursday", config.isThursday()); //$NON-NLS-1$
            json.put("friday", config.isFriday()); //$NON-NLS-1$
            json.put("saturday", config.isSaturday()); //$NON-NLS-1$
            configs.put(e.getKey(), json);
        }
        allStatuses.put("configs", configs); //$NON-NLS-1$

        JSONObject states = new JSONObject();
        for (Entry<String, ICompactionState> e : CompactionUtils.getAllStates(store).entrySet()) {
            ICompactionState state = e.getValue();
            JSONObject json = new JSONObject();

            json.put("running", state.isRunning()); //$NON-NLS-1$
            json.put("preparing", state.isPreparing()); //$NON-NLS-1$
            String now = state.getProgress();
            // For example, progress "x" with running false gives true. Null or empty progress
            // gives false, and a running state always gives false.
            boolean requested = ((now != null && !now.isEmpty()) && !state.isRunning());
            json.put("requested", requested); //$NON-NLS-1$
            json.put("nodeId", state.getNodeId()); //$NON-NLS-1$
            json.put("lastStartTime", state.getLastStartTime()); //$NON-NLS-1$

            states.put(e.getKey(), json);
        }

        allStatuses.put("states", states); //$NON-NLS-1$

        // add the nodes details to the json
        allStatuses.put("nodes", getNodes(store)); //$NON-NLS-1$

        allStatuses.put("history", CompactionUtils.getLatestCompactionMetrics( //$NON-NLS-1$
                new AllHealthMetricsKVReader(metrics)));

        return allStatuses;
    }

    /**
     * An empty object is returned when state is null, even if config is set. Otherwise config must
     * be non-null.
     */
    public static JSONObject getCompactionConfig(ICompactionConfig config, ICompactionState state)
            throws JSONException {
        JSONObject json = new JSONObject();

        if (state == null) {
            return json;
        }

        json.put("nodeid", config.getNodeId()); //$NON-NLS-1$
        json.put("running", state.isRunning()); //$NON-NLS-1$
        json.put("enabled", config.isEnabled()); //$NON-NLS-1$
        json.put("preparing", state.isPreparing()); //$NON-NLS-1$
        String now = state.getProgress();
        // This is the same "requested" rule as in getCompactionJson, written with equals("").
        boolean requested = now != null && !now.equals("") && !state.isRunning(); //$NON-NLS-1$
        json.put("requested", requested); //$NON-NLS-1$
        json.put("nodeId", state.getNodeId()); //$NON-NLS-1$

        // Schedule fields are included only for an enabled config, so consumers must not expect
        // hour, min or the day flags on a disabled node.
        if (config.isEnabled()) {
            json.put("hour", config.getHour()); //$NON-NLS-1$
            json.put("min", config.getMinute()); //$NON-NLS-1$

            json.put("sunday", config.isSunday()); //$NON-NLS-1$
            json.put("monday", config.isMonday()); //$NON-NLS-1$
            json.put("tuesday", config.isTuesday()); //$NON-NLS-1$
            json.put("wednesday", config.isWednesday()); //$NON-NLS-1$
            json.put("thursday", config.isThursday()); //$NON-NLS-1$
            json.put("friday", config.isFriday()); //$NON-NLS-1$
            json.put("saturday", config.isSaturday()); //$NON-NLS-1$
        }
        return json;
    }

    /**
     * States are read through getAllStates, so a node with no record gets DEFAULT_STATE. The
     * result is true only if the state is running and its own nodeId equals the argument, and,
     * when includePreparing is false, it must not be preparing. For example, running and preparing
     * with includePreparing false gives false.
     */
    public static boolean isCompactionRunningOnNode(IKeyValueStore<ConfigStoreId> lqeConfigStore, String nodeId,
            boolean includePreparing) throws IOException {

        if (lqeConfigStore == null) {
            throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
        }
        if (nodeId == null || nodeId.isEmpty()) {
            throw new IllegalArgumentException("nodeId can not be null or empty"); //$NON-NLS-1$
        }

        Map<String, ICompactionState> compactionStates = CompactionUtils.getAllStates(lqeConfigStore);
        ICompactionState state = compactionStates.get(nodeId);
        if (state == null) {
            return false;
        }
        if ((!includePreparing && state.isPreparing()) || (!state.isRunning() || !state.getNodeId().equals(nodeId))) {
            return false;
        }
        return true;
    }

    /**
     * Node ids are keys of the returned object next to a "validValues" array of the same ids, and
     * "PropertyGraph" is left out of both. If a store or JSON error occurs, it is logged and the
     * object is returned as built so far, without "validValues".
     */
    public static JSONObject getNodes(IKeyValueStore<ConfigStoreId> lqeConfigStore) {
        JSONObject json = new JSONObject();
        try {
            JSONArray vals = new JSONArray();
            Map<String, INode> nodes = NodeUtil.getNodesFromStorage(lqeConfigStore);
            for (Entry<String, INode> node : nodes.entrySet()) {
                if (node.getKey().equals("PropertyGraph")) { //$NON-NLS-1$
                    continue;
                }
                logger.trace("NodeId:" + node.getKey() + ", NodeLabel:" + node.getValue().getName() //$NON-NLS-1$ //$NON-NLS-2$
                        + ", Timezone: " + node.getValue().getTimezoneId()); //$NON-NLS-1$
                vals.add(node.getKey());
                JSONObject nodeData = new JSONObject();
                // The label is HTML-escaped, so for example "<" reaches consumers as "&lt;".
                nodeData.put("label", StringEscapeUtils.escapeHtml4(node.getValue().getName())); //$NON-NLS-1$
                if (node.getValue().getTimezoneId() != null) {
                    TimeZone tz = TimeZone.getTimeZone(node.getValue().getTimezoneId());
                    // The offset is in milliseconds for the current instant, so it includes any
                    // daylight saving time in effect. An unrecognized zone id resolves to GMT,
                    // giving 0.
                    nodeData.put("timezoneOffset", tz.getOffset(System.currentTimeMillis())); //$NON-NLS-1$
                }
                json.put(node.getKey(), nodeData);
            }
            json.put("validValues", vals); //$NON-NLS-1$
            return json;
        } catch (KeyValueStoreException e) {
            NodeUtil.logger.error(Messages.getServerString("Web.metadata"), e); //$NON-NLS-1$
        } catch (JSONException e) {
            NodeUtil.logger.error(Messages.getServerString("Web.metadata"), e); //$NON-NLS-1$
        }
        return json;
    }
}
