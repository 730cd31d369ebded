/*
 * Builds the Apache HttpContext objects that carry credentials for outgoing calls, chosen by the
 * provider's authentication settings. When authentication is disabled, every factory method
 * returns null. For "authtype.jts" it fills a BasicHttpContext with an OAuth access token and the
 * consumer properties; any other type is delegated to JSAHttpContextFactory. Functional contexts
 * never read a token from a request, while user contexts take it from the incoming request.
 */
package com.ibm.team.integration.reporting.common.auth;

import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class HttpContextFactory {
	private static Logger logger = Logger.getLogger(HttpContextFactory.class.getName()); //$NON-NLS-1$ 

	/**
	 * Overload that only needs the request's servlet context.
	 */
	public static HttpContext createFunctionalHttpContext(HttpServletRequest request, IAuthInfoProvider bean) {
		return createFunctionalHttpContext(request.getServletContext(), bean);
	}
	
	public static HttpContext createFunctionalHttpContext(ServletContext context, IAuthInfoProvider bean) {		
		
		if (bean.isAuthenticationEnabled()) {
			if ("authtype.jts".equals(bean.getAuthType()))  { //$NON-NLS-1$
			
				OAuthConsumerProperties consumerProperties = bean.getOauthConsumerPoperties();
				// Without consumer properties no JTS context is built, so callers must handle null
				// here as well as for disabled authentication.
				if (consumerProperties == null) {
					return null;
				}
				
				HttpContext httpContext = new BasicHttpContext();
				OAuthContextUtil.setOAuthAccessToken(httpContext, new OAuthAccessToken("", ""));
				OAuthContextUtil.setOAuthConsumerProperties(httpContext, consumerProperties);
			
				return httpContext;
				
			} else {
				return JSAHttpContextFactory.createFunctionalUserContext(context);
			}
		}
		
		return null;
	}
	
	/**
	 * For JTS, the access token attribute is copied from baseContext into the new context, so
	 * baseContext must be non-null whenever a JTS context is produced.
	 */
	public static HttpContext createHttpContext(HttpServletRequest request, IAuthInfoProvider bean, HttpContext baseContext) {
		HttpContext context = HttpContextFactory.createHttpContext(request, bean);
		if (context != null && "authtype.jts".equals(bean.getAuthType())) { //$NON-NLS-1$
			context.setAttribute("com.ibm.team.jfs.app.oauth.accessToken", baseContext.getAttribute("com.ibm.team.jfs.app.oauth.accessToken")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return context;
		
	}
	
	public static HttpContext createHttpContext(HttpServletRequest request, IAuthInfoProvider bean) {
		
		if (bean.isAuthenticationEnabled()) {
			
			if ("authtype.jts".equals(bean.getAuthType()))  { //$NON-NLS-1$
			
				OAuthAccessToken token = null;
				try {
					// The request holders named from the JTS discovery URL are tried first; the
					// Authorization header is consulted only when they yield no token.
					token = AuthenticationUtil.getAccessTokenFromRequest(request, HttpUtil.getJTSAccessTokenHolderName(bean.getJts_discovery()), HttpUtil.getJTSAccessTokenSecretHolderName(bean.getJts_discovery()));
					
					if (token == null) {
						try {
							token = AuthenticationUtil.getAccessTokenInAuthenticationHeader(request, null);
						} catch (Exception e) {  //any failure here will keep token null and fail it later on
							logger.trace(e.getLocalizedMessage());
						}				
					}
				} catch (OauthHandleException e) {
					logger.error(e.getTranslatedExceptionCodeMsg());
				}
				
				OAuthConsumerProperties oAuthConsumerProperties = bean.getOauthConsumerPoperties();
				if (oAuthConsumerProperties == null) {	
					return null;
				}
				
			    // The context is still built when no token was found, and it then carries a null
			    // token.
			    HttpContext context = new BasicHttpContext();
			    
				OAuthContextUtil.setOAuthAccessToken(context, token);
				OAuthContextUtil.setOAuthConsumerProperties(context, oAuthConsumerProperties);

			    return context;
				
			} else {		
				return JSAHttpContextFactory.createContext(request);
			}
		}
		
		return null;
	}

}
