/*
 * Sends a SPARQL query as a URL-encoded form POST to a data source endpoint and hands the raw HTTP
 * response back to the caller. runQuery builds the target URL: the plain or FTS endpoint, an
 * optional user-override parameter, or the history endpoint in its place. It then copies limit and
 * timeout from that URL into the form body and sets the Accept, Cache-Control,
 * Configuration-Context and Cookie headers from the incoming request. sendRequestToEndpoint
 * executes the post with the HttpClient held in the request parameters, applying configured
 * timeouts. It maps non-200 replies to reauthorization, an error response, a redirect retry or a
 * QueryRunningException. Much of this is driven by parameters of the servlet request bound to the
 * current thread.
 */
package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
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
import com.ibm.team.integration.reporting.model.utils.EndpointUtil;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.util.ErrorUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class SparqlQueryRunner extends BaseQueryRunner {

	private final UserAccountBean user;
	private final boolean isHistoricalQuery;
	/**
	 * Prepended on its own line ahead of the query text before sending; null, which the
	 * five-argument constructor passes, sends the query unchanged.
	 */
	private String qComment = "";

	/**
	 * The USERPATH constant is used to parse the path to a the jts user such
	 * that it can be used in a parameter with a REST service It should be the
	 * path in the queryString of a REST service and should not include the path
	 * to the jts, That is passed as a parameter so that it may be parsed from
	 * it.
	 */
	final static String USERPATH = "users/"; //$NON-NLS-1$
	private static Logger logger = Logger.getLogger(SparqlQueryRunner.class.getName());


	/**
	 * Media types the endpoint can return, with XML (quality 1.0) preferred over JSON (0.1);
	 * runQuery matches the caller's Accept preferences against this list to pick the Accept header
	 * of the post.
	 */
	private static final List<MediaRange> MEDIA_RANGES_FOR_QUERY;
	static {
		MEDIA_RANGES_FOR_QUERY = new ArrayList<MediaRange>();
		MEDIA_RANGES_FOR_QUERY.add(new MediaRange("application/sparql-results+xml", null, 1.0f, null)); //$NON-NLS-1$
		MEDIA_RANGES_FOR_QUERY.add(new MediaRange("application/sparql-results+json", null, 0.1f, null)); //$NON-NLS-1$
	}

	public SparqlQueryRunner(BaseRestService rService, String query, EndpointBean endpoint, UserAccountBean user, boolean isHistoricalQuery) {
		this(rService, query, endpoint, user, isHistoricalQuery, null);
	}

	public SparqlQueryRunner(BaseRestService rService, String query, EndpointBean endpoint, UserAccountBean user, boolean isHistoricalQuery, String comment) {
		super(rService, query, endpoint);
		this.user = user;
		this.isHistoricalQuery = isHistoricalQuery;
		qComment = comment;
	}

	/**
	 * This will run the query against the endpoint and return the response from
	 * the endpoint to the caller. The caller is responsible for closing the
	 * HttpResponse and the InputStream from the getEntity() call
	 */
	@Override
	public HttpResponse runQuery() throws InvalidEndpointException, IllegalStateException, IOException, XMLStreamException, QueryRunningException {
		// The REST service supplies both the incoming request and the response; error output and
		// reauthorization are written to that response.
		HttpRequest request = getRestService().getHttpRequest();
		HttpResponse response = getRestService().getHttpResponse();
		HttpResponse queryResponse = null;

		// A non-null override account makes the query run as another user, sent to the endpoint as
		// the user-override parameter.
		UserAccountBean userOverrideAccount = HttpUtil.getUserOverrideAccountFromRequest(request);


		// isFTS reads the fts parameter of the current servlet request to choose the
		// full-text-search URL over the plain one.
		String endpointURL = isFTS() ? getEndpoint().getFTSEndpointURL() : getEndpoint().getEndpointURL() ;
		if (userOverrideAccount != null) {
			URI endpointUri = null;
			try {
				// Parsed only to learn whether the URL already carries a query string; if parsing
				// fails the override is skipped and the error only logged.
				endpointUri = new URI(endpointURL);
			} catch (URISyntaxException e) {
				logger.error(e.getLocalizedMessage(), e);
			}

			if (endpointUri != null) {

				String userRunningQuery = null;
				try {
					userRunningQuery = userOverrideAccount.getUserURLDecoded();
				} catch (UnsupportedEncodingException e) {
					logger.error(e.getLocalizedMessage(), e);
				}
				if (userRunningQuery != null) {
					String userName;
					String userPath = AppConfiguration.getInstance().getJTSRootURL() + USERPATH;
					// The user name is the text after the jts users path, e.g. with jts root R the
					// value R + users/alice yields alice; failing a full match the text after the
					// last users/ is used, and failing that the whole value.
					int index = userRunningQuery.indexOf(userPath);

					if (index == -1) {

						index = userRunningQuery.lastIndexOf(USERPATH);
						if (index == -1) {
							userName = userRunningQuery;
						} else {
							userName = userRunningQuery.substring(index + USERPATH.length(), userRunningQuery.length());
						}
					} else {
						userName = userRunningQuery.substring(index + userPath.length(), userRunningQuery.length());
					}

					// Appends with & or ? depending on whether the URL already has parameters,
					// URL-encoding the name as UTF-8.
					if (endpointUri.getQuery() != null) {
						endpointURL += "&user-override=" + URLEncoder.encode(userName, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						endpointURL += "?user-override=" + URLEncoder.encode(userName, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$

					}
				}
			}

		}

		// For historical queries the history metric endpoint replaces the URL entirely, which
		// drops any user-override added above; a failed lookup or a null result keeps the current
		// URL.
		if (isHistoricalQuery) {
			String historyEndpoint = null;
			try {
				historyEndpoint = EndpointUtil.findLQEHistoryMetricEndpointURL(getEndpoint());
			} catch (Exception e) {
				logger.error(e);
			}
			if (historyEndpoint != null) {
				endpointURL = historyEndpoint;
			}
		}

		// set query comment, the syntax of the query comment is as follow:
		//    SPARQL-Query ::= Prolog Query
		//
		//    Prolog ::= BaseDecl? PrefixDecl*
		//
		//    BaseDecl ::= 'BASE' IRI_REF
		//
		//    PrefixDecl ::= 'PREFIX' PNAME_NS IRI_REF
		// refer to - https://www.w3.org/TR/rdf-sparql-query/
		// thus we add comments to the query string
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// A null comment sends the query text alone; output=xml is added in either case.
		if (qComment != null) {
			nvps.add(new BasicNameValuePair("query", qComment + "\n" + getQueryString())); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
		}else
		{
			nvps.add(new BasicNameValuePair("query", getQueryString())); //$NON-NLS-1$
		}
		nvps.add(new BasicNameValuePair("output", "xml")); //$NON-NLS-1$ //$NON-NLS-2$


		// Copies limit and timeout from the endpoint URL into the form body, e.g. for a URL ending
		// in ?limit=100&timeout=30 the text between limit= and the next & gives limit=100, and the
		// final timeout, with no & after it, takes the rest of the string, 30. A match at index 0
		// is ignored by the > 0 test.
		int limitIndex = endpointURL.indexOf("limit="); //$NON-NLS-1$
		if (limitIndex > 0) {
			int endIndex = endpointURL.indexOf("&", limitIndex); //$NON-NLS-1$
			String limitValue = null;
			if (endIndex < 0) {
				limitValue = endpointURL.substring(limitIndex + "limit=".length()); //$NON-NLS-1$
			} else {
				limitValue = endpointURL.substring(limitIndex + "limit=".length(), endIndex); //$NON-NLS-1$
			}
			nvps.add(new BasicNameValuePair("limit", limitValue)); //$NON-NLS-1$
		}
		int timeoutIndex = endpointURL.indexOf("timeout="); //$NON-NLS-1$
		if (timeoutIndex > 0) {

			int endIndex = endpointURL.indexOf("&", timeoutIndex); //$NON-NLS-1$
			String timeoutValue = null;
			if (endIndex < 0) {
				timeoutValue = endpointURL.substring(timeoutIndex + "timeout=".length()); //$NON-NLS-1$
			} else {
				timeoutValue = endpointURL.substring(timeoutIndex + "timeout=".length(), endIndex); //$NON-NLS-1$
			}
			nvps.add(new BasicNameValuePair("timeout", timeoutValue)); //$NON-NLS-1$
		}

		// Tracing adds detailed-status=true only when the feature is enabled, the endpoint is
		// configuration-aware and the request has lqeQueryTracing=1.
		final HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
		if (servletRequest != null) {
			if (AppConfiguration.getInstance().isLQEQueryTracingFeatureEnabled()) {
				if (getEndpoint().isConfigurationAware()) {
					// Check the request parameter for query tracing
					String enableLQEQueryTracing = servletRequest.getParameter("lqeQueryTracing");  //$NON-NLS-1$
					if (enableLQEQueryTracing != null) {
						if (enableLQEQueryTracing.equals("1")) { //$NON-NLS-1$
							nvps.add(new BasicNameValuePair(LQE_REQ_PARAM_DETAILED_STATUS, "true")); //$NON-NLS-1$
						}
					}
				}
			}
		}
		HttpPost post = new HttpPost(endpointURL);
		UrlEncodedFormEntity formEnt = new UrlEncodedFormEntity(nvps, "UTF-8"); //$NON-NLS-1$
		// JSON is asked for only when it is the caller's preferred range; any other outcome,
		// including no match, falls back to XML.
		MediaRange preferred = MediaRange.computePreferredMediaRange(MEDIA_RANGES_FOR_QUERY, request);
		String acceptType = null;
		if (preferred != null && "application/sparql-results+json".equals(preferred.getType())) //$NON-NLS-1$
			acceptType = "application/sparql-results+json"; //$NON-NLS-1$
		else
			acceptType = "application/sparql-results+xml"; //$NON-NLS-1$
		post.addHeader("Accept", acceptType);

		if (servletRequest != null) {
			// Any clearCache parameter, whatever its value, asks the endpoint to bypass its cache.
			boolean clearCacheAtEndPoint = servletRequest.getParameter("clearCache") != null; //$NON-NLS-1$
			if (clearCacheAtEndPoint) {
				post.addHeader("Cache-Control", "no-cache"); // $NON-NLS-1$ $NON-NLS-2$
			}
		}

		// set the Configuration-Context header from the request or, failing that, from the data source
		final EndpointBean endpoint = getEndpoint();
		final String dataSourceConfigurationUri = endpoint.getConfigurationUri();
		final String configUri = getConfigurationUri();

		// A configuration URI from the request wins only for configuration-aware endpoints and
		// only if it starts with http; otherwise the data source's own URI is used under the same
		// http test, and with neither no header is sent.
		if (endpoint.isConfigurationAware() && (configUri != null) && configUri.startsWith("http")) { //$NON-NLS-1$
			if (logger.isTraceEnabled()) {
				logger.trace("Query will use configuration from request: " + configUri); //$NON-NLS-1$
			}
			post.addHeader("Configuration-Context", configUri); //$NON-NLS-1$
		} else if ((dataSourceConfigurationUri != null) && dataSourceConfigurationUri.startsWith("http")) { //$NON-NLS-1$
			if (logger.isTraceEnabled()) {
				logger.trace("Query will use configuration from data source: " + dataSourceConfigurationUri); //$NON-NLS-1$
			}
			post.addHeader("Configuration-Context", dataSourceConfigurationUri); //$NON-NLS-1$
		}

		// add cookie header here
		Header[] headers = request.getAllHeaders();
		// Forwards the caller's Cookie header so the endpoint sees the same session; a header
		// rejected by the CRLF check is not copied, and setHeader keeps only the last accepted
		// one.
		for (Header h : headers) {
			if ("Cookie".equals(h.getName())) { //$NON-NLS-1$
				Header hValidated = HttpUtil.validateHTTPHeaderForCRLFInjection(h);

				if (hValidated != null) {
					post.setHeader(h.getName(), h
							.getValue());
				}
			}
		}

		post.setEntity(formEnt);
		// May be null when sendRequestToEndpoint has already handled reauthorization or written an
		// unauthorized error to the response.
		queryResponse = sendRequestToEndpoint(request, response, post);
		return queryResponse;

	}

	/**
	 * Executes the post and sorts the reply by status. A 200 with an entity is returned. A 401
	 * starts reauthorization if the endpoint sent X-jazz-web-oauth-url, or else writes an
	 * unauthorized error, and both return null. A 500 with a Link header writes an
	 * authorization-required error and throws, while one without it is passed to the error
	 * handler. A 307 with Location re-sends the same post there. Anything else throws.
	 */
	private HttpResponse sendRequestToEndpoint(HttpRequest request, HttpResponse response, HttpPost endpointRequest)
			throws ClientProtocolException, IOException, QueryRunningException {
		// The client is shared through the request parameters under the name httpClient, so
		// timeout changes below apply to its params object.
		HttpClient httpClient = (HttpClient) request.getParams().getParameter("httpClient"); //$NON-NLS-1$
		HttpParams params = httpClient.getParams();
		// Read the current timeout settings of the client
		int originalSoTimeout = HttpConnectionParams.getSoTimeout(params);
		int originalConnTimeout = HttpConnectionParams.getConnectionTimeout(params);
		HttpResponse queryResponse = null;
		try {
			// Apply the configured timeouts when they are set and differ from
			// the client's current settings
			if ((RunTimeConfiguration.getInstance().getSocketTimeout() > 0)
					&& (RunTimeConfiguration.getInstance().getSocketTimeout() != originalSoTimeout)) {
				HttpConnectionParams.setSoTimeout(params, RunTimeConfiguration.getInstance().getSocketTimeout());
			}

			if ((RunTimeConfiguration.getInstance().getConnectionTimeout() > 0)
					&& (RunTimeConfiguration.getInstance().getConnectionTimeout() != originalConnTimeout)) {
				HttpConnectionParams.setConnectionTimeout(params, RunTimeConfiguration.getInstance().getConnectionTimeout());
			}

			// Run the query against the endpoint
			queryResponse = httpClient.execute(endpointRequest, ThreadContext.get());
		} catch (OAuthInvalidOrExpiredTokenException oe) {
			// An invalid or expired OAuth token starts reauthorization on the caller's response
			// and yields null instead of an exception.
			logger.warn(SGSMessages.getString(SGSMessages.DataService_reservice_needed), oe);
			if ((queryResponse != null))
				HttpClientUtils.closeQuietly(queryResponse);

			getRestService().reauthorize(request, response);
			queryResponse = null;
			return queryResponse;
		} catch (Exception e) {
			if (queryResponse != null) {
				HttpClientUtils.closeQuietly(queryResponse);
			}
			throw new QueryRunningException("ResultBaseService_Unexpected_response_endpoint1", //$NON-NLS-1$	
					new String[] { e.getMessage() });
		}

		if (queryResponse == null) {
			throw new QueryRunningException("ResultBaseService_Unexpected_response_endpoint2"); //$NON-NLS-1$

		}
		int sc = queryResponse.getStatusLine().getStatusCode();

		if (sc != HttpServletResponse.SC_OK) {
			if (sc == HttpServletResponse.SC_UNAUTHORIZED) {

				// The finally block closes the endpoint reply on every 401 path, so nothing from
				// it reaches the caller.
				try {
					Header[] headers = queryResponse.getAllHeaders();
					for (Header h : headers) {
						if ("X-jazz-web-oauth-url".equals(h.getName())) { //$NON-NLS-1$
							logger.warn(SGSMessages.getString(SGSMessages.DataService_reservice_needed));
							getRestService().reauthorize(endpointRequest, queryResponse);
							return null;
						}
					}

					String detailedmsg = ErrorMsgWithCode.getExceptionMsg("Service_Unauthorize", new String[] { endpointRequest.getURI().toString() });//$NON-NLS-1$
					String clientMsg = ErrorMsgWithCode.getClientExceptionMsg("Service_Unauthorize", ServletThreadContext.getCurrent().getServletRequest(), endpointRequest.getURI().toString()); //$NON-NLS-1$
					logger.error(detailedmsg);
					HttpErrHandler.unauthorizedUser(request, response,
							ErrorMsgWithCode.getExceptionCode("Service_Unauthorize"), clientMsg, null); //$NON-NLS-1$
					return null;
				} finally {
					try {
						if (queryResponse != null) {
							HttpClientUtils.closeQuietly(queryResponse);
						}
					} catch (IllegalStateException ie) {
						logger.trace("An error occurred when trying to close the http repsonse input stream", ie); //$NON-NLS-1$
					}
				}

			}
			// LQE may ask for authorization through a Link header
			if (sc == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
				// A 500 with a Link header is read as an authorization request: the link is parsed
				// out, an HTML or non-HTML error is written depending on the request, a substatus
				// header is set and the call throws, so only the first Link header is acted on.
				try {
					Header[] headers = queryResponse.getAllHeaders();
					for (Header h : headers) {
						if ("Link".equals(h.getName())) { //$NON-NLS-1$
							String lqeAuthLink = Utils.parseLQEAuthLink(h.getValue());
							String detailedmsg = ErrorMsgWithCode.getExceptionMsg(
									"ResultBaseService_INFO_LQE_authorization_required_RDF",
									new String[] { lqeAuthLink });
							String subStatus = null;
							if (HttpUtil.isHTMLRequest(request)) {
								subStatus = ErrorMsgWithCode.getExceptionCode("ResultBaseService_LQE_authorization_required");
								HttpErrHandler.unauthorizedUser(request, response, subStatus, ErrorMsgWithCode.getClientExceptionMsg("ResultBaseService_LQE_authorization_required", //$NON-NLS-1$
										ServletThreadContext.getCurrent().getServletRequest(), new Object[] { lqeAuthLink }), null);
							} else {
								subStatus = ErrorMsgWithCode.getExceptionCode("ResultBaseService_INFO_LQE_authorization_required_RDF");
								HttpErrHandler.unauthorizedUser(request, response, subStatus, ErrorMsgWithCode.getClientExceptionMsg(
										"ResultBaseService_INFO_LQE_authorization_required_RDF", //$NON-NLS-1$
										ServletThreadContext.getCurrent().getServletRequest(), new Object[] { lqeAuthLink }), null);
							}
							logger.warn(detailedmsg); // $NON-NLS-1$
							response.addHeader("substatus", subStatus); //$NON-NLS-1$
							throw new QueryRunningException("ResultBaseService_Unexpected_response_endpoint1", new String[] { subStatus }); //$NON-NLS-1$	
						}
					}

					// error response
					String message = null;

					// The body, with any Java stack trace cut off, becomes the error message; a
					// read failure leaves the message null.
					if (queryResponse.getEntity() != null) {
						try {
							String body = EntityUtils.toString(queryResponse.getEntity(), "UTF-8");
							message = removeJavaExceptionStacktrace(body);
						} catch (IOException e1) {
						}
					}
					ErrorUtils.handleErrorResponse(queryResponse, message, null);
					return queryResponse;
				} finally {
					// Closes the reply on every 500 path, including after the error response has
					// been handled.
					try {
						if (queryResponse != null) {
							HttpClientUtils.closeQuietly(queryResponse);
						}
					} catch (IllegalStateException ie) {
						logger.trace("An error occurred when trying to close the http repsonse input stream", ie); //$NON-NLS-1$
					}
				}
			}

			// On 307 this reply is closed and the same post, body and headers included, is re-sent
			// to the Location URL; each further 307 recurses again.
			if (sc == HttpServletResponse.SC_TEMPORARY_REDIRECT) {
				Header location = queryResponse.getFirstHeader("Location"); //$NON-NLS-1$
				if (location != null && location.getValue() != null) {
					endpointRequest.setURI(URI.create(location.getValue()));
					HttpClientUtils.closeQuietly(queryResponse);
					return sendRequestToEndpoint(request, response, endpointRequest);
				}
			}
			// Every other status, and a 307 without a usable Location, ends in a
			// QueryRunningException carrying the status line.
			if (queryResponse != null) {
				HttpClientUtils.closeQuietly(queryResponse);
			}
			throw new QueryRunningException("ResultBaseService_Unexpected_response_endpoint1", //$NON-NLS-1$	
					new String[] { queryResponse.getStatusLine().toString() });
		} else {
			// A 200 without an entity is treated as an unexpected reply.
			if (queryResponse.getEntity() == null)
				throw new QueryRunningException("ResultBaseService_Unexpected_response_endpoint2"); //$NON-NLS-1$	
		}

		return queryResponse;
	}

	/**
	 * True only when the current servlet request has an fts parameter whose first value is true,
	 * ignoring case; no thread context, no request or no parameter gives false.
	 */
	private boolean isFTS() {
		ServletThreadContext servletThreadContext = ServletThreadContext.getCurrent();
		HttpServletRequest servletRequest = servletThreadContext != null ? servletThreadContext.getServletRequest() : null;
		if (servletRequest != null) {
			Map<String,String[]> runtimeParams = servletRequest.getParameterMap();
			String[] typeParam = runtimeParams.get("fts");
			if (typeParam != null && typeParam.length > 0) {
				return Boolean.valueOf(typeParam[0]);
			}
		}
		return false;
	}
	
	
	/**
	 * Matches a stack frame line: whitespace, at, a method name and a parenthesised location, e.g.
	 * at pkg.Cls.run(Cls.java:42).
	 */
	private static final Pattern stacktracePattern = Pattern.compile("[\\s]+at\\s[^(]+.*[(][^)]+[)]"); //$NON-NLS-1$

	/**
	 * Keeps the text before the first stack frame, trimmed, e.g. "Query failed" followed by a line
	 * "  at pkg.Cls.run(Cls.java:42)" becomes "Query failed"; text with no frame is returned as
	 * is.
	 */
	public static String removeJavaExceptionStacktrace(String message) {
		Matcher matcher = stacktracePattern.matcher(message);
		if (matcher.find()) {
			return message.substring(0, matcher.start()).trim();
		}
		return message;
	}

	/**
	 * Form field that runQuery sends as true when query tracing is requested.
	 */
	public final static String LQE_REQ_PARAM_DETAILED_STATUS= "detailed-status"; //$NON-NLS-1$
}
