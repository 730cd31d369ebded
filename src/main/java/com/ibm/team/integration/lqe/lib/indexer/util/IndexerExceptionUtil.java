package com.ibm.team.integration.lqe.lib.indexer.util;

import com.ibm.team.integration.lqe.lib.indexer.BasicResourceError;
import com.ibm.team.integration.lqe.lib.indexer.IResourceError;
import com.ibm.team.integration.lqe.lib.utils.error.ExceptionUtil;

import org.apache.http.client.HttpResponseException;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class IndexerExceptionUtil {

	public static final String URL = "url"; //$NON-NLS-1$

	public static final String DESCRIPTION = "description"; //$NON-NLS-1$

	public static final String ERROR_ID = "errorId";
	
	public static final String AFTER_RETRIES = "afterRetries";
	
	public static final String TIMESTAMP = "timestamp";
	
	/**
	 * Transform a Throwable to IResourceError
	 * @param error the throwable to transform
	 * @param errorId the error id
	 * @param url the url of the failed resource
	 * @param afterRetries the number of retries after which the error occurred
	 * @return the resource error describing the throwable
	 */
	public static IResourceError toError(Throwable error, int errorId, String url, Integer afterRetries) {
		String description = ExceptionUtil.exceptionToMessage(error);
		Integer httpCode = null;
		if (error instanceof HttpResponseException) {
			// Only an HttpResponseException carries a status code. Any other throwable leaves
			// httpCode null, so the error records no HTTP code.
			httpCode = new Integer(((HttpResponseException) error).getStatusCode());
		}
		BasicResourceError e = new BasicResourceError(url, httpCode, description);
		e.setErrorId(errorId);
		e.setAfterRetries(afterRetries);
		// The timestamp is the time this error object is built, not the time the failure happened.
		e.setTimestamp(System.currentTimeMillis());
		return e;
	}
	
	
	/**
	 * Transform an IResourceError to a JSon object
	 * with mechanism to optionally truncate the description to maxLen.
	 * 
	 * @param error the error to transform into JSonObject
	 * @param truncateDescription true if we need to truncate the description, false else
	 * @param maxLen maximum number of characters we will keep if truncateDescription is true or -1 if no limit
	 * @return A transformed error object (with a truncated description if requested)
	 * @throws IllegalArgumentException
	 */
	public static JSONObject toJsonObject(IResourceError error, boolean truncateDescription, int maxLen) {
		if (error == null) {
			throw new IllegalArgumentException("Argument error must not be null"); //$NON-NLS-1$
		}
		
		JSONObject result = new JSONObject();
		try {
			if (error.getUrl() != null) {
				result.put(URL, error.getUrl());
			}
			if (error.getDescription() != null) {
				String description = error.getDescription();
				// An empty description skips truncation and is written as an empty string.
				if (truncateDescription && description.length() > 0) {
					if (maxLen != -1) {
						if (description.length() > maxLen) {
							// The result is exactly maxLen characters long: maxLen-3 characters
							// from the start plus "...". For example, maxLen 10 and a 25-character
							// description give 7 characters plus "...". A description no longer
							// than maxLen is kept whole.
							description = description.substring(0, maxLen-3) + "...";
						}
					}
				}
				
				result.put(DESCRIPTION, description);
			}
			// The error id, timestamp and retry count are always written, even when url and
			// description are absent.
			result.put(ERROR_ID, error.getErrorId());
			result.put(TIMESTAMP, error.getTimestamp());
			result.put(AFTER_RETRIES, error.getAfterRetries());
			
		} catch (JSONException e) {
			// JSONException is rethrown unchecked, so callers need no checked handling.
			throw new IllegalArgumentException(e);
		}
		
		return result;
	}

}
