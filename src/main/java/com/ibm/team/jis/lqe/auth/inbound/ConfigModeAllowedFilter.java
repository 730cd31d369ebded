/*
 * Marks each request so that inbound auth and the CSRF check are skipped while the app state held
 * in the servlet context is configuration mode or initialization in progress; in any other state
 * requests pass on unmarked.
 */
package com.ibm.team.jis.lqe.auth.inbound;

import com.ibm.team.jis.lqe.util.Constants;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * This filter disables inbound auth and the CSRF check while in configuration mode or initializing.
 */
public class ConfigModeAllowedFilter implements Filter {

    private FilterConfig filterConfig;

    public void init(FilterConfig filterConfig) throws ServletException {
        // Kept so each request can read the current app state from the servlet context.
        this.filterConfig = filterConfig;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final Object appState = filterConfig.getServletContext().getAttribute("lqe.appState");
        // States are compared by identity with the enum constants; a missing attribute matches
        // neither.
        if( appState == Constants.AppState.CONFIGURATION_MODE || appState == Constants.AppState.INIT_IN_PROGRESS ) {
            request.setAttribute("com.ibm.team.jis.lqe.disableInboundAuth", Boolean.TRUE);
            request.setAttribute("com.ibm.team.jis.lqe.disableCSRFCheck", Boolean.TRUE);
        }
        chain.doFilter(request, response);
    }

    public void destroy() {
    }

}
