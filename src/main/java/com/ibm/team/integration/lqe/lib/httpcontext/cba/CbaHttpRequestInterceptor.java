/*
 * Adds a Basic Authorization header to an outgoing request when its context holds credentials
 * under the factory's key, and leaves the request unchanged otherwise.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.cba;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

public class CbaHttpRequestInterceptor implements HttpRequestInterceptor
{

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
    {
        BasicScheme basicScheme = new BasicScheme();
        Credentials creds = (Credentials)context.getAttribute(CbaHttpContextFactory.CONTEXT_CBA_CREDENTIALS);
        
        if (null != creds) {
            // BasicScheme is created per call, so no state carries over between requests, and
            // addHeader keeps any header already present.
            Header authHeader = basicScheme.authenticate(creds, request, context);
            request.addHeader(authHeader);
        }
    }
}
