/*
 * Holds HTTP names used across the application, currently the request-method enum; the private
 * constructor stops instances of the holder.
 */
package com.ibm.team.jis.lqe.http;

/**
 * HTTP names shared by the servlets and filters of this application.
 */
public final class HttpConstants {

    private HttpConstants() {
    }

    /** The HTTP request methods the servlets answer. */
    public enum HttpMethod {
        GET, HEAD, POST, PUT, DELETE
    }
}
