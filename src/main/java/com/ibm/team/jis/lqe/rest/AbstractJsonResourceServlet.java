/*
 * Serves a single JSON resource over HTTP: GET and HEAD share one handler, POST and PUT share
 * another, and DELETE has its own, while subclasses supply lookup, patch, replace and remove
 * through the abstract methods. GET and HEAD go through an Accept check, a lookup and an
 * If-None-Match comparison before writing the entity. Every write path first requires an If-Match
 * header holding the resource's current ETag, so a change is applied only to the version the
 * client last saw. Each handler turns an HttpResponseException into its status code and plain-text
 * message, and any other Throwable into an internal error; if the response is already committed,
 * both are logged instead.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.AbstractServlet;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONObject;

/**
 * A generic superclass of servlets supporting getting, updating and deleting resources via JSON through HTTP GET, PUT
 * and DELETE operations.
 */
public abstract class AbstractJsonResourceServlet extends AbstractServlet {
    private static final Log _logger = LogFactory.getLog(AbstractJsonResourceServlet.class);

    private static final long serialVersionUID = 1L;

    @Override
    public void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // HEAD runs the same checks and sets the same status and headers as GET; the flag only
        // suppresses the body and the error text.
        handleHeadOrGet(req, resp, true);

    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleHeadOrGet(req, resp, false);
    }

    /**
     * Checks run in a fixed order: 406 if JSON is not accepted, 404 if the lookup returns null,
     * 304 on a matching If-None-Match, and otherwise 200 with the ETag, Last-Modified and entity.
     */
    private void handleHeadOrGet(HttpServletRequest req, HttpServletResponse resp, boolean isHead) throws IOException {
        try {
            if (!RestUtils.verifyAcceptsJson(req)) {
                HttpErrorWriter.notAcceptable(req, resp,
                        Messages.getClientString("AbstractJsonServlet.NotAcceptable", req));
                return;
            }

            Resource resource = getRequestedResource(req);
            if (resource == null) {
                HttpErrorWriter.notFound(req, resp, Messages.getClientString("AbstractJsonServlet.NotFound", req),
                        false);
                return;
            }
            String entityTag = resource.getETag();

            // Did the client ask to see the representation only if it has
            // changed?
            Timestamp lastModified = resource.getLastModified();
            // The match is a substring test, so a header such as "\"a1\", \"b2\"" matches a
            // current tag of b2; when the resource has no ETag the check is skipped and the full
            // representation is sent.
            if ((req.getHeader("If-None-Match") != null) && (entityTag != null)) {
                String etagInRequest = req.getHeader("If-None-Match");

                if (etagInRequest.contains(entityTag)) {
                    resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    resp.setHeader("ETag", entityTag);
                    if (lastModified != null) {
                        resp.addHeader("Last-Modified", DateUtil.formatTimeRFC822(lastModified));
                    }
                    return;
                }
            }

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(ContentType.APPLICATION_JSON.toString());
            resp.setHeader("ETag", entityTag);
            if (lastModified != null) {
                resp.addHeader("Last-Modified", DateUtil.formatTimeRFC822(lastModified));
            }
            if (!isHead) {
                JSONObject entity = resource.getEntity();
                // The fields parameter is a comma-separated list of top-level keys; with an entity
                // {id, title, owner}, fields=id,title yields {id, title}, unknown names are
                // dropped, and since split does not trim, "id, title" keeps only id.
                String fields = req.getParameter("fields");
                if (fields != null) {
                    JSONObject entitySubset = new JSONObject();
                    for (String field : Arrays.asList(fields.split(","))) {
                        if (entity.containsKey(field)) {
                            entitySubset.put(field, entity.get(field));
                        }
                    }
                    entity = entitySubset;
                }

                entity.write(resp.getWriter());
            }
            // Flushing commits status and headers, which is all a HEAD response carries.
            resp.flushBuffer();

        } catch (HttpResponseException e) {
            if (resp.isCommitted()) {
                _logger.error(Messages.getServerString("AbstractJsonServlet.responseAlreadyConsumed"), e);
            } else {
                resp.setStatus(e.getStatusCode());
                resp.setContentType(ContentType.create("text/plain", Consts.UTF_8).toString());
                // A HEAD response has no body, so the error message is logged rather than written.
                if (!isHead) {
                    resp.getWriter().write(e.getMessage());
                    resp.flushBuffer();
                } else {
                    _logger.error(e.getMessage());
                }
            }
        } catch (Throwable t) {
            if (resp.isCommitted()) {
                _logger.error(Messages.getServerString("AbstractJsonServlet.responseAlreadyConsumed"), t);
            } else {
                HttpErrorWriter.internalError(req, resp, t, false);
            }
        }
    }

    /*
     * Raw entrypoint which does some common precondition checks.
     */
    private void handlePutOrPost(HttpServletRequest req, HttpServletResponse resp, boolean isPut) throws IOException {
        // Order of checks: 415 for an unsupported Content-Type, 400 for a missing or wildcard
        // If-Match, 404 if the resource does not exist, and 412 if the tag is stale; only then
        // does the subclass change the resource.
        try {
            if (!RestUtils.verifyContentType(req)) {
                HttpErrorWriter.unsupportedMediaType(req, resp,
                        Messages.getClientString("AbstractJsonServlet.UnsupportedMediaType", req));
                return;
            }
            String ifMatch = req.getHeader("If-Match");
            // A wildcard would match any version, so a concrete tag is required to keep the
            // optimistic concurrency check meaningful.
            if ((ifMatch == null) || ifMatch.equals("*")) {
                HttpErrorWriter.badRequest(req, resp,
                        Messages.getClientString("AbstractJsonServlet.MissingOrInvalidIfMatch", req));
                return;
            }

            Resource entity = getRequestedResource(req);
            if (entity == null) {
                HttpErrorWriter.notFound(req, resp, Messages.getClientString("AbstractJsonServlet.NotFound", req),
                        false);
                return;
            }
            String entityTag = entity.getETag();
            // A resource whose getETag returns null makes contains throw NullPointerException,
            // which the Throwable branch turns into an internal error.
            if (!ifMatch.contains(entityTag)) {
                HttpErrorWriter.preconditionFailed(req, resp,
                        Messages.getClientString("AbstractJsonServlet.OldVersion", req));
                return;
            }

            // The subclass returns the new ETag, which is sent with the 204 so the client can
            // issue its next conditional write without a fresh GET.
            String eTag = isPut ? replaceResource(req) : patchResource(req);

            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            resp.setHeader("ETag", eTag);

        } catch (HttpResponseException e) {
            if (resp.isCommitted()) {
                _logger.error(Messages.getServerString("AbstractJsonServlet.responseAlreadyConsumed"), e);
            } else {
                resp.setStatus(e.getStatusCode());
                resp.setContentType(ContentType.create("text/plain", Consts.UTF_8).toString());
                resp.getWriter().write(e.getMessage());
                resp.flushBuffer();
            }
        } catch (Throwable t) {
            if (resp.isCommitted()) {
                _logger.error("Response writer already consumed, logging error: ", t);
            } else {
                HttpErrorWriter.internalError(req, resp, t, false);
            }

        }
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST is routed to patchResource, a partial update, while PUT below is routed to
        // replaceResource.
        handlePutOrPost(req, resp, false);
    }

    @Override
    public void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handlePutOrPost(req, resp, true);
    }

    /**
     * Returning null means the resource does not exist and makes every handler answer 404; a
     * thrown HttpResponseException has its status and message sent to the client.
     */
    protected abstract Resource getRequestedResource(HttpServletRequest req) throws HttpResponseException;

    /**
     * Called only after the If-Match check passes; must return the resource's new ETag.
     */
    protected abstract String patchResource(HttpServletRequest req) throws HttpResponseException;

    /**
     * Same contract as patchResource, but for a full replacement from the request body.
     */
    protected abstract String replaceResource(HttpServletRequest req) throws HttpResponseException;

    /**
     * Called only after the If-Match check passes; on return the handler answers 204 with no body.
     */
    protected abstract void removeResource(HttpServletRequest req) throws HttpResponseException;

    /**
     * Handle delete operations.
     *
     * @param req
     * @param resp
     */
    @Override
    public void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Uses the same If-Match, lookup and stale-tag checks as the write handlers, but has no
        // Content-Type check, since a DELETE carries no body.
        try {
            String ifMatch = req.getHeader("If-Match");
            if ((ifMatch == null) || ifMatch.equals("*")) {
                HttpErrorWriter.badRequest(req, resp,
                        Messages.getClientString("AbstractJsonServlet.MissingOrInvalidIfMatch", req));
                return;
            }

            Resource entity = getRequestedResource(req);
            if (entity == null) {
                HttpErrorWriter.notFound(req, resp, Messages.getClientString("AbstractJsonServlet.NotFound", req),
                        false);
                return;
            }
            String entityTag = entity.getETag();
            if (!ifMatch.contains(entityTag)) {
                HttpErrorWriter.preconditionFailed(req, resp,
                        Messages.getClientString("AbstractJsonServlet.OldVersion", req));
                return;
            }

            removeResource(req);
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);

        } catch (HttpResponseException e) {
            if (resp.isCommitted()) {
                _logger.error(Messages.getServerString("AbstractJsonServlet.responseAlreadyConsumed"), e);
            } else {
                resp.setStatus(e.getStatusCode());
                resp.setContentType(ContentType.create("text/plain", Consts.UTF_8).toString());
                resp.getWriter().write(e.getMessage());
                resp.flushBuffer();
            }
        } catch (Throwable t) {
            if (resp.isCommitted()) {
                _logger.error("Response writer already consumed, logging error: ", t);
            } else {
                HttpErrorWriter.internalError(req, resp, t, false);
            }
        }
    }
}
