/*
 * Answers HEAD and GET with health statistics for one node, named by the path info after the
 * servlet path. It checks the id against the nodes in the config store, then reads system, memory
 * and dataset metrics from the metrics store and builds a JSON object with "system", "memory" and
 * "dataset" sections. Dataset metrics are grouped by index location suffix, and the first metric
 * found for each suffix is kept. HEAD runs the same lookups and sets the same status and content
 * type but writes no body. JSON errors are rethrown as IOException.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetMetrics;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.nodeutils.heartbeat.NodeStatusProvider;
import com.ibm.team.jis.lqe.AbstractServlet;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsKV;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class StatsServlet extends AbstractServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Each dataset metric is assigned by which of these suffixes ends its location, and this
     * array's order is also the order of the "dataset" array in the response.
     */
    private static final String[] KNOWN_INDEX_LOCATIONS = { "indexTdb", //$NON-NLS-1$
        "shapeTdb", "historyTdb", //$NON-NLS-1$ //$NON-NLS-2$
        "versionTdb" }; //$NON-NLS-1$

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleHeadOrGet(req, resp, true);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleHeadOrGet(req, resp, false);
    }

    /**
     * Runs in this order: content negotiation, node id parsing, node existence, metric reads, then
     * output. Each failure ends the request with its own error status before any later step runs.
     */
    private void handleHeadOrGet(HttpServletRequest req, HttpServletResponse resp, boolean isHead) throws IOException {
        // We must provide json
        if (!RestUtils.verifyAcceptsJson(req)) {
            HttpErrorWriter.notAcceptable(req, resp, Messages.getClientString("AbstractJsonServlet.NotAcceptable", req)); //$NON-NLS-1$
            return;
        }

        String pathinfo = req.getPathInfo();
        // The leading slash is dropped, so "/node7" gives "node7". A path of "/" gives an empty
        // id, which passes the null check and then fails the node lookup with 404.
        String nodeId = (pathinfo != null && pathinfo.length() > 0) ? pathinfo.substring(1) : null;
        if (nodeId == null) {
            HttpErrorWriter.badRequest(req, resp, Messages.getClientString("StatsServlet.noNodeId", req)); //$NON-NLS-1$
            return;
        }

        ServletContext sc = getServletContext();
        try {

            // Look up the node data, and get the heartbeat data from the NodeStatusProvider
            Map<String, INode> nodes = NodeUtil.getNodes(SCUtil.<ConfigStoreId> lookupReaderByName(sc, StoreIdFactory.Config));
            NodeStatusProvider nsp = (NodeStatusProvider) sc.getAttribute("lqe.nodeStatusProvider"); //$NON-NLS-1$

            // Make sure we have a valid node
            if (!nodes.containsKey(nodeId)) {
                HttpErrorWriter.notFound(req, resp, Messages.getClientString("StatsServlet.nodeIdNotFound", req), false); //$NON-NLS-1$
                return;
            }

            IHealthMetricsKV metricskv = new HealthMetricsKV(nodeId,
                    SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics));
            // System and memory metrics are each asked for with a final argument of 1, and only
            // the first returned value of each is used below.
            LinkedHashMap<String, Object> sysinfo = metricskv.getMetrics(HealthMetricType.sysinfo, null, 1);
            LinkedHashMap<String, Object> meminfo = metricskv.getMetrics(HealthMetricType.memusage, null, 1);
            // TODO: Why isn't this Metrics?
            IKeyValueStore<ConfigStoreId> configStore = SCUtil.<ConfigStoreId> lookupStoreByName(sc, StoreIdFactory.Config);
            // The number of entries found for this data partition config key, as of now, sets the
            // final argument of the dataset stats request and the capacity of the map below.
            List<KeyValuePair> dpConfigs = configStore.find(
                    new DataPartitionConfigKey("%").toString(), //$NON-NLS-1$
                    new Timestamp(System.currentTimeMillis()));
            LinkedHashMap<String, Object> datasetinfo = metricskv.getMetrics(HealthMetricType.datasetstats,
                    null, dpConfigs.size());

            // put the latest metrics from each index type into a map
            Map<String, DatasetMetrics> datasetMetrics = new HashMap<String, DatasetMetrics>(dpConfigs.size());
            // Each value is a JSON string. A metric whose location ends in "historyTdb" goes under
            // that key unless an earlier value already filled it. A location that matches no
            // suffix is dropped.
            for (Object metric : datasetinfo.values()) {
                DatasetMetrics dsMetric = new DatasetMetrics(new JSONObject((String) metric));
                for (int i = 0; i < KNOWN_INDEX_LOCATIONS.length; i++) {
                    if (dsMetric.getLocation().endsWith(KNOWN_INDEX_LOCATIONS[i])) {
                        if (!datasetMetrics.containsKey(KNOWN_INDEX_LOCATIONS[i])) {
                            datasetMetrics.put(KNOWN_INDEX_LOCATIONS[i], dsMetric);
                            // we know it's the latest because the keystore orders by timestamp desc
                            // if there is more than one metric document for each index type we'll drop the rest
                            break;
                        }
                    }
                }
            }

            JSONObject statsJson = new JSONObject();
            // Only the first system entry is used. It is given the server's current time and
            // whether the node status provider reports the node alive, and is stored under
            // "system".
            for (Object metric : sysinfo.values()) {
                JSONObject jsonMetric = new JSONObject((String) metric);
                jsonMetric.put("currentTime", System.currentTimeMillis()); //$NON-NLS-1$
                jsonMetric.put("isAlive", nsp.isAlive(nodeId)); //$NON-NLS-1$
                statsJson.put("system", jsonMetric); //$NON-NLS-1$
                break; // there should only be one set of system metrics
            }
            for (Object metric : meminfo.values()) {
                statsJson.put("memory", new JSONObject((String) metric)); //$NON-NLS-1$
                break; // there should only be one set of memory metrics
            }

            JSONArray datasetJson = new JSONArray();
            for (String location : KNOWN_INDEX_LOCATIONS) {
                DatasetMetrics metric = datasetMetrics.get(location);
                if (metric != null) {
                    // The ranges are added to the JSON returned by toJSONObject, while the entry
                    // stored below holds the DatasetMetrics object.
                    addRange(metric.toJSONObject(), "finishedReadersRange", //$NON-NLS-1$
                            "finishedReadersMin", "finishedReadersMax"); //$NON-NLS-1$ //$NON-NLS-2$
                    addRange(metric.toJSONObject(), "committedWritersRange", //$NON-NLS-1$
                            "committedWritersMin", "committedWritersMax"); //$NON-NLS-1$ //$NON-NLS-2$


                    JSONObject json = new JSONObject();
                    json.put("location", location); //$NON-NLS-1$
                    json.put("metric", metric); //$NON-NLS-1$
                    datasetJson.add(json);
                }
            }
            // When no dataset metric matched a known location, the "dataset" key is left out
            // entirely.
            if (!datasetJson.isEmpty()) {
                statsJson.put("dataset", datasetJson); //$NON-NLS-1$
            }

            // This is checked only after the JSON is built. If dataset stats exist but none
            // matched a known location, and there are no system or memory metrics, the response is
            // 200 with an empty object.
            if (sysinfo.size() == 0 && meminfo.size() == 0 && datasetinfo.size() == 0) {
                HttpErrorWriter.notFound(req, resp, Messages.getClientString("StatsServlet.noStatsFound", req), false); //$NON-NLS-1$
                return;
            }

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(ContentType.APPLICATION_JSON.toString());
            // For HEAD, the status and content type still go out, but the body is skipped.
            if (!isHead) {
                statsJson.write(resp.getWriter());
            }
            resp.flushBuffer();

        } catch (JSONException e) {
            throw new IOException(e);
        }
    }


    /**
     * Adds rangeKey as max minus min, keeping any value already there. For example, min 3 and max
     * 10 give 7. A missing key, an unreadable value, or a NaN, infinite or negative difference
     * leaves the range at the default of 0.
     */
    private static void addRange(JSONObject json, String rangeKey, String minKey, String maxKey) {
        if (json.containsKey(rangeKey)) {
            return;
        }

        try {
            double min = json.getDouble(minKey);
            double max = json.getDouble(maxKey);
            double range = max - min;
            if (!Double.isNaN(range) && !Double.isInfinite(range) && range >= 0) {
                json.put(rangeKey, range);
            }

        } catch (JSONException e) {
            // eat it, and add the range default
        }

        // Reached both when the difference was rejected and when reading min or max threw, so
        // rangeKey always ends up present unless the put itself fails.
        if (!json.containsKey(rangeKey)) {
            try {
                json.put(rangeKey, 0);
            } catch (JSONException e) {
                // something is horribly wrong, but that's ok
            }
        }
    }

    @Override
    protected String[] getAllowedMethods() {
        // Only HEAD and GET are listed, matching the two handlers this class overrides.
        return new String[] { "HEAD", "GET" }; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
