/*
 * Answers HEAD and GET requests with a JSON report on one data source's indexing status on one
 * node. The report is built from five key-value stores looked up in the servlet context. The
 * config record must exist; the state and download records may be missing. The report has the
 * error, skip and rejection lists and counts, the status summary from DataSourceUtil, and a
 * history of stored health metrics. Change-log history is split into fixed time blocks, and a key
 * named by the "since" parameter lets a later call skip blocks it already received.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.acsync.accesscontext.IAccessError;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.ITrsAccessState;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.indexer.ILatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.IResourceError;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.indexer.metrics.BaseIndexHealthMetrics;
import com.ibm.team.integration.lqe.lib.indexer.metrics.DataSourceIndexingStatus;
import com.ibm.team.integration.lqe.lib.indexer.metrics.IDataSourceIndexingStatus;
import com.ibm.team.integration.lqe.lib.indexer.metrics.InitialIndexHealthMetrics;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.nodeutils.INodeStatusProvider;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.error.ErrorMessageHelper;
import com.ibm.team.jis.lqe.AbstractServlet;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCore;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.health.metrics.HealthMetricsKV;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.indexer.TrsState;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.trsdownload.TrsDownloadKey;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;
import com.ibm.team.jis.lqe.web.DataSourceUtil;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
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

/**
 * Servlet that fetches details of a data source's status from the configuration store.
 *
 * URL parameters:<br>
 *   url= - base URL of the data source whose status should be fetched<br>
 *   nodeId=- ID of the node that is handling the data source<br>
 */
public class DataSourceStatusDetailsServlet extends AbstractServlet {

  private static final long serialVersionUID = 1L;

  private static final Log logger = LogFactory.getLog(DataSourceUtil.class);

  /**
   * A HEAD request goes through the same path as GET, so it gets the same status code and headers
   * but no body.
   */
  @Override
  protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    handleHeadOrGet(req, resp, true);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    handleHeadOrGet(req, resp, false);
  }

  /**
   * Shared entry for HEAD and GET. Content negotiation is checked before any parameter, so a
   * client that does not accept JSON gets 406 even when "url" is missing.
   */
  private void handleHeadOrGet(HttpServletRequest req, HttpServletResponse resp, boolean isHead) throws IOException {
    if (!RestUtils.verifyAcceptsJson(req)) {
      HttpErrorWriter.notAcceptable(req, resp, Messages.getClientString("AbstractJsonServlet.NotAcceptable", req));
      return;
    }
    String trsUrl = req.getParameter("url");
    // nodeId is optional here and may be null; it is passed unchanged into the state, download and
    // metrics keys.
    String nodeId = req.getParameter("nodeId");
    // Without a data source URL there is nothing to look up, so the answer is 404 rather than 400.
    if (trsUrl == null) {
      HttpErrorWriter.notFound(req, resp, Messages.getClientString("AbstractJsonServlet.NotFound", req), false);
    } else {
      respondWithDetailedStatus(req, resp, isHead, trsUrl, nodeId);
    }
  }

	/**
	 * Reads the config, state and download records, then assembles the response object. Only the
	 * missing config record ends the request early; every other missing record leaves its part of
	 * the response empty, zero or absent.
	 */
	private void respondWithDetailedStatus(HttpServletRequest req, HttpServletResponse resp, boolean isHead, String dataSourceUrl, String nodeId) throws IOException {
		ServletContext sc = getServletContext();
		// All five stores come from the servlet context on each request; none of them is cached in
		// a field.
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKeyValueStore<StateStoreId> lqeStateStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
		IKeyValueStore<TempStoreId> lqeTempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);
		IKeyValueStore<StateErrorStoreId> lqeStateErrorStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);
		IKeyValueStore<MetricsStoreId> lqeMetricsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);

		KeyValuePair trsStateKvp = null;
		KeyValuePair trsdownloadKvp = null;
		// graphType picks the change-log block size in getHistory, and since names the boundary
		// metric; both may be null.
		String graphType = req.getParameter("graphType");
		String since = req.getParameter("since");
		KeyValuePair trsConfigKvp;
		// The config is keyed by URL alone, while state and download records below are keyed by
		// node and URL.
		try {
			trsConfigKvp = lqeConfigStore.get(new TrsConfigKey(dataSourceUrl).toString());
		} catch (KeyNotFoundException e) {
			// Configuration no longer exists; can't show details
			HttpErrorWriter.notFound(req, resp, Messages.getClientString("AbstractJsonServlet.NotFound", req), false);
			return;
		}
		// A missing state record leaves trsStateKvp null, which makes trsState null further down;
		// every helper then returns 0, an empty array or null.
		try {
			trsStateKvp = lqeStateStore.get(new TrsStateCoreKey(nodeId, dataSourceUrl).toString());
		} catch (KeyNotFoundException e) {
			// No state; that is OK
		}

		String downloadPath = null;
		String statusdownload = null;
		long expiration = 0;
		// The download record is optional; when it is present its JSON value supplies the path,
		// status and expiration fields.
		try {
			trsdownloadKvp = lqeTempStore.get(new TrsDownloadKey(nodeId, dataSourceUrl).toString());
			try {
				JSONObject data = new LqeJsonObject(new ByteArrayInputStream(trsdownloadKvp.value));
				downloadPath = data.optString("downloadPath");
				statusdownload = data.optString("status");
				expiration = data.optLong("expiration");
			} catch (JSONException e) {
				// A corrupt download record fails the whole request as an IOException rather than
				// being ignored like a missing one.
				throw new IOException(e);
			}
		} catch (KeyNotFoundException e) {
			// No download information; that is OK
		}

		try {
			TrsConfig trsConfig = new TrsConfig(trsConfigKvp.value);
			// The state object gets the state and state-error stores as well as the parsed core
			// record, so the error lists read below can come from those stores.
			TrsState trsState = (trsStateKvp == null) ? null :
				new TrsState(nodeId, dataSourceUrl, new TrsStateCore(trsStateKvp.value), lqeStateStore, lqeStateErrorStore, true);

			JSONObject statusJson = new JSONObject();
			statusJson.put("url", dataSourceUrl);
			// downloadPath gates all three download fields, so they are either all present or all
			// absent.
			if (downloadPath != null) {
				statusJson.put("downloadPath", downloadPath);
				statusJson.put("downloadStatus", statusdownload);
				statusJson.put("expiration", expiration);
			}
			statusJson.put("label", trsConfig.getLabel());
			statusJson.put("nodeId", nodeId);

			// Get status
			INodeStatusProvider nsp = (INodeStatusProvider) sc.getAttribute("lqe.nodeStatusProvider");
			@SuppressWarnings("unchecked")
			Map<String, IDatasetProvider> indexDatasetProviders = (Map<String, IDatasetProvider>) sc.getAttribute("lqe.indexDatasetProviders");
			// The status is rendered with the client's locale and its optional time zone offset in
			// minutes, which is null when the parameter is missing or not an integer.
			IDataSourceIndexingStatus status = DataSourceUtil.getDataSourceStatus(nsp, nodeId, lqeConfigStore, trsConfig, trsState,
					req.getContextPath(), LQEUtil.getResponseLocale(req), getTimezoneOffset(req), ConfigUtil.getPgsConfig(lqeConfigStore), indexDatasetProviders,
					SCUtil.getProductShortName(sc));

			// History metrics are read through a HealthMetricsKV bound to this node, so each node
			// reports only its own metrics.
			statusJson.put("history", getHistory(dataSourceUrl, trsConfig.getLabel(), new HealthMetricsKV(nodeId, lqeMetricsStore), graphType, since));
			// Each count is read through its own call on trsState, separate from the call that
			// returns the matching list.
			statusJson.put("skippedCount", getSkippedCount(trsState));
			statusJson.put("errorsCount", getErrorsCount(trsState));
			statusJson.put("rejectedCount", getRejectedPatchesCount(trsState));
			statusJson.put("accessErrorsCount", getAccessErrorsCount(trsState));

			statusJson.put("skipped", getSkipped(trsState, trsConfig.getLabel(), req));
			statusJson.put("rejected", getRejectedPatches(trsState, trsConfig.getLabel(), req));
			statusJson.put("errors", getIndexingErrors(trsState, trsConfig.getLabel(), req));
			statusJson.put("accessContextErrors", getAccessContextErrors(trsState, req));
			// accessListError is put even when it is null, for example when there is no state
			// record.
			statusJson.put("accessListError", getAccessListError(trsState, req));

			// The status summary is merged last, so any key it shares with those written above
			// replaces the earlier value.
			statusJson.putAll(DataSourceIndexingStatus.toJson(status));

			// Queue details are added only when the latest task was an initial index and its base
			// metrics hold a "queues" string; that string is parsed so the response nests an
			// object instead of a string.
			if (trsState != null) {
				ILatestTaskMetric metric = trsState.getLatestTaskMetric();
				if ((metric != null) && (metric.getType() == ILatestTaskMetric.Type.INITIAL_INDEX)) {
					InitialIndexHealthMetrics metrics = InitialIndexHealthMetrics.from(metric);
					BaseIndexHealthMetrics baseMetric = metrics.getBaseMetrics();
					String d = baseMetric.optString("queues");
					if (d != null) {
						statusJson.put("queues", new JSONObject(d));
					}
				}
			}

      // Status and content type are set only after the whole object has been built, so a
      // JSONException above reaches the catch before anything is sent.
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.setContentType(ContentType.APPLICATION_JSON.toString());
      if (!isHead) {
        statusJson.write(resp.getWriter());
      }
      // Flushing commits the response, including the headers of a HEAD request, which has no body.
      resp.flushBuffer();
    } catch (JSONException e) {
      // JSON failures are rethrown as IOException, the only checked exception this method
      // declares.
      throw new IOException(e);
    }
  }

  /**
   * Returns the parsed "timezone_offset" parameter, or null. For example "-60" gives -60, while a
   * missing value or "abc" gives null.
   */
  private static Integer getTimezoneOffset(HttpServletRequest req) {
    String tzOffsetParam = req.getParameter("timezone_offset");
    
    if (tzOffsetParam != null) {
      try {
        return Integer.parseInt(tzOffsetParam);
      } catch (NumberFormatException e) {
        // invalid offset is treated as if none was given
      }
    }
    
    return null;
  }

	/**
	 * Lists HEAD and GET, the two methods this servlet overrides.
	 */
	@Override
	protected String[] getAllowedMethods() {
    return new String[] { "HEAD", "GET" };
  }
  
  /**
   * Builds the history object: one section per indexing metric type, then the change-log blocks.
   * Each section is added only when the store returns a non-empty map. A failure in one section is
   * logged and the other sections are still built, so the caller may get a partial history.
   */
  public static final JSONObject getHistory(String trsUrl,
		  									String trsLabel,
		  									IHealthMetricsKV metricskv,
		  									String graphType,
		  									String since) throws JSONException {
	      JSONObject json = new JSONObject();

	      //Initial Index Metrics
	      LinkedHashMap<String, String> initialIndexParams = new LinkedHashMap<String, String>();
	      initialIndexParams.put("datasource", trsUrl);
	      initialIndexParams.put("datasource_label", trsLabel);
	      LinkedHashMap<String, Object> initialIndexMetrics = metricskv.getMetrics(HealthMetricType.initialindex, initialIndexParams);
	      // Metrics for initial index, reindex and validation are shaped by getIndexingMetrics;
	      // remove and clean are shaped by getRemoveMetrics, because their "ops" string sits at
	      // the top level rather than under "basemetric".
	      if (initialIndexMetrics != null && initialIndexMetrics.size() > 0) {
		      try {
		    	  JSONObject data = new  JSONObject();
		    	  data.put("data", getIndexingMetrics(initialIndexMetrics));
		    	  json.put("initialIndex", data);
		      } catch (Exception e) {
		    	  logger.error(Messages.getServerString("DataSourceStatusDetailsServlet.error.partialIndexing"), e);
		      }
	      }

	      //Re-Index Metrics
	      initialIndexMetrics = metricskv.getMetrics(HealthMetricType.reindex, initialIndexParams);
	      if (initialIndexMetrics != null && initialIndexMetrics.size() > 0) {
		      try {
		    	  JSONObject data = new  JSONObject();
		    	  data.put("data", getIndexingMetrics(initialIndexMetrics));
		    	  json.put("reindex", data);
		      } catch (Exception e) {
		    	  logger.error(Messages.getServerString("DataSourceStatusDetailsServlet.error.partialIndexing"), e);
		      }
	      }

	      //Validation Metrics
	      initialIndexMetrics = metricskv.getMetrics(HealthMetricType.validation, initialIndexParams);
	      if (initialIndexMetrics != null && initialIndexMetrics.size() > 0) {
		      try {
		    	  JSONObject data = new  JSONObject();
		    	  data.put("data", getIndexingMetrics(initialIndexMetrics));
		    	  json.put("validation", data);
		      } catch (Exception e) {
		    	  logger.error(Messages.getServerString("DataSourceStatusDetailsServlet.error.validation"), e);
		      }
	      }

	      //Remove Metrics
	      initialIndexMetrics = metricskv.getMetrics(HealthMetricType.remove, initialIndexParams);
	      if (initialIndexMetrics != null && initialIndexMetrics.size() > 0) {
		      try {
		    	  JSONObject data = new  JSONObject();
		    	  data.put("data", getRemoveMetrics(initialIndexMetrics));
		    	  json.put("remove", data);
		      } catch (Exception e) {
		    	  logger.error(Messages.getServerString("DataSourceStatusDetailsServlet.error.partialIndexing"), e);
		      }
	      }

	      //Clean Metrics
	      initialIndexMetrics = metricskv.getMetrics(HealthMetricType.clean, initialIndexParams);
	      if (initialIndexMetrics != null && initialIndexMetrics.size() > 0) {
		      try {
		    	  JSONObject data = new  JSONObject();
		    	  data.put("data", getRemoveMetrics(initialIndexMetrics));
		    	  json.put("clean", data);
		      } catch (Exception e) {
		    	  logger.error(Messages.getServerString("DataSourceStatusDetailsServlet.error.partialIndexing"), e);
		      }
	      }

	      // A null graphType or "hour" gives 60 one-minute blocks; "day" gives 96 blocks of 15
	      // minutes; "week" gives 168 one-hour blocks. Any other value leaves "changeLog" out of
	      // the history.
	      if (graphType != null && !graphType.equals("hour")) {
	    	  if (graphType.equals("day")) {
	    		  // One day is selected, so aggregate every 15 minutes
	    		  json.put("changeLog", getAggregatedChangeLogMetrics(trsUrl, trsLabel, metricskv, 15 * 60 * 1000, 24 * 4, since));
	    	  } else if (graphType.equals("week")) {
	    		  json.put("changeLog", getAggregatedChangeLogMetrics(trsUrl, trsLabel, metricskv, 60 * 60 * 1000, 7 * 24, since));
	    	  }
	      } else {
	    	  // one hour (the default), aggregate every minute
	    	  json.put("changeLog", getAggregatedChangeLogMetrics(trsUrl, trsLabel, metricskv, 60 * 1000, 60, since));
	      }

	      return json;
	  }

	  /**
	   * Turns each stored metric string into a JSON object in map order. A top-level "ops" value,
	   * stored as a JSON string, is replaced by the parsed object. An entry that fails to parse,
	   * or is not a String, is logged and left out, so the array can be shorter than the map.
	   */
	  public static final JSONArray getRemoveMetrics(LinkedHashMap<String, Object> initialIndexMetrics) {
	      JSONArray arr = new JSONArray();
	      if (initialIndexMetrics != null && initialIndexMetrics.size() > 0) {
	          for (String key : initialIndexMetrics.keySet()) {
		          try {
		              JSONObject json = new JSONObject((String)initialIndexMetrics.get(key));
		              if (json.containsKey("ops")) {
			              JSONObject ops = new JSONObject((String)json.get("ops"));
			              // The string value is removed before the parsed object is put under the
			              // same key.
			              json.remove("ops");
			              json.put("ops", ops);
		              }
		              arr.add(json);
		          } catch (Exception e) {
		        	  logger.error(Messages.getServerString("DataSourceStatusDetailsServlet.error.partialIndexing"), e);
		          }
	          }
	          return arr;
	      }
	      else
	    	  return arr;
	  }

	  /**
	   * Works like getRemoveMetrics, except that the "ops" string to parse lies inside the
	   * "basemetric" object. An entry without "basemetric", or without "ops" inside it, is added
	   * unchanged.
	   */
	  public static final JSONArray getIndexingMetrics(LinkedHashMap<String, Object> initialIndexMetrics) {
	      JSONArray arr = new JSONArray();
	      if (initialIndexMetrics != null && initialIndexMetrics.size() > 0) {
	          for (String key : initialIndexMetrics.keySet()) {
		          try {
		              JSONObject json = new JSONObject((String)initialIndexMetrics.get(key));
		              if (json.containsKey("basemetric")) {
		            	  // getJSONObject returns the nested object held in json, so changing base
		            	  // changes the entry added to arr.
		            	  JSONObject base = json.getJSONObject("basemetric");
		            	  if (base.containsKey("ops")) {
				              JSONObject ops = new JSONObject((String)base.get("ops"));
				              base.remove("ops");
				              base.put("ops", ops);
		            	  }
		              }
		              arr.add(json);
		          } catch (Exception e) {
		        	  logger.error(Messages.getServerString("DataSourceStatusDetailsServlet.error.partialIndexing"), e);
		          }
	          }
	          return arr;
	      }
	      else
	    	  return arr;
	  }

	  /**
	   * Returns skipped resources as sorted error objects, or an empty array when there is no
	   * state.
	   */
	  public static final JSONArray getSkipped(ITrsIndexingState trsState, String dataSourceLabel, HttpServletRequest request)
			  throws JSONException {
	     if (trsState == null)
	    	 return new JSONArray();

	     // The literal 0 and 100 are passed as given to the state's listing call.
	     return getResourceErrors(trsState.getSkippedResources(0, 100), dataSourceLabel, request);
	  }

	  public static final JSONArray getRejectedPatches(ITrsIndexingState trsState, String dataSourceLabel, HttpServletRequest request)
			  throws JSONException {
      if (trsState == null)
     	 return new JSONArray();

      return getResourceErrors(trsState.getRejectedPatchResources(0, 100), dataSourceLabel, request);
	  }

	  /**
	   * Collects up to four single errors in a fixed order: base non-member, change-log
	   * non-member, delete processing and indexing. Member errors follow, sorted by key. Only the
	   * non-null single errors are added.
	   */
	  public static final JSONArray getIndexingErrors(ITrsIndexingState trsState, String dataSourceLabel, HttpServletRequest request)
			  throws JSONException {
		  JSONArray json = new JSONArray();
	      if (trsState != null) {
	         IResourceError err = trsState.getBaseNonMemberError();
	         if (err != null)
	        	 json.add(getResourceError(err, dataSourceLabel, request));
	         err = trsState.getChangeLogNonMemberError();
	         if (err != null)
	        	 json.add(getResourceError(err, dataSourceLabel, request));
	         err = trsState.getDeleteProcessingError();
	         if (err != null)
	        	 json.add(getResourceError(err, dataSourceLabel, request));
	         err = trsState.getIndexingError();
	         if (err != null)
	        	 json.add(getResourceError(err, dataSourceLabel, request));
	         json.addAll(getResourceErrors(trsState.getMemberErrors(0, 100), dataSourceLabel, request));
	      }
	      return json;
	  }

	  /**
	   * Returns the access-context errors sorted by key, or an empty array when there is no state.
	   */
	  public static final JSONArray getAccessContextErrors(ITrsAccessState trsState, HttpServletRequest request)
			  throws JSONException {
		  JSONArray json = new JSONArray();
	      if (trsState != null) {
	    	 json.addAll(getAccessErrors(trsState.getAccessContextErrors(0, 100), request));
	      }
	      return json;
	  }

	  /**
	   * Returns null, not an empty object, both when there is no state and when the state has no
	   * access-list error.
	   */
	  public static final JSONObject getAccessListError(ITrsAccessState trsState, HttpServletRequest request)
			  throws JSONException {
	     if (trsState == null)
	    	 return null;

      IAccessError err = trsState.getAccessContextListError();
      return (err==null) ? null : err.toJson();
	  }

	  /**
	   * Each count helper returns 0 for a null state, so a missing state record still yields
	   * numeric fields in the response.
	   */
	  public static final long getRejectedPatchesCount(ITrsIndexingState trsState) throws JSONException {
	      if (trsState != null)
		 	  return trsState.getRejectedPatchCount();
	      else
	    	  return 0;
	  }

	  public static final long getSkippedCount(ITrsIndexingState trsState) throws JSONException {
		  if (trsState != null)
			  return trsState.getSkippedResourcesCount();
	      else
	    	  return 0;
	  }

	  /**
	   * Adds one for each of the four single errors that is present, then the member error count
	   * from the state. For example, an indexing error plus 7 member errors gives 8. The total
	   * matches the entries of getIndexingErrors only if the member listing returns every member
	   * error.
	   */
	  public static final long getErrorsCount(ITrsIndexingState trsState) throws JSONException {
		  long count = 0;
	      if (trsState != null) {
	         IResourceError err = trsState.getBaseNonMemberError();
	         if (err != null)
	        	 count++;
	         err = trsState.getChangeLogNonMemberError();
	         if (err != null)
	        	 count++;
	         err = trsState.getDeleteProcessingError();
	         if (err != null)
	        	 count++;
	         err = trsState.getIndexingError();
	         if (err != null)
	        	 count++;
	         count = count + trsState.getMemberErrorsCount();
	      }
	      return count;
	  }

	  public static final long getAccessErrorsCount(ITrsAccessState trsState) throws JSONException {
		  if (trsState != null)
			  return trsState.getAccessErrorsCount();
	      else
	    	  return 0;
	  }

	  /**
	   * Converts an error map into a JSON array. Keys are sorted so the output order does not
	   * depend on the map's iteration order. A null or empty map gives an empty array.
	   */
	  private static final JSONArray getResourceErrors(Map<String, IResourceError> errs, String dataSourceLabel, HttpServletRequest request)
			  throws JSONException {
		  JSONArray json = new JSONArray();
	      if (errs != null) {
	         if (errs.size() > 0) {
	            String[] keys = errs.keySet().toArray(new String[errs.size()]);
	            Arrays.sort(keys);
		        for (String key : keys) {
		        	json.add(getResourceError(errs.get(key), dataSourceLabel, request));
		        }
	            return json;
	         } else {
	            return json;
	         }
	      } else {
	    	  return json;
	      }
	  }

	  /**
	   * Same as getResourceErrors, but for access errors, which carry only a URL, a context name,
	   * a description and a timestamp.
	   */
	  private static final JSONArray getAccessErrors(Map<String, IAccessError> errs, HttpServletRequest request)
			  throws JSONException {
		  JSONArray json = new JSONArray();
	      if (errs != null) {
	         if (errs.size() > 0) {
	            String[] keys = errs.keySet().toArray(new String[errs.size()]);
	            Arrays.sort(keys);
		        for (String key : keys) {
		        	json.add(getAccessError(errs.get(key), request));
		        }
	            return json;
	         } else {
	            return json;
	         }
	      } else {
	    	  return json;
	      }
	  }

	  /**
	   * Cause and error messages are looked up by error id in the request's locale; the cause
	   * message also gets the data source label and the product short name.
	   */
	  private static final JSONObject getResourceError(IResourceError err, String dataSourceLabel, HttpServletRequest request)
			  throws JSONException {
	      JSONObject json = new JSONObject();
	      json.put("url", err.getUrl());
	      json.put("statusCode", err.getStatusCode());
	      json.put("description", err.getDescription());
	      json.put("causeMsg", ErrorMessageHelper.getCauseMessage(err.getErrorId(), LQEUtil.getResponseLocale(request), dataSourceLabel, SCUtil.getProductShortName(request.getServletContext())));
	      json.put("errorMsg", ErrorMessageHelper.getErrorMessage(err.getErrorId(), LQEUtil.getResponseLocale(request)));
	      json.put("retries", err.getAfterRetries());
	      json.put("timestamp", err.getTimestamp());
	      return json;
	 } 

	  private static final JSONObject getAccessError(IAccessError err, HttpServletRequest request)
			  throws JSONException {
		  JSONObject json = new JSONObject();
	      json.put("url", err.getUrl());
	      json.put("name", err.getContextName());
	      json.put("description", err.getDescription());
	      json.put("timestamp", err.getTimestamp());
	      return json;
	  } 

	  /**
	   * Splits the last numberOfBlocks blocks of blockSizeMillis, ending now, into per-block sums
	   * of the change-log metrics. When since names an earlier metric, blocks that start at or
	   * before that metric's endTime are left out. It also returns a cutoff key and an afterCutoff
	   * count. Returns null when the store gives no map, or gives an empty one and since is null.
	   */
	  private static final JSONObject getAggregatedChangeLogMetrics(String trsUrl,
			  																	String trsLabel,
			  																	IHealthMetricsKV metricskv,
			  																	long blockSizeMillis,
			  																	int numberOfBlocks,
			  																	String since) throws JSONException {
		  JSONObject json = new JSONObject();
		  JSONArray jsonData = new JSONArray();
		  
	      LinkedHashMap<String, String> changeLogParams = new LinkedHashMap<String, String>();
	      changeLogParams.put("datasource", trsUrl);
	      changeLogParams.put("datasource_label", trsLabel);
	      // With since set, the store is asked for metrics relative to that key instead of the
	      // full set.
	      LinkedHashMap<String, Object> changeLogMetrics = (since == null) ?
	    	  metricskv.getMetrics(HealthMetricType.changelog, changeLogParams) :
	    		  metricskv.getMetrics(HealthMetricType.changelog, changeLogParams, since);
	      // An empty map with since set does not return early, so the caller still gets the
	      // zero-filled blocks after the boundary.
	      if (changeLogMetrics == null || (since == null && changeLogMetrics.size() == 0))
	    	  return null;

		  // get the last metric up to which data was already send to UI
		  JSONObject boundaryMetric = null;
		  try {
			  // The since key is looked up as a single metric. Its JSON "endTime" becomes the
			  // boundary; a parse failure is logged and treated as no boundary.
			  String metric = (since == null) ? null : (String) metricskv.getMetric(since);
		      boundaryMetric = (metric == null) ? null : new JSONObject(metric);
		  } catch (JSONException e) {
			  logger.error(Messages.getServerString("DataSourceStatusDetailsServlet.error.aggregatedChangeLog"), e);
		  }

		  // get time of last data send to UI
		  long boundaryTime = (boundaryMetric == null) ? 0 : ((Long)boundaryMetric.get("endTime")).longValue();

		  long now = System.currentTimeMillis();
		  // Aligns to a block boundary and steps back numberOfBlocks minus one blocks. For
		  // example, block 900000, 96 blocks and now 1000000000 give now mod block 100000, aligned
		  // 999900000 and start 914400000. That yields 95 full blocks and a last block that ends
		  // at now.
		  long start = now - now % blockSizeMillis - (numberOfBlocks - 1) * blockSizeMillis;
		  long blockStart = start;
		  // The last block is cut at now, so it can be shorter than blockSizeMillis. When
		  // blockStart reaches now, blockEnd equals blockStart, and that equality ends every block
		  // loop.
		  long blockEnd = Math.min(blockStart + blockSizeMillis, now);

		  // skip already send data
		  while (blockStart <= boundaryTime && blockStart != blockEnd) {
			  blockStart = blockEnd;
			  blockEnd = Math.min(blockStart + blockSizeMillis, now);
		  }
			  
		  ChangeLogMetric newChangeLogMetric = new ChangeLogMetric(blockStart, blockEnd);
		  
		  // prevKey is the key of the last metric read. cutoff is the prevKey in force when a full
		  // block is closed, and afterCutoff counts the blocks emitted after the block that set
		  // cutoff.
		  String prevKey = null;
		  String cutoff = null;
		  int afterCutoff = 0;
  
		  List<String> keys = new ArrayList<String>(changeLogMetrics.keySet());
		  // The keys are read in the reverse of the map's order, and the block cursor only moves
		  // forward, so the merge expects each endTime to be no smaller than the one before.
		  Collections.reverse(keys);
		  for (String key : keys) {
	          try {
	              JSONObject metricJson = new JSONObject((String)changeLogMetrics.get(key));
	              long time = metricJson.getLong("endTime");
	              // A metric ending after now stops the scan entirely, and one ending before the
	              // window start is passed over.
	              if (time > now)
	            	  break;
	              if (time < start)
	            	  continue;
	              // Each full block the metric has moved past is emitted, even if it holds no
	              // metrics, so the output has no gaps between start and now.
	              while (time >= blockEnd && blockStart != blockEnd) {
	                  // Only a block ending before now can set cutoff. The last, partial block can
	                  // still grow, so its metrics may not be treated as sent.
	                  if (blockEnd != now) {
	                      if (prevKey != null && (cutoff == null || !cutoff.equals(prevKey))) {
	    	                  cutoff = prevKey;
	    	                  // -1 followed by the increment below leaves afterCutoff at 0 for the
	    	                  // block that set cutoff itself.
	    	                  afterCutoff = -1;
	                      }
	                  }
	                  afterCutoff++;
	            	  jsonData.add(newChangeLogMetric.toJson());
	            	  blockStart = blockEnd;
	            	  blockEnd = Math.min(blockStart + blockSizeMillis, now);
	            	  newChangeLogMetric = new ChangeLogMetric(blockStart, blockEnd);
	              }
	              // A metric ending exactly at blockEnd belongs to the current block; its own
	              // start time can widen that block's range through mergeMetrics.
	              if (time <= blockEnd)
		              newChangeLogMetric = mergeMetrics(newChangeLogMetric, new ChangeLogMetric(metricJson));
	              // prevKey advances only for metrics that parse and reach the end of the loop
	              // body, not for those skipped or rejected by the JSONException catch.
	              prevKey = key;
	              continue;
	          } catch (JSONException e) {
		          logger.error(Messages.getServerString("DataSourceStatusDetailsServlet.error.ChangeLog"), e);
		          continue;
	          }
		  }

		  // Emits the block still open and any empty blocks after it, up to and including the
		  // partial block that ends at now, using the same cutoff rule as the loop.
		  while (blockStart != blockEnd) {
              if (blockEnd != now) {
                  if (prevKey != null && (cutoff == null || !cutoff.equals(prevKey))) {
	                  cutoff = prevKey;
	                  afterCutoff = -1;
                  }
              }
              afterCutoff++;
        	  jsonData.add(newChangeLogMetric.toJson());
        	  blockStart = blockEnd;
        	  blockEnd = Math.min(blockStart + blockSizeMillis, now);
        	  newChangeLogMetric = new ChangeLogMetric(blockStart, blockEnd);
          }
		  
          // Without a new cutoff, a given since is sent back as the cutoff, and afterCutoff then
          // counts every block emitted in this call.
          if (cutoff != null) {
              json.put("cutoff", cutoff);
              json.put("afterCutoff", afterCutoff);
          } else if (since != null) {
              json.put("cutoff", since);
              json.put("afterCutoff", afterCutoff);
          }
          
          json.put("data", jsonData);
		  return json;
	  }

	  /**
	   * Combines two block summaries. Counts are added, the time span covers both, and mean and
	   * standard deviation are pooled by fetch count. A side with no fetches is ignored for the
	   * mean, the deviation and the minimum, because its zeros are placeholders.
	   */
	  private static ChangeLogMetric mergeMetrics(ChangeLogMetric metric1, 
			  													ChangeLogMetric metric2) {
		  long startTime = Math.min(metric1.startTime, metric2.startTime);
		  long endTime =  Math.max(metric1.endTime, metric2.endTime);
		  long fetchCount = metric1.fetchCount + metric2.fetchCount;
		  long committed = metric1.committed + metric2.committed;
		  long skippedCount = metric1.skippedCount + metric2.skippedCount;
		  long deleteCount = metric1.deleteCount + metric2.deleteCount;
		  double n1 = (double)metric1.fetchCount;
		  double n2 = (double)metric2.fetchCount;
		  double m1 = (double)metric1.fetchTimeAvg;
		  double m2 = (double)metric2.fetchTimeAvg;
		  double o1 = (double)metric1.fetchTimeStd;
		  double o2 = (double)metric2.fetchTimeStd;
		  double m = 0;
		  long fetchTimeAvg;
		  if (fetchCount != 0) {
			  // Weighted mean. For example, 2 fetches averaging 10 and 2 averaging 20 give 15.
			  m = n1/(n1+n2)*m1+n2/(n1+n2)*m2;
			  fetchTimeAvg = Math.round(m);
		  } else {
			  fetchTimeAvg = 0;
		  }
		  long fetchTimeStd;
		  if (metric1.fetchCount == 0) {
			  fetchTimeStd = metric2.fetchTimeStd;
		  } else if (metric2.fetchCount == 0) {
			  fetchTimeStd = metric1.fetchTimeStd;
		  } else {
			  // Pooled population variance, computed as the weighted mean of the square plus the
			  // variance minus the square of the new mean. With the example above and both
			  // deviations 0: 0.5·100 + 0.5·400 − 225 = 25, so the deviation is 5.
			  double s = n1/(n1+n2)*(Math.pow(o1, 2)+Math.pow(m1, 2))+n2/(n1+n2)*(Math.pow(o2, 2)+Math.pow(m2, 2))-Math.pow(m, 2);
			  fetchTimeStd = Math.round(Math.sqrt(s));
		  }
		  long fetchTimeMin = (metric1.fetchCount == 0) ? metric2.fetchTimeMin : 
			  (metric2.fetchCount == 0)	? metric1.fetchTimeMin : Math.min(metric1.fetchTimeMin, metric2.fetchTimeMin);
		  // A plain maximum needs no empty-side check: an empty block's maximum is 0 and cannot
		  // exceed a real maximum, as long as fetch times are not negative.
		  long fetchTimeMax = Math.max(metric1.fetchTimeMax, metric2.fetchTimeMax);
		  return new ChangeLogMetric(startTime, endTime, fetchCount, committed, skippedCount, deleteCount, 
				  fetchTimeAvg, fetchTimeStd, fetchTimeMin, fetchTimeMax);
	  }
	  
	  /**
	   * Immutable summary of change-log activity over one time range. mergeMetrics always builds a
	   * new instance instead of changing one.
	   */
	  private static class ChangeLogMetric {
		  public final long startTime;
		  public final long endTime;
		  public final long fetchCount;
		  public final long committed;
		  public final long skippedCount;
		  public final long deleteCount;
		  public final long fetchTimeAvg;
		  public final long fetchTimeStd;
		  public final long fetchTimeMin;
		  public final long fetchTimeMax;
		  
		  /**
		   * Creates an empty block for the range, with all counts and times at 0.
		   */
		  public ChangeLogMetric(long startTime, long endTime) {
			  this.startTime = startTime;
			  this.endTime = endTime;
			  this.fetchCount = 0;
			  this.committed = 0; 
			  this.skippedCount = 0;
			  this.deleteCount = 0;
			  this.fetchTimeAvg = 0; 
			  this.fetchTimeStd = 0;
			  this.fetchTimeMin = 0;
			  this.fetchTimeMax = 0;
		  }
		  
		  /**
		   * Reads a stored metric. A missing field becomes 0, but a field present with a value
		   * that is not numeric throws JSONException.
		   */
		  public ChangeLogMetric(JSONObject json) throws JSONException {
			  startTime = json.containsKey("startTime") ? json.getLong("startTime") : 0;
			  endTime = json.containsKey("endTime") ? json.getLong("endTime") : 0;
			  fetchCount = json.containsKey("fetchCount") ? json.getLong("fetchCount") : 0;
			  committed = json.containsKey("committed") ? json.getLong("committed") : 0; 
			  skippedCount = json.containsKey("skippedCount") ? json.getLong("skippedCount") : 0;
			  deleteCount = json.containsKey("deleteCount") ? json.getLong("deleteCount") : 0;
			  fetchTimeAvg = json.containsKey("fetchTimeAvg") ? json.getLong("fetchTimeAvg") : 0; 
			  fetchTimeStd = json.containsKey("fetchTimeStd") ? json.getLong("fetchTimeStd") : 0;
			  fetchTimeMin = json.containsKey("fetchTimeMin") ? json.getLong("fetchTimeMin") : 0;
			  fetchTimeMax = json.containsKey("fetchTimeMax") ? json.getLong("fetchTimeMax") : 0;
		  }
		  
		  public ChangeLogMetric(long startTime, long endTime,
				  long fetchCount, long committed, long skippedCount, long deleteCount, long fetchTimeAvg, long fetchTimeStd, long fetchTimeMin, long fetchTimeMax) {
			  this.startTime = startTime;
			  this.endTime = endTime;
			  this.fetchCount = fetchCount;
			  this.committed = committed; 
			  this.skippedCount = skippedCount;
			  this.deleteCount = deleteCount;
			  this.fetchTimeAvg = fetchTimeAvg; 
			  this.fetchTimeStd = fetchTimeStd;
			  this.fetchTimeMin = fetchTimeMin;
			  this.fetchTimeMax = fetchTimeMax;
		  }
		  	  
		  /**
		   * Writes the same ten field names the JSON constructor reads, so an emitted block can be
		   * parsed back into an equal ChangeLogMetric.
		   */
		  public JSONObject toJson() throws JSONException {
			  JSONObject json = new JSONObject();
			  json.put("startTime", startTime);
			  json.put("endTime", endTime);
			  json.put("fetchCount", fetchCount);
			  json.put("committed", committed);
			  json.put("skippedCount", skippedCount);
			  json.put("deleteCount", deleteCount);
			  json.put("fetchTimeAvg", fetchTimeAvg);
			  json.put("fetchTimeStd", fetchTimeStd);
			  json.put("fetchTimeMin", fetchTimeMin);
			  json.put("fetchTimeMax", fetchTimeMax);
			  return json;
		  }
	  }
}
