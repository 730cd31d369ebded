/*
 * Reads one request header as a single string, merging repeated occurrences so callers need not
 * walk the servlet enumeration themselves.
 */
package com.ibm.team.jis.lqe.http;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers to read HTTP headers.
 */
public class HttpParseUtil {

    private HttpParseUtil() {
    }

    /**
     * Returns the value of a request header. A header sent several times is joined into one
     * comma separated list, as HTTP allows for list-valued headers.
     *
     * @return the value, or <code>null</code> if the request has no such header
     */
    public static String getHeaderValue(String name, HttpServletRequest request) {
        Enumeration<String> values = request.getHeaders(name);
        // The servlet API lets getHeaders return null when the container refuses access to
        // headers; getHeader is then the only way left to read the value.
        if (values == null) {
            return request.getHeader(name);
        }
        StringBuilder sb = null;
        // sb stays null until the first non-null value, and the separator goes only between
        // values, so headers "a" and "b" give "a, b" and no usable header gives null.
        while (values.hasMoreElements()) {
            String v = values.nextElement();
            if (v == null) {
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder(v);
            } else {
                sb.append(", ").append(v); //$NON-NLS-1$
            }
        }
        return sb == null ? null : sb.toString();
    }
}
