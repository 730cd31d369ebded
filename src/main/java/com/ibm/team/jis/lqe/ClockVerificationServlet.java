/*
 * Runs the system clock check on demand: POST takes the monitor kept in the servlet context under
 * "lqe.timeMonitor", runs it, and returns 200 with the result as JSON, or an empty 200 when the
 * run returns null. Any Throwable from the run, including a NullPointerException when the
 * attribute is absent, becomes a 500 with a generic localized error object.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.jis.lqe.health.ntp.ClockVerificationResult;
import com.ibm.team.jis.lqe.health.ntp.SystemClockMonitor;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Handles requests to verify the system clock.
 */
public class ClockVerificationServlet extends AbstractServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        ServletContext sc = getServletContext();
        SystemClockMonitor monitor = (SystemClockMonitor) sc.getAttribute("lqe.timeMonitor");

        // Execute verification
        try {
            ClockVerificationResult result = monitor.run();

            // Return result of verification
            response.setStatus(HttpServletResponse.SC_OK);

            // Write the result of verification, if any
            if (result != null) {
                response.setContentType(ContentType.APPLICATION_JSON.toString());
                result.write(response.getWriter());
            }
        } catch (Throwable e) {
            // Catching Throwable means even Errors from the check produce this JSON error response
            // rather than leaving the servlet.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType(ContentType.APPLICATION_JSON.toString());

            // Creating a top level error JSON object with the error message
            JSONObject errObj = new JSONObject();
            try {
                errObj.put("error", Messages.getServerString("ClockVerificationServlet.internalError"));
                errObj.write(response.getWriter());
            } catch (JSONException e1) {
                throw new IOException(e1);
            }
            response.flushBuffer();
        }
    }

    @Override
    protected String[] getAllowedMethods() {
        // POST is the only method listed.
        return new String[] { "POST" }; //$NON-NLS-1$
    }

}
