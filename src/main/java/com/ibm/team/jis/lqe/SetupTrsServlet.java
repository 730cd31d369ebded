/*
 * Registers TRS data sources during first-time setup. doPost first runs its guards in order: a
 * JDBC data source attribute must exist, the application state must be READY_FOR_BUSINESS,
 * SETUP_KEY must not hold a value, and the file configuration must not disable the wizard. A
 * failed guard answers 200 with an explanatory message, not an error status. A form body then
 * registers all preferred sources or a single source built from its fields, and a JSON body
 * registers listed URLs or all preferred ones. Failures become HTTP exceptions, which the outer
 * catch writes as JSON with the matching status.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.core.common.http.HttpConstants;
import com.ibm.team.integration.lqe.lib.httpclient.error.AbstractHttpResponseException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpBadRequestException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpConflictException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpNotFoundException;
import com.ibm.team.integration.lqe.lib.indexer.Operation;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

@SuppressWarnings("nls")
public class SetupTrsServlet extends AbstractServlet {

  private static final long serialVersionUID = 2858493360756389981L;

  public final static String SETUP_KEY = StorageKeyFactory.createStorageKey("setupTrsStepComplete", null); //$NON-NLS-1$


  /**
   * Form field name; when its value parses as true, the newly stored data source is made public
   * through the resource group permissions store.
   */
  public static final String PUBLIC_ACCESS = "SetupTrsServlet.publicAccess"; //$NON-NLS-1$

  /**
   * Name of the JSON body property holding the array of data source URLs to register.
   */
  public static final String DATA_SOURCES = "dataSources"; //$NON-NLS-1$


  /**
   * Form parameter: <boolean> When present and its value is 'true', register all preferred data sources.
   */
  public static final String REGISTER_ALL = "SetupTrsSetup.registerAll"; //$NON-NLS-1$

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    try {
      ServletContext sc = getServletContext();

      // If the JDBC data source has not been set up, nothing can work!
      if (sc.getAttribute("lqe.jdbcDataSource") == null) { //$NON-NLS-1$
        // This and the guards below answer 200 with status "OK" and an explanatory message, so the
        // caller reads the message to learn why nothing was registered.
        JSONObject resp = new JSONObject();
        resp.put("status", "OK");
        resp.put("message", Messages.getClientString("SetupTrsServlet.jdbc", request));
        response.setContentType(ContentType.APPLICATION_JSON.toString());
        response.getWriter().write(resp.toString(false));
        response.setStatus(200);
        return;
      }

      Object attr = sc.getAttribute("lqe.appState"); //$NON-NLS-1$
      // Identity comparison against the enum constant, so any other state or a value of another
      // type counts as not ready.
      if ((attr == null) || !(attr == Constants.AppState.READY_FOR_BUSINESS)) {
        // If LQE has not finished starting up, then this can't happen
        JSONObject resp = new JSONObject();
        resp.put("status", "OK");
        resp.put("message", MessageFormat.format(Messages.getClientString("SetupTrsServlet.notready", request),
                SCUtil.getProductShortName(sc)));
        response.setContentType(ContentType.APPLICATION_JSON.toString());
        response.getWriter().write(resp.toString(false));
        response.setStatus(200);
        return;
      }

      // If we're already done with setup, then this can't happen.
      IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(
              sc, StoreIdFactory.Config);

      try {
        // Any stored value marks setup as done. The noSetupWizard check runs only when get throws
        // KeyNotFoundException, so a null return falls through to registration without that check.
        if (lqeConfigStore.get(SETUP_KEY) != null) {
          JSONObject resp = new JSONObject();
          resp.put("status", "OK");
          resp.put("message", Messages.getClientString("SetupTrsServlet.finalized", request));
          response.setContentType(ContentType.APPLICATION_JSON.toString());
          response.getWriter().write(resp.toString(false));
          response.setStatus(200);

          return;
        }
      } catch (KeyNotFoundException e) {
        // Setup not done yet; the file configuration may disable the setup wizard.
        ILqeFileConfiguration fileConfig = (ILqeFileConfiguration) getServletContext()
                .getAttribute("lqe.fileconfig");
        // The wizard is disabled only when the key is present and true; a missing configuration or
        // key lets setup continue.
        if (fileConfig != null
                && fileConfig.containsKey("lqe.noSetupWizard")
                && fileConfig.getBoolean("lqe.noSetupWizard")) {
          JSONObject resp = new JSONObject();
          resp.put("status", "OK");
          resp.put("message", Messages.getClientString("SetupTrsServlet.nosetup", request));
          response.setContentType(ContentType.APPLICATION_JSON.toString());
          response.getWriter().write(resp.toString(false));
          response.setStatus(200);
          return;
        }
      }

      String responseMessage = null;
      MediaRange[] contentType = null;
      List<String> trsUrls = null;

      // The request may be either JSON or form data.
      try {
        // Any failure to parse the header is answered as an unsupported media type with an empty
        // message.
        contentType = MediaRange.parse(
                HttpParseUtil.getHeaderValue("Content-Type", request));
      } catch (Exception e) {
        HttpErrorWriter.unsupportedMediaType(request, response, "");
        return;
      }

      // JSON is tried first, then URL-encoded form; any other content type is rejected below.
      MediaRange[] offers = MediaRange.parse("application/json");
      MediaRange match = MediaRange.match(contentType, offers);
      if (match == null) {
        offers = MediaRange.parse("application/x-www-form-urlencoded");
        match = MediaRange.match(contentType, offers);
        if (match == null) {
          HttpErrorWriter.unsupportedMediaType(request, response, "");
          return;
        }
        // request content-type is a form.
        boolean publicAccess = false;
        // The body is read as URL-encoded form data, keeping one value per parameter name.
        Map<String, String> params = HttpRequestUtil
                .getSingleValueQueryParams(request.getInputStream());
       JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : params.entrySet()) {
          // REGISTER_ALL is never copied into the data source JSON; when false it is simply
          // ignored.
          if (entry.getKey().equals(REGISTER_ALL)) {
            // The setup UI needs to be able to register DSs individually,
            // and also to register "all preferred" DSs (one-button setup).
            // The "all preferred" behavior is signalled here.
            if (Boolean.parseBoolean(entry.getValue())) {
              // Registers every preferred data source and returns at once with the count,
              // discarding any other form fields already collected.
              int count = DataSourceSetupUtil.registerPreferredDataSources(sc,
                      lqeConfigStore, false);
              responseMessage = MessageFormat.format(Messages.getClientString(
                      "SetupTrsServlet.trs.count", request), count);
              write200Status(response, responseMessage);
              return;
            }
          } else if (entry.getKey().equals("diagnosticUrl")) {
            // diagnosticUrl is wrapped as {"value": <url>, "fromSynchronizer": true} rather than
            // stored as a plain string.
            JSONObject diagnosticUrl = new JSONObject();
            diagnosticUrl.put("value", entry.getValue());
            diagnosticUrl.put("fromSynchronizer", true);
            json.put("diagnosticUrl", diagnosticUrl);
          } else if (entry.getKey().equals(PUBLIC_ACCESS)) {
            publicAccess = Boolean.parseBoolean(entry.getValue());
          } else {
            try {
              // Integer-looking values are stored as numbers, e.g. "30" becomes 30, while "30s" or
              // a value beyond int range fails to parse and stays a string.
              int numericVal = Integer.parseInt(entry.getValue());
              json.put(entry.getKey(), numericVal);
            } catch (NumberFormatException e) {
              json.put(entry.getKey(), entry.getValue());
            }
          }
        }
        try {
          TrsConfig ds = DataSourceSetupUtil.createNewDataSource(sc, json);
          // Every data source stored here asks for a REINDEX operation, created with 0L.
          ds.setRequestedOperation(
                  new Operation(IOperation.OpType.REINDEX, 0L));
          String url = ds.getUrl();
          // add rather than forceSet, so an existing entry for the same URL raises
          // KeyAlreadyExistsException and becomes a 409 conflict.
          lqeConfigStore.add(
                  new TrsConfigKey(url).toString(),
                  ds.toStorageBytes());
          // Made public only after the config entry was stored, so a failed add never changes
          // permissions.
          if (publicAccess) {
            IResourceGroupPermissionsStore rgpStore =
                    (IResourceGroupPermissionsStore)
                            sc.getAttribute("lqe.rgpStore");
            DataSourceSetupUtil.makePublic(rgpStore, url);
          }
          responseMessage = MessageFormat.format(Messages.getClientString(
                  "SetupTrsServlet.trs.single", request),
                  ds.getTitle());
        } catch (MalformedURLException e) {
          // This is the case where the URL of the data source is invalid
          throw new HttpBadRequestException(e.getMessage());
        } catch (KeyNotFoundException e) {
          throw new HttpNotFoundException();
        } catch (IOException e) {
          // MalformedURLException is an IOException subclass and is caught above, so an invalid
          // URL yields 400 here rather than 500.
          throw new HttpInternalServerErrorException(e.getMessage(), e);
        } catch (JSONException e) {
          throw new HttpBadRequestException(e.getMessage(), e);
        } catch (KeyAlreadyExistsException e) {
          throw new HttpConflictException(Messages.getClientString("DataSourceConfigCollectionServlet.conflict", request));
        }
      } else {
        // request content is JSON
        // Without a "dataSources" array, all preferred data sources are registered;
        // otherwise the array lists the URLs to register.
        ServletInputStream inputStream = request.getInputStream();
        // With no input stream, trsUrls stays null and all preferred data sources are registered.
        if (inputStream != null) {
          JSONObject json = new LqeJsonObject(request.getInputStream());
          // Returns null when the property is missing, which leads to registering all preferred
          // sources.
          JSONArray dataSources = json.optJSONArray(DATA_SOURCES);

          if (dataSources != null) {
            trsUrls = new ArrayList<String>(dataSources.length());
            for (int i =0; i < dataSources.length(); i++) {
              // An empty array yields an empty list, so registerSpecificDataSources is called with
              // no URLs instead of falling back to the preferred ones.
              trsUrls.add(dataSources.getString(i));
            }
          }
        }
        int count;
        if (trsUrls == null) {
          count = DataSourceSetupUtil.registerPreferredDataSources(sc, lqeConfigStore, false);
        } else {
          count = DataSourceSetupUtil.registerSpecificDataSources(sc, lqeConfigStore, trsUrls, false);
        }
        responseMessage = MessageFormat.format(Messages.getClientString("SetupTrsServlet.trs.count", request), count);
      }

      // Both the single-source form path and the JSON path end here; the register-all form path
      // has already responded.
      write200Status(response, responseMessage);
    } catch (Exception e) {
      // Any exception escaping the steps above is reported with its message under "error": the
      // HTTP exceptions thrown there with their own status, anything else as 500.
      response.setStatus(e instanceof AbstractHttpResponseException ? ((AbstractHttpResponseException) e).getStatusCode() : 500);
      response.setContentType(ContentType.APPLICATION_JSON.toString());
      JSONObject resp = new JSONObject();
      try {
        resp.put("error", e.getMessage());
        resp.write(response.getWriter());
      } catch (JSONException e2) {
        throw new IOException(e2);
      }
    }

  }

  @Override
  protected String[] getAllowedMethods() {

    // Only POST is admitted; this servlet does not route GET to POST.
    return new String [] {HttpConstants.HttpMethod.POST.name() };
  }

  /**
   * Writes the same {"status":"OK","message":...} shape that the guard responses use.
   */
  private void write200Status(HttpServletResponse response,
          String responseMessage) throws JSONException, IOException {
    JSONObject resp = new JSONObject();
    resp.put("status", "OK");
    resp.put("message", responseMessage);
    response.setContentType(ContentType.APPLICATION_JSON.toString());
    response.getWriter().write(resp.toString(false));
    response.setStatus(200);
  }

}
