package com.ibm.team.integration.reporting.common.services;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

/**
 * Filter that makes sure downstream code gets a request whose parameter map can be modified.
 * <p>
 * Inside the doFilter method, the request's parameter map is tested by adding and removing an
 * entry. If that fails, the request is wrapped by an EditableParameterMapHttpRequest object, which
 * returns a separate Map that can be modified without changing the Map underlying the original
 * ServletRequest.
 */
public class JRSServletRequestFilter implements Filter {
    /**
     * Wrapper whose parameter map is its own HashMap, filled from the wrapped request. Callers can
     * put and remove entries without touching the wrapped request's map.
     */
    public class EditableParameterMapHttpRequest extends HttpServletRequestWrapper {
        private Map<String, String[]> allParameters = new HashMap<String, String[]>();

        public EditableParameterMapHttpRequest(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getParameter(String name) {
            parseParameters();
            String[] strings = getParameterMap().get(name);
            // Gives the first value, or null when the name is absent or maps to an empty array.
            if (strings != null && strings.length > 0) {
                return strings[0];
            }

            return null;
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            parseParameters();
            return allParameters;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.servlet.http.HttpServletRequestWrapper#getParameterNames()
         */
        @Override
        public Enumeration<String> getParameterNames() {
            parseParameters();
            return Collections.enumeration(getParameterMap().keySet());
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.servlet.http.HttpServletRequestWrapper#getParameterValues(java.lang.String)
         */
        @Override
        public String[] getParameterValues(String name) {
            parseParameters();
            return getParameterMap().get(name);
        }

        /**
         * Runs on every accessor call and copies the wrapped request's parameters over this map
         * again. Names added only here are kept; names that also exist in the wrapped request get
         * its values back.
         */
        void parseParameters() {
            allParameters.putAll(super.getParameterMap());
        }
    }

    protected static Logger logger = Logger.getLogger(JRSServletRequestFilter.class.getName());

    /**
     * Arbitrary literal string for use as the key in a test addition to the request parameters when
     * testing whether the request object is editable.
     */
    private static final String JRS_SERVLET_REQUEST_FILTER_TEST = "JRSServletRequestFilterTest"; //$NON-NLS-1$

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse,
     * javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        // Non-HTTP requests are passed on unchanged.
        if (request instanceof HttpServletRequest) {
            // Probe: add and then remove a throwaway key. An unmodifiable map throws on put, which
            // selects the wrapper. Removing the key right away keeps it out of the parameters
            // downstream code sees when the map is editable.
            try {
                // Test whether the request is editable.
                request.getParameterMap().put(JRS_SERVLET_REQUEST_FILTER_TEST, new String[] {});
                request.getParameterMap().remove(JRS_SERVLET_REQUEST_FILTER_TEST);
            } catch (Exception e) {
                // Any exception from the probe leads to wrapping, not only
                // UnsupportedOperationException.
                request = new EditableParameterMapHttpRequest((HttpServletRequest) request);
            }
        }

        // Downstream gets either the original request, whose map accepted the probe, or the
        // editable wrapper.
        chain.doFilter(request, response);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
        // Do nothing
    }

}
