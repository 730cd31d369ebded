/*
 * Answers GET requests for the results of a stored query, first checking that the caller may see
 * it and then producing the output in a format chosen from request parameters. doGet runs the
 * access check, picks the target data service name (plain, Excel or RPE), and then either
 * redirects to the schema address or calls showResult. showResult runs the query through the
 * inherited queryEndpoint and passes the results to DataServiceUtil for StAX transformation. The
 * query is the ResultBaseService field set at construction, and the servlet request is read
 * through ServletThreadContext throughout.
 */
package com.ibm.team.integration.reporting.data.restservices;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.exceptions.STParseException;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.utils.DataServiceUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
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
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class RestDataService extends ResultBaseService{
	private static Logger restDataServiceLogger = 
			Logger.getLogger(RestDataService.class.getName());
	
	public RestDataService(QueryBean query) throws ModelHandleException{
		super(query);
	}
	
	//Override doGet method in ResultBaseService
	@Override
	public void doGet(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException {
		QueryBean query=getQuery();
		if(query != null && query.getEndpoint() != null){		
			// Access is checked only for queries with a non-negative index whose creator is not a
			// functional user; all other queries go straight to output.
			if(query.getIndex() >= 0 && ! query.isCreatorAFunctionalUser()){
				HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
				try{
					// Returns the report definition given at construction or, if there is none,
					// the one found by the query's URL; null means the query is not part of any
					// report definition.
					ReportDefinitionBean repDefBean = getReportDefinitionByQueryURL();
					
					UserAccountBean userAccount = HttpUtil.getUserAccountFromRequest(servletRequest);
					String userURL = userAccount.getUserURL();

					boolean isAdmin = servletRequest.isUserInRole("ReportManager") || 
							servletRequest.isUserInRole("JazzAdmins");

					if(repDefBean == null){
						restDataServiceLogger.debug("Query resource not related to report definition resource.");
					
						// A standalone query is refused only when it is private, the caller holds
						// neither role, and the caller is neither contributor nor creator. For
						// example, a private query opened by an unrelated non-admin throws
						// MedthodForbidden.
						if(! isAdmin && query.isVisibilityPrivate() && ! query.isContributorOrCreator(userURL)){
							
							throw new SGGeneralException("MedthodForbidden");
						}					
					}else{
						// A null user URL counts as neither owner nor contributor. Such a caller
						// passes a private definition only as an admin, or when the definition's
						// creator is a functional user.
						boolean isOwnerOrContributor = userURL != null && 
								repDefBean.isContributorOrCreator(userURL);
						
						boolean isPrivate = repDefBean.getVisibility().equals("private");
						
						if(isPrivate && ! isAdmin && ! isOwnerOrContributor && ! repDefBean.isCreatorAFunctionalUser()){
							throw new SGGeneralException("MedthodForbidden");
						}
					}
				}catch(SGGeneralException eSG){
					restDataServiceLogger.error(eSG.getTranslatedExceptionCodeMsg());
					HttpErrHandler.forbidden(httpRequest, httpResponse, 
							eSG.getTranslatedExceptionCodeMsg(), 
							eSG.getExplanationMessage(servletRequest), 
							eSG.getUserInteractionMessage(servletRequest), eSG);
					return;
				}catch (Exception e) {
					restDataServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RestDataService_catch_exception"), e);
					HttpErrHandler.internalError(httpRequest, httpResponse, 
							ErrorMsgWithCode.getExceptionCode("RestDataService_catch_exception"), 
							ErrorMsgWithCode.getClientExceptionMsg("RestDataService_catch_exception", ServletThreadContext.getCurrent().getServletRequest()), e);
					return;
				}
			}
			
			String targetDataService = "REPORTABLE_REST_DATA_SERVICE";
			String forExcel = ServletThreadContext.getCurrent().getServletRequest().getParameter("excel");
			// Putting limit into the parameter map caps the number of resources fetched for Excel
			// at the configured value, for any code that later reads the limit parameter.
			if(forExcel != null && Boolean.parseBoolean(forExcel)){
				//Set the limit parameter value to limit the number of resources retrieved
				ServletThreadContext.getCurrent().getServletRequest().getParameterMap().put("limit", new String[]{AppConfiguration.getInstance().getQueryResultsLimitExcel()+""});
				targetDataService = "REPORTABLE_REST_DATA_SERVICE_EXCEL";
			}
			
			String forRPE = ServletThreadContext.getCurrent().getServletRequest().getParameter("rpe");
			// This is tested after the Excel check, so rpe=true decides the target name even when
			// excel=true, but the Excel limit set above stays in place.
			if(forRPE != null && Boolean.parseBoolean(forRPE)){
				targetDataService = "REPORTABLE_REST_DATA_SERVICE_RPE";
			}
			
			String metadataVal = ServletThreadContext.getCurrent().getServletRequest().getParameter("metadata");
			if("schema".equals(metadataVal)){
				String requestUri = httpRequest.getRequestLine().getUri();
				int queryStart = requestUri.indexOf('?');
				// Inserts /xsd before any query string: /q/5?excel=true becomes
				// /q/5/xsd?excel=true, and /q/5 becomes /q/5/xsd.
				String schemaUri = queryStart < 0 ? requestUri+"/"+"xsd" : 
						requestUri.substring(0, queryStart)+"/"+"xsd"+requestUri.substring(queryStart);
				HttpUtil.redirect(httpResponse, schemaUri);
			} else{
				try{
					showResult(httpRequest, httpResponse, targetDataService);	
				}catch (Exception e) {	
					// Errors from running or transforming the query are split as in
					// ReportDefinitionService: SGGeneralException goes to handleKnownException,
					// and everything else is reported as an internal error.
					if(e instanceof SGGeneralException){
						restDataServiceLogger.error(((SGGeneralException)e).getTranslatedExceptionCodeMsg());   
						HttpErrHandler.handleKnownException(httpRequest, httpResponse,e);
					}else{
						restDataServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RestDataService_catch_exception"), e);
						HttpErrHandler.internalError(httpRequest, httpResponse, 
								ErrorMsgWithCode.getExceptionCode("RestDataService_catch_exception"), 
								ErrorMsgWithCode.getClientExceptionMsg("RestDataService_catch_exception", ServletThreadContext.getCurrent().getServletRequest()), e);
					}
				}
			}
		}

	}
	
	private void showResult(HttpRequest httpRequest, HttpResponse httpResponse, String targetDataService) throws ServletException, IOException, InvalidEndpointException, SparqlParseException, GremlinParseException, OauthHandleException, InfoInsufficientException, IncongruentVariableException, STParseException, SPARQLRuntimeException, ModelHandleException, InvalidDataTypeException{
        // The endpoint is checked again because this reads the field directly. Without an endpoint
        // it reports ResultBaseService_Query_MissingEndpoint as an internal error and runs
        // nothing.
        if(query != null && query.getEndpoint() != null){
	        if(restDataServiceLogger.isDebugEnabled()){
	        	// This runs only when debug logging is on: it requests a collection and then logs
	        	// the heap size in kilobytes, totalMemory divided by 1024, so 268435456 bytes is
	        	// logged as 262144.
	        	System.gc();
				Runtime runtime = Runtime.getRuntime();  
				restDataServiceLogger.debug("showResult: allocated memory pre-parsing: " + (runtime.totalMemory()/1024));
	        }
	        
        	// The 1 is passed on as the update-query option of the QueryRunner built in
        	// ResultBaseService. A null result skips the transformation and the completion trace.
        	IQueryResults queryResults = queryEndpoint(httpRequest, httpResponse, query, 1);
        	
        	if (queryResults != null) {
				restDataServiceLogger.trace(
						SGSMessages.getString(SGSMessages.DataService_dataprocessStart));
				String method = "stax";
				restDataServiceLogger.trace(
						SGSMessages.getString(SGSMessages.RestDataService_showResultUsing, new String[] {method}));
				// method is fixed to stax, so the StAX transformation always runs; it is given the
				// response and the target service name chosen in doGet.
				if (method.equals("stax"))
					DataServiceUtil.doTransformationStAX(httpRequest, httpResponse, queryResults,
							query, targetDataService);
				if(restDataServiceLogger.isDebugEnabled()){
					System.gc();
					Runtime runtime = Runtime.getRuntime();  
					restDataServiceLogger.debug("showResult: allocated memory post-parsing: " + (runtime.totalMemory()/1024));
				}
				restDataServiceLogger.trace(
						SGSMessages.getString(SGSMessages.DataService_dataprocessComplete));
        	}
        }else{
			restDataServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("ResultBaseService_Query_MissingEndpoint"));
			HttpErrHandler.internalError(httpRequest, httpResponse, 
					ErrorMsgWithCode.getExceptionCode("ResultBaseService_Query_MissingEndpoint"), 
					ErrorMsgWithCode.getClientExceptionMsg("ResultBaseService_Query_MissingEndpoint", ServletThreadContext.getCurrent().getServletRequest()), null);
        }
	}		
}
