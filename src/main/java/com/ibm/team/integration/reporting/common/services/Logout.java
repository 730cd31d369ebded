package com.ibm.team.integration.reporting.common.services;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.reporting.common.auth.JSAAuthenticator;
import com.ibm.team.integration.reporting.common.beans.JSAUserAccountBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.cache.UserAccountCache;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.jfs.app.http.util.CookieUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * <p>
 * As part of SGS logout action, this servlet presents user with a page pre-populated with the JTS
 * logout RESTful web service URL.
 * </p>
 * <p>
 * With JSA authentication, it instead forwards to the JSA logout and redirects to the final page
 * once JSA returns here.
 * </p>
 */
public class Logout extends HttpServlet {
    private static final long serialVersionUID = 4096757649950448031L;

    // Session attribute for final redirection URL in oidc logout scenario
    private static final String OIDC_MODE_REDIRECTION_URL_ATTRIBUTE = "oidc_mode_final_redirection_url"; //$NON-NLS-1$

    // Marker value for no final redirection URL in oidc logout scenario
    private static final String OIDC_MODE_NOREDIRECTION_URL_ATTRIBUTE = "no_redirection_url"; //$NON-NLS-1$
    
    // JSA logout service
    private static final String OIDC_LOGOUT_URL = "/jsa?logout=true"; //$NON-NLS-1$

    // JSA logout service and landing page
    private static final String OIDC_LOGOUT_URL_AND_LANDING_PAGE = "/jsa?logout=true&landingPage="; //$NON-NLS-1$

    // Request parameter holding the final redirection URL
    private static final String RETURN_ATTRIBUTE = "return"; //$NON-NLS-1$

    // Path of this servlet, used as landing page for jsa
    private static final String LOG_OUT = "logout"; //$NON-NLS-1$

    public static Logger logoutServiceLogger = Logger.getLogger(Logout.class.getName());

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Declared outside the try so the finally block can evict this user from the cache on
        // every path, including forwards and exceptions.
        UserAccountBean user = null;
        try {
            // Outside JSA mode, the OAuth token cookies are cleared and a page pointing at the JTS
            // logout service is shown. In JSA mode the servlet runs twice, around the JSA logout.
            if (!"authtype.jsa".equals(AppConfiguration.getInstance().getAuthType())) { //$NON-NLS-1$

                String accessTokenCookiePrefix = HttpUtil.getAccessTokenHolderNamePrefix();

                String accessTokenSecretCookiePrefix = HttpUtil.getAccessTokenSecretHolderNamePrefix();

                String jtsDiscoveryURL = AppConfiguration.getInstance().getJts_discovery();

                OAuthConsumerProperties consumerProperties = AppConfiguration.getInstance()
                        .getOauthConsumerPoperties();
                // The user is looked up only when both the discovery URL and the consumer
                // properties are configured. Otherwise nothing is evicted from the cache.
                if (jtsDiscoveryURL != null && consumerProperties != null) {
                    user = AuthenticationUtil.getUserAccount(req, jtsDiscoveryURL, consumerProperties);
                }

                Cookie[] cookies = CookieUtil.getCookies(req.getHeaders("Cookie")); //$NON-NLS-1$

                String tokenKey = null;
                String tokenSecret = null;
                String consumerKey = null;

                // Every cookie whose name starts with one of the prefixes is removed. If several
                // match, the last value read is the one used.
                for (Cookie cookie : cookies) {
                    if (cookie.getName().startsWith(accessTokenCookiePrefix)) {
                        HttpUtil.removeCookie(cookie.getName(), req.getContextPath(), req, resp);
                        tokenKey = cookie.getValue();
                    } else if (cookie.getName().startsWith(accessTokenSecretCookiePrefix)) {
                        HttpUtil.removeCookie(cookie.getName(), req.getContextPath(), req, resp);
                        tokenSecret = cookie.getValue();
                    }
                }

                if (AppConfiguration.getInstance().getOauthConsumerPoperties() != null) {
                    consumerKey = AppConfiguration.getInstance().getOauthConsumerPoperties().consumerKey;
                }
                // Cookie values were read above, before the session is invalidated and the user ID
                // is removed.
                HttpUtil.removeUserIDByContext(req, resp, getServletContext());
                req.getSession().invalidate();

                String jtsUrl = AppConfiguration.getInstance().getJTSRootURL();
                // Plain concatenation, so the JTS root URL must end with "/".
                String logoutUrl = jtsUrl + "service/com.ibm.team.repository.service.internal.ILogoutRestService"; //$NON-NLS-1$

                // Token parameters are added only when key, secret and consumer key are all known.
                // Otherwise the bare logout service URL is used.
                if (tokenKey != null && tokenSecret != null && consumerKey != null) {

                    // Example: key "a b" and secret "c" give "a+b&c", since URLEncoder turns a
                    // space into "+".
                    String token = String.format("%s&%s", URLEncoder.encode(tokenKey, "UTF-8"), //$NON-NLS-1$ //$NON-NLS-2$
                            URLEncoder.encode(tokenSecret, "UTF-8")); //$NON-NLS-1$

                    logoutUrl += "?"; //$NON-NLS-1$
                    logoutUrl += "consumer" + "=" + consumerKey + "&"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    logoutUrl += "expire-token" + "=" + token; //$NON-NLS-1$ //$NON-NLS-2$
                }

                req.setAttribute("logoutUrl", logoutUrl); //$NON-NLS-1$
                logoutServiceLogger
                        .trace(SGSMessages.getString("Redirect_message", "/WEB-INF/jsp/jts_logout.jsp")); //$NON-NLS-1$ //$NON-NLS-2$
                RequestDispatcher rd = req.getRequestDispatcher("/WEB-INF/jsp/jts_logout.jsp"); //$NON-NLS-1$
                rd.forward(req, resp);
            }
            else {
                // getSession() creates a session if none exists. The attribute stored in it tells
                // the first pass from the second.
                HttpSession session = req.getSession();
                String finalRedirectUrl = (String) session.getAttribute(OIDC_MODE_REDIRECTION_URL_ATTRIBUTE);
                // Null means the first pass: JSA logout has not started yet.
                if (finalRedirectUrl == null) {

                 // Try to get the authenticated user
        			 try {
        				 // Authenticated only to find the cached user data to evict in the finally
        				 // block. Failures are ignored so logout still proceeds.
        				 JSAAuthenticator authenticator = new JSAAuthenticator(AppConfiguration.getInstance());
        				 HttpServletRequest authenticatedRequest = authenticator.authenticate(req, resp);
        				 if (authenticatedRequest != null
        						 && authenticatedRequest.getUserPrincipal() instanceof IJsaPrincipal) {
        					 String userURL = JSAUserAccountBean
        							 .computeUserURL((IJsaPrincipal) authenticatedRequest.getUserPrincipal());
        					 user = UserAccountCache.INSTANCE.getCachedUserData(userURL);
        				 } 
        			 } catch (OauthHandleException oauthHandleException) {
        				 // eat the explosion, just continue to logout.
        			 }

        			 // This servlet is passed twice: first when the logout starts, and
        			 // second when the JSA logout returns to its landing page. We
        			 // determine this based on if the final redirect URL has been
        			 // set in the session or not.
        			 finalRedirectUrl = req.getParameter(RETURN_ATTRIBUTE);
        			 // A "return" target that isAllowedRedirect rejects is dropped, as if none was
        			 // given.
        			 if (finalRedirectUrl != null && !isAllowedRedirect(finalRedirectUrl, req))
        				 finalRedirectUrl = null;
        			 // A marker is stored instead of null, because a null attribute is what
        			 // signals the first pass.
        			 if (finalRedirectUrl == null)
        				 finalRedirectUrl = OIDC_MODE_NOREDIRECTION_URL_ATTRIBUTE;

        			 session.setAttribute(OIDC_MODE_REDIRECTION_URL_ATTRIBUTE, finalRedirectUrl);

        			 // Now that this step is complete, forward to the JSA logout
        			 // and include a landing page to return to this same servlet.
        			 try {                                                                                                                   
        				 String appRoot = HttpUtil.getAppUrl(req);
        				 // The landing page is this servlet, so JSA comes back here for the second
        				 // pass. getAppUrl must end with "/" for this concatenation to work.
        				 String firstRedirectionUrl = appRoot + LOG_OUT;

        				 logoutServiceLogger.trace(SGSMessages.getString("Redirect_message", firstRedirectionUrl)); //$NON-NLS-1$
        				 // The landing page is URL-encoded because it travels as a query parameter
        				 // value.
        				 RequestDispatcher rd = req.getRequestDispatcher(OIDC_LOGOUT_URL_AND_LANDING_PAGE
        						 + UriUtil.encode(firstRedirectionUrl));
        				 rd.forward(req, resp);
        			 } catch (ServletException se) {
        				 // A ServletException from the forward reaches the caller as an
        				 // IOException with the original as its cause.
        				 IOException ioe = new IOException();
        				 ioe.initCause(se);

        				 throw ioe;
        			 }
        		 } else {
        			 // We're returning from the JSA logout, next step would be to redirect
        			 // to the final page.
        			 // Get the target redirect value, and clean up the attribute.
        			 session.removeAttribute(OIDC_MODE_REDIRECTION_URL_ATTRIBUTE);
        			 if (OIDC_MODE_NOREDIRECTION_URL_ATTRIBUTE.equals(finalRedirectUrl))
        				 finalRedirectUrl = null;
        			 if (finalRedirectUrl == null) {
        				 // With no usable target, the redirect goes to the application root.
        				 finalRedirectUrl = HttpUtil.getAppUrl(req);
        			 }

        			 logoutServiceLogger.trace(SGSMessages.getString("Redirect_message", finalRedirectUrl)); //$NON-NLS-1$
        			 resp.sendRedirect(finalRedirectUrl);
        		 }              
            }
        } finally {
            // Runs after forwards, redirects and exceptions alike.
            if (null != user) {
                UserAccountCache.INSTANCE.removeCachedUserData(user.getUserURL());
            }
        }

    }

    // Accepts relative URLs, and absolute URLs on this application's or the JTS server
    private static boolean isAllowedRedirect(String url, HttpServletRequest req) {
        // Rules: unparsable gives false. No scheme, no authority and no leading "//" ("/app/x",
        // "x") gives true; "///other.example/x" has no authority but leads with "//".
        // "//other.example/x" has an authority but no scheme, so it fails the origin checks.
        URI target;
        try {
            target = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        if (target.getScheme() == null && target.getRawAuthority() == null && !url.startsWith("//")) //$NON-NLS-1$
            return true;
        return hasSameOrigin(target, HttpUtil.getAppUrl(req))
                || hasSameOrigin(target, AppConfiguration.getInstance().getJTSRootURL());
    }

    private static boolean hasSameOrigin(URI target, String base) {
        // A URI without a host, such as "mailto:x", never matches.
        if (base == null || target.getScheme() == null || target.getHost() == null)
            return false;
        try {
            URI baseUri = new URI(base);
            return target.getScheme().equalsIgnoreCase(baseUri.getScheme())
                    && target.getHost().equalsIgnoreCase(baseUri.getHost())
                    && effectivePort(target) == effectivePort(baseUri);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1)
            return uri.getPort();
        // Fills in the default port when none is given. Every scheme other than https gets 80.
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80; //$NON-NLS-1$
    }
}
