/*
 * Holds back requests while lqe.appState is the upgrade-mode constant. A request for the
 * application root is redirected to the admin upgrade page. Any other request continues only if an
 * earlier filter set disableInboundAuth or upgradeOnly to TRUE; otherwise it is refused with 503
 * and a localized plain-text message. Outside upgrade mode every request continues unchanged.
 */
package com.ibm.team.jis.lqe.auth.inbound;

import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.IOException;
import java.net.URI;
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
 * This filter prevents flow while an upgrade is in progress, unless the request has been marked as allowed. Requests to the application root
 * are redirected to the upgrade page.
 */
public class UpgradeModeBlockerFilter implements Filter {

    private FilterConfig filterConfig;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Object appState = filterConfig.getServletContext().getAttribute("lqe.appState"); //$NON-NLS-1$

        if (appState == Constants.AppState.UPGRADE_MODE) {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;

            String original = req.getRequestURL().toString();
            int contextRoot = req.getContextPath().length();
            // The path is taken from the full request URL and the context path is cut off by its
            // length. For example, path /lqe/web with context /lqe (length 4) gives /web, and path
            // /lqe gives an empty string.
            String servletPath = URI.create(original).getPath().substring(contextRoot);

            // Both an empty remainder and a lone slash count as the application root and are
            // redirected without calling the chain.
            if (servletPath == null || servletPath.equals("") || servletPath.equals("/")) { //$NON-NLS-1$ //$NON-NLS-2$
                res.sendRedirect(HttpRequestUtil.getAppRootUrl(req) + "/web/admin/upgrade"); //$NON-NLS-1$
                return;
            } else {
                Object authDisabled = request.getAttribute("com.ibm.team.jis.lqe.disableInboundAuth"); //$NON-NLS-1$
                // Requests that inbound authentication will skip, such as those marked by the
                // configuration or upgrade filters, are let through.
                if (authDisabled != null && authDisabled instanceof Boolean && (Boolean) authDisabled) {
                    //Required by dependency; always allow
                } else {
                    Object allow = request.getAttribute("com.ibm.team.jis.lqe.upgradeOnly"); //$NON-NLS-1$
                    if (allow != null && allow instanceof Boolean && (Boolean) allow) {
                        //Allowed during upgrade
                    } else {
                        ((HttpServletResponse) response).setStatus(503);
                        response.setContentType(ContentType.create("text/plain", Consts.UTF_8).toString()); //$NON-NLS-1$

                        //Indicate blocking case
                        response.getWriter().write(
                                MessageFormat.format(Messages.getClientString("UpgradeModeBlockerFilter.unavailable", //$NON-NLS-1$
                                        (HttpServletRequest) request), SCUtil.getProductShortName(filterConfig.getServletContext())));

                        // Flushing commits the 503 status and message before returning, so the
                        // chain is never called for this request.
                        response.flushBuffer();
                        return;
                    }
                }
            }
        }

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

}
