/*
 * Response interceptor that replaces several Expires headers with one carrying the latest
 * parseable date, so later code sees a single expiry. A response with zero or one Expires header
 * is left untouched.
 */
package com.ibm.team.jis.lqe.http.client;

import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public class ExpiresHeaderFilter implements HttpResponseInterceptor {

    static private final Log _log = LogFactory.getLog(ExpiresHeaderFilter.class);

    @SuppressWarnings({ "nls", "boxing" })
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        // Replace multiple Expires headers with a single one holding the latest date
        Header[] headers = response.getHeaders("Expires");
        if (headers != null && headers.length > 1) {
            if (_log.isDebugEnabled())
                _log.error(Messages.getServerString("ExpiresHeaderFilter.multipleHeaders"));//$NON-NLS-1$
            Timestamp max = null;
            for (Header curH : headers) {
                Timestamp expires = DateUtil.parseTimeRFC2616(curH.getValue());
                // The max == null test lets the first header set max even when it does not parse,
                // so an unreadable first value is replaced by the next parseable one. Unparseable
                // later values are skipped.
                if (max == null || (expires != null && expires.after(max))) {
                    max = expires;
                }
            }
            // If no value parsed, the original headers are kept rather than removed.
            if (max != null) {
                response.removeHeaders("Expires");
                response.addHeader("Expires", DateUtil.formatTimeRFC822(max));
            }
        }
    }

}
