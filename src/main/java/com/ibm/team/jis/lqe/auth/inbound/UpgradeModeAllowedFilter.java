/*
 * Marks requests while the application is in upgrade mode and always continues the chain. In that
 * state it sets disableInboundAuth, so InboundAuthFilter passes the request through, and
 * upgradeOnly, which UpgradeModeBlockerFilter treats as permission. The marks only matter if this
 * filter runs before those filters.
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
 * This filter always lets flow continue. During upgrade the requestor is indicated as upgrade-only and inbound authentication is disabled.
 *
 * @see UpgradeModeBlockerFilter
 */
public class UpgradeModeAllowedFilter implements Filter {
    private FilterConfig filterConfig;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Object appState = filterConfig.getServletContext().getAttribute("lqe.appState"); //$NON-NLS-1$

        // Reference comparison; in any other state the request is passed on unmarked.
        if (appState == Constants.AppState.UPGRADE_MODE) {
            request.setAttribute("com.ibm.team.jis.lqe.disableInboundAuth", Boolean.TRUE); //$NON-NLS-1$
            request.setAttribute("com.ibm.team.jis.lqe.upgradeOnly", Boolean.TRUE); //$NON-NLS-1$
        }

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
