package com.ibm.team.jis.lqe.auth.inbound;

import com.ibm.team.jis.lqe.http.HttpConstants;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Similar to AdminFilter but controls access for POST, PUT, and DELETE requests only.
 * This filter lets all other requests (e.g., GET) pass through without authorization checks.
 */
public class AdminPostPutDeleteFilter implements Filter {

	private FilterConfig filterConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}


	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// Before the app is READY_FOR_BUSINESS, all methods pass without checks.
		if (filterConfig.getServletContext().getAttribute("lqe.appState") != Constants.AppState.READY_FOR_BUSINESS) { //$NON-NLS-1$
			chain.doFilter(request, response);
			return;
		}

		if (request instanceof HttpServletRequest  && response instanceof HttpServletResponse) {
			String method = ((HttpServletRequest)request).getMethod();
			// The method name is compared case-insensitively against the enum constant names.
			if (!(method.equalsIgnoreCase(HttpConstants.HttpMethod.POST.name()) ||
					method.equalsIgnoreCase(HttpConstants.HttpMethod.PUT.name()) ||
					method.equalsIgnoreCase(HttpConstants.HttpMethod.DELETE.name())))
			{
				// this filter is only interested in POST/PUT/DELETE
				chain.doFilter(request, response);
				return;
			}

			// A POST, PUT or DELETE without a principal goes straight to the 403 below.
			Principal p = ((HttpServletRequest)request).getUserPrincipal();
			if (p != null) {
				// is the current user admin?
				if (AuthConfigHelper.isAdmin(p)) {
					chain.doFilter(request, response);
					return;
				}
			}

			// A write by a non-admin ends here with a plain-text 403, and the chain is not called.
			HttpServletResponse httpResponse = (HttpServletResponse)response;
			httpResponse.setStatus(403);
			httpResponse.setContentType("text/plain"); //$NON-NLS-1$
			response.getWriter().write(Messages.getClientString("WebUIServlet.adminAccessForbidden",  //$NON-NLS-1$
					(HttpServletRequest)request)); 
			response.flushBuffer();
			return;
		}

		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
		// nothing to do
	}
}
