package com.ibm.team.integration.lqe.lib.httpclient.json;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpErrorHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;

/**
 * A response handler that converts the response entity body to a {@link JSONArray} if the response body satisfies the
 * following conditions:
 * <ul>
 * <li>The response code is 200 (ok)</li>
 * <li>The response entity body can be fully parsed into a valid {@link JSONArray}.</li>
 * <li>The entity content-type (if present) is "application/json".</li>
 * </ul>
 * <p>
 * Subclasses can obtain the HTTP status code and reason phrase of the response for inclusion in their own exceptions
 * thrown from the handleResponse method. See the {@link #getStatusCode()} and {@link #getReasonPhrase()} methods.
 * </p>
 */
public class JSONArrayResponseHandler implements ResponseHandler<JSONArray> {
	/**
	 * Overwritten by each handleResponse call to hold the last response seen. Before any call it
	 * is 0, with a null reason.
	 */
	protected int _sc = 0;
	protected String _reason = null;
	
	/**
	 * Handles JSON body responses.
	 * @throws InvalidJSONException if the JSON content is missing or not valid
	 * @throws ClientProtocolException if the response header content type is present and not "application/json"
	 * @see {@link ResponseHandler#handleResponse(HttpResponse)}
	 */
	@Override
    public JSONArray handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		// Recorded before any check so that subclasses can read them even when this method throws.
		this._sc = response.getStatusLine().getStatusCode();
		this._reason = response.getStatusLine().getReasonPhrase();
		
		HttpEntity entity = response.getEntity();

		// responseToException always throws, so any non-200 code, including other 2xx codes,
		// leaves through that exception. The finally block still runs.
		try {
			//If the response code is not 200
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				HttpErrorHandler.responseToException(response, null);
			
			if (entity == null)
				throw new InvalidJSONException("Missing JSON content");
			
			//If the content-type exists it must be valid
			Header contentTypeHeader = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
			if (contentTypeHeader != null) {
				// Parameters after ';' are dropped, e.g. "application/json; charset=UTF-8" yields
				// "application/json". A missing header skips this check.
				ContentType c = ContentType.create(contentTypeHeader.getValue().split(";")[0]);
				if (c != null && !ContentType.APPLICATION_JSON.getMimeType().equals(c.getMimeType())) {
					throw new ClientProtocolException(
							MessageFormat.format("Bad Content-Type header.  Expected {0} but got {1}.", //$NON-NLS-1$
									ContentType.APPLICATION_JSON.getMimeType(), c.getMimeType()));
				}
				
			}
			// Decoded as UTF-8 whatever charset the header names.
			Reader reader = new InputStreamReader(entity.getContent(), Consts.UTF_8);
			return new JSONArray(reader);
		} catch (JSONException e) {
			throw new InvalidJSONException(e);
		} finally {
			// Consumes the entity after success or failure. A failure here is ignored so it cannot
			// replace the result or the original exception.
			try {
				if (entity != null)
					EntityUtils.consume(entity);
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Returns the status code of the response that was processed.
	 * @see {@link HttpStatus}
	 * @return the HTTP status code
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
