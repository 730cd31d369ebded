/*
 * Serves query results as XML built by a streaming StAX transformation. doGet calls showResult.
 * showResult checks that a query with an endpoint is present, runs it through the inherited
 * queryEndpoint with priority 2, and hands any results to DataServiceUtil.doTransformationStAX
 * tagged "COGNOS_DATA_SERVICE". Exceptions from any step rise to doGet, which turns them into an
 * HTTP error: an SGGeneralException goes to the known-exception handler, and every other exception
 * becomes an internal error.
 */
package com.ibm.team.integration.reporting.data.restservices;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.exceptions.STParseException;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.utils.DataServiceUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.exceptions.GremlinParseException;
import com.ibm.team.integration.reporting.model.exceptions.IncongruentVariableException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidDataTypeException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidEndpointException;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class CognosXmlDataService extends ResultBaseService {
	
	private static Logger cognosDataServiceLogger = Logger.getLogger(CognosXmlDataService.class.getName());
	
	public CognosXmlDataService(QueryBean query) throws ModelHandleException {
		super(query);
	}
	
	@Override
	public void doGet(HttpRequest httpRequest, HttpResponse httpResponse)
			throws IOException 
	{
		try
		{
			showResult(httpRequest, httpResponse);
		}
		catch (Exception e)
		{
			// SGGeneralException carries its own translated code and message, so it is logged with
			// that text and handed whole to handleKnownException, with no generic code attached.
			if (e instanceof SGGeneralException){
				cognosDataServiceLogger.error(((SGGeneralException) e).getTranslatedExceptionCodeMsg());
				
				HttpErrHandler.handleKnownException(httpRequest, httpResponse, e);
				
			}else{
				// Any other exception, checked or runtime, is reported under the one generic
				// "RestDataService_catch_exception" code, and the client message is localized from
				// the current thread's servlet request.
				cognosDataServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RestDataService_catch_exception"),e);
	
				HttpErrHandler.internalError(httpRequest, 
											 httpResponse,
											 ErrorMsgWithCode.getExceptionCode("RestDataService_catch_exception"),
											 ErrorMsgWithCode.getClientExceptionMsg("RestDataService_catch_exception",ServletThreadContext.getCurrent().getServletRequest()), 
											 e);
			
			}
		}		

	}
	
	private void showResult(final HttpRequest httpRequest, 
			final HttpResponse httpResponse) throws ServletException,
			IOException, InvalidEndpointException, SparqlParseException,
			GremlinParseException, OauthHandleException,
			InfoInsufficientException, IncongruentVariableException,
			STParseException, SPARQLRuntimeException, ModelHandleException, InvalidDataTypeException	 
	
	{
		
		// A missing query or endpoint is answered with an internal error instead of an exception,
		// and the early return means doGet's catch never sees this case.
		if (query == null || query.getEndpoint() == null){
			cognosDataServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("ResultBaseService_Query_MissingEndpoint"));
		
			HttpErrHandler.internalError(httpRequest, httpResponse, 
									 ErrorMsgWithCode.getExceptionCode("ResultBaseService_Query_MissingEndpoint"),
									 ErrorMsgWithCode.getClientExceptionMsg("ResultBaseService_Query_MissingEndpoint",ServletThreadContext.getCurrent().getServletRequest()), 
									 null);
			return;
		}
				
		// Forcing a collection before each reading makes the before and after figures comparable.
		// totalMemory is the heap the JVM holds, logged in kilobytes, so 524288000 bytes logs as
		// 512000. This runs only at debug level because System.gc can pause the request.
		if (cognosDataServiceLogger.isDebugEnabled()){
			System.gc();
			Runtime runtime = Runtime.getRuntime();
			cognosDataServiceLogger.debug("showResult: allocated memory pre-parsing: "
					+ (runtime.totalMemory() / 1024));
		}
		// When the result is null, this method writes nothing more to the response and skips the
		// transformation and its log lines.
		IQueryResults queryResults = queryEndpoint(httpRequest, httpResponse, query, 2);
		
		if (queryResults != null){
			
			cognosDataServiceLogger.trace(SGSMessages.getString(SGSMessages.DataService_dataprocessStart));
			 
			// The method is fixed to "stax", so the StAX branch below is the one that runs, and
			// the trace line records that choice.
			String method = "stax";
			cognosDataServiceLogger.trace(SGSMessages.getString(SGSMessages.RestDataService_showResultUsing, new String[] {method }));
			
			if (!method.equals("trax")) {
				
				if (method.equals("stax")) {
					DataServiceUtil.doTransformationStAX(httpRequest,
							httpResponse, queryResults, query,
							"COGNOS_DATA_SERVICE");
				}  
			}
			
	
	
			if (cognosDataServiceLogger.isDebugEnabled()){
				System.gc();
				Runtime runtime = Runtime.getRuntime();
				cognosDataServiceLogger.debug("showResult: allocated memory post-parsing: "
						+ (runtime.totalMemory() / 1024));
			}
	
			cognosDataServiceLogger.trace(SGSMessages.getString(SGSMessages.DataService_dataprocessComplete));
		}

	}

}
