package com.ibm.team.integration.reporting.data.restservices;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.exceptions.STParseException;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.data.utils.DataServiceUtil;
import com.ibm.team.integration.reporting.data.utils.Utils;
import com.ibm.team.integration.reporting.data.utils.XSDGenerateUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.exceptions.GremlinParseException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidDataTypeException;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

/**
 * This class is handler of get schema (XSD) request.
 */
public class XSDService extends ResultBaseService {

	private static Logger xsdServiceLogger = Logger
			.getLogger(XSDService.class.getName());

	/**
	 * Constructor
	 * @param q   Parsed query string.
	 * @throws ModelHandleException Thrown to indicate a model handling exception.
	 */
	public XSDService(QueryBean q) throws ModelHandleException {
		super(q);
	}
	
	/**
	 * Responds to get request.
	 * Return schema(XSD).
	 * 
	 * @param req HTTP request
	 * @param resp HTTP response
	 * @throws IOException
	 */
	@Override
	public void doGet(HttpRequest req, HttpResponse resp) throws IOException {
		// With no query, nothing is written and the response is left unchanged.
		if(query != null){
			try{
				showXSD(req, resp);
			}catch(Exception ex){
				// Known SGGeneralException failures are logged by their translated code message.
				// Anything else is logged with its stack trace and reported as an internal error
				// with a generic code.
				if(ex instanceof SGGeneralException){
					xsdServiceLogger.error(((SGGeneralException)ex).getTranslatedExceptionCodeMsg());
					HttpErrHandler.handleKnownException(req, resp, ex);
				}else{
					xsdServiceLogger.error(ErrorMsgWithCode.getExceptionMsg("RestDataService_catch_exception"), ex);
					HttpErrHandler.internalError(req, resp, ErrorMsgWithCode.getExceptionCode("RestDataService_catch_exception"), 
							ErrorMsgWithCode.getClientExceptionMsg("RestDataService_catch_exception", ServletThreadContext.getCurrent().getServletRequest()), ex);
				}
			}
		}

	}

	/**
	 * Return XSD content.
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 * @throws STParseException
	 * @throws SparqlParseException
	 * @throws GremlinParseException
	 * @throws SPARQLRuntimeException
	 * @throws ModelHandleException 
	 * @throws InvalidDataTypeException 
	 * @throws InfoInsufficientException 
	 */
	private void showXSD(HttpRequest req, HttpResponse resp)
			throws ServletException, IOException, STParseException,
			SparqlParseException, GremlinParseException, SPARQLRuntimeException, ModelHandleException, InfoInsufficientException, InvalidDataTypeException {
		
		// The schema is built from the base service's query bean, which the next call changes in
		// place.
		QueryBean query = getQuery();
		
		//Take input parameters from servlet request
		Map<String, String[]> parameters = ServletThreadContext.getCurrent().getServletRequest().getParameterMap();
		
		//Replace StringSubstitution in QueryString/xPath/Namespace with StringSubstitution
		//That assigned in input parameters
		Utils.updateQueryBeanForTemplateInRuntime(query, parameters);
		
		// The same encoding is used for XSD generation, the Content-Type charset and the entity
		// bytes. They must stay in step.
		String defaultEncoding = "UTF-8";
		
		//Input generator with query bean and info of output  
		String xsdStr = XSDGenerateUtil.generateXSD(query,
				defaultEncoding,
						DataServiceUtil.getDataServiceNameSpace(query.getIndex()));
		xsdServiceLogger.trace("Obtained xsd");
		
		resp.setStatusCode(200);
		resp.addHeader(
				"Content-Type",
				"application/xml; charset="
						+ defaultEncoding);
		resp.setEntity(new StringEntity(xsdStr, "UTF-8"));
	}
}
