/*
 * Signs outgoing requests with an OAuth 1.0 Authorization header, using the consumer properties
 * and access token that the OAuth factory placed in the context. The signature covers the method,
 * the absolute request URI, a fresh nonce and, for form-encoded POST bodies, the decoded form
 * fields. Signing errors and bad URIs are rethrown as IOException.
 */
package com.ibm.team.integration.lqe.lib.httpcontext.oauth;

import com.ibm.team.integration.lqe.lib.httpcontext.HttpRequestInterceptorUtils;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.IAccessToken;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthConsumerProperties;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class OAuthHttpRequestInterceptor implements HttpRequestInterceptor
{
    /**
     * This generator is shared by all instances and supplies the random half of each nonce.
     */
    private static final Random randomNumberGenerator = new SecureRandom();
    /**
     * Object used to synchronize calls where new OAuth signatures are being generated
     */
    private static final Object OAUTH_SIG_LOCK = new Object();

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
    {
        OAuthConsumerProperties consumerProps = (OAuthConsumerProperties) context
                .getAttribute(OAuthHttpContextFactory.CONTEXT_OAUTH_CONSUMER_PROPS);
        IAccessToken oauthToken = (IAccessToken)context.getAttribute(OAuthHttpContextFactory.CONTEXT_OAUTH_TOKEN);
        
        // Both attributes must be present, so a context made by another factory lacks them and its
        // request goes out unsigned.
        if (consumerProps != null && oauthToken != null) {
            signOAuthRequest(request,context, consumerProps, oauthToken);
        }
    }

    private void signOAuthRequest(HttpRequest request, HttpContext context, OAuthConsumerProperties props, IAccessToken token) throws IOException {
        try {
            String requestUri = HttpRequestInterceptorUtils.getAbsoluteRequestUri(request, context);
            
            String reqMethod = request.getRequestLine().getMethod();
            List<OAuth.Parameter> additionalParms = new ArrayList<OAuth.Parameter>();
            // The nonce is nanoTime plus a random long, written as a decimal string, and the sum
            // may wrap past Long.MAX_VALUE into a negative value, which only changes the digits.
            additionalParms.add(new OAuth.Parameter(OAuth.OAUTH_NONCE, String.valueOf(System.nanoTime() + randomNumberGenerator.nextLong())));
            
            // OAuth signs form parameters along with query parameters, so only form-encoded POST
            // bodies are read here, and any other body stays out of the signature.
            if(reqMethod.equals("POST") && request instanceof HttpEntityEnclosingRequest){
                // The loop stops at the first form-encoded Content-Type header and skips headers
                // that do not match.
                for(Header header: request.getHeaders(HTTP.CONTENT_TYPE)){
                    // Lowercasing first lets content types in any letter case match the
                    // form-encoded check.
                    String contentType = header.getValue().toLowerCase();
                    if(OAuth.isFormEncoded(contentType)){
                        HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest)request;
                        HttpEntity orignalEntity = enclosingRequest.getEntity();
                        if(orignalEntity != null){
                            //a regular entity may not be readable twice, so the buffered copy replaces it on the request
                            BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(orignalEntity);
                            String content = EntityUtils.toString(bufferedEntity);
                            additionalParms.addAll(OAuth.decodeForm(content));
                            enclosingRequest.setEntity(bufferedEntity);
                        }
                        break;
                    }
                }
            }
            
            OAuthConsumer consumer = new OAuthConsumer(null,
                    props.consumerKey, 
                    props.consumerSecret,
                    null); //request token service is not used since we are provided with an access token
            OAuthAccessor accessor = new OAuthAccessor(consumer);
            // Leaving the request token unset means only the access token and its secret enter the
            // signature.
            accessor.requestToken = null;
            accessor.accessToken = token.getToken();
            accessor.tokenSecret = token.getSecret();

            OAuthMessage msg;
            // A single static lock serializes message creation across every interceptor instance.
            synchronized (OAUTH_SIG_LOCK) {
                msg = accessor.newRequestMessage(reqMethod, requestUri, additionalParms);
            }

            // Unlike addHeader, setHeader replaces any Authorization header already on the
            // request, so only the OAuth one is sent.
            request.setHeader("Authorization",
                    msg.getAuthorizationHeader(null));
        } catch (OAuthException e) {
            // OAuth failures and URI syntax errors both surface to the HTTP client as IOException
            // with the same message.
            throw new IOException("Exception building OAuth Authorization Header.", e);
        } catch (URISyntaxException e) {
            throw new IOException("Exception building OAuth Authorization Header.", e);
        }
    }
}
