/*
 * Fetches the consolidated application-about JSON from the JTS server and keeps its raw text in a
 * static field for later parsing. run performs one refresh and is scheduled repeatedly by the
 * servlet context listener. getAppAboutData parses the cached text and returns its "abouts"
 * member, fetching once itself if nothing has been cached yet. All refreshes share one static HTTP
 * client and functional HTTP context.
 */
package com.ibm.team.integration.reporting.common.configs;

import com.ibm.team.integration.reporting.common.auth.HTTPClientManager;
import com.ibm.team.integration.reporting.common.auth.HttpContextFactory;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * This class is to fetch the application abouts for the JRS consolidated view application about ui
 */
public class ApplicationAboutsManager implements Runnable {

    /**
     * The URL, HTTP context and client are built when the class is loaded, so AppConfiguration
     * must already hold the JTS root URL and servlet context by then.
     */
    private static final String           CONSOLIDATED_APPLICATION_ABOUT_URL = AppConfiguration.getInstance().getJTSRootURL() + "_consolidated-application-about";
    private static final String           APP_ABOUTS                         = "abouts";
    private static final String           THREAD_NAME                        = "APP_ABOUT_UPDATER";
    /**
     * Raw response text from the last successful fetch; stays null until a request returns 200
     * with a non-empty body.
     */
    private static String                 appAboutData                       = null;
    private static ApplicationAboutsManager appAboutManager                  = null;
    private static HttpContext            httpContext                        = HttpContextFactory.createFunctionalHttpContext(AppConfiguration.getInstance()
                                                                                                                                  .getServletContext(),
                                                                                                                          AppConfiguration.getInstance());
    private static HttpClient             httpClient                         = HTTPClientManager.getJazzHttpClient();

    public static ApplicationAboutsManager getInstance() {
        if (appAboutManager == null) {
            appAboutManager = new ApplicationAboutsManager();
        }
        return appAboutManager;
    }

    @Override
    public void run() {
        // Renames the executor thread so the refresh can be identified in thread dumps.
        Thread.currentThread().setName(THREAD_NAME);
        refreshAppData();
    }

    private static void refreshAppData() {
        HttpResponse jfsResponse = null;

        HttpGet get = new HttpGet(CONSOLIDATED_APPLICATION_ABOUT_URL);

        String result = null;

        try {
            jfsResponse = httpClient.execute(get, httpContext);

            if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(jfsResponse.getEntity());
            }
            else if (jfsResponse != null) {
                // Non-200 bodies are still consumed so the underlying connection is released for
                // reuse by the shared client.
                EntityUtils.consume(jfsResponse.getEntity());
            }
        }
        catch (Exception e) {
            // Network and I/O failures are only printed; result stays null and the previously
            // cached data is kept.
            e.printStackTrace();
        }

        // An empty or failed response never overwrites earlier data, so callers keep seeing the
        // last known abouts.
        if (result != null && !result.isEmpty()) {
            appAboutData = result;
        }
    }

    public static JSONObject getAppAboutData() {
        JSONObject object = null;
        try {
            if (appAboutData == null) {
                refreshAppData();
            }
            // If the refresh above failed, appAboutData is still null and parsing throws; the
            // catch leaves object null.
            object = JSONObject.parse(new StringReader(appAboutData));
        }
        catch (Exception e) {
            // TODO Show error message
        }

        // Returns the value under "abouts" from the parsed JSON, or null when nothing could be
        // parsed.
        return object == null ? object : (JSONObject) object.get(APP_ABOUTS);
    }
}
