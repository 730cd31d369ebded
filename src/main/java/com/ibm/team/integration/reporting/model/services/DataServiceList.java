/*
 * Handles GET requests for a data-service list endpoint by routing on the number of path segments
 * in the request URI. Schema requests are forwarded to the servlet registered under the name xsd.
 * A schema request is either two segments with metadata=schema or three segments ending in xsd.
 * Other two-segment requests go to listDataServices, which subclasses can override, and anything
 * else gets a not-found error.
 */
package com.ibm.team.integration.reporting.model.services;

import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.common.utils.HttpServletErrHandler;
import com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Lists the data services on the SPARQL Gateway.
 * Schema requests are forwarded to the named dispatcher of the schema.
 */
public class DataServiceList extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DataServiceList.class.getName());   


	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		logger.trace("DataServiceList doGet");
		String uri = request.getRequestURI();

		// String.split keeps the leading empty string and drops trailing empty ones, so /a/b and
		// /a/b/ both give three elements: an empty string, a and b.
		String[] path = uri.split("/");
		
		String redirectToXSDPath = null;
	
		// Two segments without metadata=schema leave redirectToXSDPath null, so control falls
		// through to listDataServices.
		if (path.length == 3){
			String metadataVal=request.getParameter("metadata");
			if (metadataVal!=null && "schema".equals(metadataVal)) redirectToXSDPath="xsd";
		}else if (path.length == 4 && "xsd".equals(path[3])){
			// return xsd
			redirectToXSDPath = "xsd";
		}else {
			// beyond what we supported. return not found error
			logger.trace("path beyond individual endpooint, return 404");


			HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
												ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
			return;
		}
		
		
		if (redirectToXSDPath != null) {
			logger.trace(SGSMessages.getString("Redirect_message", new String[] {redirectToXSDPath }));
		
			RequestDispatcher rd = null;
		
			// The lookup is by servlet name, not by URL path; a null result, meaning no servlet of
			// that name is registered, produces a 404.
			rd = getServletContext().getNamedDispatcher(redirectToXSDPath);
	
			// Failures while forwarding are only logged, and no error response is sent to the
			// client from here.
			try {
				if (rd != null) {
					rd.forward(request, response);
				} else {
			
					HttpServletErrHandler.notFound(request, response, ErrorMsgWithCode.getExceptionCode("ResourceNonFound"),
							ErrorMsgWithCode.getClientExceptionMsg("ResourceNonFound", request), null);
				}
			} catch (ServletException e) {
				logger.error(ErrorMsgWithCode.getExceptionMsg("Redirect_error", new String[] { redirectToXSDPath }), e);
			} catch (IOException e) {
				logger.error(ErrorMsgWithCode.getExceptionMsg("Redirect_error", new String[] { redirectToXSDPath }), e);
			}
		return;
		}
		
		// Reached only for two-segment paths that are not schema requests; an SGGeneralException
		// is logged and then turned into an error response by HttpServletErrHandler.
		try {
			listDataServices(request, response);
		} catch (SGGeneralException e) {
			logger.error(e.getTranslatedExceptionCodeMsg(), e);
				
			HttpServletErrHandler.handleKnownException(request, response, e);
		}


	}

	/**
	 * Produce the list of data services; does nothing here.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 * @throws SGGeneralException
	 */
	protected void listDataServices(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SGGeneralException {
		
	}
}
