package com.ibm.team.jis.lqe.http;

import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A primitive CSRF prevention and cross-domain origin restricting filter.
 */
public class CSRFPreventFilter implements Filter {

    /**
     * {@inheritDoc}
     */
    public void destroy() {
    }

    /**
     * {@inheritDoc}
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Requests or responses that are not HTTP skip every check and reach the chain call at the
        // end unchanged.
        if(request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            // only interested in specific methods
            String method = ((HttpServletRequest)request).getMethod();
            // Only POST, PUT and DELETE are checked, matched without regard to case. GET, HEAD and
            // every other method pass straight through.
            if(method.equalsIgnoreCase(HttpConstants.HttpMethod.POST.name()) ||
                    method.equalsIgnoreCase(HttpConstants.HttpMethod.PUT.name()) ||
                    method.equalsIgnoreCase(HttpConstants.HttpMethod.DELETE.name())) {
                // check if there's a Authorization header with a Basic HTTP Authorization value
                String authorizationHeader = ((HttpServletRequest)request).getHeader("Authorization");
                // Only a header that is present and not Basic passes here. A request with no
                // Authorization header still goes through every check below. The prefix test
                // lowercases first, so "BASIC x" and "Basic x" both count as Basic.
                if (authorizationHeader != null && !authorizationHeader.toLowerCase().startsWith("basic")) {
                    // all good, passthru as user didn't connect via BASIC Auth (not CSRF vulnerable)
                    chain.doFilter(request, response);
                    return;
                }

                // check if the CSRF check is disabled for this request
                if(Boolean.TRUE.equals(request.getAttribute("com.ibm.team.jis.lqe.disableCSRFCheck"))) {
                    chain.doFilter(request, response);
                    return;
                }

                // An X-Jazz-CSRF-Prevent header with a value of "1" is used as an off-band
                // pre-flight token to disable CSRF checks
                String csrfPreventHeader = ((HttpServletRequest)request).getHeader("X-Jazz-CSRF-Prevent");

                // The value must be exactly "1". Values such as "true" or " 1" fall through to the
                // Referer check.
                if(csrfPreventHeader != null && csrfPreventHeader.equals("1")) {
                    chain.doFilter(request, response);
                    return;
                }

                // Otherwise the only protection left is the HTTP Referer header. Enforce that it must be
                // present and come from the same domain.
                String referrer = ((HttpServletRequest)request).getHeader("Referer");

                // A missing or unparseable Referer leads to the 403 below. So does one whose
                // scheme, host or port differs from the request URL.
                if(isReferedFromSameApplication(referrer, (HttpServletRequest)request)) {
                    chain.doFilter(request, response);
                    return;
                }

                // All else Fails. REJECT!!!!
                ((HttpServletResponse)response).setStatus(403);
                response.setContentType("text/plain");

                // give a reason as to why we are rejecting this request
                response.getWriter().write(Messages.getClientString("CSRFPreventFilter.missingCSRFHeader", (HttpServletRequest)request));
                // Flushing commits the 403. Returning without calling the chain keeps every later
                // filter and servlet from running.
                response.flushBuffer();

                return;

            }
        }

        chain.doFilter(request, response);
    }

    /**
     * {@inheritDoc}
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Determines if this request was refered from this application
     * 
     * @param referrer the HTTP Referer from the request
     * @param request the request
     * @return <code>true</code> if the referrer has the same authority as the request URL
     */
    private static boolean isReferedFromSameApplication(String referrer, HttpServletRequest request) {
        // Without a Referer the origin cannot be compared, so the request counts as coming from
        // elsewhere.
        if(referrer == null) {
            return false;
        }

        URI referrerURI = null;
        URI requestURI = null;

        try {
            referrerURI = new URI(referrer);
            // getRequestURL omits the query string. A syntax error in either URI gives false
            // instead of an exception.
            requestURI = new URI(request.getRequestURL().toString());
        } catch (URISyntaxException e) {
            return false;
        }

        if(!HostUtil.authorityEquivalent(referrerURI, requestURI)) {
            return false;
        }

        return true;
    }


}
