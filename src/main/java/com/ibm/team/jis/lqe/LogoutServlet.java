/*
 * Logs a user out by clearing the lqe.authIdentifier cookie, then acts according to the inbound
 * authentication type read from the config store. For JSA it redirects to the app's /jsa endpoint
 * with logout=true and a landing page. For JTS it deletes the stored token secret from the user
 * preference store and builds the JTS logout service URL, adding the consumer key and the token to
 * expire when all are known. It then includes logout.jsp with that URL as a request attribute. For
 * container auth it sets the cookie to a logout marker and redirects to /web; any other type
 * writes nothing.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;

public class LogoutServlet extends AbstractServlet {

    private static final long serialVersionUID = 1L;
    private static Log logger = LogFactory.getLog(LogoutServlet.class);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        ServletContext sc = request.getServletContext();

        IInboundAuthConfig inboundAuthConfig;
        try {
            // A JSONException while reading the auth configuration reaches the container as an
            // IOException.
            inboundAuthConfig = ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        IInboundAuthConfig.AuthType authType = inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE);

        if (IInboundAuthConfig.AuthType.JSA == authType) {
            // Invalidate the cookie
            Cookie authCookie = new Cookie("lqe.authIdentifier", "");
            // Max age zero tells the browser to delete the cookie. The path must match the one the
            // cookie was set with, here the context path, or the browser keeps the original.
            authCookie.setMaxAge(0);
            authCookie.setHttpOnly(true); // cookie is used for the session
            authCookie.setPath(request.getContextPath());
            // The Secure flag is only added on HTTPS requests, so a logout over plain HTTP still
            // clears the cookie.
            if(request.isSecure()) { 
                authCookie.setSecure(request.isSecure()); // cookie can only be transmitted over an encrypted connection
            }
            response.addCookie(authCookie);
            
            //Redirect to JSA
            String appRoot = HttpRequestUtil.getAppRootUrl(request);
            // The optional return parameter becomes the landingPage value, URL-encoded as UTF-8;
            // without it, the app's /web page is used. For example, return=/web/q becomes
            // &landingPage=%2Fweb%2Fq.
            String returnLoc = request.getParameter("return");
            if (returnLoc != null) {
                returnLoc = "&landingPage=" + URLEncoder.encode(returnLoc, Consts.UTF_8.toString());
            } else {
                returnLoc = "&landingPage=" + URLEncoder.encode(appRoot + "/web", Consts.UTF_8.toString());
            }
            response.sendRedirect(appRoot + "/jsa?logout=true" + returnLoc);
        } else if (IInboundAuthConfig.AuthType.JTS == authType) {
            String jtsUrl = inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL);
            String logoutUrl = jtsUrl + '/' + "service/com.ibm.team.repository.service.internal.ILogoutRestService";

            String tokenKey = null;
            String tokenSecret = null;
            String consumerKey = inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_KEY);

            // get token and secret from cookie if it exists
            @SuppressWarnings("unchecked")
            IKeyValueStore<UserPrefsStoreId> userPrefsStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.UserPrefs);
            
            // Every lqe.authIdentifier cookie is visited. The value of the last one becomes the
            // token key used below.
            if (request.getCookies()!=null) {
                for (Cookie cookie : request.getCookies()) {
                    if ("lqe.authIdentifier".equals(cookie.getName())) {
                        tokenKey = cookie.getValue();
                        KeyValuePair kvp = null;
                        try {
                            // The entry is read, then deleted at the version just read, and its
                            // bytes are decoded as the secret. If the key is missing, the version
                            // changed or the read fails, the secret is not set from this cookie.
                            kvp = userPrefsStore.get(tokenKey);
                            userPrefsStore.delete(tokenKey, kvp.version);
                            tokenSecret = IOUtils.toString(kvp.value, "UTF-8");
                        } catch (KeyNotFoundException e) {
                            logger.debug(MessageFormat.format("Could not find value for token key {0} in user preference store", tokenKey));
                        } catch (IOException e) {
                            /* ignore */
                        } catch (VersionMismatchException e) {
                            logger.debug(MessageFormat.format("Could not delete value for token key {0} in user preference store", tokenKey));
                        }
                    }
                }
            }

            // add token if it is available
            if (tokenKey != null && tokenSecret != null && consumerKey != null) {
                String token = String.format("%s&%s", 
                        URLEncoder.encode(tokenKey, "UTF-8"), 
                        URLEncoder.encode(tokenSecret, "UTF-8"));
                logoutUrl += '?' + "consumer" + '=' + consumerKey + '&' + "expire-token" + '=' + token;
            }

            // invalidate the cookie
            Cookie authCookie = new Cookie("lqe.authIdentifier", "");
            authCookie.setMaxAge(0);
            authCookie.setHttpOnly(true); // cookie is used for the session
            authCookie.setPath(request.getContextPath());
            if(request.isSecure()) { 
                authCookie.setSecure(request.isSecure()); // cookie can only be transmitted over an encrypted connection
            }
            response.addCookie(authCookie);

            // invoke logout
            request.setAttribute("logoutUrl", logoutUrl);
            // include runs the JSP inside this response, so the cookie added above goes out with
            // the JSP's output, and logoutUrl is available to it as a request attribute.
            RequestDispatcher rd = getServletContext().getRequestDispatcher("/WEB-INF/web/logout.jsp");
            rd.include(request, response);
        } else if (IInboundAuthConfig.AuthType.CONTAINER == authType) {

            // Here the cookie keeps a marker value instead of being expired. With no max age set,
            // it lasts for the browser session.
            Cookie authCookie = new Cookie("lqe.authIdentifier", "lqe.auth.inbound.cba.logoutRequested");
            authCookie.setHttpOnly(true); // cookie is used for the session
            authCookie.setPath(request.getContextPath());
            response.addCookie(authCookie);

            String appRoot = HttpRequestUtil.getAppRootUrl(request);
            response.sendRedirect(appRoot + "/web");
        }
    }

    @Override
    protected String[] getAllowedMethods()
    {
        // Logout is served for GET only.
        return new String[] { "GET" };
    }
}
