/*
 * Supplies the base servlet behaviour: every HTTP method answers 405 Method Not Allowed, with an
 * Allow header built from the subclass's getAllowedMethods. Subclasses override only the do*
 * methods they support, so those methods and getAllowedMethods must agree. The service override
 * wraps the normal HttpServlet dispatch. It turns an AbstractHttpResponseException thrown by any
 * handler into an error response written by HttpErrorWriter.
 */
package com.ibm.team.jis.lqe;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import com.ibm.team.integration.lqe.lib.httpclient.error.AbstractHttpResponseException;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;

public abstract class AbstractServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Default constructor. 
     */
    public AbstractServlet() {
        super();
    }

    /**
     * @see Servlet#init(ServletConfig)
     */
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * The lib's Http*Exception thrown out of a do* method answers with its own status, as the JSON servlets write it.
     */
    @Override
    protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        try {
            super.service(req, resp);
        } catch (AbstractHttpResponseException e) {
            // Once the response is committed, the status and headers have already been sent and
            // cannot be replaced, so the exception goes up to the container instead.
            if (resp.isCommitted()) {
                throw e;
            }
            HttpErrorWriter.writeHttpResponseExceptionAsError(req, resp, e);
        }
    }
    
    protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        setAllowHeader(resp);
    }

    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        setAllowHeader(resp);
    }
    
    /**
     * Because of this override, HEAD gets 405 even when a subclass overrides doGet, unless the
     * subclass overrides doHead too.
     */
    protected void doHead(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        setAllowHeader(resp);
    }
    
    /**
     * OPTIONS also gets 405 here, not the container's default listing, although the Allow header
     * still names the supported methods.
     */
    protected void doOptions(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        setAllowHeader(resp);
    }
    
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        setAllowHeader(resp);
    }
    
    protected void doPut(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        setAllowHeader(resp);
    }
    
    protected void doTrace(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        setAllowHeader(resp);
    }
    protected abstract String[] getAllowedMethods();
    
    protected void setAllowHeader(HttpServletResponse response) {
        // Joins with a bare comma, so {"GET", "POST"} becomes "GET,POST".
        response.setHeader("Allow", StringUtils.join(getAllowedMethods(), ","));
    }

}
