package com.ibm.team.jis.lqe;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter that sets the default character encoding of incoming requests
 */
public class DefaultEncodingFilter implements Filter {

    private String defaultEncoding = null;
    private Boolean override = null;
    private FilterConfig filterConfig;

    /**
     * Init the filter by loading parameter from the config
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;

        defaultEncoding = filterConfig.getInitParameter("defaultEncoding");
        // Boolean.valueOf gives false for a missing parameter or for anything but "true" (case
        // ignored), so the override is off by default.
        override = Boolean.valueOf(filterConfig.getInitParameter("override"));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Remember the origin of the first request seen
        ServletContext sc = filterConfig.getServletContext();
        if (sc.getAttribute("lqe.originInMemory") == null) {
            sc.setAttribute("lqe.originInMemory",
                            String.format("%s://%s:%d",
                                          request.getScheme(),
                                          request.getServerName(),
                                          request.getServerPort()));
        }

        // The default char encoding used by servlet
        // The setting must be done before any invocation to calling any of the request.getParamer(), otherwise there is no effects.
        if (override || request.getCharacterEncoding() == null) {
            // Reached when the override is on, which replaces whatever encoding the client
            // declared, or when the request declared no encoding.
            request.setCharacterEncoding(defaultEncoding);
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        defaultEncoding = null;
        override = null;
    }
}
