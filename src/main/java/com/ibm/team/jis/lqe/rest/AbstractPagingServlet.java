/*
 * Runs long operations as background jobs and lets clients poll for them: POST refreshes the
 * limits from the application configuration and hands off to the subclass, while GET or HEAD with
 * a jobid either report the job state in a subclass-named header or, with getresponse=true, return
 * one JSON page of the finished result. The shared PagingApiExecutor is read from the servlet
 * context attribute "lqe.pagingApiExecutor" at the start of every request, stored in a field for
 * use by this class and by subclasses, and makes each method answer 400 once it is shut down.
 * Links to the result and to the next page are built by formatNewLocation by appending jobid,
 * getresponse and page query parameters to the request URL.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rest.IPagingResponse;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rest.PagingApiExecutor;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.AbstractServlet;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ScheduledFuture;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONObject;

public abstract class AbstractPagingServlet extends AbstractServlet {
    public static final String JOB_ID = "jobid";
    public static final String GET_RESPONSE = "getresponse";
    public static final String PAGE = "page";
    public static final String TRUE = "true";
    public static final String STATUS_DONE = "done";
    public static final String STATUS_INPROGRESS = "inprogress";
    public static final String STATUS_CANCELLED = "cancelled";
    public static final String QUESTIONMARK = "?";
    public static final String AND = "&";

    /**
     * Configured minutes are converted to milliseconds in int arithmetic before widening; a value
     * of 10 gives 10 * 60 * 1000 = 600000.
     */
    protected long _maxCachingTime = IAppConfig.LQE_API_SELCONFIG_MAX_TIME_CACHING_RESPONSE.getDefaultValue()
            .intValue() * 60 * 1000; // minutes in ms

    /**
     * The 60L promotes the product to long, so a setting of 24 hours gives 24 * 3600000 = 86400000
     * ms.
     */
    protected long _maxPersistTime = IAppConfig.LQE_API_SELCONFIG_MAX_TIME_PERSIST_RESPONSE.getDefaultValue()
            .intValue() * 60L * 60 * 1000;// hours in ms
    /**
     * Starts at the configured default and is overwritten by setMaxValues before each POST.
     */
    protected int _maxPerPage = IAppConfig.LQE_API_SELCONFIG_MAX_PER_PAGE.getDefaultValue().intValue();

    private static final long serialVersionUID = 1L;

    /**
     * Reassigned from the servlet context at the start of every request, before any handler reads
     * it.
     */
    protected PagingApiExecutor _pagingApiExecutor;

    /**
     * Runs after setMaxValues, so the three limit fields hold the current configuration.
     */
    protected abstract void handlePost(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    /**
     * Names the response header that carries STATUS_DONE, STATUS_INPROGRESS or STATUS_CANCELLED.
     */
    protected abstract String getStatusHeader();

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleRequest(req, resp, true, false, false);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleRequest(req, resp, false, true, false);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleRequest(req, resp, false, false, true);
    }

    /**
     * Each caller sets exactly one of the three flags.
     */
    private void handleRequest(HttpServletRequest req, HttpServletResponse resp, boolean isHead, boolean isGet,
            boolean isPost) throws IOException {
        ServletContext sc = getServletContext();

        _pagingApiExecutor = (PagingApiExecutor) sc.getAttribute("lqe.pagingApiExecutor");
        if (_pagingApiExecutor.isShutdown()) {
            HttpErrorWriter.badRequest(req, resp,
                    Messages.getClientString("AbstractPagingServlet.serverIsShuttingDown", req));
            return;
        }

        if (isHead || isGet) {
            handleHeadOrGet(req, resp, isHead);
        } else {
            // Limits are refreshed on POST only; GET and HEAD do not read them here.
            setMaxValues(sc);
            handlePost(req, resp);
        }

    }

    private void handleHeadOrGet(HttpServletRequest req, HttpServletResponse resp, boolean isHead) throws IOException {
        String jobId = req.getParameter(JOB_ID);
        String getResponseStr = req.getParameter(GET_RESPONSE);
        String pageStr = req.getParameter(PAGE);
        // The getresponse value is compared case-insensitively, so "TRUE" also asks for the
        // result; any other value, or none, asks only for status.
        boolean getResponse = getResponseStr == null ? false : (getResponseStr.toLowerCase().equals(TRUE) ? true
                : false);
        int page = 1;

        if ((jobId == null) || (jobId.length() == 0)) {
            HttpErrorWriter.badRequest(req, resp, Messages.getClientString("AbstractPagingServlet.jobId.missing", req));
            return;
        }

        ScheduledFuture<IPagingResponse> pagingApiJob = _pagingApiExecutor.getJob(jobId);
        if (pagingApiJob == null) {
            HttpErrorWriter.badRequest(
                    req,
                    resp,
                    MessageFormat.format(Messages.getClientString("AbstractPagingServlet.jobNotFound", req),
                            new Object[] { jobId }));
            return;
        }

        if (pagingApiJob.isCancelled()) {
            HttpErrorWriter.badRequest(
                    req,
                    resp,
                    MessageFormat.format(Messages.getClientString("AbstractPagingServlet.jobCancelled", req),
                            new Object[] { jobId }));
            return;

        }

        if (pageStr != null) {
            try {
                // A non-numeric page gives 400; zero or negative numbers parse and are passed to
                // getPage unchanged.
                page = Integer.parseInt(pageStr);
            } catch (Exception e) {
                HttpErrorWriter.badRequest(req, resp,
                        Messages.getClientString("AbstractPagingServlet.wrongPage", req));
                return;
            }
        }

        if (getResponse) {
            try {
                // Asking for the result before the job finishes gives 400 instead of blocking in
                // get().
                if (!pagingApiJob.isDone()) {
                    HttpErrorWriter.badRequest(
                            req,
                            resp,
                            MessageFormat.format(Messages.getClientString("AbstractPagingServlet.jobNotDone", req),
                                    new Object[] { jobId }));
                    return;
                }

                if (!RestUtils.verifyAcceptsJson(req)) {
                    HttpErrorWriter.notAcceptable(req, resp,
                            Messages.getClientString("AbstractJsonServlet.NotAcceptable", req));
                    return;
                }

                // The job is done, so get() returns without waiting; a null result gives 400 and
                // removes the job from the executor.
                if (pagingApiJob.get() != null) {
                    resp.setStatus(HttpServletResponse.SC_OK);
                    resp.setContentType(ContentType.APPLICATION_JSON.toString());
                    if (!isHead) {
                        IPagingResponse configResponse = pagingApiJob.get();
                        JSONObject pageJson = configResponse.getPage(page);
                        // The page carries nextpage as a number, which is replaced by a full link;
                        // for a request URL ending in /jobs, job id "j 1" and nextpage 3, it
                        // becomes .../jobs?jobid=j+1&getresponse=true&page=3.
                        int nextPage = pageJson.optInt("nextpage", -1);
                        if (nextPage > 0) {
                            StringBuffer location = req.getRequestURL();
                            formatNewLocation(jobId, location, true, nextPage);
                            pageJson.put("nextpage", location.toString());
                        }
                        pageJson.write(resp.getWriter());
                    }
                    resp.flushBuffer();
                } else {
                    HttpErrorWriter
                            .badRequest(
                                    req,
                                    resp,
                                    MessageFormat
                                            .format(Messages
                                                    .getClientString(
                                                            "AbstractPagingServlet.jobResponse.notAvailable",
                                                            req), new Object[] { jobId }));
                    _pagingApiExecutor.removeJob(jobId);
                }
            } catch (Exception e) {
                HttpErrorWriter.badRequest(req, resp, e.getMessage());
            }
        } else {
            // No response was requested, just send status
            resp.setStatus(HttpServletResponse.SC_OK);
            // Location for a finished job omits page, so following it returns page 1.
            if (pagingApiJob.isDone()) {
                resp.addHeader(getStatusHeader(), STATUS_DONE);
                StringBuffer location = req.getRequestURL();
                formatNewLocation(jobId, location, true, -1);
                resp.addHeader("Location", location.toString());
            } else {
                if (pagingApiJob.isCancelled()) {
                    resp.addHeader(getStatusHeader(), STATUS_CANCELLED);
                } else
                    resp.addHeader(getStatusHeader(), STATUS_INPROGRESS);
            }
            resp.flushBuffer();

        }
    }

    protected void formatNewLocation(String jobId, StringBuffer location, boolean addGetResponse, int nextPage)
            throws UnsupportedEncodingException {
        // A URL already ending in "?" gets jobid appended directly, one with a query gets it after
        // "&", and any other gets "?" first; the value is URL-encoded as UTF-8.
        int questionIndex = location.indexOf(QUESTIONMARK);
        if (questionIndex > -1) {
            if (questionIndex == (location.toString().length() - 1)) {
                location.append(JOB_ID)
                        .append("=")
                        .append(URLEncoder.encode(jobId, "UTF-8"));
            } else {
                location.append(AND).append(JOB_ID)
                        .append("=")
                        .append(URLEncoder.encode(jobId, "UTF-8"));
            }
        } else
            location.append(QUESTIONMARK).append(JOB_ID)
                    .append("=")
                    .append(URLEncoder.encode(jobId, "UTF-8"));
        if (addGetResponse) {
            location.append(AND).append(GET_RESPONSE)
                    .append("=")
                    .append(TRUE);
        }
        // A nextPage of zero or below, such as the -1 used for the status Location, adds no page
        // parameter.
        if (nextPage > 0) {
            location.append(AND).append(PAGE)
                    .append("=")
                    .append(nextPage);
        }
    }

    private void setMaxValues(ServletContext sc) {
        try {
            // Any failure while reading the configuration leaves the three limits at their
            // previous values, which start as the configured defaults.
            IAppConfig appConfig = ConfigUtil.getAppConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));
            _maxCachingTime = (appConfig.get(IAppConfig.LQE_API_SELCONFIG_MAX_TIME_CACHING_RESPONSE).intValue()) * 60
                    * 1000;
            _maxPersistTime = (appConfig.get(IAppConfig.LQE_API_SELCONFIG_MAX_TIME_PERSIST_RESPONSE).intValue()) * 60L
                    * 60 * 1000;
            _maxPerPage = appConfig.get(IAppConfig.LQE_API_SELCONFIG_MAX_PER_PAGE).intValue();
        } catch (Exception e) {
            // keep existing values
        }
    }

    @Override
    protected String[] getAllowedMethods() {
        // Lists the three methods this servlet implements; PUT and DELETE are not included.
        return new String[] { "HEAD", "GET", "POST" };
    }
}
