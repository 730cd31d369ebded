/*
 * Tests whether an LQE data source can be queried, and reports the outcome to the web client as a
 * status and a header. doPost calls the static testConnection first as the signed-in user and
 * then, for LQE sources, as the functional user. Each call runs a one-row query under a temporary
 * HttpContext and counts a non-empty result as success. When OAuth authorization is needed,
 * buildAuthorizationRedirectURL caches the request token against this endpoint in a shared static
 * cache and returns the user to the test-connection action.
 */
package com.ibm.team.integration.reporting.data.restservices;

import com.ibm.team.integration.reporting.common.auth.HttpContextFactory;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.data.query.GremlinQueryResultProcessor;
import com.ibm.team.integration.reporting.data.query.IQueryResultProcessor;
import com.ibm.team.integration.reporting.data.query.QueryRunner;
import com.ibm.team.integration.reporting.data.query.SparqlQueryResultProcessor;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.utils.RequestTokenEndPointCache;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.protocol.HttpContext;

public class TestLQEConnectService extends ResultBaseService {

	/**
	 * Static and shared by every instance, so a token cached here can be looked up from any
	 * request.
	 */
	protected static RequestTokenEndPointCache requestTokenToEndPointCache = RequestTokenEndPointCache.INSTANCE;
	private EndpointBean endpoint = null;
	/**
	 * Only given to the base class's QueryBean; the queries that are actually run are picked in
	 * testConnection.
	 */
	private static final String tempQueryString = "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
							  					+ "SELECT DISTINCT ?uri\n"
							  					+ "WHERE { ?uri rdf:type ?type. }\n"
							  					+ "LIMIT 1"; 
	
	/**
	 * Needs a resource that has both an rdf:type and a dcterms:created value; with LIMIT 1, a
	 * single row is enough to pass.
	 */
	private static final String sparqlQueryString = "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
												 + "PREFIX dcterms:<http://purl.org/dc/terms/>\n"
												 + "SELECT DISTINCT ?uri\n"
												 + "WHERE { ?uri rdf:type ?type. \n"
												 + "        ?uri dcterms:created ?date. }\n"
												 + "LIMIT 1";
	
	/**
	 * Gremlin form of the probe: one vertex with an rdf type string, returning its url and type.
	 */
	private static final String gremlinQueryString = "rdf = \"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
	+ "g.V().has(rdf+\"type.string\").limit(1).as(\"element\").\n"
	+ "select(\"element\").values(\"url\").as(\"u\").\n"
	+ "select(\"element\").values(rdf+\"type.string\").as(\"t\").\n"
	+ "select(\"u\", \"t\")";
	
	
	/**
	 * Creates the service for the given endpoint.
	 */
	public TestLQEConnectService(EndpointBean defaultEndPointInfo)  throws ModelHandleException{
		// The -1 and null arguments go to QueryBean unchanged; the endpoint is also kept so later
		// calls can use it.
		super(new QueryBean(tempQueryString, defaultEndPointInfo, -1, null, null, null));
		this.endpoint = defaultEndPointInfo ;
	}
	
	
	/**
	 * sets the return URL to this service and includes the redirect action
	 */
	protected String buildAuthorizationRedirectURL(OAuthProviderProperties provider, String applicationURL, OAuthRequestToken requestToken) throws IOException {
		// Records the endpoint for this request token before the redirect URL is built.
		requestTokenToEndPointCache.cacheToken(requestToken, endpoint);
		// Drops any existing query string, for example "svc?a=1&b=2" becomes
		// "svc?action=lqeTestConnection"; a URL that starts with '?' is not cut, because the index
		// must be above 0.
		int paramIndex = applicationURL.indexOf('?');
		if(paramIndex > 0){
			applicationURL = applicationURL.substring(0, paramIndex);
		}
		applicationURL = applicationURL + "?action=" + "lqeTestConnection";
		return OAuthHelper.buildAuthorizationRedirectURL(provider, applicationURL, requestToken);
	}

	
	/**
	 * Handles the HTTP GET method.
	 * 
	 * @param req The Http request.
	 * @param resp The Http response.
	 * @throws IOException Thrown to indicate that an I/O error has occurred.
	 */
	@Override
	public void doGet(HttpRequest req, HttpResponse resp) throws IOException {
		// GET runs the same test as POST.
		doPost(req, resp);
	}

	/**
	 * Handles the HTTP POST method.
	 * 
	 * @param req The Http request.
	 * @param resp The Http response.
	 * @throws IOException Thrown to indicate that an I/O error has occurred.
	 */
	@Override
	public void doPost(HttpRequest req, HttpResponse resp) throws IOException {
		HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();			
		// The functional-user test runs only if the user test passed and the endpoint is an LQE
		// source, so errMsg holds the first failure.
		String errMsg = testConnection(this, endpoint, false, servletRequest);
		if(errMsg == null && DataSourceTypeRegistry.isLqeDataSource(endpoint)) {
			errMsg = testConnection(this, endpoint, true, servletRequest);
		}
		if(errMsg != null && resp.containsHeader("X-jazz-web-oauth-url")) {
			// reauthorize answered 401 with the page where the user authorizes this data source
			return;
		}
		if(errMsg == null) {
			String msg = SGSMessages.getClientString("WebUI_TestConnectionOK", servletRequest);//$NON-NLS-1$
			// On success the localized text goes URI-encoded in the "succMsg" header.
			resp.addHeader("succMsg", Utils.encodeURIComponent(msg));
			resp.setStatusLine(HttpVersion.HTTP_1_1, 200, "");
		}else{
			String msg = SGSMessages.getClientString("WebUI_TestConnectionFailed", servletRequest, new Object[] {Utils.encodeForHTML(errMsg)});//$NON-NLS-1$
			// Newlines are flattened because the text is used in a header and as the status reason
			// phrase, and both must be single-line.
			msg = msg.replace('\n', ' ');
			resp.addHeader("errMsg", Utils.encodeURIComponent(msg));
			resp.setStatusLine(HttpVersion.HTTP_1_1, 400, msg);
		}
	}
	
	/**
	 * Returns null on success, otherwise a message. A null dataSource, or a query result that is
	 * not an HttpResponse, leaves the initial "Authorization_information_missing" text.
	 */
	public static String testConnection(BaseRestService service, EndpointBean dataSource, boolean asFunctionalUser, HttpServletRequest servletRequest) {
		String errMsg = SGSMessages.getClientString("Authorization_information_missing", servletRequest);//$NON-NLS-1$
		if(dataSource != null) {
			// A source that is neither SPARQL nor Gremlin keeps this empty query; a 200 response
			// then has no result processor and is reported as no access.
			String queryString = "";
			
			//1. Decide the query string
			if(DataSourceTypeRegistry.isSparqlLqeDataSource(dataSource)) {
				queryString = sparqlQueryString;
			} else if(DataSourceTypeRegistry.isGremlinLqeDataSource(dataSource)) {
				queryString = gremlinQueryString;
			}
			
			//2. Create new IHttpContext
			HttpContext preContext = ThreadContext.get();
			try {
				HttpContext httpContext = null;
				if(asFunctionalUser) {
					httpContext = HttpContextFactory.createFunctionalHttpContext(servletRequest, dataSource);
				} else {
					// The user context is derived from the caller's current context; the
					// functional one is built from the request and data source only.
					httpContext = HttpContextFactory.createHttpContext(servletRequest, dataSource, preContext);
				}
				ThreadContext.set(httpContext);
				
				//3. Run query
				QueryRunner runner = new QueryRunner(service, queryString, dataSource, QueryRunner.CachingType.NoCaching, null);
				Object results = runner.runQueryRaw();
				if (results instanceof HttpResponse) {
					HttpResponse queryResponse = (HttpResponse) results;
					if (queryResponse.getStatusLine().getStatusCode() == 200) {
						IQueryResultProcessor resultProcessor = null;
						if(DataSourceTypeRegistry.isSparqlLqeDataSource(dataSource)) {
							resultProcessor = new SparqlQueryResultProcessor(queryResponse, null, null);
						} else if(DataSourceTypeRegistry.isGremlinLqeDataSource(dataSource)) {
							resultProcessor = new GremlinQueryResultProcessor(queryResponse, null, null);
						}
						// A 200 response with no rows is still a failure, and the message says
						// whether the user or the functional user lacks access.
						if(resultProcessor == null || !resultProcessor.hasNext()) {
							errMsg = asFunctionalUser ? SGSMessages.getClientString("WebUI_TestConnectionNoJrsAccess", servletRequest) : 
							                            SGSMessages.getClientString("WebUI_TestConnectionNoUserAccess", servletRequest);//$NON-NLS-1$
						} else {
							errMsg = null;
						}
					}else{
						// A non-200 status reports its reason phrase as the error.
						errMsg = queryResponse.getStatusLine().getReasonPhrase();
					}
					// Releases the response on both the success and the failure path.
					HttpClientUtils.closeQuietly(queryResponse);
				}
			}catch (Exception e) {
				// No exception leaves this method; its localized message becomes the error text.
				errMsg = e.getLocalizedMessage();
			} finally {
				//Make sure we set the Context back to the original one
				ThreadContext.set(preContext);
			}
		}
		return errMsg;
	}
}
