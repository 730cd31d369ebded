/*
 * Sends a history metric to a remote document database over HTTP. push resolves the connection
 * named in the metric's execution config through the advisor. It serialises the metric's RDF model
 * to JSON-LD, keys it with the graph URI as "_id", wraps it in a "docs" array and posts it with
 * basic authentication. Only a 201 Created response counts as success; an unknown connection, any
 * other status, or any exception returns false. An execution config with no connection id returns
 * true, so the metric is reported as handled rather than failed.
 */
package com.ibm.team.jis.lqe.history;

import com.ibm.team.integration.lqe.lib.history.HistoryMetric;
import com.ibm.team.integration.lqe.lib.history.ICloudantConnection;
import com.ibm.team.integration.lqe.lib.history.IHistoryAdvisor;
import com.ibm.team.integration.lqe.lib.history.IHistoryMetricConfig;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.service.IDispatcherDestination;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.BasicAuthPrincipal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class CloudantHistoryDispatcher implements IDispatcherDestination<HistoryMetric> {

    private final static Log logger = LogFactory.getLog(CloudantHistoryDispatcher.class);
    /**
     * Resolves a connection name to its URL, credentials and display name.
     */
    private final IHistoryAdvisor advisor;
    /**
     * Supplied by the caller; the response entity is consumed after each request so the client can
     * release the connection.
     */
    private final HttpClient httpClient;

    public CloudantHistoryDispatcher(IHistoryAdvisor advisor, HttpClient httpClient) {
        if (advisor == null) {
            throw new IllegalArgumentException("advisor can not be null"); //$NON-NLS-1$
        }
        if (httpClient == null) {
            throw new IllegalArgumentException("httpClient can not be null"); //$NON-NLS-1$
        }

        this.advisor = advisor;
        this.httpClient = httpClient;
    }
    
    @Override
    public boolean push(HistoryMetric metric) {
        IHistoryMetricConfig config = metric.getJobConfig();

        String name = metric.getExecutionConfig().getCloudantId();
        // No connection id means this metric has no destination here; it returns success rather
        // than failure.
        if (name == null) {
            return true;
        }
        ICloudantConnection ca = advisor.getCloudantConfig(name);
        if (ca == null) {
            logger.warn(MessageFormat.format(Messages.getServerString("CloudantHistoryDispatcher.con.missing"), //$NON-NLS-1$
                                             config.getName(),
                                             name));
            // The execution config names a connection that the advisor cannot find, so the push
            // fails after a warning.
            return false;
        }

        try {
            JSONArray cloudantDocs = new JSONArray();
            // The array always holds one element, so each push sends exactly one document.
            cloudantDocs.add(getJsonLd(metric));

            JSONObject cloudantJson = new JSONObject();
            // The body has the shape {"docs":[{...JSON-LD...,"_id":graphUri}]}.
            cloudantJson.put("docs", cloudantDocs); //$NON-NLS-1$

            HttpPost post = new HttpPost(ca.getUrl());
            post.setHeader("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$

            BasicAuthPrincipal p = new BasicAuthPrincipal(ca.getUsername(), ca.getPassword());
            // The Authorization header value is built from the connection's username and password.
            post.setHeader("Authorization", p.getAuthHeaderValue()); //$NON-NLS-1$

            StringEntity entity = new StringEntity(cloudantJson.toString(), ContentType.APPLICATION_JSON);
            post.setEntity(entity);

            HttpResponse response = null;
            try {
                response = httpClient.execute(post, new BasicHttpContext());

                int st = response.getStatusLine().getStatusCode();
                // Only 201 counts as success; for example, 200 or 409 is logged with the job and
                // connection names and falls through to return false.
                if (st == HttpStatus.SC_CREATED) {
                    return true;
                }
                else {
                    logger.warn(MessageFormat.format(Messages.getServerString("CloudantHistoryDispatcher.push.failed"), //$NON-NLS-1$
                                                     config.getName(),
                                                     ca.getName(),
                                                     st));

                }

            }
            finally {

                // ensure that entity is consumed in all cases
                try {
                    // Runs for every outcome, including the early return on 201. An IOException
                    // while draining is only debug-logged, so it cannot replace the push result.
                    if (response != null && response.getEntity() != null) {
                        EntityUtils.consume(response.getEntity());
                    }
                }
                catch (IOException e) {
                    logger.debug("", e); //$NON-NLS-1$
                }
            }

            // Reached only when the status was not 201.
            return false;

        }
        catch (Throwable e) {
            // Catching Throwable turns every failure, including JSON-LD serialisation errors and
            // request errors, into a logged false.
            logger.error(MessageFormat.format(Messages.getServerString("CloudantHistoryDispatcher.save.failed"), //$NON-NLS-1$
                                              config.getName(),
                                              ca.getName()),
                         e);
            return false;
        }
    }
    
    /**
     * Writes the model as JSON-LD into memory, then re-reads those bytes as an LqeJsonObject. It
     * sets "_id" to the graph URI, replacing any "_id" the JSON-LD already had.
     */
    private JSONObject getJsonLd(HistoryMetric metric) throws JSONException {
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        RDFDataMgr.write(outBuffer, metric.getModel(), Lang.JSONLD);
        ByteArrayInputStream contentBuffer = new ByteArrayInputStream(outBuffer.toByteArray());
        JSONObject json = new LqeJsonObject(contentBuffer);
        json.put("_id", metric.getGraphUri()); //$NON-NLS-1$
        return json;
    }

    @Override
    public String getId() {
        // The id is the simple class name, "CloudantHistoryDispatcher".
        return CloudantHistoryDispatcher.class.getSimpleName();
    }

}
