/*
 * Makes the "oauth" challenge known to the HTTP client; each call returns a new scheme whose only
 * own behaviour is its name, and the params are ignored.
 */
package com.ibm.team.jis.lqe.http.client;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * Answers the "OAuth" challenge. Requests are signed by the OAuth request interceptor, so the
 * scheme only has to be known to the client.
 */
public class OAuthAuthSchemeFactory implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(HttpParams params) {
        return new AbstractAuthScheme() {
            @Override
            public String getSchemeName() {
                return "oauth"; //$NON-NLS-1$
            }
        };
    }
}
