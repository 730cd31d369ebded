/*
 * Returns a node's health metrics as JSON for a time window given in milliseconds by the start and
 * stop query parameters. The node id is taken from the request path. HEAD and GET share one
 * handler that builds the same JSON and writes the body only for GET. The node id PropertyGraph
 * yields only graph statistics. Any other node gets load, dataset, query and per-data-source
 * indexer metrics from the metrics store, with dataset and query metrics narrowed to a partition
 * when one is given.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.IKVPCondenser;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.AbstractServlet;
import com.ibm.team.jis.lqe.health.load.DatasetHealthMetricCondenser;
import com.ibm.team.jis.lqe.health.load.IndexerHealthMetricCondenser;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsKV;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.HealthUtil;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.LinkedHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

public class HealthServlet extends AbstractServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleHeadOrGet(req, resp, true);
    }

    /**
     * Returns the health metrics of the node given in the path over the time range
     * given by the start and stop parameters, optionally narrowed to a partition.
     *
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleHeadOrGet(req, resp, false);
    }

    /**
     * isHead only decides whether the body is written; all checks and store reads run either way.
     */
    private void handleHeadOrGet(HttpServletRequest req, HttpServletResponse resp, boolean isHead) throws IOException {
        // A client that does not accept JSON is refused before any store lookup.
        if (!RestUtils.verifyAcceptsJson(req)) {
            HttpErrorWriter.notAcceptable(req, resp, Messages.getClientString("AbstractJsonServlet.NotAcceptable", req));
            return;
        }

        ServletContext sc = getServletContext();

        // Path info has the form "/nodeId", so the leading slash is stripped below; a request with
        // no path gets a bad request with an empty message.
        String nodeId = req.getPathInfo();
        if (nodeId == null) {
            HttpErrorWriter.badRequest(req, resp, "");
            return;
        }
        nodeId = nodeId.substring(1);
        String start = req.getParameter("start");
        String stop = req.getParameter("stop");
        String partition = req.getParameter("partition");
        // Both time bounds are required, while partition is optional.
        if (start == null || stop == null) {
            HttpErrorWriter.badRequest(req, resp, "");
            return;
        }

        IKeyValueStore<MetricsStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
        IHealthMetricsKV metricskv = new HealthMetricsKV(nodeId, store);

        try {
            // Non-numeric bounds throw NumberFormatException, which is answered below with a bad
            // request naming start and stop.
            Timestamp startTime = new Timestamp(Long.parseLong(start));
            Timestamp stopTime = new Timestamp(Long.parseLong(stop));
        	JSONObject json;
			json = new JSONObject();
        	if (nodeId.equals("PropertyGraph")) {
        		// we want graph stats only
                json.put("dataset", HealthUtil.getMetrics(metricskv.getMetrics(HealthMetricType.pgsstats, null, startTime, stopTime), startTime));
        	} else {
        		// Keys are filtered by nodeId; the same map is reused and widened further down for
        		// the indexer keys.
        		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                params.put("nodeId", nodeId);
                json.put("load", HealthUtil.getMetrics(metricskv.getMetrics(HealthMetricType.load, params, startTime, stopTime), startTime));
                if (partition != null) {
                    // Partition keys add partition after nodeId. The dataset key prefix gets a
                    // trailing % so it matches every key under it, and dataset stats are condensed
                    // per minute here.
                    LinkedHashMap<String, String> partitionParams = new LinkedHashMap<String, String>();
                    partitionParams.put("nodeId", nodeId);
                    partitionParams.put("partition", partition);
                    json.put("dataset",
                            HealthUtil.getMetrics(
                                    StorageKeyFactory.createStorageKey(HealthMetricType.datasetstats.name(), partitionParams) + "%", store,
                                    new DatasetHealthMetricCondenser(IKVPCondenser.Granularity.MINUTE), startTime, stopTime));
                    json.put("query", HealthUtil.getMetrics(metricskv.getMetrics(HealthMetricType.queryLoad, partitionParams, startTime, stopTime), startTime));
                } else {
                    // Without a partition the condenser is built with no argument, so its own
                    // default granularity applies.
                    json.put("dataset", HealthUtil.getMetrics(StorageKeyFactory.createStorageKey(HealthMetricType.datasetstats.name(), params) + "%", store,
                            new DatasetHealthMetricCondenser(), startTime, stopTime));
                    json.put("query", HealthUtil.getMetrics(metricskv.getMetrics(HealthMetricType.queryLoad, params, startTime, stopTime), startTime));
                }
                // TRS metrics
                params.put("datasource", "%");
                // Both data-source fields and the key type are set to the % wildcard, so the
                // indexer key pattern matches every data source of the node.
                params.put("datasource_label", "%");
                JSONArray perTrs = HealthUtil.getMetrics(HealthMetricType.indexer, startTime, stopTime, metricskv, store, new IndexerHealthMetricCondenser(),
                        StorageKeyFactory.createStorageKey("%", params) + "%");
                // The per-data-source rows are merged into one indexer series relative to
                // startTime.
                json.put("indexer", HealthUtil.consolidateIndexMetrics(perTrs, startTime));
        	}
            resp.setContentType(ContentType.APPLICATION_JSON.toString());
            // HEAD gets the same content type and flush but no body.
            if (!isHead) {
                json.write(resp.getWriter());
            }
            resp.flushBuffer();
        } catch (NumberFormatException e) {
            HttpErrorWriter.badRequest(req, resp,
                    MessageFormat.format(Messages.getClientString("HealthServlet.numberFormatException", LQEUtil.getResponseLocale(req)), "start", "stop")); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Throwable e) {
            // Any other failure, including store errors, becomes an internal server error.
            HttpErrorWriter.internalError(req, resp, e, true);
        }
    }

    @Override
    protected String[] getAllowedMethods() {
        // Only the read methods are allowed, matching the two handlers above.
        return new String[] { "HEAD", "GET" };
    }
}
