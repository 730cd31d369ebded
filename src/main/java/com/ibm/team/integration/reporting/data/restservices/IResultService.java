/*
 * Contract for services that answer with query results: they expose their query and report
 * definition, and they run a query against its endpoint. CognosXmlDataService calls queryEndpoint
 * with priority 2 and treats a null result as nothing to write.
 */
package com.ibm.team.integration.reporting.data.restservices;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.exceptions.STParseException;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.exceptions.GremlinParseException;
import com.ibm.team.integration.reporting.model.exceptions.IncongruentVariableException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidDataTypeException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidEndpointException;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IResultService
{
	public QueryBean getQuery();
	
	public ReportDefinitionBean getReportDefinition();
	
	/**
	 * The query is passed in explicitly, so a caller can run a query other than the one getQuery
	 * returns.
	 */
	public IQueryResults queryEndpoint(final HttpRequest httpRequest, final HttpResponse httpResponse, final QueryBean query, final int priority) throws IOException,
			InvalidEndpointException, SparqlParseException,
			GremlinParseException, OauthHandleException,
			InfoInsufficientException, ModelHandleException,
			IncongruentVariableException, STParseException,
			SPARQLRuntimeException, InvalidDataTypeException;

}
