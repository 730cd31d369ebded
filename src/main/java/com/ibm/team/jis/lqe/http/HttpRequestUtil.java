/*
 * Derives facts about an incoming request: the application's root URL as the client addressed it,
 * and single-valued parameter maps parsed from a query string or a form body. The stream variant
 * reads the whole body into a string and delegates to the string variant, so both follow the same
 * first-value-wins rule and keep the parameters in their original order.
 */
package com.ibm.team.jis.lqe.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Helpers to read incoming requests.
 */
public class HttpRequestUtil {

    private HttpRequestUtil() {
    }

    /**
     * Returns the root URL of this application as the client addressed it:
     * <code>scheme://host[:port]/context</code>, the port left out when it is the scheme's
     * default.
     */
    public static String getAppRootUrl(HttpServletRequest request) {
        String scheme = request.getScheme();
        int port = request.getServerPort();
        StringBuilder sb = new StringBuilder();
        sb.append(scheme).append("://").append(request.getServerName()); //$NON-NLS-1$
        // A non-positive port is handled like a default port and omitted; scheme http with port
        // 8080 and context /lqe ends in ":8080/lqe", while http with port 80 has no port part.
        boolean defaultPort = port <= 0 || ("http".equalsIgnoreCase(scheme) && port == 80) //$NON-NLS-1$
                || ("https".equalsIgnoreCase(scheme) && port == 443); //$NON-NLS-1$
        if (!defaultPort) {
            sb.append(':').append(port);
        }
        // The servlet API gives an empty context path for the root context, so nothing is appended
        // there.
        String context = request.getContextPath();
        if (context != null) {
            sb.append(context);
        }
        return sb.toString();
    }

    /**
     * Parses an <code>application/x-www-form-urlencoded</code> string (a query string or form
     * body, UTF-8). A name given more than once keeps its first value.
     *
     * @param query the encoded parameters, may be <code>null</code>
     * @return the parameters in their order, never <code>null</code>
     */
    public static Map<String, String> getSingleValueQueryParams(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Null and empty input return a fresh, modifiable empty map without parsing.
        if (query == null || query.isEmpty()) {
            return params;
        }
        List<NameValuePair> pairs = URLEncodedUtils.parse(query, Consts.UTF_8);
        for (NameValuePair p : pairs) {
            // Only the first occurrence of a name is kept: "a=1&b=2&a=3" gives {a=1, b=2}, in that
            // order because of the LinkedHashMap.
            if (!params.containsKey(p.getName())) {
                params.put(p.getName(), p.getValue());
            }
        }
        return params;
    }

    /**
     * Reads a form body from the stream and parses it like
     * {@link #getSingleValueQueryParams(String)}.
     */
    public static Map<String, String> getSingleValueQueryParams(InputStream in) throws IOException {
        if (in == null) {
            return new LinkedHashMap<String, String>();
        }
        // IOUtils.toString reads to the end of the stream and leaves it open, so closing it stays
        // with the caller.
        return getSingleValueQueryParams(IOUtils.toString(in, Consts.UTF_8));
    }
}
