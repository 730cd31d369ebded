package com.ibm.team.jis.lqe.http;

import com.ibm.team.integration.lqe.lib.utils.error.ErrorMessageHelper;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.Consts;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Utilities for writing error responses to an HTTPServletResponse
 */
public class HttpErrorWriter {
    /**
     * Every written error is logged here at error level, whatever level the caller also logs at.
     */
    private static final Log logger = LogFactory.getLog(HttpErrorWriter.class);

    /**
     * Send a 401 Not Authorized error.
     * 
     * @param response The HttpServletResponse to write the error to.
     * @param t The Throwable that caused this error.
     * 
     * @throws IOException
     */
    public static void unauthorizedUser(HttpServletRequest request, HttpServletResponse response, Throwable t) throws IOException {
        // Always plain text; only the overloads with a useJson flag can produce JSON.
        writeErrorPlainText(request, response, HttpServletResponse.SC_UNAUTHORIZED, null, Messages.getServerString("http.error.utils.ErrorUtils.UNAUTHORIZED_USER"), null, t);
    }

    /**
     * Send a 401 Not Authorized error.
     * 
     * @param response The HttpServletResponse to write the error to.
     * @param detailedmessage The detailed message that caused this error.
     * 
     * @throws IOException
     */
    public static void unauthorizedUser(HttpServletRequest request, HttpServletResponse response, String detailedmessage, boolean useJson) throws IOException {
        // The title is chosen from the status code and the request's locale.
        String message = ErrorMessageHelper.getErrorMessage(HttpServletResponse.SC_UNAUTHORIZED, LQEUtil.getResponseLocale(request));
        if (useJson) {
            writeErrorJson(response, HttpServletResponse.SC_UNAUTHORIZED, message, detailedmessage, null);
        } else {
            // Plain text gets a fixed unauthorized title instead of the locale-based one computed
            // above, which only the JSON branch uses.
            writeErrorPlainText(request, response, HttpServletResponse.SC_UNAUTHORIZED, null, Messages.getServerString("http.error.utils.ErrorUtils.UNAUTHORIZED_USER")
                                , detailedmessage, null);
        }
    }

    /**
     * Send a 500 Internal Server Error. Log the fact in the DEBUG log level.
     * 
     * @param response The HttpServletResponse to write the error to.
     * @param t The throwable that caused this error
     * 
     * @throws IOException
     */
    public static void internalError(HttpServletRequest request, HttpServletResponse response, Throwable t, boolean useJson) throws IOException {
        // The writer logs this again at error level, so with debug on the throwable appears twice.
        logger.debug("Internal Error", t); //$NON-NLS-1$
        String message = ErrorMessageHelper.getErrorMessage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, LQEUtil.getResponseLocale(request));
        if (useJson) {
            writeErrorJson(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, null, t);
        } else {
            writeErrorPlainText(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, message, null, t);
        }
    }

    /**
     * Send a 500 Internal Server Error. Log the fact in the DEBUG log level.
     * 
     * @param response The HttpServletResponse to write the error to.
     * @param detailedmessage The detailed message that caused this error.
     * 
     * @throws IOException
     */
    public static void internalError(HttpServletRequest request, HttpServletResponse response, String detailedmessage, boolean useJson) throws IOException {
        // Only the detailed message is logged here; the writer logs it again at error level.
        logger.debug("Internal Error: " + detailedmessage); //$NON-NLS-1$
        String message = ErrorMessageHelper.getErrorMessage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, LQEUtil.getResponseLocale(request));
        if (useJson) {
            writeErrorJson(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, detailedmessage, null);
        } else {
            writeErrorPlainText(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, message, detailedmessage, null);
        }
    }

    /**
     * Send a 400 Bad Request error.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param detailedmessage The message to send to the client.
     * 
     * @throws IOException
     */
    public static void badRequest(HttpServletRequest request, HttpServletResponse response, String detailedmessage) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_BAD_REQUEST, null, Messages.getServerString("http.error.utils.ErrorUtils.BAD_REQUEST"), detailedmessage, null);
    }

    /**
     * Send a 400 Bad Request error.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param t The Throwable that caused this error.
     * 
     * @throws IOException
     */
    public static void badRequest(HttpServletRequest request, HttpServletResponse response, Throwable t) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_BAD_REQUEST, null, Messages.getServerString("http.error.utils.ErrorUtils.BAD_REQUEST"), null, t);
    }

    /**
     * Send a 404 NOT FOUND error.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param detailedmessage The message to send to the client.
     * 
     * @throws IOException
     */
    public static void notFound(HttpServletRequest request, HttpServletResponse response, String detailedmessage, boolean useJson) throws IOException {
        String message = ErrorMessageHelper.getErrorMessage(HttpServletResponse.SC_NOT_FOUND, LQEUtil.getResponseLocale(request));
        if (useJson) {
            writeErrorJson(response, HttpServletResponse.SC_NOT_FOUND, message, detailedmessage, null);
        } else {
            writeErrorPlainText(request, response, HttpServletResponse.SC_NOT_FOUND, null, message, detailedmessage, null);
        }
    }

    /**
     * Send a 404 NOT FOUND error.
     * 
     * @param response The HttpServletResponse to write the error to.
     * @param t The throwable that caused this error
     * 
     * @throws IOException
     */
    public static void notFound(HttpServletRequest request, HttpServletResponse response, Throwable t, boolean useJson) throws IOException {
        String message = ErrorMessageHelper.getErrorMessage(HttpServletResponse.SC_NOT_FOUND, LQEUtil.getResponseLocale(request));
        if (useJson) {
            writeErrorJson(response, HttpServletResponse.SC_NOT_FOUND, message, null, t);
        } else {
            writeErrorPlainText(request, response, HttpServletResponse.SC_NOT_FOUND, null, message, null, t);
        }
    }

    /**
     * Send a 405 Method Not Allowed error.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param detailedmessage The message to send to the client.
     * 
     * @throws IOException
     */
    public static void methodNotAllowed(HttpServletRequest request, HttpServletResponse response, String detailedmessage) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null, Messages.getServerString("http.error.utils.ErrorUtils.METHOD_NOT_ALLOWED"), detailedmessage, null);
    }

    /**
     * Send a 405 Method Not Allowed error.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param t The Throwable that caused this error.
     * 
     * @throws IOException
     */
    public static void methodNotAllowed(HttpServletRequest request, HttpServletResponse response, Throwable t) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null, Messages.getServerString("http.error.utils.ErrorUtils.METHOD_NOT_ALLOWED"), null, t);
    }

    /**
     * Send a 406 Not Acceptable error.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param detailedmessage The message to send to the client.
     * 
     * @throws IOException
     */
    public static void notAcceptable(HttpServletRequest request, HttpServletResponse response, String detailedmessage) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_NOT_ACCEPTABLE, null, Messages.getServerString("http.error.utils.ErrorUtils.NOT_ACCEPTABLE"), detailedmessage, null);
    }

    /**
     * Send a 406 Not Acceptable error.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param t The Throwable that caused this error.
     * 
     * @throws IOException
     */
    public static void notAcceptable(HttpServletRequest request, HttpServletResponse response, Throwable t) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_NOT_ACCEPTABLE, null, Messages.getServerString("http.error.utils.ErrorUtils.NOT_ACCEPTABLE"), null, t);
    }

    /**
     * Send a 501 Not Implemented error.
     * 
     * @param response The HttpServletResponse to write the error to.
     * @param detailedmessage The message to send to the client.
     * 
     * @throws IOException
     */
    public static void notImplemented(HttpServletRequest request, HttpServletResponse response, String detailedmessage) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_NOT_IMPLEMENTED, null, Messages.getServerString("http.error.utils.ErrorUtils.NOT_IMPLEMENTED"), detailedmessage, null);
    }

    /**
     * Send a 501 Not Implemented error.
     * 
     * @param response The HttpServletResponse to write the error to.
     * @param t The Throwable that caused this error.
     * 
     * @throws IOException
     */
    public static void notImplemented(HttpServletRequest request, HttpServletResponse response, Throwable t) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_NOT_IMPLEMENTED, null, Messages.getServerString("http.error.utils.ErrorUtils.NOT_IMPLEMENTED"), null, t);
    }

    /**
     * Send a 415 Unsupported Media Type.
     * 
     * @param response
     * @param detailedmessage The message to send to the client.
     * @throws IOException
     */
    public static void unsupportedMediaType(HttpServletRequest request, HttpServletResponse response, String detailedmessage) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, null, Messages.getServerString("http.error.utils.ErrorUtils.UNSUPPORTED_MEDIA_TYPE"), detailedmessage
                , null);
    }

    /**
     * Send a 415 Unsupported Media Type.
     * 
     * @param response
     * @param t The {@link Throwable} that caused this error.
     * @throws IOException
     */
    public static void unsupportedMediaType(HttpServletRequest request, HttpServletResponse response, Throwable t) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, null, Messages.getServerString("http.error.utils.ErrorUtils.UNSUPPORTED_MEDIA_TYPE"), null, t);
    }

    /**
     * Send a 403 Forbidden.
     * 
     * @param response
     * @param detailedmessage The message to send to the client.
     * @throws IOException
     */
    public static void forbidden(HttpServletRequest request, HttpServletResponse response, String detailedmessage) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_FORBIDDEN, null, Messages.getServerString("http.error.utils.ErrorUtils.FORBIDDEN"), detailedmessage, null);
    }

    /**
     * Send a 403 Forbidden.
     * 
     * @param response
     * @param t The Throwable that caused this error.
     * @throws IOException
     */
    public static void forbidden(HttpServletRequest request, HttpServletResponse response, Throwable t) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_FORBIDDEN, null, Messages.getServerString("http.error.utils.ErrorUtils.FORBIDDEN"), null, t);
    }

    /**
     * Send a 409 Conflict.
     * 
     * @param response
     * @param detailedmessage The message to send to the client.
     * @throws IOException
     */
    public static void conflict(HttpServletRequest request, HttpServletResponse response, String detailedmessage) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_CONFLICT, null, Messages.getServerString("http.error.utils.ErrorUtils.CONFLICT"), detailedmessage, null);
    }

    /**
     * Send a 409 Conflict.
     * 
     * @param response
     * @param t The {@link Throwable} that caused this error.
     * @throws IOException
     */
    public static void conflict(HttpServletRequest request, HttpServletResponse response, Throwable t) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_CONFLICT, null, Messages.getServerString("http.error.utils.ErrorUtils.CONFLICT"), null, t);
    }

    /**
     * Send a 410 Gone.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param detailedmessage The message to send to the client.
     * @throws IOException
     */
    public static void gone(HttpServletRequest request, HttpServletResponse response, String detailedmessage) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_GONE, null, Messages.getServerString("http.error.utils.ErrorUtils.GONE"), detailedmessage, null);
    }

    /**
     * Send a 410 Gone.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param t The Throwable that caused this error.
     * @throws IOException
     */
    public static void gone(HttpServletRequest request, HttpServletResponse response, Throwable t) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_GONE, null, Messages.getServerString("http.error.utils.ErrorUtils.GONE"), null, t);
    }

    /**
     * Send a 412 Precondition Failed.
     * 
     * @param response
     * @param detailedmessage The message to send to the client.
     * @throws IOException
     */
    public static void preconditionFailed(HttpServletRequest request, HttpServletResponse response, String detailedmessage) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_PRECONDITION_FAILED, null, Messages.getServerString("http.error.utils.ErrorUtils.PRECONDITION_FAILED"), detailedmessage
                , null);
    }

    /**
     * Send a 412 Precondition Failed.
     * 
     * @param response
     * @param t The Throwable that caused this error.
     * @throws IOException
     */
    public static void preconditionFailed(HttpServletRequest request, HttpServletResponse response, Throwable t) throws IOException {
        writeErrorPlainText(request, response, HttpServletResponse.SC_PRECONDITION_FAILED, null, Messages.getServerString("http.error.utils.ErrorUtils.PRECONDITION_FAILED"), null, t);
    }

    /**
     * Send a 503 Service Unavailable.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param detailedmessage The message to send to the client.
     * @throws IOException
     */
    public static void serviceUnavailable(HttpServletRequest request, HttpServletResponse response, String detailedmessage, boolean useJson) throws IOException {
        String message = ErrorMessageHelper.getErrorMessage(HttpServletResponse.SC_SERVICE_UNAVAILABLE, LQEUtil.getResponseLocale(request));
        if (useJson) {
            writeErrorJson(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, message, detailedmessage, null);
        } else {
            writeErrorPlainText(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, null, message, detailedmessage, null);
        }
    }

    /**
     * Send a 503 Service Unavailable.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param detailedmessage The detailed message that caused this error.
     * @throws IOException
     */
    public static void serviceUnavailable(HttpServletRequest request, HttpServletResponse response, String detailedmessage, Throwable t, boolean useJson) throws IOException {
        String message = ErrorMessageHelper.getErrorMessage(HttpServletResponse.SC_SERVICE_UNAVAILABLE, LQEUtil.getResponseLocale(request));
        if (useJson) {
            writeErrorJson(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, message, detailedmessage, t);
        } else {
            writeErrorPlainText(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, null, message, detailedmessage, t);
        }
    }

    /**
     * Send a 503 Service Unavailable.
     * 
     * @param request The HttpServletRequest that caused this error.
     * @param response The HttpServletResponse to write the error to.
     * @param t The Throwable that caused this error.
     * @throws IOException
     */
    public static void serviceUnavailable(HttpServletRequest request, HttpServletResponse response, Throwable t,boolean useJson) throws IOException {
        String message = ErrorMessageHelper.getErrorMessage(HttpServletResponse.SC_SERVICE_UNAVAILABLE, LQEUtil.getResponseLocale(request));
        if (useJson) {
            writeErrorJson(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, message, null, t);
        } else {
            writeErrorPlainText(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, null, message, null, t);
        }
    }

    
    /**
     * Write an http error to the HttpServletResponse from the HttpResponseException thrown by the http client
     * libraries.
     * @param response The HttpServletResponse to log the error to
     * @param e The HttpResponseException to log
     * @throws IOException
     */
    public static void writeHttpResponseExceptionAsError(HttpServletRequest request, HttpServletResponse response, HttpResponseException e) throws IOException {
        // The upstream status code is passed straight through to the client, and the exception's
        // message becomes the title line. No detail is given, so the body's second line comes from
        // the exception's cause, or from the exception itself when it has no cause.
        writeErrorPlainText(request, response, e.getStatusCode(), null, e.getMessage(), null, e);
    }
    
    /**
     * An HttpResponseException is always written as plain text, even when useJson is true.
     * Anything else becomes a 500 in the requested format.
     */
    public static void writeUnknownExceptionAsError(HttpServletRequest request, HttpServletResponse response, Throwable t, boolean useJson) throws IOException{
        if (t instanceof HttpResponseException)
            writeHttpResponseExceptionAsError(request, response, (HttpResponseException)t);
        else
            internalError(request, response, t, useJson);
    }

    /**
     * Builds a JSON body with "title", "message" and "stackTrace" keys, each present only when its
     * value is non-null. This writer has no request, so the log line carries no URL and HEAD
     * requests still get a body.
     */
    private static void writeErrorJson(HttpServletResponse response, int status, String title, String message, Throwable t) throws IOException {
        String errorMsg = String.format("A servlet request is responding with a status of %d and the message is %s.", //$NON-NLS-1$
                status, (message != null) ? message : ""); //$NON-NLS-1$
        if (t != null)
            logger.error(errorMsg, t);
        else
            logger.error(errorMsg);
        JSONObject json = new JSONObject();
        try {
            if (title != null)
                json.put("title", title); //$NON-NLS-1$
            if (message != null)
                json.put("message", StringEscapeUtils.escapeHtml4(message)); //$NON-NLS-1$
            if (t != null) {
                // Despite the key name, only one line of text is sent: the cause's localized
                // message, or the throwable's own when there is no cause. If the chosen text is
                // null the key is left out, even when the other text exists.
                String cause = null;
                if (t.getCause() == null) {
                    if (t.getLocalizedMessage() != null)
                        cause = t.getLocalizedMessage();
                } else {
                    if (t.getCause().getLocalizedMessage() != null)
                        cause = t.getCause().getLocalizedMessage();
                }
                if (cause != null)
                    json.put("stackTrace", cause); //$NON-NLS-1$
            }
        } catch (JSONException e) {
            // Wrapped so callers deal only with IOException.
            throw new IOException(e);
        }
        // Set before getWriter() is called; once the writer is obtained, the character encoding
        // can no longer change.
        response.setContentType("application/json"); //$NON-NLS-1$
        response.setStatus(status); 
        response.getWriter().write(json.toString(false));
        // Commits the response; status and headers can no longer be changed after this.
        response.flushBuffer();
    }

    public static void writeErrorPlainText(HttpServletRequest request, HttpServletResponse response, int status, String subStatus, String message, String detailedmessage, Throwable t) throws IOException {
        // Builds the log text only. For example, message "Bad Request" with detail "no id" logs
        // "Bad Request no id". With a null detail, the trailing space is trimmed away and "Bad
        // Request" is logged.
        StringBuffer sb = new StringBuffer();
        if (message != null) {
            sb.append(message).append(" "); //$NON-NLS-1$
        }
        if (detailedmessage != null) {
            sb.append(detailedmessage);
        }
        String errorMsg = String.format("A servlet request to this endpoint, %s, is responding with a status of %d and the message is %s.", //$NON-NLS-1$
                request.getRequestURL(), status, sb.toString().trim());
        if (t != null)
            logger.error(errorMsg, t);
        else
            logger.error(errorMsg);
        // Status and content type are set for HEAD too, so a HEAD response still carries the error
        // status.
        response.setStatus(status);
        response.setContentType(ContentType.create("text/plain", Consts.UTF_8).toString()); //$NON-NLS-1$
        // HEAD requests should not have a response body
        if (false == request.getMethod().equals(HttpConstants.HttpMethod.HEAD.name())) {
            // The body's second line is the detailed message if it is non-empty. Otherwise it is
            // the throwable's cause message, or the throwable's own message when it has no cause.
            // With neither, the body is the title alone.
            if (detailedmessage != null && detailedmessage.length() > 0) {
                message += '\n' + detailedmessage;
            } else if (t != null) {
                if (t.getCause() == null) {
                    if (t.getLocalizedMessage() != null)
                        message += '\n' + t.getLocalizedMessage();
                } else {
                    if (t.getCause().getLocalizedMessage() != null)
                        message += '\n' + t.getCause().getLocalizedMessage();
                }
            }
            // Escaping applies even though the type is text/plain, so a client sees "a < b" as "a
            // &lt; b".
            response.getWriter().write(StringEscapeUtils.escapeHtml4(message));
            // Only non-HEAD responses are flushed here; a HEAD response is left uncommitted for
            // the container to finish.
            response.flushBuffer();
        }
    }
}
