package com.ibm.team.integration.auth.sdk.service;

// Plain stand-in: sign-in through the external authorization server is not rebuilt.

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorFactory;

/**
 * Single sign-on filter. This build cannot sign users in through the authorization server: a
 * request that the application server has already authenticated passes on, any other is
 * answered 401.
 */
public class SSOFilter implements Filter {

	private FilterConfig config;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		config = filterConfig;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req;
		try {
			req = AuthenticatorFactory.getAuthenticator(config.getServletContext())
					.authenticate((HttpServletRequest) request, (HttpServletResponse) response, null);
		} catch (AuthenticatorException e) {
			throw new ServletException(e);
		}
		if (req != null) {
			chain.doFilter(req, response);
		}
	}

	@Override
	public void destroy() {
	}
}
