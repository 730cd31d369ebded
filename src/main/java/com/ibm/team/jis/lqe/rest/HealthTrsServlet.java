/*
 * Serves HEAD and GET requests that report health metrics for one node over a time window, as a
 * JSON object with one array per metric category. The node id comes from the path info. The window
 * comes from the required start and stop parameters in epoch milliseconds, and an optional trs
 * parameter narrows the datasource. The changelog, remove, clean and retry arrays are read through
 * HealthMetricsKV and HealthUtil. Deletion and base sub-metrics from initial-index, reindex and
 * validation records are then merged into "remove" and a new "base" array, and a duration is added
 * where an entry has both times.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.AbstractServlet;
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

public class HealthTrsServlet extends AbstractServlet 
{

  private static final long serialVersionUID = 1L;
  
  @Override
  protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // HEAD shares all validation and querying with GET; only the body write is skipped.
    handleHeadOrGet(req, resp, true);
  }
  
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    handleHeadOrGet(req, resp, false);
  }

  /**
   * Does all the work for both verbs, so both return identical status codes and headers; isHead
   * only suppresses the JSON body.
   */
  private void handleHeadOrGet(HttpServletRequest req, HttpServletResponse resp, boolean isHead) throws IOException 
  {
    // Content negotiation happens first, so a client that won't accept JSON gets a not-acceptable
    // error even if its other parameters are missing.
    if (! RestUtils.verifyAcceptsJson(req))
    {
      HttpErrorWriter.notAcceptable(req, resp, Messages.getClientString("AbstractJsonServlet.NotAcceptable", req));
    }
    else 
    {

      ServletContext sc = getServletContext();
      String nodeId = req.getPathInfo();
      if (nodeId == null) {
         HttpErrorWriter.badRequest(req, resp, ""); 
         return;  
      } else {
         // Drops the leading slash of the path info, so "/node1" becomes the node id "node1"; a
         // bare "/" yields an empty id rather than an error.
         nodeId = nodeId.substring(1);
      }
      String start = req.getParameter("start");
      String stop = req.getParameter("stop");
      String trs = req.getParameter("trs");
      
      if (start == null || stop == null) {
         HttpErrorWriter.badRequest(req, resp, ""); 
         return;  
      }
      
      // An absent or empty trs falls back to "%", the same value passed below for datasource_label
      // when neither is restricted.
      if (trs == null || trs.isEmpty()) {
        trs = "%";
      }
      
      IKeyValueStore<MetricsStoreId> store = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
      IHealthMetricsKV metricskv = new HealthMetricsKV(nodeId, store);
      
      try {
          // A non-numeric start or stop throws NumberFormatException here, which the handler below
          // turns into a bad-request response naming both parameters.
          Timestamp startTime = new Timestamp(Long.parseLong(start));
          Timestamp stopTime = new Timestamp(Long.parseLong(stop));

          JSONObject json = new JSONObject();
          
          LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
          params.put("nodeId", nodeId);
          params.put("datasource", trs);
          params.put("datasource_label", "%");
          
          json.put("changelog", HealthUtil.getMetrics(metricskv.getMetrics(HealthMetricType.changelog, params, startTime, stopTime), startTime));
          json.put("remove", HealthUtil.getMetrics(metricskv.getMetrics(HealthMetricType.remove, params, startTime, stopTime), startTime));            
          json.put("clean", HealthUtil.getMetrics(metricskv.getMetrics(HealthMetricType.clean, params, startTime, stopTime), startTime));
          json.put("retry", HealthUtil.getMetrics(metricskv.getMetrics(HealthMetricType.retrytask, params, startTime, stopTime), startTime));
          
          // consolidate deletions, let's get the base metrics data in same run
          // in order to avoid further iterations on this collection
          
          long cutoff = startTime.getTime();
                    
          JSONArray add = new JSONArray();
          
          // Deletion sub-metrics are appended to the array already stored under "remove", so they
          // are returned alongside the plain remove metrics rather than in a separate key.
          JSONArray remove = json.getJSONArray("remove");
          LinkedHashMap<String, Object> init = metricskv.getMetrics(HealthMetricType.initialindex, params, startTime, stopTime);
          // Each key carries its record time as a "timestamp" parameter, and records before the
          // start of the window are skipped; with start=1000, a key at 999 is dropped and one at
          // 1000 is kept. An unparsable key timestamp also ends up in the NumberFormatException
          // handler.
          for (String key : init.keySet()) {
            long time = Long.parseLong(StorageKeyFactory.getParamFromKey(key, "timestamp"));
            if (time < cutoff)
              continue;
            // Each value is a JSON string that may hold a deletionmetric, a basemetric, both or
            // neither; each sub-object found is stamped with the record time so it can be placed
            // on the timeline.
            JSONObject top = new JSONObject((String)init.get(key));
            if (top.containsKey("deletionmetric")) {
              JSONObject b = top.getJSONObject("deletionmetric");
              b.put("timestamp", time);
              remove.add(b);
            }
            if (top.containsKey("basemetric")) {
              JSONObject b = top.getJSONObject("basemetric");
              b.put("timestamp", time);
              add.add(b);
            }
          }
          // Reindex records are merged with the same cutoff and sub-metric rules as initial-index
          // records.
          LinkedHashMap<String, Object> reindex = metricskv.getMetrics(HealthMetricType.reindex, params, startTime, stopTime);
          for (String key : reindex.keySet()) {
            long time = Long.parseLong(StorageKeyFactory.getParamFromKey(key, "timestamp"));
            if (time < cutoff)
              continue;
            JSONObject top = new JSONObject((String)reindex.get(key));
            if (top.containsKey("deletionmetric")) {
              JSONObject b = top.getJSONObject("deletionmetric");
              b.put("timestamp", time);
              remove.add(b);
            }
            if (top.containsKey("basemetric")) {
              JSONObject b = top.getJSONObject("basemetric");
              b.put("timestamp", time);
              add.add(b);
            }
          }
          // Validation records are merged with the same rules again, after reindex, so their
          // entries follow those in both arrays.
          LinkedHashMap<String, Object> validation = metricskv.getMetrics(HealthMetricType.validation, params, startTime, stopTime);
          for (String key : validation.keySet()) {
            long time = Long.parseLong(StorageKeyFactory.getParamFromKey(key, "timestamp"));
            if (time < cutoff)
              continue;
            JSONObject top = new JSONObject((String)validation.get(key));
            if (top.containsKey("deletionmetric")) {
              JSONObject b = top.getJSONObject("deletionmetric");
              b.put("timestamp", time);
              remove.add(b);
            }
            if (top.containsKey("basemetric")) {
              JSONObject b = top.getJSONObject("basemetric");
              b.put("timestamp", time);
              add.add(b);
            }
          }
          
          // add a duration to every entry that has both a start and an end time
          for (Object key : json.keySet()) {
              // At this point every key holds an array (changelog, remove, clean, retry),
              // including the merged deletion entries. For example, startTime 1000 and endTime
              // 1500 give a duration of 500.
              JSONArray a = json.getJSONArray((key.toString()));
              for (int i = 0; i < a.size(); i++) {
                  JSONObject r = a.getJSONObject(i);
                  if (r.containsKey("startTime") &&
                      r.containsKey("endTime")) {
                    r.put("duration", r.getLong("endTime") - r.getLong("startTime"));
                  }
              }
          }
          
          // "base" is added only after the duration pass, so base entries never receive a duration
          // field.
          json.put("base", add);
                   
          resp.setContentType(ContentType.APPLICATION_JSON.toString());
          // The content type is set for HEAD too, so its headers match those of the GET response.
          if (! isHead) 
          {
            json.write(resp.getWriter());
          }
          resp.flushBuffer();
      } catch (NumberFormatException nfe) {
         HttpErrorWriter.badRequest(req, resp, MessageFormat.format(Messages.getClientString("HealthServlet.numberFormatException", LQEUtil.getResponseLocale(req)), "start", "stop"));
      } catch (Throwable t) {
        HttpErrorWriter.internalError(req, resp, t, true);
      }
    }
  }


  @Override
  protected String[] getAllowedMethods()
  {
    // Only these two verbs are advertised; POST and the others are not handled by this servlet.
    return new String[] { "HEAD", "GET" };
  }
}
