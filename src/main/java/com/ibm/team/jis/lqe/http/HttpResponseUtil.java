/*
 * Releases a response received from another server by draining its entity, so pooled connections
 * can be reused.
 */
package com.ibm.team.jis.lqe.http;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Helpers for responses received from other servers.
 */
public class HttpResponseUtil {

    private HttpResponseUtil() {
    }

    /**
     * Consumes what is left of the response entity so the connection goes back to the pool.
     * A <code>null</code> response and failures while reading are ignored.
     */
    public static void finalize(HttpResponse response) {
        if (response == null || response.getEntity() == null) {
            return;
        }
        // A failure while draining is swallowed so cleanup code is not interrupted by it; the body
        // cannot be read afterwards in either case.
        try {
            EntityUtils.consume(response.getEntity());
        } catch (Exception e) {
            // the connection is discarded by the pool
        }
    }
}
