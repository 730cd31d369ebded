/*
 * Prepares the data service list page: it reads the shared resource store from the servlet context
 * attribute "model2", puts the query list and the service bean on the request, then forwards to a
 * JSPX view that renders them.
 */
package com.ibm.team.integration.reporting.ui.services;

import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.beans.ServiceBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DataServiceList extends com.ibm.team.integration.reporting.model.services.DataServiceList {
	
	private static final long serialVersionUID = 292135916598781133L;
	private static Logger logger = Logger.getLogger(DataServiceList.class.getName());
	
	protected void listDataServices(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SGGeneralException {
		// The store must already be registered under "model2". If the attribute is absent, the
		// cast yields null and the next call throws a NullPointerException.
		ITDBResourceStore model2 = (ITDBResourceStore) getServletContext().getAttribute("model2");
		request.setAttribute("queryListBean", model2.getQueryList(null));
		ServiceBean bean = model2.getService();
		request.setAttribute("serviceBean", bean);
		// now revert to jsp
		logger.trace(SGSMessages.getString("Redirect_message",
				new String[] { "/WEB-INF/pages/gen/data_service_list.jspx" }));
		// Forwarding rather than redirecting keeps the request attributes set above visible to the
		// page.
		RequestDispatcher rd = request.getRequestDispatcher("/WEB-INF/pages/gen/data_service_list.jspx");
		rd.forward(request, response);
	}
}
