/*
 * Admits requests only while the servlet context attribute lqe.appState holds the
 * configuration-mode constant. Admitted requests are marked so that later inbound-auth and CSRF
 * checks skip them, then passed down the chain. In any other state the request is stopped with a
 * 403 plain-text response, and only the /jts-registration servlet path gets a localized
 * explanation in the body.
 */
package com.ibm.team.jis.lqe.auth.inbound;

import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;

/**
 * This filter permits flow to continue only when the application state is configuring.
 */
public class ConfigModeOnlyFilter implements Filter {

    private FilterConfig filterConfig;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        // The state is read from the servlet context on every request rather than cached in init,
        // so a change to the attribute takes effect on the next request.
        ServletContext sc = filterConfig.getServletContext();
        Object appState = sc.getAttribute("lqe.appState"); //$NON-NLS-1$

        // Compared by reference, so the attribute must hold this exact constant; null or any other
        // object falls to the denial branch.
        if (appState == Constants.AppState.CONFIGURATION_MODE) {
            //Allowed during configuration
            request.setAttribute("com.ibm.team.jis.lqe.disableInboundAuth", Boolean.TRUE); //$NON-NLS-1$
            // Both flags must be set before the chain runs, since filters further down read them;
            // InboundAuthFilter passes a request straight through when disableInboundAuth is TRUE.
            request.setAttribute("com.ibm.team.jis.lqe.disableCSRFCheck", Boolean.TRUE); //$NON-NLS-1$

            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).setStatus(403);
            response.setContentType(ContentType.create("text/plain", Consts.UTF_8).toString());

            // Every other servlet path gets the 403 with an empty body.
            if (((HttpServletRequest) request).getServletPath().equals("/jts-registration")) {
                // The message names the unmet dependency when no JDBC data source is registered;
                // otherwise it reports that registration is disabled in the current state.
                if (sc.getAttribute("lqe.jdbcDataSource") == null) { //$NON-NLS-1$
                    //Dependency required by product not yet met
                    response.getWriter().print(
                            MessageFormat.format(Messages.getClientString("InboundAuthFilter.noDataSource", //$NON-NLS-1$
                                    (HttpServletRequest) request), SCUtil.getProductShortName(sc)));
                } else {
                    //Indicate blocking case (likely first-use configuration)
                    response.getWriter().print(
                            MessageFormat
                                    .format(Messages.getClientString(
                                            "ConfigModeOnlyFilter.jtsRegistrationDisabled", //$NON-NLS-1$
                                            (HttpServletRequest) request), SCUtil.getProductShortName(sc)));
                }
            }
        }
    }

    @Override
    public void destroy() {
    }

}
