/*
 * Makes the DownstreamAuth challenge known to the HTTP client; each call creates a new scheme
 * object whose only own behaviour is its name, and the given params are ignored.
 */
package com.ibm.team.jis.lqe.http.client;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * Answers the Jazz "DownstreamAuth" challenge. The credentials themselves travel in the headers
 * that the request interceptors add, so the scheme only has to be known to the client.
 */
public class JazzDownstreamAuthSchemeFactory implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(HttpParams params) {
        return new AbstractAuthScheme() {
            @Override
            public String getSchemeName() {
                return "DownstreamAuth"; //$NON-NLS-1$
            }
        };
    }
}
