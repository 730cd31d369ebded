/*
 * Holds a query and an optional report definition and turns them into query results through a
 * QueryRunner. Three constructors cover a definition with its query, a definition whose query is
 * loaded from the model2 store by the number at the end of its query URL, and a bare query.
 * queryEndpoint chooses disk or memory caching from the request and adds a report comment to
 * SPARQL text. It then runs the query and, when the request carries a uuid, records the invalid,
 * skipped and missing counts and the page URL in SkippingResourcesCache. POST and PUT are passed
 * on to doGet.
 */
package com.ibm.team.integration.reporting.data.restservices;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.exceptions.STParseException;
import com.ibm.team.integration.reporting.data.cache.SkippingResourcesCache;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.exceptions.GremlinParseException;
import com.ibm.team.integration.reporting.model.exceptions.IncongruentVariableException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidDataTypeException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidEndpointException;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class ResultBaseService extends DataSourceBaseService implements IResultService {
	private static Logger resultBaseServiceLogger = Logger.getLogger(ResultBaseService.class.getName());
	protected QueryBean query;
	/**
	 * This is null when the service is built from a bare query; getReportDefinitionByQueryURL then
	 * searches the store for one.
	 */
	protected ReportDefinitionBean repDef;

	public ResultBaseService(ReportDefinitionBean repDef, QueryBean query){
		this.repDef = repDef;
		this.query = query;
	}
	
	public ResultBaseService(ReportDefinitionBean repDef) throws SGGeneralException{
		this.repDef = repDef;
		ITDBResourceStore model2 = (ITDBResourceStore) ServletThreadContext.getCurrent().getServlet().getServletContext().getAttribute("model2");
		String queryUri = repDef.getReportQueryURL();
		// Takes the digits after the last slash, so a query URL ending in /query/42 loads query
		// 42; a non-numeric tail makes Integer.parseInt throw NumberFormatException.
		int queryIndex = Integer.parseInt(queryUri.substring(queryUri.lastIndexOf("/")+1));
		query = model2.getQuery(queryIndex);
	}
	
	public ResultBaseService(QueryBean query) throws ModelHandleException{
		this.query = query;
	}

	@Override
	public ReportDefinitionBean getReportDefinition(){
		return this.repDef;
	}
	
	@Override
	public QueryBean getQuery(){
		return query;
	}

	public ReportDefinitionBean getReportDefinitionByQueryURL() throws ModelHandleException{
		ReportDefinitionBean repDefBean = repDef;
		
		//If repDef is null, search for report definition resource contains query as report query
		if(repDef == null && query != null && query.getTitle() != null){
			ITDBResourceStore model2 = (ITDBResourceStore) ServletThreadContext.getCurrent().getServlet().getServletContext().getAttribute("model2");
			repDefBean = TDBReportDefinitionResourceOperations.getReportDefinitionByQueryURL(model2, query.getUrl(), "TURTLE");		
		}
		return repDefBean;
	}
	
	@Override
	protected EndpointBean getDataSource() {
		return getQuery().getEndpoint();
	}

	@Override
	public IQueryResults queryEndpoint(HttpRequest request,
			HttpResponse response, QueryBean queryB, int updateQueryOption) throws IOException, InvalidEndpointException,
			SparqlParseException, GremlinParseException, OauthHandleException,
			InfoInsufficientException, ModelHandleException,
			IncongruentVariableException, STParseException,
			SPARQLRuntimeException, InvalidDataTypeException {
		resultBaseServiceLogger.trace("enter queryEndpoint");
				
		//set caching type with default value (default is caching on disk)
		QueryRunner.CachingType cacheType = QueryRunner.CachingType.DiskCaching;
		
		HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
		Object actionObj = servletRequest.getParameter("action");
		// Preview requests (action=preview) keep the results in memory instead of on disk.
		if(actionObj != null && "preview".equals(actionObj)){
			cacheType = QueryRunner.CachingType.MemoryCaching;
		}
		
		// The comment is set on the query field, while the runner receives queryB; showResult
		// passes the field itself, so there both are the same object.
		if(query.isSparqlQuery()){
			if(repDef == null){
				query.setQueryComment("#Report URL : " + request.getRequestLine().getUri() + "\n");
			}else{
				// With a definition, the comment gives the application's reports page with view
				// set to the definition's index, followed by its title and visibility. Without
				// one, it gives the current request URI.
				query.setQueryComment("#Report URL : " + AppConfiguration.getInstance().getAppURL()+"reports" +"#view="+repDef.getIndex() + 
						"\n" + "#Report Title : " + repDef.getTitle() + "\n" + "#Report Visibility : " + repDef.getVisibility() + "\n");
			}
					
		}
		QueryRunner runner = this.createQueryRunner(queryB, cacheType, updateQueryOption);
		IQueryResults results= runner.runQuery();
		
		//也就是说判断字符串uuid的位置如果>-1说明其存在，这时调用缓存
		String uuidSkipp = request.toString();
		// The request's text form is searched directly. From ...&uuid=ab12 HTTP/1.1, splitting on
		// uuid= and then on a space yields ab12, the key under which the counts are stored;
		// SkippingResourcesService looks entries up by its srkey parameter.
		if(uuidSkipp.indexOf("&uuid=")>-1) {
			
			uuidSkipp = uuidSkipp.split("uuid=")[1].split(" ")[0];
			//执行缓存逻辑
			SkippingResourcesCache.getInstance().setSkippingResources(results.queryInvalidCount(), results.querySkippedCount(), results.queryMissingCount(), results.lqeQueryPageUrl(),uuidSkipp);	
		}
		
		return results;
	}

	//creates the runner for the query; subclasses may override it
	protected QueryRunner createQueryRunner(QueryBean queryB, QueryRunner.CachingType cacheType, int updateQueryOption) throws STParseException, SparqlParseException,
			GremlinParseException, InvalidDataTypeException, SPARQLRuntimeException, ModelHandleException,
			InfoInsufficientException, OauthHandleException, IncongruentVariableException{
		return new QueryRunner(this, queryB, cacheType, updateQueryOption);
	}
	
	/**
	 * POST and PUT are served exactly like GET, so any body they carry is not read here.
	 */
	public void doPost(HttpRequest request, HttpResponse response) throws IOException {
		resultBaseServiceLogger.trace(SGSMessages.getString("Request_switchPostToGet"));
		doGet(request, response);
	}
	
	public void doPut(HttpRequest request, HttpResponse response) throws IOException {
		resultBaseServiceLogger.trace(SGSMessages.getString("Request_switchPutToGet"));
		doGet(request, response);
	}
}
