/*
 * Holds one query and report. On a request whose state parameter is exactly init, it forwards to
 * the gadget init page with the report and the query's endpoint URL in request attributes. The
 * response locale is set from the request before the state is checked.
 */
package com.ibm.team.integration.reporting.ui.utils;

import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.utils.Utils;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GadgetViewStateUtil {

	private QueryBean query = null;
	private ReportDefinitionBean report = null;
	
	private static final String JSP_ROOT = "/WEB-INF/jsp"; //$NON-NLS-1$
	private static final String GADGET_INIT_JSP = JSP_ROOT + "/gadget/gadget-init.jsp"; //$NON-NLS-1$
	private static final String GADGET_STATE = "state"; //$NON-NLS-1$
	private static final String GADGET_STATE_STARTUP = "init"; //$NON-NLS-1$
	
	public GadgetViewStateUtil(QueryBean query, ReportDefinitionBean report){
		this.query = query;
		this.report = report;
	}
	
	public void dispatch(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException{
		
		// getLocale gives the client's preferred locale from Accept-Language, or the server
		// default when none is sent.
		Locale locale = servletRequest.getLocale();
		servletResponse.setLocale(locale);
		
		// only the startup state forwards to the init page; other states do nothing here
		String state = servletRequest.getParameter(GADGET_STATE);
		if(GADGET_STATE_STARTUP.equals(state)){
			// The stored query must have an endpoint here, since its index is read directly.
			servletRequest.setAttribute("endpointUrl", Utils.indexToEndpointUrl(query.getEndpoint().getIndex()));
			servletRequest.setAttribute("reportDefinitionBean", report);
			servletRequest.getRequestDispatcher(GADGET_INIT_JSP).forward(servletRequest, servletResponse);
			
		}
	}
	
}
