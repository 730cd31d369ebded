/*
 * Builds a fresh per-request HTTP context that carries basic-auth credentials for a principal,
 * which the matching request interceptor reads back under a shared key. Each context is a child of
 * one empty base context held by the factory, and the client-credentials user gets a null entry so
 * that no header is added.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.cba;

import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;

import java.io.IOException;
import java.security.Principal;

import org.apache.http.auth.Credentials;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class CbaHttpContextFactory implements IHttpContextFactory
{
    /**
     * The request interceptor reads credentials back under this same key.
     */
    protected final static String CONTEXT_CBA_CREDENTIALS = "lqe.request.cba.credentials";

    private final HttpContext baseContext;
    private final ICbaCredentialsProvider credentialsProvider;

    public CbaHttpContextFactory(ICbaCredentialsProvider credentialsProvider)
    {
        if (null == credentialsProvider)
            throw new IllegalArgumentException("credentialsProvider must not be null");
        
        this.credentialsProvider  = credentialsProvider;
        baseContext = new BasicHttpContext();
    }
    
    @Override
    public HttpContext createContext(Principal principal) throws IOException
    {
        HttpContext context = new BasicHttpContext(baseContext);
        Credentials creds = null;
        // This is an identity comparison, so only that exact constant instance skips the provider,
        // and an equal but distinct principal is still looked up.
        if (principal != HttpContextConstants.CLIENT_CREDS_USER) {
            creds = credentialsProvider.getCredentials(principal);
        }
        context.setAttribute(CONTEXT_CBA_CREDENTIALS, creds);
        
        return context;
    }
}
