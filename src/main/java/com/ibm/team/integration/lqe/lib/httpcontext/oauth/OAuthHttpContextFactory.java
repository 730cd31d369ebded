/*
 * Creates per-request HTTP contexts holding OAuth consumer properties and an access token, which
 * the OAuth request interceptor uses to sign requests. A base context holds the optional rewrite
 * pattern, and every child context sees it through parent lookup. The client-credentials user gets
 * a token with an empty key and secret instead of calling the provider.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth;

import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.IAccessToken;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthAccessToken;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthConsumerProperties;

import java.io.IOException;
import java.security.Principal;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class OAuthHttpContextFactory implements IHttpContextFactory
{
    protected final static String CONTEXT_OAUTH_TOKEN = "lqe.request.oauth.token";
    protected final static String CONTEXT_OAUTH_CONSUMER_PROPS = "lqe.request.oauth.consumerProperties";

    /**
     * These two constants are shared by every context and only ever fill the token slot.
     */
    private final static IAccessToken CLIENT_CREDS_TOKEN = new OAuthAccessToken("", "");
    private final static IAccessToken INVALID_TOKEN = new OAuthAccessToken("invalid", "invalid");

    private final IOAuthAccessTokenProvider tokenProvider;
    private final HttpContext baseContext;
    private final OAuthConsumerProperties consumerProps;
    
    public OAuthHttpContextFactory(OAuthConsumerProperties consumerProps, IOAuthAccessTokenProvider tokenProvider, String rewritePattern)
    {
        this.consumerProps = consumerProps;
        this.tokenProvider  = tokenProvider;
        baseContext = new BasicHttpContext();
        // The pattern is set once on the base context, so every child created in createContext
        // inherits it, and a null pattern leaves the attribute absent.
        if (rewritePattern != null) {
            baseContext.setAttribute("lqe.request.rewritePattern", rewritePattern);
        }
    }
    
    @Override
    public HttpContext createContext(Principal user) throws IOException
    {
        HttpContext context = new BasicHttpContext(baseContext);
        
        // Each context gets its own copy of the key and secret rather than the factory's instance.
        context.setAttribute(CONTEXT_OAUTH_CONSUMER_PROPS, new OAuthConsumerProperties(consumerProps.consumerKey, consumerProps.consumerSecret));

        // This is an identity comparison against the constant, so only that exact instance counts
        // as the client-credentials user.
        if (user == HttpContextConstants.CLIENT_CREDS_USER) {
            context.setAttribute(CONTEXT_OAUTH_TOKEN, CLIENT_CREDS_TOKEN);
        } else {
            IAccessToken token = tokenProvider.getToken(user);
            // Falling back to the invalid token keeps the token attribute non-null, so the
            // interceptor still signs the request, with credentials the server should reject.
            if (null == token) {
                token = INVALID_TOKEN;
            }
            
            context.setAttribute(CONTEXT_OAUTH_TOKEN, token);
        }
    
        return context;
    }
}
