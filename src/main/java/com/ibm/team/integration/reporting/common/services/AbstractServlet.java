/*
 * Gives servlets a base whose handlers for every HTTP method answer 501 with no body. Subclasses
 * override only the methods they serve, so all other methods still report Not Implemented.
 */
package com.ibm.team.integration.reporting.common.services;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base servlet answering every method with "501 Not Implemented"; see
 * {@link javax.servlet.http.HttpServlet HttpServlet} for details on implementing a servlet.
 */
public abstract class AbstractServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Passing the config to super lets getServletConfig and getServletContext work in subclasses.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Because doHead is overridden here, HEAD gets 501 even in a subclass that implements
		// doGet, unless that subclass overrides doHead too.
		resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Replaces HttpServlet's default, which lists the allowed methods, so OPTIONS also returns
		// 501.
		resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}
	
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}
	
	@Override
	protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}
}
