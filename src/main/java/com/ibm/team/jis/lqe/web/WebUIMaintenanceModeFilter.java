/*
 * Redirects web UI requests while the application is not ready. In configuration mode or during
 * initialization, every HTTP request except the config page is sent to /web/admin/config, and in
 * upgrade mode everything but the upgrade page goes to /web/admin/upgrade. The state is read from
 * the servlet context on each request, so init must have stored the filter config first. Non-HTTP
 * requests and requests in any other state pass through.
 */
package com.ibm.team.jis.lqe.web;

import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.util.Constants;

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

public class WebUIMaintenanceModeFilter implements Filter {

	private FilterConfig filterConfig;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	public void doFilter(
			ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {

		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			ServletContext sc = filterConfig.getServletContext();
			Object appState = sc.getAttribute("lqe.appState");

			String servletPath = ((HttpServletRequest) request).getServletPath();

			// States are compared by reference, and a null servlet path also counts as another
			// page and is redirected.
			if ((appState == Constants.AppState.CONFIGURATION_MODE || appState == Constants.AppState.INIT_IN_PROGRESS) && (servletPath == null || !servletPath.equals("/web/admin/config"))) {
				((HttpServletResponse) response).sendRedirect(MessageFormat.format("{0}/web/admin/config", HttpRequestUtil.getAppRootUrl((HttpServletRequest) request)));
				return;
			}
			
			if (appState == Constants.AppState.UPGRADE_MODE && (servletPath == null || !servletPath.equals("/web/admin/upgrade"))) {
				((HttpServletResponse) response).sendRedirect(MessageFormat.format("{0}/web/admin/upgrade", HttpRequestUtil.getAppRootUrl((HttpServletRequest) request)));
				return;
			}
		}

		chain.doFilter(request, response);
	}

	public void destroy() {
	}
}
