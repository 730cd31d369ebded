/*
 * Holds a POST request open until the application state in the servlet context becomes
 * READY_FOR_BUSINESS, checking once a second, then answers 200 with {"status":"OK"}. There is no
 * time limit, so if the state never changes the request waits indefinitely. Any exception,
 * including an interrupt during the sleep, yields 500 with the message under "error".
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.core.common.http.HttpConstants;
import com.ibm.team.jis.lqe.util.Constants;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

@SuppressWarnings("nls")
public class SetupWaitServlet extends AbstractServlet {

  private static final long serialVersionUID = 2858493360756389981L;

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      ServletContext sc = getServletContext();
      // Block until the application is ready for business, polling once a second.
      while (true) {
        // Re-read on every pass so a state change made by another thread is seen; a null value
        // keeps waiting.
        Constants.AppState appState = (Constants.AppState) sc.getAttribute("lqe.appState"); //$NON-NLS-1$
        if ((appState != null) && (appState.equals(Constants.AppState.READY_FOR_BUSINESS))) {
          break;
        }
        // An InterruptedException from here ends the wait through the outer catch, giving a 500
        // response.
        Thread.sleep(1000);
      }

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
    return new String[] { HttpConstants.HttpMethod.POST.name() };
  }

}
