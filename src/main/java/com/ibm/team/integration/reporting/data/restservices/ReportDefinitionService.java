/*
 * Serves one stored report definition as a JSON document over HTTP GET. The constructor loads the
 * definition from the resource store held in the servlet context attribute model2, reading it in
 * TURTLE form, and keeps it in a field for the life of the service object. doGet then sets that
 * bean's locale from the request's Accept-Language header and writes its JSON as the response
 * body. Failures are turned into error responses through HttpErrHandler.
 */
package com.ibm.team.integration.reporting.data.restservices;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

public class ReportDefinitionService extends BaseRestService{
	/**
	 * Loaded once by the constructor; every doGet call reads it and changes its locale.
	 */
	protected ReportDefinitionBean reportDefinition;
	
	private static Logger reportDefinitionServiceLogger = 
			Logger.getLogger(ReportDefinitionService.class.getName());
	
	public ReportDefinitionService(int reportDefinitionID) throws ModelHandleException{
		//*********Start retrieve report definition*************
		//retrieve report definition
		ITDBResourceStore model2 = (ITDBResourceStore) ServletThreadContext.getCurrent().getServlet().getServletContext().getAttribute("model2");
		// The store is reached through the servlet context of the current ServletThreadContext.
		reportDefinition = TDBReportDefinitionResourceOperations.getReportDefinition(model2, reportDefinitionID, "TURTLE");
		//*********Finish retrieve report definition*************
	}
	
	public ReportDefinitionBean getReportDefinition(){
		return this.reportDefinition;
	}
	
	@Override
	public void doGet(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException {
		try {
			//*********Start Set Response Header & Content*************
			httpResponse.addHeader("Content-Type", "application/json");
			
			//init locale with value passed from HTTP Accept-Language header for NLS
			HttpServletRequest request = ServletThreadContext.getCurrent().getServletRequest();
			String locale = StringUtils.getLanguage(request.getHeader("Accept-Language"));
			//set the Locale
			reportDefinition.setLocale(locale);

			String content = reportDefinition.getJSON();
			// The entity is encoded explicitly as UTF-8, so localised non-ASCII text does not
			// depend on the platform default charset.
			HttpEntity responseEntity = new StringEntity(content, "UTF-8");
			httpResponse.setEntity(responseEntity);
			//*************End Set Response Header & Content*************		
			}catch (Exception e) {	
			// Known application exceptions carry their own translated code message and go to the
			// known-exception handler. Anything else is logged with its stack trace and reported
			// as an internal error under the RestDataService_catch_exception message key.
			if(e instanceof SGGeneralException){
				reportDefinitionServiceLogger.error(((SGGeneralException)e).getTranslatedExceptionCodeMsg());   
				HttpErrHandler.handleKnownException(httpRequest, httpResponse,e);
			}else{
				reportDefinitionServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RestDataService_catch_exception"), e);
				HttpErrHandler.internalError(httpRequest, httpResponse, 
						ErrorMsgWithCode.getExceptionCode("RestDataService_catch_exception"), 
						ErrorMsgWithCode.getClientExceptionMsg("RestDataService_catch_exception", ServletThreadContext.getCurrent().getServletRequest()), e);
			}
		}
	}

}
