/*
 * Delegates each request to the servlet context's authenticator, which either returns a request to
 * continue with or writes the response itself. The filter forwards only in the first case. init
 * reads the exception handler class once, and every later doFilter call shares that handler.
 */
package com.ibm.team.integration.auth.sdk.service;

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
import com.ibm.team.integration.auth.sdk.IAuthenticator;
import com.ibm.team.integration.auth.sdk.IAuthenticatorExceptionHandler;
import com.ibm.team.integration.auth.sdk.internal.AuthenticatorResponseWriter;

/**
 * Single sign-on filter: authenticates each request with the web application's authenticator
 * (web sign-in, Basic and Bearer) and passes it on with the signed-in user; it also serves the
 * sign-in endpoint <code>/jsa</code> (sign-in callback and <code>?logout=true</code>). A request
 * that cannot be authenticated has been answered (challenge or redirect) and stops here. A
 * failure is handed to the {@link IAuthenticatorExceptionHandler} named by the init parameter
 * <code>authenticatorExceptionHandler</code>, else written as an error response.
 */
public class SSOFilter implements Filter {

	/**
	 * One default configuration, built when the class loads and shared by all requests and filter
	 * instances.
	 */
	private static final IAuthenticator.IAuthenticationConfiguration CONFIGURATION = new AuthenticatorFactory.AuthenticatorConfigurationBuilder().build();

	private FilterConfig config;
	private IAuthenticatorExceptionHandler exceptionHandler;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		config = filterConfig;
		String handler = filterConfig.getInitParameter("authenticatorExceptionHandler"); //$NON-NLS-1$
		if (handler != null) {
			try {
				// The handler class is loaded by name and needs a no-argument constructor. A
				// missing class, an unusable constructor or a failed construction stops filter
				// initialisation with a ServletException.
				exceptionHandler = (IAuthenticatorExceptionHandler) Class.forName(handler.trim()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new ServletException(e);
			}
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		HttpServletRequest authenticated;
		try {
			// The authenticator is looked up from the servlet context on every request rather than
			// once in init.
			authenticated = AuthenticatorFactory.getAuthenticator(config.getServletContext()).authenticate(req, resp, CONFIGURATION);
		} catch (AuthenticatorException e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleAuthenticatorException(e, req, resp);
			} else {
				new AuthenticatorResponseWriter().sendError(req, resp, e.getIMessage(), e.getStatus(), e.getErrorCode());
			}
			// The chain is not continued once the error has been handled.
			return;
		}
		// A null result means the authenticator has already answered, with a challenge or a
		// redirect, so the chain is skipped and the response is left as it is.
		if (authenticated != null) {
			// The authenticated request goes down the chain together with the original response.
			chain.doFilter(authenticated, response);
		}
	}

	@Override
	public void destroy() {
	}
}
