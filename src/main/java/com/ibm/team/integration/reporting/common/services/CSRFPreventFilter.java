/*
 * Guards POST, PUT and DELETE against cross-site request forgery and lets every other method
 * through unchanged. A guarded request passes if any of these checks succeeds, in order: the
 * Authorization header, the headers sent by scripts or clients, and a Referer naming the same
 * host. A request that fails all of them is logged and answered through the shared forbidden
 * handler.
 */
package com.ibm.team.integration.reporting.common.services;

import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class CSRFPreventFilter implements Filter {

    private static final String X_REQUESTED_WITH = "X-Requested-With";
    private static final String XML_HTTP_REQUEST_VALUE = "XMLHttpRequest";

    protected static Logger logger = Logger.getLogger(CSRFPreventFilter.class.getName());

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Lets POST, PUT and DELETE requests pass only if they carry a non-Basic
     * "Authorization" header, an X-Com-Ibm-Team-... header, the
     * X-Requested-With header with XMLHttpRequest as the value, or a referrer
     * from the same host. Otherwise "403 Forbidden" is returned.
     */
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest
                && response instanceof HttpServletResponse) {
            HttpServletRequest servletRequest = (HttpServletRequest) request;
            HttpServletResponse servletResponse = (HttpServletResponse) response;

            String method = servletRequest.getMethod();

            // Compared without case, so "post" and "POST" are both guarded.
            if (method.equalsIgnoreCase(HttpConstants.HttpMethod.POST.name())
                    || method.equalsIgnoreCase(HttpConstants.HttpMethod.PUT.name())
                    || method.equalsIgnoreCase(HttpConstants.HttpMethod.DELETE.name())) {
                if (isValidRequest(servletRequest)) {
                    chain.doFilter(request, response);
                    // Return here so the chain is not run a second time by the pass-through call
                    // at the end.
                    return;
                }
                HttpSession session = servletRequest.getSession();
                String sessionInfo = session != null ? "present" : "<no session>";

				String msg = String.format("A CSRF attack warning was triggered. Session: \"%s\"", sessionInfo);
                logger.trace(msg);
                // Reports a localized client message with its error code; the chain is not called,
                // so the target servlet never sees the request.
                HttpServletErrHandler.forbidden(servletRequest, servletResponse,
                		ErrorMsgWithCode.getExceptionCode("MedthodForbidden"),
                		ErrorMsgWithCode.getClientExceptionMsg("MedthodForbidden",servletRequest),
                		null);
                return;
            }
        }

        // just pass along all other requests
        chain.doFilter(request, response);
    }

    private static boolean isValidRequest(HttpServletRequest request) {
        // Requests carrying a non-Basic Authorization header are trusted.
        String authorizationHeader = request.getHeader("Authorization");
        // "Bearer abc" passes at once. "Basic xyz", or no header at all, falls through to the
        // header and Referer checks.
        if (authorizationHeader != null && !authorizationHeader.toLowerCase().startsWith("basic")) {
            return true;
        }

        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // Any header whose name starts with this prefix, in any case, is enough to pass.
            if (headerName.toLowerCase(Locale.ROOT).startsWith("x-com-ibm-team-")) {
                return true;
            }
            /*
             * An XMLHttpRequest carries the X-Requested-With header with
             * XMLHttpRequest as the value.
             */
            if (headerName.equals(X_REQUESTED_WITH) && XML_HTTP_REQUEST_VALUE.equals(request.getHeader(X_REQUESTED_WITH))) {
            	return true;
            }
        }

        if (isReferedFromSameApplication(request)) {
        	return true;
        }
        return false;
    }

    private static boolean isReferedFromSameApplication(HttpServletRequest request) {
    	// "Referer" is the HTTP header's own spelling.
    	String referrer = request.getHeader("Referer");
    	if (referrer == null) {
    		return false;
    	}
    	
    	URI referrerURI;
		try {
			referrerURI = new URI(referrer);
		} catch (URISyntaxException e) {
			// A Referer that does not parse as a URI counts as coming from elsewhere.
			return false;
		}
		if (!hostsEquiv(referrerURI.getHost(), request.getServerName())) {
			return false;
		}
		return true;
    }
    
    private static boolean hostsEquiv(String hostname1, String hostname2) {

    	// A relative Referer such as "/page" has no host, so it never matches.
    	if (hostname1 == null) {
            return false;
        }
        if (hostname2 == null) {
            return false;
        }
        // Only names that are equal ignoring case match. No name is resolved through DNS, so a
        // host name and the IP literal of the same machine do not match.
        if (!hostname1.toLowerCase(Locale.ROOT).equals(hostname2.toLowerCase(Locale.ROOT))) {
            return false;
        }
        return true;
    }
    
    public void destroy() {
    }

}
