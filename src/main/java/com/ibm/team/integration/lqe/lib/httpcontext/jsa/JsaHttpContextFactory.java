/*
 * Creates per-request HTTP contexts that hold a bearer-token provider for a principal, which the
 * JSA request interceptor reads back under a shared key. The client-credentials user gets a
 * provider from the no-argument factory method, plus a response check stored in its context. Every
 * other principal must be an IJsaPrincipal. Authenticator failures are rethrown as IOException.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.jsa;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorUtil;
import com.ibm.team.integration.auth.sdk.BearerTokenProviderFactory;
import com.ibm.team.integration.auth.sdk.IBearerTokenProvider;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;

import java.io.IOException;
import java.security.Principal;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class JsaHttpContextFactory implements IHttpContextFactory
{
    protected final static String CONTEXT_JSA_TOKEN = "lqe.request.jsa.token";
    
    private final BearerTokenProviderFactory bearerTokenProviderFactory;
    private final HttpContext baseContext;
    /**
     * The response check sets this back to true when the functional user's token is rejected, and
     * it is shared across every context this factory creates.
     */
    private boolean functionalUserNeedsUpdate = true;

    public JsaHttpContextFactory(BearerTokenProviderFactory bearerTokenProviderFactory) 
    {
        if (null == bearerTokenProviderFactory)
            throw new IllegalArgumentException("bearerTokenProviderFactory must not be null");

        this.bearerTokenProviderFactory = bearerTokenProviderFactory;
        baseContext = new BasicHttpContext();
    }
    
    @Override
    public HttpContext createContext(Principal principal) throws IOException
    {
        HttpContext context = new BasicHttpContext(baseContext);
        IBearerTokenProvider tokenProvider = null;
        // This is an identity comparison, so only that exact constant instance takes the
        // client-credentials branch.
        if (principal == HttpContextConstants.CLIENT_CREDS_USER) {
            try {
                tokenProvider = bearerTokenProviderFactory.createBearerTokenProvider();
            } catch (AuthenticatorException e) {
                throw new IOException(e);
            }
            // The check is stored as an attribute of this context alone, so it is tied to
            // client-credentials contexts rather than to all requests.
            context.setAttribute("lqe.response.delegatedInterceptor", new HttpResponseInterceptor() {
                @Override
                public void process(HttpResponse response, HttpContext context) throws HttpException, IOException
                {
                    try {
                        AuthenticatorUtil.verifyBearerResponse(response);
                    } catch (AuthenticatorException e) {
                        // This writes the factory's shared field from whichever thread handles the
                        // response, then fails the exchange with an HttpException.
                        functionalUserNeedsUpdate = true;
                        throw new HttpException("The functional user token appears to be invalid or expired.");
                    }
                }
            });
        }
        else {
            try {
                // A principal that is not an IJsaPrincipal causes a ClassCastException here, and
                // that exception is not wrapped as an IOException.
                tokenProvider = bearerTokenProviderFactory.createBearerTokenProvider((IJsaPrincipal) principal);
            } catch (AuthenticatorException e) {
                throw new IOException(e);
            }
        }
        context.setAttribute(CONTEXT_JSA_TOKEN, tokenProvider);
        
        return context;
    }
}
