/*
 * Servlet that returns a ServletContext set through setServletContext in place of the one the
 * container provides.
 */
package com.ibm.team.integration.reporting.report.schedule;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

public class ScheduleServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private ServletContext scheduleContext = null;
	
	/**
	 * Until this is called, getServletContext returns null.
	 */
	public void setServletContext(ServletContext context) {
		this.scheduleContext = context;
	}
	
	@Override
	public ServletContext getServletContext() {
		return this.scheduleContext;
	}
}
