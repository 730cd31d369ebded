package com.ibm.team.integration.lqe.lib.httpclient.json;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpErrorHandler;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A response handler that converts the response entity body to a {@link JSONObject} if the response body satisfies the
 * following conditions:
 * <ul>
 * <li>The response code is 200 (ok)</li>
 * <li>The response entity body can be fully parsed into a valid {@link JSONObject}.</li>
 * <li>The entity content-type (if present) is "application/json" or the MIME type specified in the object's constructor
 * <li>
 * </ul>
 * <p>
 * Subclasses can obtain the HTTP status code and reason phrase of the response for inclusion in their own exceptions
 * thrown from the handleResponse method. See the {@link #getStatusCode()} and {@link #getReasonPhrase()} methods.
 * </p>
 */
public class JSONObjectResponseHandler implements ResponseHandler<JSONObject> {

    protected int _sc = 0;

    protected String _reason = null;
    
    /**
     * Never null; compared with the header's MIME type after its parameters are stripped.
     */
    protected final String _mimeType; 
    
    /** 
     * Uses the standard "application/json" content type
     */
    public JSONObjectResponseHandler() {
        this(ContentType.APPLICATION_JSON.getMimeType());
    }
    
    /**
     * Create a JSON response handler that will accept a response with the specified mime type
     * @param mimeType The mime type to be accepted.
     * @throws IllegalArgumentException if {@code mimeType} is null
     */
    public JSONObjectResponseHandler(String mimeType) {
        // Rejected here because handleResponse calls equals on this value.
        if (mimeType == null)
            throw new IllegalArgumentException("mimeType must not be null");
        _mimeType = mimeType;
    }

    /**
     * Handles JSON body responses.
     * 
     * @throws InvalidJSONException if the JSON content is missing or not valid
     * @throws ClientProtocolException if the response header content type is present and does not match the expected
     *         mime type
     * @see {@link ResponseHandler#handleResponse(HttpResponse)}
     */
    @Override
    public JSONObject handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        // Recorded before any check so that subclasses can read them even when this method throws.
        // Each call overwrites them.
        this._sc = response.getStatusLine().getStatusCode();
        this._reason = response.getStatusLine().getReasonPhrase();

        HttpEntity entity = response.getEntity();

        // responseToException always throws, so any status other than 200, including other 2xx
        // codes, exits through it. The finally block still consumes the entity.
        try {
            // If the response code is not 200
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                HttpErrorHandler.responseToException(response, null);
            }

            if (entity == null)
                throw new InvalidJSONException("Missing JSON content");

            // If the content-type exists it must be valid
            Header contentTypeHeader = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
            if (contentTypeHeader != null) {
                // Parameters after ';' are dropped, e.g. "application/ld+json; charset=UTF-8"
                // yields "application/ld+json". With no header, any body is accepted.
                ContentType c = ContentType.create(contentTypeHeader.getValue().split(";")[0]);
                if (c != null && ! _mimeType.equals(c.getMimeType())) {
                    throw new ClientProtocolException(MessageFormat.format(
                            "Bad Content-Type header.  Expected {0} but got {1}.", //$NON-NLS-1$
                            _mimeType, c.getMimeType()));
                }

            }

            // Only JSONException is converted to InvalidJSONException; I/O errors while reading
            // the content propagate as IOException.
            try {
                return new LqeJsonObject(entity.getContent());
            } catch (JSONException e) {
                throw new InvalidJSONException(e);
            }
        } finally {
            try {
                // Consumes the entity on every path. A failure here is swallowed so it does not
                // hide the result or an earlier exception.
                if (entity != null)
                    EntityUtils.consume(entity);
            } catch (IOException e) {
            }
        }

    }

    /**
     * Returns the status code of the response that was processed.
     * 
     * @return the HTTP status code
     * @see {@link HttpStatus}
     */
    public int getStatusCode() {
        return this._sc;
    }

    /**
     * Return the HTTP reason phrase of the response that was processed.
     */
    public String getReasonPhrase() {
        return this._reason;
    }
}
