package com.ibm.team.jis.lqe.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.Configuration;

/**
 * Filter that adds the X-FRAME-OPTIONS header to responses to prevent clickjacking.
 */
public class ClickjackPreventionFilter implements Filter {

    private static final String XFRAME_APPLICATION_OPTION_KEY = "lqe.xframe.application"; //$NON-NLS-1$
    private static final String XFRAME_MODULE_OPTION_KEY = "lqe.xframe.module"; //$NON-NLS-1$
    private static final String SAME_ORIGIN = "SAMEORIGIN"; //$NON-NLS-1$

    private String applicationOption = null;
    private String moduleOption = null;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The configuration must already be stored in the servlet context under "lqe.fileconfig"
        // when the filter starts. Otherwise both options stay null and no header is ever added.
        Configuration fileConfig = (Configuration) filterConfig.getServletContext().getAttribute("lqe.fileconfig"); //$NON-NLS-1$
        if (fileConfig != null) {
            // Application pages default to SAMEORIGIN when the key is absent. The setup page has
            // no default, so it gets no header unless the key is set.
            applicationOption = getOption(fileConfig, XFRAME_APPLICATION_OPTION_KEY, SAME_ORIGIN);
            moduleOption = getOption(fileConfig, XFRAME_MODULE_OPTION_KEY, null);
        }
    }

    /**
     * Gets an X-Frame-Options setting.
     * 
     * @param fileConfig The configuration file
     * @param optionKey The option key to look up
     * @param defaultOption The default option to use if one is not specified
     * @return The option
     */
    private String getOption(Configuration fileConfig, String optionKey, String defaultOption) {
        // A key that is present with an empty value returns "". doFilter treats "" as "send no
        // header", which lets configuration turn the header off.
        if (fileConfig.containsKey(optionKey)) {
            return fileConfig.getString(optionKey);
        }
        return defaultOption;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // These casts throw ClassCastException for non-HTTP traffic, so the filter must only be
        // mapped to HTTP requests.
        HttpServletResponse res = (HttpServletResponse) response;
        HttpServletRequest req = (HttpServletRequest) request;
        // getRequestURI excludes the query string, so the "/setup" suffix test sees only the path.
        String uri = req.getRequestURI();
        String mode = null;

        // Special case is for the module setup page.
        if(uri != null && uri.endsWith("/setup")) {  //$NON-NLS-1$
            mode = moduleOption;
        } else {
            mode = applicationOption;
        }

        if (mode != null && mode.length() > 0) {
            // addHeader appends, so a header set earlier in the chain would be repeated rather
            // than replaced.
            res.addHeader("X-FRAME-OPTIONS", mode); //$NON-NLS-1$
        }

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

}
