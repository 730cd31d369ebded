/*
 * Holds, in one mutable object per thread created on first use, the servlet, request and response
 * being served. AppContainerServlet saves the old values, sets its own and puts the old ones back
 * when it finishes, so a nested dispatch on the same thread leaves the outer values in place.
 */
package com.ibm.team.jfs.app;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet, request and response the current thread is serving. The REST container sets them
 * for each request it dispatches; code that runs a service outside a request sets its own.
 */
public final class ServletThreadContext {

	/**
	 * An empty context, with all three values null, is created on a thread's first call.
	 */
	private static final ThreadLocal<ServletThreadContext> CURRENT = new ThreadLocal<ServletThreadContext>() {
		@Override
		protected ServletThreadContext initialValue() {
			return new ServletThreadContext();
		}
	};

	private HttpServlet servlet;
	private HttpServletRequest servletRequest;
	private HttpServletResponse servletResponse;

	private ServletThreadContext() {
	}

	/** @return the context of the current thread, never null */
	public static ServletThreadContext getCurrent() {
		return CURRENT.get();
	}

	/** Forgets the current thread's servlet, request and response. */
	public static void clear() {
		// After clear, the next getCurrent on this thread starts again from an empty context.
		CURRENT.remove();
	}

	public HttpServlet getServlet() {
		return servlet;
	}

	public void setServlet(HttpServlet servlet) {
		this.servlet = servlet;
	}

	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}

	public void setServletRequest(HttpServletRequest servletRequest) {
		this.servletRequest = servletRequest;
	}

	public HttpServletResponse getServletResponse() {
		return servletResponse;
	}

	public void setServletResponse(HttpServletResponse servletResponse) {
		this.servletResponse = servletResponse;
	}
}
