/*
 * Passes the endpoint's raw HTTP response for the stored query through to the client. doGet runs
 * the query with a QueryRunner set to no caching and, when the runner returns an HttpResponse,
 * copies it out with DataServiceUtil.doTransformationRaw. Any exception while running or copying
 * becomes an internal error carrying the "RawResultService_catch_exception" code.
 */
package com.ibm.team.integration.reporting.data.restservices;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.data.utils.DataServiceUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class RawResultService extends ResultBaseService
{
	private static Logger rawResultServiceLogger = Logger.getLogger(RawResultService.class.getName());
	
	public RawResultService(QueryBean query) throws ModelHandleException
	{
		super(query);
	}
	
	@Override
	public void doGet(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException
	{
		final QueryBean query = getQuery();
		
		// Without a query or an endpoint the method returns without writing anything and without
		// an error status, unlike CognosXmlDataService, which reports an internal error.
		if (query == null || query.getEndpoint() == null)
			return;

		try {
			HttpResponse queryResultResponse = null;
			QueryRunner runner = new QueryRunner(this, query, QueryRunner.CachingType.NoCaching, 0);
			Object results = runner.runQueryRaw();
			// runQueryRaw returns a plain Object, and anything other than an HttpResponse,
			// including null, leaves the response untouched.
			if (results instanceof HttpResponse) {
				queryResultResponse = (HttpResponse) results;
			}
			
			if (queryResultResponse != null) {
				rawResultServiceLogger.trace(SGSMessages.DataService_dataprocessStart);

				DataServiceUtil.doTransformationRaw(httpRequest, httpResponse, queryResultResponse);

				rawResultServiceLogger.trace(SGSMessages.DataService_dataprocessComplete);
			}
			

		} catch (Exception e) {

			rawResultServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RawResultService_catch_exception"), e);

			HttpErrHandler.internalError(httpRequest, httpResponse, 
			                             ErrorMsgWithCode.getExceptionCode("RawResultService_catch_exception"),
				                          ErrorMsgWithCode.getClientExceptionMsg("RawResultService_catch_exception",ServletThreadContext.getCurrent().getServletRequest()),                         
			                             e);
	
		}

	}

}
