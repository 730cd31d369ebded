/*
 * Looks up the title of an OSLC configuration by its URL with a SPARQL query and returns the title
 * as the plain-text body of a GET. getQueryStringForConfig builds the query around the configURL
 * field set by the constructor and escapes that URL with escapeIri. getConfigurationName swaps the
 * inherited query for one carrying that text and the original endpoint, runs it without caching,
 * and reads config_title from the first row. Failures are logged and give an empty title or no
 * body, never an error status.
 */
package com.ibm.team.integration.reporting.data.restservices;

import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

public class ConfigurationNameService extends ResultBaseService{
	
	private static Logger restConfigurationNameServiceLogger = Logger.getLogger(ConfigurationNameService.class.getName());
	private String configURL;
	
    public ConfigurationNameService(QueryBean query,String configurl) throws ModelHandleException {
    	super(query);
    	this.configURL=configurl;
    }
	@Override
	public void doGet(HttpRequest httpRequest, HttpResponse httpResponse)
			throws IOException {
		// The status is set before the lookup, so the response stays 200 even when the catch below
		// only logs.
		httpResponse.setStatusCode(200);
		try {
			String configURL = ServletThreadContext.getCurrent().getServletRequest().getParameter("Config_URL");
			httpResponse.setEntity( new StringEntity( getConfigurationName(configURL)));
		}
		catch (Exception e) {			
			restConfigurationNameServiceLogger.error( e.getMessage());
		}
	}
	
	/**
	 * @return The query that returns the config name for the given config URL
	 */
	private String getQueryStringForConfig(){
		StringBuilder buf = new StringBuilder();

		buf.append("PREFIX dcterms:\t <http://purl.org/dc/terms/>\n");
		buf.append("PREFIX oslc_config: <http://open-services.net/ns/config#>\n");
		buf.append("PREFIX rdf:\t\t <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		buf.append("SELECT ?config_title  ?config\n");
		buf.append("WHERE {\n");
		buf.append("VALUES( ?configRdfType )\n");
		buf.append("{");
		buf.append("( oslc_config:Configuration )\n");
		buf.append("( oslc_config:Stream )\n");
		buf.append("( oslc_config:Baseline )\n");
		buf.append("}\n");
		
		// The VALUES block lets ?config match any of the three configuration types, and the filter
		// pins it to one URL. Only the URL is escaped, because it is the one value not fixed in
		// the query text.
		buf.append("?config rdf:type ?configRdfType .filter ( ?config=<"+escapeIri(configURL)+">)"+". \n");
		
		buf.append("?config dcterms:title ?config_title.\n");
		buf.append("}");
		restConfigurationNameServiceLogger.debug("Query to get the configuration Name : \n"+buf.toString());

		return buf.toString();
	}
	
	/**
	 * Percent-encodes the characters that may not appear inside a SPARQL IRI reference,
	 * so the URL cannot break out of the angle brackets.
	 */
	private static String escapeIri(String iri){
		if (iri == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : iri.toCharArray()) {
			// Control characters, space and the listed delimiters become a percent sign and two
			// uppercase hex digits, so "a b<c" becomes "a%20b%3Cc". Every other character,
			// including non-ASCII, is copied as is.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				escaped.append(String.format("%%%02X", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * @return The name of the configuration for the given URL
	 */
	private String getConfigurationName(String configURL) throws ModelHandleException, Exception{
		String queryString = getQueryStringForConfig();
		EndpointBean ep=query.getEndpoint();
		// The inherited query field is replaced, so a later getQuery on this service returns the
		// configuration query. The original endpoint is saved first and copied onto the new bean
		// below.
		query = new QueryBean(queryString, getDataSource(), -1, "Configuration Query", "Gets the name of the configuration for the given URL",getCurrentUser().getUserURL());
		query.setModified(new Date(System.currentTimeMillis()).toString());
		List<VariableBean> dataTypes = new ArrayList<VariableBean>();
		
		query.setEndpoint(ep);
		// Only config_title is given a data type, and it is the only column read from the result.
		dataTypes.add(new VariableBean("config_title", "xsd:string", "config_title", 1));
		query.setDataTypes(dataTypes);
		
		try {
			QueryRunner runner = createQueryRunner(query, QueryRunner.CachingType.NoCaching, 1);
			IQueryResults queryResultResponse = runner.runQuery();
			Iterator<QueryResultsEntry> iter = queryResultResponse.iterator();
			// Only the first row is used; an empty result or any failure while running the query
			// falls through to "".
			if (iter.hasNext()) {
				QueryResultsEntry resultData=iter.next();
				return resultData.get("config_title");
			}
		} catch (Exception e) {
			restConfigurationNameServiceLogger.error(e.getMessage());
		} 
		return "";
	}

}
