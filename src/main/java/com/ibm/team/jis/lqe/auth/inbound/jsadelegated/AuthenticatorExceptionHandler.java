/*
 * Turns an AuthenticatorException into an error page. handleAuthenticatorException logs the
 * exception, has toServletJsonObject build a JSON object from the exception's localized client
 * message, explanation and user action, and stores that JSON text and the exception's status under
 * the standard servlet error attributes. It then includes the errors JSP. toServletJsonObject is
 * public and static, so it can also be called on its own, without dispatching.
 */
package com.ibm.team.jis.lqe.auth.inbound.jsadelegated;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.IAuthenticatorExceptionHandler;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class AuthenticatorExceptionHandler implements
		IAuthenticatorExceptionHandler {

	private final static Log logger = LogFactory
			.getLog(AuthenticatorExceptionHandler.class.getName());

	public void handleAuthenticatorException(AuthenticatorException e,
			HttpServletRequest req, HttpServletResponse resp) {
		logger.error("", e);
		JSONObject json = AuthenticatorExceptionHandler
				.toServletJsonObject(e, req);
		// These attributes are set before the include so that the included page can read them from
		// the same request.
		req.setAttribute("javax.servlet.error.message", json.toString(false));
		req.setAttribute("javax.servlet.error.status_code", e.getStatus());
		RequestDispatcher rd = req.getServletContext().getRequestDispatcher(
				"/WEB-INF/web/errors.jsp");
		try {
			// The page is included into the current response rather than forwarded to. Failures
			// are only logged, so the caller never sees an exception and the response may be left
			// partly written.
			rd.include(req, resp);
		} catch (ServletException e1) {
			logger.error("", e1);
		} catch (IOException e1) {
			logger.error("", e1);
		}

	}

	public static JSONObject toServletJsonObject(
			AuthenticatorException throwable, HttpServletRequest req) {
		if (throwable == null) {
			throw new IllegalArgumentException(
					"Argument throwable must not be null");
		}
		JSONObject jsonObj = new JSONObject();
		try {
			// The message of the cause is preferred over the exception's own. For example, a
			// wrapped cause with the message "Connection refused" gives stackTrace "Connection
			// refused". If a cause exists but its message is null, the exception's own message is
			// not used, and the key is left out.
			String stackMsg = null;
			if (throwable.getCause() == null) {
				if (throwable.getLocalizedMessage() != null) {
					stackMsg = throwable.getLocalizedMessage();
				}
			} else {
				if (throwable.getCause().getLocalizedMessage() != null) {
					stackMsg = throwable.getCause().getLocalizedMessage();
				}
			}
			jsonObj.put("message",
					throwable.getIMessage().getClientString(req));
			jsonObj.put("explanation", throwable.getIMessage()
					.getClientStringExplanation(req));
			jsonObj.put("action",
					throwable.getIMessage().getClientStringUserAction(req));
			if (stackMsg != null) {
				jsonObj.put("stackTrace", stackMsg);
			}
		} catch (JSONException e) {
			// The JSONException is rethrown unchecked, so it passes through
			// handleAuthenticatorException uncaught.
			throw new IllegalArgumentException(e);
		}
		return jsonObj;
	}

}
