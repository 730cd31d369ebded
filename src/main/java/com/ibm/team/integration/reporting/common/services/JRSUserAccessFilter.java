/*
 * Blocks archived users while authentication is enabled. The filter reads the account from the
 * request through HttpUtil. For an archived account it sends a forbidden response built from the
 * "MedthodForbidden" message key, and the request goes no further. Every other request continues
 * down the filter chain, including one with no account. With authentication disabled, no check
 * runs at all.
 */
package com.ibm.team.integration.reporting.common.services;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JRSUserAccessFilter implements Filter {

    private static Logger userAcessLogger = Logger.getLogger(JRSUserAccessFilter.class.getName());

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        // does nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse,
     * javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterchain) throws IOException,
            ServletException {
        // check user access permission
        if (AppConfiguration.getInstance().isAuthenticationEnabled()) {
            // The casts assume an HTTP request and response. Any other kind would fail with
            // ClassCastException while authentication is on.
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            UserAccountBean ownerAccount = HttpUtil.getUserAccountFromRequest(httpRequest);
            // A null account is not rejected here, so requests without a resolvable user are
            // passed on unchanged.
            if (ownerAccount != null && ownerAccount.isArchivedUser()) {
                userAcessLogger.trace(ErrorMsgWithCode.getExceptionMsg("MedthodForbidden"));
                HttpServletErrHandler.forbidden(httpRequest, httpResponse,
                        ErrorMsgWithCode.getExceptionCode("MedthodForbidden"),
                        ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden", httpRequest), null);
                // Returning without calling the chain ends processing, so the target servlet never
                // runs for an archived user.
                return;
            }
        }

        filterchain.doFilter(request, response);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        // does nothing
    }

}
