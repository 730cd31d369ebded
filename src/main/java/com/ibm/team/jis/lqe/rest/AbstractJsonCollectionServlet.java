package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.AbstractServlet;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

/**
 * A generic superclass of servlets supporting getting and creating collections of resources via JSON through HTTP GET
 * and POST operations.
 */
public abstract class AbstractJsonCollectionServlet extends AbstractServlet {
    private static final Log _logger = LogFactory.getLog(AbstractJsonCollectionServlet.class);

    private static final long serialVersionUID = 1L;

    /**
     * Handle "Get collection" operations.
     *
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            if (!RestUtils.verifyAcceptsJson(req)) {
                HttpErrorWriter.notAcceptable(req, resp,
                        Messages.getClientString("AbstractJsonServlet.NotAcceptable", req));
                return;
            }

            List<Resource> members = getResources(req);
            // Null means the collection does not exist. An empty list is a valid collection and
            // gets 200 with an empty array.
            if (members == null) {
                HttpErrorWriter.notFound(req, resp, Messages.getClientString("AbstractJsonServlet.NotFound", req),
                        false);
                return;
            }
            // Computed before the body is built. computeCollectionEtag sorts members in place, so
            // the array written below is in the same order the tag was hashed over.
            String entityTag = computeCollectionEtag(members);
            Timestamp lastModified = getCollectionLastModified(members);

            // Did the client ask to see the representation only if it has
            // changed?
            if ((req.getHeader("If-None-Match") != null) && (entityTag != null)) {
                String etagInRequest = req.getHeader("If-None-Match");

                // This is a substring test, not a parse. A header listing several tags matches if
                // any part of it contains this tag.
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

            JSONObject collection = new JSONObject();
            collection.put("collection", getCollectionAsJsonArray(members));

            collection.write(resp.getWriter());
            resp.flushBuffer();

        } catch (HttpResponseException e) {
            // Once the response is committed, its status can no longer change, so the failure is
            // only logged.
            if (resp.isCommitted()) {
                _logger.error(Messages.getServerString("AbstractJsonServlet.responseAlreadyConsumed"), e);
            } else {
                // getResources may throw this to choose the status, for example 404 for a page
                // that is not available. Its message becomes the plain-text body.
                resp.setStatus(e.getStatusCode());
                resp.setContentType(ContentType.create("text/plain", Consts.UTF_8).toString());
                resp.getWriter().write(e.getMessage());
                resp.flushBuffer();
            }
        } catch (Throwable t) {
            if (resp.isCommitted()) {
                _logger.error(Messages.getServerString("AbstractJsonServlet.responseAlreadyConsumed"), t);
            } else {
                HttpErrorWriter.internalError(req, resp, t, false);
            }
        }
    }

    /**
     * Handle "Create resource" operations when they are made relative to a collection of resources.
     *
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // Checked before createResource so a body of the wrong type is never handed to the
            // subclass.
            if (!RestUtils.verifyContentType(req)) {
                HttpErrorWriter.unsupportedMediaType(req, resp,
                        Messages.getClientString("AbstractJsonServlet.UnsupportedMediaType", req));
                return;
            }

            Resource resource = createResource(req);

            resp.setStatus(HttpServletResponse.SC_CREATED);
            // The new resource's URL is the request URL plus its id, e.g. .../items with id 42
            // gives .../items/42.
            resp.setHeader("Location", String.format("%s/%s", req.getRequestURL(), resource.getId()));
            resp.setHeader("ETag", resource.getETag());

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
                _logger.error(Messages.getServerString("AbstractJsonServlet.responseAlreadyConsumed"), t);
            } else {
                HttpErrorWriter.internalError(req, resp, t, false);
            }
        }
    }

    /*
     * Convenience method for implementing doGet.
     */
    private JSONArray getCollectionAsJsonArray(List<Resource> members) {
        JSONArray collection = new JSONArray();
        for (Resource member : members) {
            collection.add(member.getEntity());
        }

        return collection;
    }

    /*
     * Convenience method for implementing doGet.
     */
    public static String computeCollectionEtag(List<Resource> members) throws IOException {
        // Sorting by natural order makes the same set of members give the same tag whatever order
        // getResources returned them in. This also reorders the caller's list.
        Collections.sort(members);

        // write the representations of the objects in the collection
        // to a byte array stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each entity's JSON text is written as a serialized String, so the tag changes when any
        // member's text or the member count changes. An empty list still writes the stream header
        // and so gets a fixed tag.
        ObjectOutputStream out = new ObjectOutputStream(baos);
        for (Resource member : members) {
            out.writeObject(member.getEntity().toString());
        }

        // the hash of the serialized representations is the entity tag
        byte[] bytes = baos.toByteArray();
        // The tag is the digest as 32 lowercase hex characters.
        return DigestUtils.md5Hex(bytes);
    }

    /**
     * Returns the requested resources of the type handled by this servlet. Implementations may throw
     * HttpResponseException, for example if a requested page is not available.
     *
     * @param req
     * @return all the requested resources of the type handled by this servlet.
     * @throws HttpResponseException
     */
    protected abstract List<Resource> getResources(HttpServletRequest req) throws HttpResponseException;

    /**
     * Convenience method for implementing doGet.
     *
     * @return the most recent time at which any resource in the collection was modified
     */
    protected Timestamp getCollectionLastModified(List<Resource> members) {
        // Starts as null so an empty collection sends no Last-Modified header. Later members
        // replace the value only when strictly newer.
        Timestamp lastTime = null;
        for (Resource member : members) {
            if (lastTime == null) {
                lastTime = member.getLastModified();
            } else if (lastTime.compareTo(member.getLastModified()) < 0) {
                lastTime = member.getLastModified();
            }
        }
        return lastTime;
    }

    /**
     * Subclasses of this class must implement this method by creating a resource based on the representation in the
     * incoming request.
     *
     * @param req
     * @return the newly created resource
     * @throws HttpResponseException
     */
    protected abstract Resource createResource(HttpServletRequest req) throws HttpResponseException;
}
