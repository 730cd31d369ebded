/*
 * Takes a POST that names a URL, either as the "url" query parameter or as the "url" field of a
 * JSON body, and schedules a SelectionApiTask for it on the paging executor it inherits. Before
 * scheduling, it checks that the servlet context holds a configurations provider and a "default"
 * dataset provider, and answers 400 if either is missing. On success it replies 202 Accepted with
 * a Location header built from the request URL and the new job id. getStatusHeader supplies the
 * header name the paging base uses for this servlet's job status.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rest.SelectionApiTask;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class SelectionServlet extends AbstractPagingServlet {

    public static final String SELECTION_HEADER_STATUS = "selection.validation.api.status"; //$NON-NLS-1$

    private static final long serialVersionUID = 1L;

    @Override
    protected void handlePost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // the url comes from the query parameter, or else from the JSON body
        String url = req.getParameter("url"); //$NON-NLS-1$
        if (url == null) {
            try {
                JSONObject params = new LqeJsonObject(req.getInputStream());
                // With null as the default, a body without a "url" field leaves url null, and the
                // check below rejects it.
                url = params.optString("url", null); //$NON-NLS-1$
            } catch (JSONException e) {
                // A body that is not valid JSON ends the request here with 400.
                HttpErrorWriter.badRequest(req, resp, e);
                return;
            }
        }
        // An empty string is rejected like a missing one, so "url=" in the query counts as no URL.
        if (url == null || url.length() == 0) {
            HttpErrorWriter.badRequest(req, resp, Messages.getClientString("SelectionServlet.urlparameter.missing", req)); //$NON-NLS-1$
            return;
        }

        ServletContext sc = getServletContext();
        IConfigurationsProvider tdbConfigData = (IConfigurationsProvider) sc.getAttribute("lqe.configurationDataProvider"); //$NON-NLS-1$

        if (tdbConfigData == null) {
            HttpErrorWriter.badRequest(req, resp, Messages.getClientString("SelectionServlet.confDataProvider.notFound", req));//$NON-NLS-1$
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, IDatasetProvider> indexDatasetProviders = (Map<String, IDatasetProvider>) sc.getAttribute("lqe.indexDatasetProviders"); //$NON-NLS-1$
        IDatasetProvider defaultDatasetProvider = indexDatasetProviders.get("default"); //$NON-NLS-1$
        if (defaultDatasetProvider == null) {
            HttpErrorWriter.badRequest(req, resp, Messages.getClientString("SelectionServlet.defaultDatasetProvider.notFound", req));//$NON-NLS-1$
            return;
        }

        // The key depends only on the URL text, so two posts with the same URL hand scheduleJob
        // the same hash.
        String selectionHash = DigestUtils.md5Hex(url);
        File tempDirectory = (File) sc.getAttribute("lqe.tempDataDirectory"); //$NON-NLS-1$
        SelectionApiTask selectionTask = new SelectionApiTask(url, tdbConfigData,
                defaultDatasetProvider, tempDirectory, _maxPerPage);

        // The job id returned here is the only thing from the scheduling that reaches the client,
        // through the Location header.
        String newJobId = _pagingApiExecutor.scheduleJob(selectionTask, selectionHash, _maxCachingTime, _maxPersistTime);
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
        StringBuffer location = req.getRequestURL();
        formatNewLocation(newJobId, location, false, -1);
        resp.addHeader("Location", location.toString()); //$NON-NLS-1$
        resp.flushBuffer();
    }

    @Override
    protected String getStatusHeader() {
        return SELECTION_HEADER_STATUS;
    }

}
