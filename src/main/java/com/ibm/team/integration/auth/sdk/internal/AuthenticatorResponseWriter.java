/*
 * Writes HTTP responses for the authentication SDK: JSON bodies, and error reports rendered as
 * JSON, HTML or plain text. The request-based sendError picks a content type from the client's
 * accepted types among three supported ones and a charset from Accept-Charset, then hands off to
 * the response-based sendError, which validates arguments, sets status and headers, and writes the
 * body. The IMessage variant resolves the client-facing strings from the request and joins that
 * same path. Both the JSON writer and the final error writer leave a null or already committed
 * response untouched.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.IAuthenticatorResponseWriter;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.core.common.http.ServletRequestUtil;
import com.ibm.team.integration.core.common.http.error.HttpNotAcceptableException;
import com.ibm.team.integration.core.common.json.IJSONSerializable;
import com.ibm.team.integration.core.common.json.JSONObject;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class AuthenticatorResponseWriter implements IAuthenticatorResponseWriter {

    private final ILog          _logger = Log.getLogger(AuthenticatorResponseWriter.class);
    /**
     * Only used to log the container error when the output stream cannot be opened or written.
     */
    private static final MessageBundle _messages = com.ibm.team.integration.auth.sdk.nls.Messages.bundle;
    /**
     * Candidate types for content negotiation of error reports; filled once in the static block
     * and not changed afterwards.
     */
    private static final Set<String> _supportedContentTypes = new HashSet<String>();
    
    static {
        Collections.addAll(_supportedContentTypes, new String[] {
                "application/json"
                ,"text/html"
                ,"text/plain"
            });
    }
 
    
    /** {@inheritDoc} */
    @Override
    public void serializeJsonResponse(HttpServletResponse servletResponse, int status, IJSONSerializable responseBody) throws IOException {
        /*
         *  Set the response headers & serialize to JSON
         */
        _logger.debug("Entering serializeResponse", new Object[0]);
        // A committed response can no longer take a status or headers. This check runs before the
        // body check, so a null body on a committed response returns silently instead of throwing.
        if (servletResponse == null || servletResponse.isCommitted()) {
            _logger.debug("The referenced response has already been committed", new Object[0]);
            return;
        }
        // The status is set before the body is checked, so a null body throws while the status is
        // already applied.
        servletResponse.setStatus(status);
        Writer writer = null;
        if (responseBody == null) {
            _logger.debug("No responseBody has been specified", new Object[0]);
            throw new IllegalArgumentException("No responseBody has been specified");
        }
        _logger.debug("Status: %d; Response Body:\n%s", new Object[] {status, responseBody});
        String charset = "UTF-8";
        servletResponse.setContentType("application/json");
        servletResponse.setCharacterEncoding(charset);
        writer = new OutputStreamWriter(servletResponse.getOutputStream(),charset);
        responseBody.serialize(writer, true);
    }


    /** {@inheritDoc} */
    @SuppressWarnings("boxing")
    @Override
    public void sendError(HttpServletRequest request, HttpServletResponse response, int status, String code, String message, String messageExplanation, String messageUserAction) {
        _logger.debug("Entering sendError", new Object[0]);
        String contentType;
        try {
            contentType = ServletRequestUtil.getAcceptableContentType(request,_supportedContentTypes,"application/json");
        }
        catch (HttpNotAcceptableException e) {
            // No acceptable type still yields a readable error body instead of a negotiation
            // failure.
            contentType = "text/plain";
        }

        String charsets = request.getHeader("Accept-Charset");
        String charset = "UTF-8";
        //Prefer utf-8, fall back to ISO-8859-1 only if the client does not accept utf-8
        if (charsets != null && !charsets.contains("UTF-8")) {
                // The first contains check is case-sensitive, so the header is uppercased and
                // checked again. Example: "iso-8859-1, utf-8" keeps UTF-8; "iso-8859-1" alone
                // switches to ISO-8859-1; "windows-1252" stays UTF-8.
                charsets = charsets.toUpperCase(Locale.ENGLISH);
                if(!charsets.contains("UTF-8") && charsets.contains("ISO-8859-1")) {
                    charset = "ISO-8859-1";
                }
        }
        _logger.debug("contentType: \"%s\"; charset: \"%s\"; status: %d; code: \"%s\"; message: \"%s\"", new Object[] {contentType,charset,status,code,message});
        // Continues in the response-based overload, which validates code and message and writes
        // the body.
        sendError(response,contentType,charset,status,code,message,messageExplanation,messageUserAction);
    }
    
    /** {@inheritDoc} */
    @SuppressWarnings("boxing")
    @Override
    public void sendError(HttpServletResponse response, String contentType, String charset, int status, String code, String message, String messageExplanation, String messageUserAction) {
        _logger.debug("Entering sendError", new Object[0]);
        // Code and message are checked before the committed test, so a blank value throws even
        // when nothing would be written.
        if (code == null || code.trim().length() == 0) {
            throw new IllegalStateException("code must not be null or empty");
        }        
        if (message == null || message.trim().length() == 0) {
            throw new IllegalStateException("message must not be null or empty");
        }
        if (response == null || response.isCommitted()) {
            _logger.debug("sendError - response already committed", new Object[0]);
            return;
        }
        if (contentType == null || contentType.trim().length() == 0) {
            throw new IllegalArgumentException("contentType must not be null or empty");
        }
        
        // Only null falls back to UTF-8; an empty or unknown name reaches the writer and fails
        // there.
        if(charset == null) {
            charset = "UTF-8";
        }
        response.setStatus(status);
        response.setContentType(contentType);
        response.setCharacterEncoding(charset);
        _logger.debug("contentType: \"%s\"; charset: \"%s\"; status: %d; code: \"%s\"; message: \"%s\"", new Object[] {contentType,charset,status,code,message});
        Writer writer;
        try {
            // An unsupported charset name raises UnsupportedEncodingException, an IOException, so
            // it is caught here too. Status and headers are already set, so the client gets them
            // with an empty body.
            writer = new OutputStreamWriter(response.getOutputStream(), charset);
        }
        catch (IOException e) {
            _logger.fatal(_messages.message("SSOSDK.ContainerError"), e);
            return;
        }
        // Exact match: a value with parameters such as "application/json; charset=UTF-8" is
        // rendered by the text branch.
        if(contentType.equals("application/json")) {
            JSONObject errorObj = new JSONObject();
            errorObj.put("error_code", code);
            errorObj.put("error_message", message);
            // Optional fields are left out of the JSON object when null rather than written as
            // null.
            if(messageExplanation != null) {
                errorObj.put("error_message_explanation", messageExplanation);
            }
            if(messageUserAction != null) {
                errorObj.put("error_message_useraction", messageUserAction);
            }
    
            _logger.debug("contentType: \"%s\"; charset: \"%s\"; status: %d; responseBody: \"%s\"", new Object[] {contentType,charset,status,errorObj});
            try {
                errorObj.serialize(writer,true);
            }
            catch (IOException e) {
                _logger.fatal(_messages.message("SSOSDK.ContainerError"), e);
                return;
            }
        }
        else {
            // PrintWriter does not throw IOException, so write errors in this branch are not
            // logged; flush at the end pushes buffered text through the OutputStreamWriter.
            PrintWriter pw = new PrintWriter(writer);
            boolean html = contentType.equals("text/html");
            if(html) {
                // Only the HTML form is escaped, because its values sit inside markup; plain text
                // is written as given.
                code = escapeHtml(code);
                message = escapeHtml(message);
                messageExplanation = escapeHtml(messageExplanation);
                messageUserAction = escapeHtml(messageUserAction);
                pw.println("<html><body><pre>");
            }
            // Each field goes on its own "name: value" line, ended with the platform line
            // separator.
            pw.printf("%s: %s%n", "error_code", code);
            pw.printf("%s: %s%n", "error_message", message);
            if(messageExplanation != null) {
                pw.printf("%s: %s%n", "error_message_explanation", messageExplanation);
            }
            if(messageUserAction != null) {
                pw.printf("%s: %s%n", "error_message_useraction", messageUserAction);
            }
            if(html) {
                pw.println("</pre></body></html>");
            }
            pw.flush();
        }
    }

    /** {@inheritDoc} */
    @SuppressWarnings("boxing")
    @Override
    public void sendError(HttpServletRequest request, HttpServletResponse response, IMessage message, int status, String errorCode) {
        // The message must not be null. Explanation and user action may come back null and are
        // then omitted from the report.
        String clientMessage = message.getClientString(request);
        String clientMessageExplanation = message.getClientStringExplanation(request);
        String clientMessageUserAction = message.getClientStringUserAction(request);
        // Routes through content and charset negotiation, so the report format follows the
        // request's headers.
        sendError(request,response,status,errorCode,clientMessage,clientMessageExplanation,clientMessageUserAction);
    }

    /**
     * Escapes HTML markup characters so the value can be embedded in an HTML page.
     */
    private static String escapeHtml(String value) {
        // Passing null through keeps optional fields null, so the null checks at the print calls
        // still skip them.
        if(value == null) {
            return null;
        }
        // The & must be replaced first, otherwise the & inside "&lt;" and "&gt;" would be escaped
        // again. Example: "a<b & c" becomes "a&lt;b &amp; c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
}
