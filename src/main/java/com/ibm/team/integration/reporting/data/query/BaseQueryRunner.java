package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;

/**
 * <p>
 * Base class for query runners, holding the service, the query string and the
 * endpoint the query is run against.
 * </p>
 * <p>
 * Subclasses implement the specific query execution behaviour within their
 * respective override of the runQuery method.
 * </p>
 * 
 */
public abstract class BaseQueryRunner {
	
	private final BaseRestService service;
	/**
	 * Not final, so subclasses may replace the query through setQueryString.
	 */
	private String queryString;
	private final EndpointBean endpoint;

	/**
	 * Stays null unless setConfigurationUri is called; the constructor never sets it.
	 */
	private String configurationUri = null;

    /**
     * Creates a new runner instance for the supplied (service, query,
     * endpoint) triplet. The caller should execute the query via
     * a call to runQuery.
     * 
     * @param service
     *            The service providing the base methods.
     * @param queryString
     *            The actual query to execute against the endpoint.
     * @param endpoint
     *            The endpoint to query.
     */
	public BaseQueryRunner(BaseRestService service,
                           String queryString,
                           EndpointBean endpoint) {
		// No argument is checked for null here; a null service or endpoint shows up only when a
		// subclass uses it.
		this.service = service;
		this.queryString = queryString;
		this.endpoint = endpoint;
	}
	/**
	 * Implemented by subclasses to run the query.
	 * @return
	 * 			the query result
	 */
	public abstract Object runQuery() throws Exception;

	protected EndpointBean getEndpoint() {
		return endpoint;
	}

	protected String getQueryString() {
		return queryString;
	}
	
	protected void setQueryString(String newQueryString) {
		this.queryString = newQueryString;
	}

	/**
	 * @return BaseRestService
	 */
	protected BaseRestService getRestService() {
		return this.service;
	}

	protected String getConfigurationUri() {
		return this.configurationUri;
	}

	public void setConfigurationUri(String configurationUri) {
		this.configurationUri = configurationUri;
	}
}
