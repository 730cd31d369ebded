/*
 * Adds an Authorization: Bearer header to each request whose context holds a token provider from
 * the JSA factory. The token is requested per request for its absolute URI. Failures to build that
 * URI or to get a token surface as IOException.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.jsa;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.IBearerTokenProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpRequestInterceptorUtils;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class JsaHttpRequestInterceptor implements HttpRequestInterceptor
{
    private static final String BEARER = "Bearer %s";
    
    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
    {
        IBearerTokenProvider tokenProvider = (IBearerTokenProvider)context.getAttribute(JsaHttpContextFactory.CONTEXT_JSA_TOKEN);
        if (null != tokenProvider) {
            String bearerToken;
            try {
                String requestUri = HttpRequestInterceptorUtils.getAbsoluteRequestUri(request, context);
                // The first argument is always false here, and the provider receives the absolute
                // URI resolved from the request and its context.
                bearerToken = tokenProvider.provideBearerToken(false, requestUri);
            } catch (AuthenticatorException e) {
                throw new IOException(e);
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }

            // For example, a provider returning abc123 yields the header value "Bearer abc123",
            // and addHeader keeps any Authorization header already set.
            request.addHeader("Authorization", String.format(BEARER, bearerToken));
        }
    }
}
