/*
 * Adds an X-FRAME-OPTIONS header to each response before passing the request on. Three checks on
 * servlet path and parameters pick out module requests, which get the modules value. All other
 * requests get the application value. init loads both values from the application configuration,
 * and a null value means the header is left out.
 */
package com.ibm.team.integration.reporting.common.services;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClickjackFilter implements Filter {
	
	/**
	 * "SAMEORIGIN" applies only until init replaces it with the configured value, which may be
	 * null.
	 */
	private String applicationXFrameOptions = "SAMEORIGIN";
	private String modulesXFrameOptions = null;
	
	/**
	 * Module requests get the configured modules X-FRAME-OPTIONS header; if that is not set,
	 * the header is skipped. All other requests get the configured application header.
	 */
	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		// The cast assumes every request handled is HTTP; any other response type would throw
		// here.
		final HttpServletResponse res = (HttpServletResponse) response;
		if (isModulesRequest(request)) {
			if (modulesXFrameOptions != null) {
				// addHeader appends rather than replaces, so a header already set gives two
				// values.
				res.addHeader("X-FRAME-OPTIONS", modulesXFrameOptions);
			}
		} else { // use application header
			if (applicationXFrameOptions != null) {
				res.addHeader("X-FRAME-OPTIONS", applicationXFrameOptions);
			}
		}
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {

	}

	@Override
	public void init(final FilterConfig filterConfig) {
		applicationXFrameOptions = AppConfiguration.getInstance().getApplicationXFrameOptions();
		modulesXFrameOptions = AppConfiguration.getInstance().getModulesXFrameOptions();
	}

	private boolean isModulesRequest(final ServletRequest request) {
		// Any one of the three checks makes the request a module request.
		if (isCustomSetupFromJTSRequest(request) || isRelmConditionRequest(request) || isSelectConfigurationRequest(request)) {
			return true;
		}
		return false;
	}

	private boolean isCustomSetupFromJTSRequest(final ServletRequest request) {
		if (request instanceof HttpServletRequest) {
			final HttpServletRequest hsr = (HttpServletRequest) request;
			if (hsr.getServletPath() != null) {
				// Substring test: a servlet path like "/setup" with client=CUSTOM matches, because
				// the parameter is compared without case.
				if (hsr.getServletPath().contains("setup")) {
					final String clientParameter = hsr.getParameter("client");
					if ("custom".equalsIgnoreCase(clientParameter)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isRelmConditionRequest(final ServletRequest request) {
		if (request instanceof HttpServletRequest) {
			final HttpServletRequest hsr = (HttpServletRequest) request;
			if (hsr.getServletPath() != null) {
				if (hsr.getServletPath().contains("report")) {
					final String actionParameter = hsr.getParameter("action");
					// Needs action=conditions plus both endpoint and artifact parameters. For
					// example, "/report?action=conditions&endpoint=e&artifact=a" matches, but
					// leaving out artifact does not.
					if ("conditions".equalsIgnoreCase(actionParameter) && hsr.getParameter("endpoint") != null
							&& hsr.getParameter("artifact") != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isSelectConfigurationRequest(final ServletRequest request) {
		if (request instanceof HttpServletRequest) {
			final HttpServletRequest hsr = (HttpServletRequest) request;
			if (hsr.getServletPath() != null) {
				// Any path containing "selectConfiguration" matches, as long as it has an endpoint
				// parameter of any value.
				if (hsr.getServletPath().contains("selectConfiguration") && hsr.getParameter("endpoint") != null) {
					return true;
				}
			}
		}
		return false;
	}

}
