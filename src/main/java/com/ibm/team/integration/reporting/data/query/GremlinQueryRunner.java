/*
 * Sends a query to an endpoint as a form-encoded POST and checks the HTTP answer before the caller
 * parses it. runQuery builds the form from the query text, an xml output flag and any limit and
 * timeout values embedded in the endpoint URL, then adds the Accept, optional
 * Configuration-Context and Cookie headers. sendRequestToEndpoint executes the POST with the
 * HttpClient carried by the incoming request and sorts the outcome by status code. It follows 307
 * redirects and turns 401 and 500 answers into reauthorization or client error responses. Other
 * failures become QueryRunningException, and a null result means the client has already been
 * answered.
 */
package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.RunTimeConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.QueryRunningException;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.utils.HttpErrHandler;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.data.utils.Utils;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.exceptions.InvalidEndpointException;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.util.ErrorUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * A query runner that posts a gremlin query to an endpoint and returns the response.
 *
 */
public class GremlinQueryRunner extends BaseQueryRunner {

    /**
     * Both markers include the '=' so that the value starts right after the match; for an endpoint
     * URL ending in "?limit=500&timeout=60" the limit value is "500" and the timeout value is
     * "60".
     */
    private static final String LIMIT_PARAM             = "limit=";
    private static final String TIMEOUT_PARAM           = "timeout=";
    private final UserAccountBean user;
    private final boolean isHistoricalQuery;
    private static Logger logger = Logger.getLogger(GremlinQueryRunner.class.getName());
    
    /**
	 * Media types for gremlin query results (gremlin only supports xml and json).
	 */
	private static final List<MediaRange> MEDIA_RANGES_FOR_QUERY = new ArrayList<MediaRange>();
    static {
		// Both ranges carry the same quality value of 0.1, so neither the xml nor the json form is
		// ranked above the other.
		MEDIA_RANGES_FOR_QUERY.add(new MediaRange("application/gremlin-select+xml", null, Float.valueOf(0.1f), null));
		MEDIA_RANGES_FOR_QUERY.add(new MediaRange("application/gremlin-select+json", null, Float.valueOf(0.1f), null));
	}
	
	/**
	 * Construct a query runner to process a gremlin query using the supplied endpoint.
	 * 
	 * @param service
	 * @param gremlinString
	 * @param endpoint
	 * @param user
	 * @param isHistoricalQuery
	 */
	public GremlinQueryRunner(BaseRestService service, String gremlinString, EndpointBean endpoint, UserAccountBean user, boolean isHistoricalQuery) {
		// The base class keeps the service, query text and endpoint, which runQuery reads back
		// through getRestService, getQueryString and getEndpoint.
		super(service, gremlinString, endpoint);
		this.user = user;
		this.isHistoricalQuery = isHistoricalQuery;
	}

	@Override
	public HttpResponse runQuery() throws InvalidEndpointException, IllegalStateException, IOException, XMLStreamException, QueryRunningException {
    	// The incoming request supplies the cookies and the HttpClient, and the outgoing response
    	// is where error replies to the client are written.
    	HttpRequest request = getRestService().getHttpRequest(); 
    	HttpResponse response = getRestService().getHttpResponse();

    	HttpResponse queryResponse = null;
    	String endpointURL = getEndpoint().getEndpointURL();

    	// Every POST carries the query text and output=xml; limit and timeout are appended only
    	// when the endpoint URL names them.
    	List<NameValuePair> nvps = new ArrayList <NameValuePair>();
    	nvps.add(new BasicNameValuePair("query", getQueryString()));
		nvps.add(new BasicNameValuePair("output", "xml"));
    	// A match at index 0 is ignored, so the marker must follow some other text, such as a '?'
    	// or '&', to count.
    	int limitIndex = endpointURL.indexOf(LIMIT_PARAM);
    	
    	//Get limit and timeout from the endpointURL
    	if(limitIndex > 0){
    		int endIndex = endpointURL.indexOf("&", limitIndex);
    		// With no later '&' the value runs to the end of the URL, otherwise it stops just
    		// before that '&'.
    		String limitValue = endIndex < 0 ? endpointURL.substring(limitIndex+LIMIT_PARAM.length()) : endpointURL.substring(limitIndex + LIMIT_PARAM.length(), endIndex);
    		
    		//Add limit param
    		nvps.add(new BasicNameValuePair("limit", limitValue));
    	}
    	
    	int timeoutIndex = endpointURL.indexOf(TIMEOUT_PARAM);
    	
    	if(timeoutIndex > 0){
    		int endIndex = endpointURL.indexOf("&", timeoutIndex);
    		String timeoutValue = endIndex < 0 ? endpointURL.substring(timeoutIndex + TIMEOUT_PARAM.length()) : endpointURL.substring(timeoutIndex + TIMEOUT_PARAM.length(), endIndex);
    		
    		//Add timeout param
    		nvps.add(new BasicNameValuePair("timeout", timeoutValue));
    	}
    	
    	HttpPost post = new HttpPost(endpointURL);
		UrlEncodedFormEntity formEnt = new UrlEncodedFormEntity(nvps, "UTF-8");
		post.setEntity(formEnt);
		// Only the xml media type is requested, which agrees with the output=xml form field.
		String acceptType = "application/gremlin-select+xml";
		post.addHeader("Accept", acceptType);
		// Include the configuration context if the endpoint is configuration aware
		String configUri = getConfigurationUri();
		// The header is sent only for a configuration-aware endpoint with a non-null URI; the
		// "http" prefix test admits both http and https URIs.
		if (getEndpoint().isConfigurationAware() && configUri != null && configUri.startsWith("http")) {
			post.addHeader("Configuration-Context", configUri);
		}
		
    	// must copy the cookie headers so that the query will run with the
		// correct context
		Header[] headers = request.getAllHeaders();
		// Only Cookie headers are copied, and setHeader replaces an earlier copy, so when the
		// request holds several Cookie headers the last non-empty one is the one sent.
		for (Header h : headers) {
			if ("Cookie".equals(h.getName())) {
				String name = h.getName();
				String value = h.getValue();
				if (name != null && name.length() > 0 && value != null && value.length() > 0) {
					post.setHeader(name, value);
				}
			}
		}

		// This may be null when reauthorization or an error reply has already been sent to the
		// client.
		queryResponse = sendRequestToEndpoint(request, response, post);

		return queryResponse;
	}

	private HttpResponse sendRequestToEndpoint(HttpRequest request,HttpResponse response, HttpPost endpointRequest) throws ClientProtocolException, IOException, QueryRunningException {
    	// The incoming request must carry the client under the parameter name "httpClient"; its
    	// params are used next to set the timeouts.
    	HttpClient httpClient = (HttpClient) request.getParams().getParameter("httpClient");
    	
		HttpResponse queryResponse = null;
    	
    	// Get the timeout parameters to be used to communicate with the endpoint
		HttpParams params = httpClient.getParams();
		int originalSoTimeout = org.apache.http.params.HttpConnectionParams.getSoTimeout(params);
		int originalConnTimeout = org.apache.http.params.HttpConnectionParams.getConnectionTimeout(params);
    	
		// use a try in order to guarantee that the response is closed if an exception occurs
		try {
			// Set the timeout parameters
			if (RunTimeConfiguration.getInstance().getSocketTimeout() > 0 && RunTimeConfiguration.getInstance().getSocketTimeout() != originalSoTimeout) {
				// A configured timeout is applied only when it is positive and differs from the
				// value already set on the client.
				org.apache.http.params.HttpConnectionParams.setSoTimeout(params, RunTimeConfiguration.getInstance().getSocketTimeout());
			}
    		if (RunTimeConfiguration.getInstance().getConnectionTimeout() > 0 && RunTimeConfiguration.getInstance().getConnectionTimeout() != originalConnTimeout) {
    			org.apache.http.params.HttpConnectionParams.setConnectionTimeout(params, RunTimeConfiguration.getInstance().getConnectionTimeout());
    		}
			
			queryResponse = httpClient.execute(endpointRequest, ThreadContext.get());
		} catch (OAuthInvalidOrExpiredTokenException oe) {
			// An expired or invalid OAuth token triggers reauthorization against the incoming
			// request and response, and null tells the caller that no result follows.
			logger.warn(SGSMessages.getString(SGSMessages.DataService_reservice_needed), oe);
			HttpClientUtils.closeQuietly(queryResponse);
			getRestService().reauthorize(request, response);
			return null;
		} catch (Exception e) {
			HttpClientUtils.closeQuietly(queryResponse);
			// Any other failure during execution is wrapped, with the original exception message
			// as the message argument.
			throw new QueryRunningException("ResultBaseService_Unexpected_response_endpoint1", new String[] { e.getMessage() });//$NON-NLS-1$
		}
		if (queryResponse == null) {
			throw new QueryRunningException(
					"ResultBaseService_Unexpected_response_endpoint2");//$NON-NLS-1$
		}
		// check the status code and be sure that it is valid
		int sc = queryResponse.getStatusLine().getStatusCode();
		// Non-200 codes are handled in order: 401, then 500, then 307; any other code, or a 307
		// without a Location, ends in the generic error below.
		if (sc != 200) {
			if (sc == 401) {
				try {
					// if the response contains a jazz web oauth url header then
					// reauthorize, otherwise return the authorization error
					// to the client
					for (Header h : queryResponse.getAllHeaders()) {
						// This header marks an endpoint that wants reauthorization; unlike the
						// OAuth exception path, reauthorize gets the endpoint request and its
						// response here.
						if ("X-jazz-web-oauth-url".equals(h.getName())) {
							logger.warn(SGSMessages.getString(SGSMessages.DataService_reservice_needed));
							getRestService().reauthorize(endpointRequest, queryResponse);
							return null;
						}
					}
					
					// Construct a message that describes the problem
					String detailedmsg = ErrorMsgWithCode.getExceptionMsg(
							"Service_Unauthorize", 
							new String[] { endpointRequest.getURI().toString()});
					// The client message is built for the current servlet request, while the
					// detailed message with the endpoint URI goes only to the log.
					String clientMsg = ErrorMsgWithCode.getClientExceptionMsg(
							"Service_Unauthorize", 
							ServletThreadContext.getCurrent().getServletRequest(), endpointRequest.getURI().toString());
					
					logger.error(detailedmsg);

					// And then return the error condition to the client
					HttpErrHandler.unauthorizedUser(request, response, 
							ErrorMsgWithCode.getExceptionCode("Service_Unauthorize"), 
							clientMsg, null);
					return null;
				} finally {
					try {
						if (queryResponse != null) {
							HttpClientUtils.closeQuietly(queryResponse);
						}
					} catch (IllegalStateException ie) {
						logger.trace("An error occurred when trying to close the http repsonse input stream", ie);
					}
				}
			}
			// A 500 carrying a Link header is treated as an authorization demand, whose link is
			// parsed out and sent to the client.
			if (sc == 500) {
				/*
				 * parsing the lqe authorization required message when the
				 * scope of the LQE report generation service is protected
				 */
				try {
					Header[] httpRespHeaders = queryResponse.getAllHeaders();
					for (Header h : httpRespHeaders) {
						if ("Link".equals(h.getName())) {
							String lqeAuthLink = Utils.parseLQEAuthLink(
									h.getValue());
							String detailedmsg = ErrorMsgWithCode
									.getExceptionMsg(
											"ResultBaseService_INFO_LQE_authorization_required_RDF", 
											new String[] {lqeAuthLink} );
							String subStatus = null;
							// HTML requests and other requests get different substatus codes and
							// client messages for the same condition.
							if (HttpUtil.isHTMLRequest(request)) {
								subStatus = ErrorMsgWithCode.getExceptionCode("ResultBaseService_LQE_authorization_required");									
								HttpErrHandler
										.unauthorizedUser(
												request,
												response,
												subStatus,
												ErrorMsgWithCode
														.getClientExceptionMsg(
																"ResultBaseService_LQE_authorization_required",
																ServletThreadContext.getCurrent().getServletRequest(), 
																new Object[] {lqeAuthLink}),
												null);
							} else {	
								subStatus = ErrorMsgWithCode.getExceptionCode("ResultBaseService_INFO_LQE_authorization_required_RDF");
								HttpErrHandler.unauthorizedUser(request, response, subStatus, ErrorMsgWithCode.getClientExceptionMsg("ResultBaseService_INFO_LQE_authorization_required_RDF", ServletThreadContext.getCurrent().getServletRequest(), new Object[] {lqeAuthLink}), null);
							}
							logger.warn(detailedmsg);
							// The substatus code is also put on the outgoing response as a header
							// before the exception aborts the query.
							response.addHeader("substatus", subStatus);
							throw new QueryRunningException(
									"ResultBaseService_Unexpected_response_endpoint1", 
									new String[] { subStatus });// $NON-NLS-1$
						}
					}
					
					String message = null;
					if (queryResponse.getEntity() != null) {
						try {
							// Reading the body consumes the entity, so this happens only once,
							// after the Link check has passed.
							String body = EntityUtils.toString(queryResponse.getEntity(), "UTF-8");
						
							// Return the first two lines of the response body as the error message
							int newline1 = body.indexOf('\n');
							int newline2 = -1;
							if (newline1 > 0) {
								newline2 = body.indexOf('\n', newline1+1);
							}
							// For a body "Error\nBad query\nmore", newline1 is 5 and newline2 is
							// 15, giving "Error\nBad query" and then "Error<br>Bad query"; with
							// fewer than two newlines, or a newline at index 0, the whole body is
							// kept.
							message = newline2 > 0 ? body.substring(0, newline2) : body;
							message = message.replaceAll("\n", "<br>");
					    } catch (IOException e) {
					    	// This is a best effort to give an error message so if this fails just report a generic error
					    	// which the client will handle.					    	
					    }
					}
					ErrorUtils.handleErrorResponse(queryResponse, message, null);
					return queryResponse;
				} finally {
					try {
						if (queryResponse != null) {
							HttpClientUtils.closeQuietly(queryResponse);
						}
					} catch (IllegalStateException ie) {
						logger.trace(
								"An error occurred when trying to close the http repsonse input stream", 
								ie);
					}
				}
			}
			// A 307 is followed by rewriting the URI of the same POST and calling this method
			// again, so the form entity and headers are kept.
			if (sc == 307) {
				// Follow the redirect to the new location
				Header location = queryResponse.getFirstHeader("Location");
				if (location != null && location.getValue() != null) {
					URI target = URI.create(location.getValue());
					// Session cookies are only passed along to the same origin as the original endpoint
					if (!isSameOrigin(endpointRequest.getURI(), target)) {
						endpointRequest.removeHeaders("Cookie");
					}
					endpointRequest.setURI(target);
					HttpClientUtils.closeQuietly(queryResponse);
					return sendRequestToEndpoint(request, response, endpointRequest);
				}
			}
			if (queryResponse != null) {
				HttpClientUtils.closeQuietly(queryResponse);
			}

			// The status line text, for example "HTTP/1.1 404 Not Found", becomes the message
			// argument.
			throw new QueryRunningException(
					"ResultBaseService_Unexpected_response_endpoint1", 
					new String[] { queryResponse.getStatusLine().toString() });// $NON-NLS-1$
		}
		// A 200 with no entity is rejected because callers read the body stream directly.
		if (queryResponse.getEntity() == null) {
			throw new QueryRunningException("ResultBaseService_Unexpected_response_endpoint2");//$NON-NLS-1$
		}
		return queryResponse;
    }

	private static boolean isSameOrigin(URI source, URI target) {
		// A target without a scheme or host can only name a path on the source server, so it
		// counts as the same origin.
		if (!target.isAbsolute() && target.getHost() == null) {
			return true;
		}
		if (source.getScheme() == null || !source.getScheme().equalsIgnoreCase(target.getScheme())) {
			return false;
		}
		if (source.getHost() == null || !source.getHost().equalsIgnoreCase(target.getHost())) {
			return false;
		}
		return effectivePort(source) == effectivePort(target);
	}

	private static int effectivePort(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		// An explicit port always wins; otherwise https maps to 443 and every other scheme,
		// including a missing one, maps to 80.
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	/**
	 * Tells if the message is FTS query
	 * 
	 * @return isFTS
	 */
	private boolean isFTS() {
		// The flag comes from the "fts" parameter of the current servlet request, and there is no
		// such request when no servlet context is bound to the thread.
		ServletThreadContext servletThreadContext = ServletThreadContext.getCurrent();
		HttpServletRequest servletRequest = (servletThreadContext != null) ? servletThreadContext.getServletRequest(): null;
		if (servletRequest != null) {
			Map<String,String[]> runtimeParams = servletRequest.getParameterMap();
			String[] typeParam = runtimeParams.get("fts");
			if (typeParam != null && typeParam.length > 0) {
				// Boolean.valueOf is true only for "true" in any letter case, and only the first
				// value of the parameter is read.
				return Boolean.valueOf(typeParam[0]);
			}
		}
		return false;
	}

}
