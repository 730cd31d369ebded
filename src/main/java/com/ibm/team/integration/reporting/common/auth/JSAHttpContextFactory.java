/*
 * Builds Apache HttpClient contexts that carry a bearer token provider under CONTEXT_JSA_TOKEN,
 * which JSAHttpRequestInterceptor reads to sign each outgoing request. A context is made from the
 * servlet request's user account, from a given JSA account, or for the functional user. The
 * functional-user context also stores a response interceptor that checks the bearer response of
 * every reply. The provider lives only in the context, so each context has to be passed to the
 * HTTP client call whose requests it should authenticate.
 */
package com.ibm.team.integration.reporting.common.auth;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorUtil;
import com.ibm.team.integration.auth.sdk.BearerTokenProviderFactory;
import com.ibm.team.integration.auth.sdk.IBearerTokenProvider;
import com.ibm.team.integration.reporting.common.beans.JSAUserAccountBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class JSAHttpContextFactory
{

    /**
     * Package-visible key shared with JSAHttpRequestInterceptor; its value is an
     * IBearerTokenProvider or null.
     */
    protected static final String CONTEXT_JSA_TOKEN = "rs.request.jsa.token";
    public static final String CONTEXT_DELEGATED_RESPONSE_INTERCEPTOR = "rs.response.delegatedInterceptor";

    public static HttpContext createContext( HttpServletRequest servletRequest )
    {
        HttpContext ctx = new BasicHttpContext();
        IBearerTokenProvider btProvider = null;

        try
        {
            UserAccountBean userAccount = HttpUtil.getUserAccountFromRequest( servletRequest );

            // Only JSA accounts get a provider; for any other account, or none, the attribute
            // stays null and the interceptor sends requests without an Authorization header.
            if ( userAccount instanceof JSAUserAccountBean )
            {
                BearerTokenProviderFactory btProviderFactory = new BearerTokenProviderFactory( servletRequest.getServletContext() );
                btProvider = btProviderFactory.createBearerTokenProvider( ((JSAUserAccountBean) userAccount).getJsaPrincipal() );
            }
            
            ctx.setAttribute( CONTEXT_JSA_TOKEN, btProvider );
        }
        catch ( AuthenticatorException ase )
        {
            // Authenticator failures are rethrown unchecked, so callers of the factory need not
            // declare AuthenticatorException.
            throw new RuntimeException( ase );
        }

        return ctx;
    }
    
    /**
     * Unlike the request-based variant, the caller supplies the JSA account directly; it must not
     * be null, because its principal is read without a check.
     */
    public static HttpContext createContext( ServletContext servletContext, JSAUserAccountBean jsaUserAccount )
    {
        HttpContext ctx = new BasicHttpContext();
        IBearerTokenProvider btProvider = null;
        try
        {
			BearerTokenProviderFactory btProviderFactory = new BearerTokenProviderFactory( servletContext );
			btProvider = btProviderFactory.createBearerTokenProvider( jsaUserAccount.getJsaPrincipal() );
            ctx.setAttribute( CONTEXT_JSA_TOKEN, btProvider );
		}
		catch ( AuthenticatorException ase )
		{
			throw new RuntimeException( ase );
		}
        return ctx;
    }
    /*
     * Create a context to be used for functional user requests
     */
    public static HttpContext createFunctionalUserContext( ServletContext servletcontext )
    {
        HttpContext ctx = new BasicHttpContext();
        IBearerTokenProvider btProvider = null;
        
        try
        {
            BearerTokenProviderFactory btProviderFactory = new BearerTokenProviderFactory( servletcontext );
            // No principal is passed here, unlike the per-user variants.
            btProvider = btProviderFactory.createBearerTokenProvider();
        }
        catch ( AuthenticatorException ase )
        {
            throw new RuntimeException( ase );
        }
        
        /* For functional user case, verify the functional user token for every response.
        If the functional user token is invalid or expired, a run time exception is thrown. */
        HttpResponseInterceptor functionalUserResponseInterceptor = new HttpResponseInterceptor()
        {
            
            @Override
            public void process( HttpResponse response, HttpContext context ) throws HttpException, IOException
            {
                try
                {
                    AuthenticatorUtil.verifyBearerResponse( response );
                }
                catch ( AuthenticatorException ase )
                {
                    // A rejected response comes out of response processing as this unchecked
                    // exception, carrying only this message.
                    throw new RuntimeException( "The functional user token appears to be invalid or expired." );
                }
                
            }
        };
        // Stored under a public key so the checker can be looked up from the context by that key
        // and applied to responses.
        ctx.setAttribute( CONTEXT_DELEGATED_RESPONSE_INTERCEPTOR, functionalUserResponseInterceptor );
        
        ctx.setAttribute( CONTEXT_JSA_TOKEN, btProvider );
    
        return ctx;
    }
}
