/*
 * Limits the application to configuration pages while the app state is configuration mode or
 * initialization in progress. A request for the context root is redirected to the admin config
 * page, and any other request not already marked by the allowing filter gets 403. It depends on
 * that marker being set earlier in the filter chain; outside those states every request passes on.
 */
package com.ibm.team.jis.lqe.auth.inbound;

import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.util.Constants;

import java.io.IOException;
import java.net.URI;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigModeBlockerFilter implements Filter {

    private FilterConfig filterConfig;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final Object appState = filterConfig.getServletContext().getAttribute("lqe.appState");
        if( appState == Constants.AppState.CONFIGURATION_MODE || appState == Constants.AppState.INIT_IN_PROGRESS ) {
            final HttpServletRequest req = (HttpServletRequest) request;
            final HttpServletResponse res = (HttpServletResponse) response;

            // we're in configuration mode, which means that only
            // configuration related items can be accessed.
            final String origin = req.getRequestURL().toString();

            // The context path is cut off by length, so /lqe/web/x with context /lqe gives /web/x,
            // and /lqe alone gives an empty path.
            final int contextRoot = req.getContextPath().length();
            final String path = URI.create(origin).getPath().substring(contextRoot);

            // A request for the root itself goes to the config page instead of being refused.
            if( path == null || path.equals("") || path.equals("/") ) {
                // redirect to config servlet
                res.sendRedirect(HttpRequestUtil.getAppRootUrl(req) + "/web/admin/config");
                return;
            }

            // Next check if the auth filter disabled auth
            final Object authDisabled = request.getAttribute("com.ibm.team.jis.lqe.disableInboundAuth");
            // Only a Boolean TRUE attribute lets the request through; a missing or any other value
            // answers 403 without calling the chain.
            if( authDisabled == null || !(authDisabled instanceof Boolean) || ! (Boolean) authDisabled ) {
                // auth has not been disabled for this resource, forbid access
                ((HttpServletResponse) response).setStatus(403);
                return;
            }
        }
        chain.doFilter(request, response);
    }

    public void destroy() {
    }

}
