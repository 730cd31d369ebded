/*
 * Returns job history metrics as JSON, grouped under job ids. GET takes every option from query
 * parameters. POST takes since and limit from the query but executionId, metricId and
 * globalConfigurations from a JSON request body. Both handlers validate since and limit, which
 * exclude each other, then run one history and one pgsHistory lookup per global configuration
 * against the IHealthMetricsKV held in the "lqe.metrics.kv" servlet-context attribute, merging all
 * results into one ordered map. Records are grouped by their own "id" field, or all placed under
 * the requested metricId; if the context attribute is missing the response is service unavailable.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpBadRequestException;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.AbstractServlet;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.http.HttpConstants;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class HistoryJobStatusServlet extends AbstractServlet
{

   /**
    * Built from the shared HTTP method enum so the advertised verbs match the two overridden
    * handlers.
    */
   private static final String[] ALLOWED_METHODS    = new String[]
                                                    { HttpConstants.HttpMethod.GET.name(), HttpConstants.HttpMethod.POST.name() };
   private static final long     serialVersionUID   = 1L;

   /**
    * Used only to record stored metric records that cannot be parsed; those failures do not fail
    * the request.
    */
   private static final Log      logger             = LogFactory.getLog(HistoryJobStatusServlet.class);
   private static final String   SINCE_PARAM        = "since";
   private static final String   LIMIT_PARAM        = "limit";
   private static final String   METRIC_ID_PARAM    = "metricId";
   private static final String   GC_PARAM           = "globalConfigurations";
   private static final String   EXECUTION_ID_PARAM = "executionId";

   /**
    * Reads every option from query parameters, queries the store once per global configuration and
    * writes a JSON object mapping job ids to arrays of history records.
    */
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      String sinceString = request.getParameter(SINCE_PARAM);
      Timestamp timestamp = null;
      // since is an epoch-millisecond lower bound; a non-numeric value is rejected with a bad
      // request before any store access.
      if (sinceString != null)
      {
         try
         {
            timestamp = new Timestamp(Long.valueOf(sinceString));
         } catch (NumberFormatException nfe)
         {
            throw new HttpBadRequestException(Messages.getClientString("HistoryJobStatusServlet.badRequestSinceParam", request));
         }
      }
      String limitString = request.getParameter(LIMIT_PARAM);
      // -1 marks "no limit", so an explicit limit=-1 behaves as if limit were absent.
      int limit = -1;
      if (limitString != null)
      {
         // since and limit exclude each other; sending both is a bad request. This is checked
         // before limit is parsed, so the combined error wins over a malformed limit.
         if (sinceString != null)
            throw new HttpBadRequestException(Messages.getClientString("HistoryJobStatusServlet.badRequestInvalidParams", request));

         try
         {
            limit = Integer.valueOf(limitString);
         } catch (NumberFormatException nfe)
         {
            throw new HttpBadRequestException(Messages.getClientString("HistoryJobStatusServlet.badRequestLimitParam", request));
         }
      }
      String gcParams = request.getParameter(GC_PARAM);
      // Without the parameter, one query runs with "%"; otherwise the comma split gives one query
      // per entry, so "a,b" runs two queries. An empty value splits into a single empty
      // configuration rather than "%".
      String gcs[] = new String[] { "%" };
      if (gcParams != null)
      {
         gcs = gcParams.split(",");
      }
      String executionId = request.getParameter(EXECUTION_ID_PARAM);
      String metricId = request.getParameter(METRIC_ID_PARAM);
      ServletContext sc = getServletContext();
      IHealthMetricsKV metricsKV = (IHealthMetricsKV) sc.getAttribute("lqe.metrics.kv");
      if (metricsKV != null)
      {
         LinkedHashMap<String, Object> historyMetrics = new LinkedHashMap<String, Object>();
         for (int i = 0; i < gcs.length; i++)
         {
            LinkedHashMap<String, String> historyMetricParams = new LinkedHashMap<String, String>();
            // Unset jobId and executionId filters fall back to "%", the same value used for an
            // unspecified configuration.
            historyMetricParams.put("jobId", metricId != null ? metricId : "%");
            historyMetricParams.put("gc", gcs[i]);
            historyMetricParams.put("executionId", executionId != null ? executionId : "%");
            // Exactly one of three lookup forms is used, in this order of precedence:
            // since-bounded, limit-bounded, or unbounded; the same form is applied to both history
            // and pgsHistory.
            if (timestamp != null)
            {
               LinkedHashMap<String, Object> metrics = metricsKV.getMetrics(HealthMetricType.history, historyMetricParams, timestamp);
               if (metrics != null)
               {
                  // putAll keeps first-insertion order; a key returned again, by pgsHistory or a
                  // later configuration, replaces the earlier value but keeps its original
                  // position.
                  historyMetrics.putAll(metrics);
               }
               metrics = metricsKV.getMetrics(HealthMetricType.pgsHistory, historyMetricParams, timestamp);
               if (metrics != null)
               {
                  historyMetrics.putAll(metrics);
               }
            }
            else if (limit != -1)
            {
               LinkedHashMap<String, Object> metrics = metricsKV.getMetrics(HealthMetricType.history, historyMetricParams, limit);
               if (metrics != null)
               {
                  historyMetrics.putAll(metrics);
               }
               metrics = metricsKV.getMetrics(HealthMetricType.pgsHistory, historyMetricParams, limit);
               if (metrics != null)
               {
                  historyMetrics.putAll(metrics);
               }
            }
            else
            {
               LinkedHashMap<String, Object> metrics = metricsKV.getMetrics(HealthMetricType.history, historyMetricParams);
               if (metrics != null)
               {
                  historyMetrics.putAll(metrics);
               }
               metrics = metricsKV.getMetrics(HealthMetricType.pgsHistory, historyMetricParams);
               if (metrics != null)
               {
                  historyMetrics.putAll(metrics);
               }
            }
         }
         JSONObject allMetrics = new JSONObject();
         // Without a metricId, each record is placed under the job id taken from its own "id"
         // field, so one response can cover many jobs.
         if (metricId == null)
         {
            for (Map.Entry<String, Object> entry : historyMetrics.entrySet())
            {
               try
               {
                  JSONObject metricJson = new JSONObject((String) entry.getValue());
                  String jobId = metricJson.getString("id");
                  JSONArray jsonArray = null;
                  try
                  {
                     // The lookup throws JSONException for a job id not yet in the result, and the
                     // catch creates and registers its array; later records for that job append to
                     // the same array.
                     jsonArray = (JSONArray) allMetrics.get(jobId);
                  }
                  catch (JSONException e2)
                  {
                     jsonArray = new JSONArray();
                     allMetrics.put(jobId, jsonArray);
                  }
                  jsonArray.add(metricJson);
               }
               catch (JSONException e1)
               {
                  logger.error(Messages.getServerString("HistoryJobStatusServlet.parsingError"), e1);
               }
            }
         }
         else
         {
            // With a metricId, the store query was already filtered by that id, so every parsed
            // record is placed under it without reading its "id" field.
            JSONArray healthMetrics = new JSONArray();
            try
            {
               for (Object obj : historyMetrics.values())
               {
                  try
                  {
                     JSONObject metricJson = new JSONObject((String) obj);
                     healthMetrics.add(metricJson);
                  }
                  catch (JSONException e1)
                  {
                     logger.error(Messages.getServerString("HistoryJobStatusServlet.parsingError"), e1);
                  }
               }
               allMetrics.put(metricId, healthMetrics);
            }
            catch (JSONException e2)
            {
               logger.error(Messages.getServerString("HistoryJobStatusServlet.parsingError"), e2);
            }

         }
         // Success is reported even when nothing matched; the body is then "{}" without a
         // metricId, or the metricId mapped to an empty array with one.
         response.setStatus(HttpServletResponse.SC_OK);
         response.setContentType(ContentType.APPLICATION_JSON.toString());
         response.getWriter().write(allMetrics.toString());
         response.flushBuffer();
      }
      else
      {
         // The store is looked up per request, so requests made before the attribute is set get
         // service unavailable instead of an empty result.
         HttpErrorWriter.serviceUnavailable(request, response, "", false);
      }
   }

   /**
    * Accepts the same since and limit query parameters as GET, but takes the filters from a JSON
    * body so that a list of global configurations can be sent as an array instead of a
    * comma-separated string.
    */
   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      // since and limit are validated exactly as in doGet, before the request body is read.
      String sinceString = request.getParameter(SINCE_PARAM);
      Timestamp timestamp = null;
      if (sinceString != null)
      {
         try
         {
            timestamp = new Timestamp(Long.valueOf(sinceString));
         } catch (NumberFormatException nfe)
         {
            throw new HttpBadRequestException(Messages.getClientString("HistoryJobStatusServlet.badRequestSinceParam", request));
         }
      }
      String limitString = request.getParameter(LIMIT_PARAM);
      int limit = -1;
      if (limitString != null)
      {
         if (sinceString != null)
            throw new HttpBadRequestException(Messages.getClientString("HistoryJobStatusServlet.badRequestInvalidParams", request));

         try
         {
            limit = Integer.valueOf(limitString);
         } catch (NumberFormatException nfe)
         {
            throw new HttpBadRequestException(Messages.getClientString("HistoryJobStatusServlet.badRequestLimitParam", request));
         }
      }
      // Defaults match GET's: any execution, no metricId and a single "%" configuration.
      String executionId = "%";
      String metricId = null;
      String gcs[] = new String[] { "%" };
      try
      {
         // The body is parsed as one JSON object; a parse failure or a wrongly typed field raises
         // JSONException and becomes a bad request.
         LqeJsonObject query = new LqeJsonObject(request.getInputStream());
         if (query.has(EXECUTION_ID_PARAM))
         {
            executionId = query.getString(EXECUTION_ID_PARAM);
         }
         if (query.has(METRIC_ID_PARAM))
         {
            metricId = query.getString(METRIC_ID_PARAM);

         }
         if (query.has(GC_PARAM))
         {
            JSONArray globalConfigurations = query.getJSONArray(GC_PARAM);
            // A missing or empty array keeps the single "%" configuration; otherwise each element
            // becomes one query, in array order.
            if (globalConfigurations != null && globalConfigurations.length() > 0)
            {
               gcs = new String[globalConfigurations.length()];
               for (int i = 0; i < globalConfigurations.length(); i++)
               {
                  String globalConfiguration = globalConfigurations.getString(i);
                  gcs[i] = globalConfiguration;
               }
            }

         }
      }
      catch (JSONException e)
      {
         throw new HttpBadRequestException(Messages.getClientString("HistoryJobStatusServlet.badRequestQueryParam", request));
      }
      ServletContext sc = getServletContext();
      IHealthMetricsKV metricsKV = (IHealthMetricsKV) sc.getAttribute("lqe.metrics.kv");

      if (metricsKV != null)
      {
         LinkedHashMap<String, Object> historyMetrics = new LinkedHashMap<String, Object>();
         for (int i = 0; i < gcs.length; i++)
         {
            LinkedHashMap<String, String> historyMetricParams = new LinkedHashMap<String, String>();
            historyMetricParams.put("jobId", metricId != null ? metricId : "%");
            historyMetricParams.put("gc", gcs[i]);
            // The null check also covers a body that supplied a null executionId, which then falls
            // back to "%".
            historyMetricParams.put("executionId", executionId != null ? executionId : "%");
            // The lookup, merge and grouping from here on repeat doGet step for step, so a change
            // to one handler's response format needs the same change in the other.
            if (timestamp != null)
            {
               LinkedHashMap<String, Object> metrics = metricsKV.getMetrics(HealthMetricType.history, historyMetricParams, timestamp);
               if (metrics != null)
               {
                  historyMetrics.putAll(metrics);
               }
               metrics = metricsKV.getMetrics(HealthMetricType.pgsHistory, historyMetricParams, timestamp);
               if (metrics != null)
               {
                  historyMetrics.putAll(metrics);
               }
            }
            else if (limit != -1)
            {
               LinkedHashMap<String, Object> metrics = metricsKV.getMetrics(HealthMetricType.history, historyMetricParams, limit);
               if (metrics != null)
               {
                  historyMetrics.putAll(metrics);
               }
               metrics = metricsKV.getMetrics(HealthMetricType.pgsHistory, historyMetricParams, limit);
               if (metrics != null)
               {
                  historyMetrics.putAll(metrics);
               }
            }
            else
            {
               LinkedHashMap<String, Object> metrics = metricsKV.getMetrics(HealthMetricType.history, historyMetricParams);
               if (metrics != null)
               {
                  historyMetrics.putAll(metrics);
               }
               metrics = metricsKV.getMetrics(HealthMetricType.pgsHistory, historyMetricParams);
               if (metrics != null)
               {
                  historyMetrics.putAll(metrics);
               }
            }
         }
         JSONObject allMetrics = new JSONObject();
         // Grouping by each record's "id" field applies only when the body gave no metricId.
         if (metricId == null)
         {
            for (Map.Entry<String, Object> entry : historyMetrics.entrySet())
            {
               try
               {
                  JSONObject metricJson = new JSONObject((String) entry.getValue());
                  String jobId = metricJson.getString("id");
                  JSONArray jsonArray = null;
                  try
                  {
                     jsonArray = (JSONArray) allMetrics.get(jobId);
                  }
                  catch (JSONException e2)
                  {
                     jsonArray = new JSONArray();
                     allMetrics.put(jobId, jsonArray);
                  }
                  jsonArray.add(metricJson);
               }
               catch (JSONException e1)
               {
                  logger.error(Messages.getServerString("HistoryJobStatusServlet.parsingError"), e1);
               }
            }
         }
         else
         {
            JSONArray healthMetrics = new JSONArray();
            try
            {
               for (Object obj : historyMetrics.values())
               {
                  try
                  {
                     JSONObject metricJson = new JSONObject((String) obj);
                     healthMetrics.add(metricJson);
                  }
                  catch (JSONException e1)
                  {
                     logger.error(Messages.getServerString("HistoryJobStatusServlet.parsingError"), e1);
                  }
               }
               allMetrics.put(metricId, healthMetrics);
            }
            catch (JSONException e2)
            {
               logger.error(Messages.getServerString("HistoryJobStatusServlet.parsingError"), e2);
            }

         }
         // The response matches doGet's: 200 with the grouped object, even when nothing matched.
         response.setStatus(HttpServletResponse.SC_OK);
         response.setContentType(ContentType.APPLICATION_JSON.toString());
         response.getWriter().write(allMetrics.toString());
         response.flushBuffer();
      }
      else
      {
         // Returned when the metrics store is not yet registered in the servlet context.
         HttpErrorWriter.serviceUnavailable(request, response, "", false);
      }

   }

   @Override
   protected String[] getAllowedMethods()
   {
      // The advertised methods come from the shared array so they always match the two overridden
      // handlers.
      return ALLOWED_METHODS;

   }

}
