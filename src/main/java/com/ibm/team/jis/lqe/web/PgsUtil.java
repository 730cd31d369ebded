/*
 * Builds the JSON that a web page shows about property graph maintenance and indexing, from the
 * config store, the cache store and servlet context attributes. getConfig joins the stored
 * maintenance config, the current maintenance state and the latest recorded metric. It runs the
 * state and the latest metric through the same health metric formatter, in the request's response
 * locale. The index, property, configuration and schema methods return objects whose arrays are
 * always empty. isMaintenanceRunning and getIndexingNodeName answer single questions from the
 * stores, for callers that have a store or servlet context.
 */
package com.ibm.team.jis.lqe.web;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.health.IHealthMetricFormatter;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.nodeutils.lock.KVLock;
import com.ibm.team.integration.lqe.lib.pgs.maintenance.IMaintenanceConfig;
import com.ibm.team.integration.lqe.lib.pgs.maintenance.MaintenanceMetric;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricFormatterFactory;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.pgs.maintenance.MaintenanceUtils;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class PgsUtil {

  /**
   * Returns up to four keys. "config" and "state" are added only when the config store is found.
   * "metric" and "history" are added only when the metrics attribute is set and a latest metric
   * exists. With neither, the result is an empty object.
   */
  public static JSONObject getConfig(ServletContext sc, HttpServletRequest request) throws JSONException {
    IKeyValueStore<ConfigStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);

    JSONObject allStatuses = new JSONObject();

    if (store != null) {
      // An IOException here is printed and skipped, so the result can lack "config" or "state"
      // while the metric keys are still filled in.
      try {
        IMaintenanceConfig config = MaintenanceUtils.getConfig(store);
        MaintenanceMetric state = MaintenanceUtils.getState(store);
        JSONObject json = MaintenanceUtils.getConfig(config, state);
        allStatuses.put("config", json);

        // The formatter text follows LQEUtil's response locale: the request attribute if set,
        // otherwise the first supported locale from the request, otherwise English.
        IHealthMetricFormatter fmt = new HealthMetricFormatterFactory(SCUtil.getProductAbbreviation(sc)).getFormatter(
            HealthMetricType.pgsMaintenance.name(), state, LQEUtil.getResponseLocale(request));
        JSONObject h = new JSONObject();
        h.put("title", fmt.titleAsText());
        h.put("detailsText", fmt.detailsAsText());
        h.put("detailsHtml", fmt.detailsAsHtml());
        h.put("status", fmt.getStatus());
        allStatuses.put("state", h);
      } catch (IOException e) {
        e.printStackTrace();
      }

    }

    // The metrics store comes from a context attribute rather than the store lookup, so a missing
    // attribute just leaves out the history part.
    IHealthMetricsKV metricskv = (IHealthMetricsKV) sc.getAttribute("lqe.pgs.metrics.kv");
    if (metricskv != null) {
      MaintenanceMetric history = MaintenanceUtils.getLatestMetric(metricskv);
      if (history != null) {
        allStatuses.put("metric", history);

        // Formatted the same way as the current state, so "state" and "history" carry the same
        // fields: title, detailsText, detailsHtml and status.
        IHealthMetricFormatter fmt = new HealthMetricFormatterFactory(SCUtil.getProductAbbreviation(sc)).getFormatter(
            HealthMetricType.pgsMaintenance.name(), history, LQEUtil.getResponseLocale(request));
        JSONObject h = new JSONObject();
        h.put("title", fmt.titleAsText());
        h.put("detailsText", fmt.detailsAsText());
        h.put("detailsHtml", fmt.detailsAsHtml());
        h.put("status", fmt.getStatus());
        allStatuses.put("history", h);
      }
    }

    return allStatuses;

  }

  public static JSONObject getIndexes(ServletContext sc) throws JSONException, DatasetProviderException {
    JSONObject json = new JSONObject();
    JSONArray indexes = new JSONArray();
    json.put("indexes", indexes);
    return json;
  }

  public static JSONObject getProperties(ServletContext sc) throws JSONException, DatasetProviderException {
    JSONObject json = new JSONObject();
    JSONArray vertexProperties = new JSONArray();
    json.put("props", vertexProperties);
    return json;
  }

  public static JSONObject getConfiguration(ServletContext sc) throws JSONException, DatasetProviderException {
    JSONObject json = new JSONObject();
    JSONArray vertexProperties = new JSONArray();
    json.put("props", vertexProperties);
    return json;
  }

  public static JSONObject getSchema(ServletContext sc) throws JSONException, DatasetProviderException {
    JSONObject json = new JSONObject();
    JSONArray vertexProperties = new JSONArray();
    JSONArray edgeLabels = new JSONArray();
    json.put("props", vertexProperties);
    json.put("edges", edgeLabels);
    return json;
  }

  /**
   * Only the node id "PropertyGraph" can report maintenance. Any other id returns false without
   * reading the store.
   */
  public static boolean isMaintenanceRunning(IKeyValueStore<ConfigStoreId> store, String nodeId) throws IOException {
    if (!nodeId.equals("PropertyGraph"))
      return false;
    MaintenanceMetric state = MaintenanceUtils.getState(store);
    // True only when the stored status is exactly "INPROGRESS". Any other status gives false.
    if (state.getStatus().equals("INPROGRESS"))
      return true;
    return false;
  }

  /**
   * The indexer lock's value in the cache store is JSON whose "nodeId" is turned into a display
   * name through the config store.
   */
  public static String getIndexingNodeName(ServletContext sc) {
    try {
      IKeyValueStore<CacheStoreId> kvstore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Cache);
      KeyValuePair kvp = kvstore.get(KVLock.getStorageKey("lqePgsIndexerLock"));
      JSONObject json = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
      String nodeId = json.getString("nodeId");
      IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
      return NodeUtil.getNodeName(lqeConfigReader, nodeId);
    } catch (Exception e) {
      return "";
    }
  }
}
