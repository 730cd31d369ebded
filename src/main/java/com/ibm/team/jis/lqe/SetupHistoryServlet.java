/*
 * Runs a setup step once the application state stored in the servlet context is
 * READY_FOR_BUSINESS. It first creates the out-of-the-box historical metric artifacts in the
 * config store. It then checks the history date job, using the scheduler and metrics store kept as
 * context attributes. Last, it writes "true" under SETUP_KEY. GET and POST behave the same, and
 * every outcome is either a JSON body or a bare 503.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.core.common.http.HttpConstants;
import com.ibm.team.integration.lqe.lib.history.HistoryMetricExecutionScheduler;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.history.HistoryJobUtils;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

@SuppressWarnings("nls")
public class SetupHistoryServlet extends AbstractServlet {

  private static final long serialVersionUID = 2858493360756389981L;

  /**
   * Built from the same name and argument as SetupTrsServlet.SETUP_KEY, which that servlet reads
   * to decide whether setup is already finalized.
   */
  public final static String SETUP_KEY = StorageKeyFactory.createStorageKey("setupTrsStepComplete", null); //$NON-NLS-1$

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // GET is handled exactly as POST, matching getAllowedMethods, which admits both methods.
    doPost(req, resp);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      ServletContext sc = getServletContext();

      Constants.AppState appState = (Constants.AppState) sc.getAttribute("lqe.appState"); //$NON-NLS-1$
      // A missing attribute counts as not ready, and the 503 is sent with no body.
      if ( (appState == null) || (!appState.equals(Constants.AppState.READY_FOR_BUSINESS))) {

        response.setStatus(503);
        return;
      }

      IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);

      // The artifacts are created before the date job check, and SETUP_KEY is written only after
      // both calls return; if either throws, the key stays unwritten and the client gets 500.
      HistoryJobUtils.createOOTBHistoricalMetricArtifacts(lqeConfigStore);
      HistoryJobUtils.checkDateJobStatus(lqeConfigStore,
          (HistoryMetricExecutionScheduler) sc.getAttribute("lqe.scheduler.history"),
          (IHealthMetricsKV)sc.getAttribute("lqe.metrics.kv")
      );
      lqeConfigStore.forceSet(SETUP_KEY, Boolean.TRUE.toString().getBytes());

      JSONObject resp = new JSONObject();
      resp.put("status", "OK");
      response.setContentType(ContentType.APPLICATION_JSON.toString());
      response.getWriter().write(resp.toString(false));
      response.setStatus(200);
    } catch (Exception e) {
      response.setStatus(500);
      response.setContentType(ContentType.APPLICATION_JSON.toString());
      JSONObject resp = new JSONObject();
      try {
        resp.put("error", e.getMessage());
        resp.write(response.getWriter());
      } catch (JSONException e2) {
        // Failing to build the error body is surfaced to the container as an IOException.
        throw new IOException(e2);
      }
    }

  }

  @Override
  protected String[] getAllowedMethods() {
    return new String [] {HttpConstants.HttpMethod.POST.name(), HttpConstants.HttpMethod.GET.name() };
  }

}
