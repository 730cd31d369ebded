/*
 * Lets a request through only while lqe.appState holds the upgrade-mode constant. In any other
 * state, including when the attribute is unset, it answers 403 with a localized plain-text message
 * and does not call the chain. This is the reverse of UpgradeModeBlockerFilter, which stops most
 * requests in that same state.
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
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;

/**
 * This filter requires the active state be of upgrading, otherwise access is denied.
 *
 * @see UpgradeModeAllowedFilter
 */
public class UpgradeModeOnlyFilter implements Filter {
    private FilterConfig filterConfig;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The state is read on every request, so a change in the context attribute applies to the
        // next request.
        Object appState = filterConfig.getServletContext().getAttribute("lqe.appState"); //$NON-NLS-1$

        if (appState == Constants.AppState.UPGRADE_MODE) {
            // Allowed
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).setStatus(403);
            response.setContentType(ContentType.create("text/plain", Consts.UTF_8).toString()); //$NON-NLS-1$

            //Indicate blocking case
            response.getWriter().write(
                    MessageFormat.format(Messages.getClientString("UpgradeModeOnlyFilter.unavailable", //$NON-NLS-1$
                            (HttpServletRequest) request), SCUtil.getProductShortName(filterConfig.getServletContext())));

            // Flushing commits the 403 status and message to the client before the method returns.
            response.flushBuffer();
        }
    }

    @Override
    public void destroy() {
    }
}
