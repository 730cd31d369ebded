/*
 * Answers GET requests by forwarding straight to the JSPX page for the data service list schema,
 * logging the target first. No request attributes are set, so the page works from the request
 * alone.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.messages.SGSMessages;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DataServiceListXSD extends HttpServlet {
	
	private static final long serialVersionUID = -8467566989198489639L;
	private static Logger logger = Logger.getLogger(DataServiceListXSD.class.getName());

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.trace("DataServiceListXSD doGet");
		logger.trace(SGSMessages.getString("Redirect_message",
				new String[] { "/WEB-INF/pages/gen/data_service_list_xsd.jspx" }));
		
		// This path must stay in step with the one logged above, because the two are written out
		// separately.
		RequestDispatcher rd = request.getRequestDispatcher("/WEB-INF/pages/gen/data_service_list_xsd.jspx");
		rd.forward(request, response);
	}
}
