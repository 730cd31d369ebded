/*
 * Drains an HttpClient response body so its pooled connection can be released for reuse.
 */
package com.ibm.team.jfs.app.http.util;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Helpers for responses received by an HTTP client.
 */
public final class HttpResponseUtil {

	private HttpResponseUtil() {
	}

	/**
	 * Reads what is left of the response body, so the connection can be reused. A null response
	 * or a failure while reading is ignored.
	 */
	public static void finalize(HttpResponse response) {
		if (response == null) {
			return;
		}
		try {
			// EntityUtils.consume returns at once for a null entity, and otherwise closes the
			// content stream after reading it.
			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			// the connection is then closed instead of reused
		}
	}
}
