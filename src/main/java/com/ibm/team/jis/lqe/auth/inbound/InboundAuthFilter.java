/*
 * Authenticates each HTTP request and passes it on wrapped so that getUserPrincipal returns the
 * identity found. The steps run in this order: bypass when an earlier filter set
 * disableInboundAuth; load the inbound auth config and bypass for JSA; require a handler in the
 * servlet context, answering 503 otherwise; allow anonymous /feed when enabled; buffer any
 * URL-encoded form body; and ask the handler for the principal. On HttpUnauthorizedException the
 * auth cookie is cleared and the handler issues a challenge. JSON and key-value store failures
 * surface as IOException.
 */
package com.ibm.team.jis.lqe.auth.inbound;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpUnauthorizedException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.http.CookieUtil;
import com.ibm.team.jis.lqe.http.ResettableHttpRequest;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;

/**
 * This is the main authentication filter for LQE.
 */
public class InboundAuthFilter implements Filter {

    private FilterConfig filterConfig;

    public void init(FilterConfig config) throws ServletException {
        this.filterConfig = config;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            byte[] formContentBuffer = null;
            // The request is wrapped before any branch, so even the bypass paths pass the
            // resettable wrapper downstream; its body and parameters can be replaced later when
            // form data is buffered.
            ResettableHttpRequest req = new ResettableHttpRequest((HttpServletRequest) request);
            HttpServletResponse resp = (HttpServletResponse) response;

            // ConfigModeOnlyFilter sets this in configuration mode and UpgradeModeAllowedFilter
            // sets it in upgrade mode; such requests skip config lookup and authentication
            // entirely.
            if (Boolean.TRUE.equals(request.getAttribute("com.ibm.team.jis.lqe.disableInboundAuth"))) { //$NON-NLS-1$
                chain.doFilter(req, resp);
                return;
            }

            ServletContext sc = filterConfig.getServletContext();
            InboundAuthConfig authConfig;
            try {
                // A JSONException from reading the stored config is rethrown as IOException so it
                // fits the Filter signature.
                authConfig = ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(filterConfig.getServletContext(),
                    StoreIdFactory.Config));
            } catch (JSONException e) {
                // the config store is likely corrupted
                throw new IOException(e);
            }

            // For JSA the handler lookup below is skipped, so this path works even when no handler
            // is installed.
            if (IInboundAuthConfig.AuthType.JSA == authConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE)) {
                // short circuit any auth handling, it will be handled by LQE app server, we still need the config.
                chain.doFilter(req, resp);
                return;
            }

            IInboundAuthHandler authHandler = (IInboundAuthHandler) sc.getAttribute("lqe.inboundAuthHandler"); //$NON-NLS-1$
            // Without a handler no one can be authenticated, so the answer is 503 rather than 401,
            // and the chain is not called.
            if (authHandler == null) {
                resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                resp.setContentType(ContentType.create("text/plain", Consts.UTF_8).toString()); //$NON-NLS-1$

                // The body names the unmet dependency: no JDBC data source at all, or a data
                // source present but no handler yet.
                if (sc.getAttribute("lqe.jdbcDataSource") == null) { //$NON-NLS-1$
                    //Dependency required by product not yet met
                    resp.getWriter().print(
                            MessageFormat.format(
                                Messages.getClientString("InboundAuthFilter.noDataSource", //$NON-NLS-1$
                                    LQEUtil.getResponseLocale(req)), SCUtil.getProductShortName(sc)));
                } else {
                    //Indicate blocking case (likely first-use configuration)
                    resp.getWriter().print(
                            MessageFormat.format(
                                Messages.getClientString("InboundAuthFilter.noAuthHandler", //$NON-NLS-1$
                                    LQEUtil.getResponseLocale(req)), SCUtil.getProductShortName(sc)));
                }
                return;
            }

            IAppConfig appConfig;
            try {
                appConfig = ConfigUtil.getAppConfig(SCUtil.lookupReaderByName(filterConfig.getServletContext(), StoreIdFactory.Config));
            } catch (JSONException e) {
                // the config store is likely corrupted
                throw new IOException(e);
            }

            String servletPath = req.getServletPath();
            // Anonymous access applies only when the flag is true and the servlet path equals
            // /feed exactly; the request then continues with no principal wrapper.
            if (appConfig.get(IAppConfig.LQE_ANONYMOUS_FEED_ACCESS_ENABLED) && "/feed".equals(servletPath)) { //$NON-NLS-1$
                chain.doFilter(req, resp);
                return;
            }

            //The downstream proxy filter will need the contents
            if (req.getMethod().equalsIgnoreCase("POST") && req.getContentType() != null && //$NON-NLS-1$
                    request.getContentType().toLowerCase().startsWith("application/x-www-form-urlencoded")) { //$NON-NLS-1$
                /**
                 * We need to parse the contents, cache them, and then make available to:
                 * 1) The proxy filter
                 * 2) This filter (request parameters accessed ultimately only via ServletRequest API, so we'll need to enable that against
                 * our new cache)
                 *
                 * By default tomcat only consumes the content via fixed number of bytes under ServletRequest.getParameter.. AND NOT
                 * ServletRequest.getInputStream()
                 */

                BufferedReader reader = request.getReader();
                // The reader is drained completely in chunks of up to 4096 chars; for example, a
                // 10000-char body is read as 4096, 4096 and 1808.
                char[] buffer = new char[4096];
                StringBuilder formContentBuilder = new StringBuilder();

                int len;
                while (-1 != (len = reader.read(buffer))) {
                    formContentBuilder.append(buffer, 0, len);
                }

                String formContent = formContentBuilder.toString();
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                // The pairs are decoded as UTF-8 into nvps, the same charset used to turn the text
                // back into bytes below.
                URLEncodedUtils.parse(nvps, new Scanner(formContent), Consts.UTF_8.toString());
                formContentBuffer = formContent.getBytes(Consts.UTF_8); //Used later to restore the contents back out
                // Installing both the bytes and the parsed pairs lets the handler read parameters
                // through the servlet API and lets later code read the body stream, even though
                // the original stream has been consumed.
                req.resetContent(formContentBuffer);
                req.resetParameters(nvps);
            }

            IExtendedPrincipal principal = null;
            try {
                principal = authHandler.getPrincipal(req);
            } catch (HttpUnauthorizedException e) {
                // Do the auth handler's processing
                if (req.getCookies() != null) {
                    // Only the first cookie named lqe.authIdentifier is cleared: it is rewritten
                    // empty with an expiry at the epoch, scoped to the context path and marked
                    // secure when the request is.
                    for (Cookie cookie : req.getCookies()) {
                        if ("lqe.authIdentifier".equals(cookie.getName())) { //$NON-NLS-1$
                            // Remove cookie (log-out)
                            CookieUtil.setCookieHeader(resp, "lqe.authIdentifier", "", req.getContextPath(), //$NON-NLS-1$ //$NON-NLS-2$
                                    new Date(0), req.isSecure());
                            break;
                        }
                    }
                }
                // The handler writes the challenge response, and the chain is not continued.
                authHandler.respondWithChallenge(req, resp, e);
                return;
            } catch (IllegalStateException e) {
                throw new IOException("An internal programming error has occured.", e); //$NON-NLS-1$
            } catch (JSONException e) {
                throw new IOException("An internal programming error has occured.", e); //$NON-NLS-1$
            } catch (VersionMismatchException e) {
                // Each store failure becomes an IOException carrying a localized server message
                // and the original cause.
                throw new IOException(Messages.getServerString("InboundAuthFilter.VersionMismatchException"), e); //$NON-NLS-1$
            } catch (KeyAlreadyExistsException e) {
                throw new IOException(Messages.getServerString("InboundAuthFilter.KeyAlreadyExistsException"), e); //$NON-NLS-1$
            } catch (KeyValueStoreException e) {
                throw new IOException(Messages.getServerString("InboundAuthFilter.KeyValueStoreException"), e); //$NON-NLS-1$
            } catch (IOException e) {
                throw new IOException(Messages.getServerString("InboundAuthFilter.IOException"), e); //$NON-NLS-1$
            }

            //Rewind the form-post data (if any)
            if (formContentBuffer != null) {
                // The handler may have read the body while resolving the principal, so the
                // buffered bytes are installed again before the request goes downstream wrapped
                // with the principal, which is whatever the handler returned, null included.
                req.resetContent(formContentBuffer);
            }

            //Having retrieved the principal now chain downstream filters
            chain.doFilter(new InboundAuthRequestWrapper(principal, req), resp);
        }
    }

    public void destroy() {

    }

}
