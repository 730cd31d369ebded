/*
 * Serves SPARQL queries over GET and POST. service finds a named dataset provider in the servlet
 * context from the path info and the global configuration scope. It then runs admission checks:
 * query service enabled, admin-only user override, pre-auth or functional-user permissions,
 * license, blocked-query list and dataset open. Only after these pass does it configure a
 * QueryExchange from the request parameters and hand it to the dataset to execute. Afterwards it
 * adds cache, load, trace and timing headers, and content-negotiates the body through
 * writeResultSet or writeModel, which buffer the whole payload so their headers precede it. Each
 * failure type maps to a plain-text HTTP error in one catch chain, and the finally block always
 * removes the per-thread JDBC listener and closes any exchange that was created.
 */
package com.ibm.team.jis.lqe;

import com.hp.hpl.jena.query.QueryCancelledException;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.ITdbDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;
import com.ibm.team.integration.lqe.lib.dataset.configurations.ISelectedArtifacts;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.InvalidTextPatternSyntax;
import com.ibm.team.integration.lqe.lib.dataset.query.InvalidTextQuerySyntax;
import com.ibm.team.integration.lqe.lib.dataset.query.MissingQueryStringException;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryAccessForbidden;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryExchange;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryParseException;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryRejectedException;
import com.ibm.team.integration.lqe.lib.dataset.tdb.AuthorizationRequiredException;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetClosedException;
import com.ibm.team.integration.lqe.lib.history.MetricVocab;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpBadRequestException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpForbiddenException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpMethodNotAllowedException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpNotAcceptableException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpServiceUnavailableException;
import com.ibm.team.integration.lqe.lib.jdbc.JDBCTracker;
import com.ibm.team.integration.lqe.lib.jdbc.TransactionListener;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissions;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGConstants;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGUtil;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ILQEVocabulary;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.usergroup.RestSet;
import com.ibm.team.jis.lqe.auth.inbound.AuthConfigHelper;
import com.ibm.team.jis.lqe.auth.inbound.IExtendedPrincipal;
import com.ibm.team.jis.lqe.auth.outbound.PreauthHelper;
import com.ibm.team.jis.lqe.compaction.CompactionException;
import com.ibm.team.jis.lqe.compaction.CompactionWebUtil;
import com.ibm.team.jis.lqe.config.pojo.BlockedQueryKey;
import com.ibm.team.jis.lqe.config.pojo.HttpMemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.MemberErrorKey;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpParseUtil;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.http.MediaRange;
import com.ibm.team.jis.lqe.indexer.DataSources;
import com.ibm.team.jis.lqe.license.ILicenseChecker;
import com.ibm.team.jis.lqe.license.LicenseNotGrantedException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Conneg;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;

/**
 * A servlet that accepts all SPARQL client requests (see
 * http://www.w3.org/TR/rdf-sparql-protocol/).
 * 
 */
public class SparqlServlet extends AbstractServlet {

	/**
	 * Class-wide logger, used for debug traces of the formatting and commit steps and for error
	 * logs on functional-user permission and group-store failures.
	 */
	private static Log _log = LogFactory.getLog(SparqlServlet.class);

	/**
	 * Chunk size for copying a fully buffered payload to the servlet output stream; a 10000-byte
	 * body is written as 4096, 4096 and 1808 bytes.
	 */
	private static final int BUFFER_SIZE = 4096;
	private static final long serialVersionUID = 1L;

	/**
	 * Read once at class load from the system property lqe.test.metricquery, defaulting to false;
	 * when true every query gets a fresh metric URI and a date-based metric URI before execution.
	 */
	private static final boolean METRIC_TEST = Boolean.valueOf(System
			.getProperty("lqe.test.metricquery", Boolean.FALSE.toString()));

	/**
	 * Handles one SPARQL request end to end. Cheap rejections run before the costly
	 * dataset.execute, and result headers are added only after execution so they describe the
	 * finished exchange. Errors are never rethrown: each is kept in error for the exchange and
	 * turned into an HTTP error body by the catch chain.
	 */
	@SuppressWarnings("unchecked")
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		ServletContext sc = getServletContext();

		// Stays null until a dataset provider is found; the finally block uses that null to decide
		// whether there is an exchange to close.
		QueryExchange exchange = null;

		// Whatever ended the request abnormally; handed to the exchange in finally so the failure
		// is recorded with it.
		Throwable error = null;
		// Collects the JDBC transactions made on this thread while the request runs; attached to
		// the exchange in finally.
		TransactionListener listener = new TransactionListener();

		// Declared outside the try so the timeout catch blocks can pick the override-specific
		// timeout message when the client set a timeout.
		String timeoutOverride = null;

		try {
			// Check method:
			String method = request.getMethod();
			// Only GET and POST reach query processing; any other method becomes a
			// method-not-allowed error before the listener is installed.
			if (!Conneg.METHOD_GET.equals(method)
					&& !Conneg.METHOD_POST.equals(method)) {
				throw new HttpMethodNotAllowedException();
			}

			// Install listener:
			JDBCTracker.addListener(Thread.currentThread().getId(), listener);
			
			
			// Both configs are read from the Config store reader; the app config gates the whole
			// service and the access-control mode, the query config drives caching, tracing and
			// the access checks.
			IAppConfig appConfig = ConfigUtil.getAppConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));
			IQueryConfig queryConfig = ConfigUtil.getQueryConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));
			if (!appConfig.get(IAppConfig.LQE_QUERY_SERVICE_ENABLED)) {
				throw new HttpServiceUnavailableException(MessageFormat.format(
					Messages.getClientString("SparqlServlet.serviceUnavailable", request), SCUtil.getProductShortName(sc)));
				}
			
			// Map from dataset name to provider, published in the servlet context; when absent, a
			// 503 with the X-LQE-Configuration-Not-Found header is written directly and no
			// exchange is created.
			@SuppressWarnings({ "rawtypes" })
			Map<String, IDatasetProvider> datasets = 
					(Map) sc.getAttribute("lqe.indexDatasetProviders");
			if (datasets == null) {
				response.setHeader("X-LQE-Configuration-Not-Found",
						Boolean.TRUE.toString());
				HttpErrorWriter.serviceUnavailable(
					request, response, MessageFormat.format(Messages
							.getClientString("SparqlServlet.serviceUnavailable",
									request), SCUtil.getProductShortName(sc)), false);
				return;
			}
			
			// Determine which queryable index we'll be reading from

			String pathInfo = request.getPathInfo();
			// Splitting with limit 3 yields at most three segments, the first empty because path
			// info starts with a slash. A null path keeps default; /abc with no scope or the
			// unversioned scope gives [, abc] and picks abc; /abc/x with a versioned scope gives
			// [, abc, x] and picks abc; /abc/x with no scope matches neither branch and stays
			// default.
			String gcScope = getGlobalConfigScope(request);
			String dsName = "default";
			// Split path info (should look like "/default/sparql"):
			String[] pathSegments = pathInfo == null ? new String[0] : pathInfo
					.split("/", 3);

			// To indicate that we want non-versioned data, should be just one
			// segment
			if ((gcScope == null && pathSegments.length == 2)
					|| (gcScope != null && gcScope
							.equals("lqe.configScope.unversioned") && pathSegments.length == 2)) {
				dsName = pathSegments[1];
			} else if (gcScope != null && pathSegments.length == 3) { 
				// versioned data has two path segments after 'query/';
				// the dataset name is the second path segment
				dsName = pathSegments[1];
			}

			// Check cache parameter:
			boolean useCache = true;
			// Any Cache-Control request header containing no-cache disables the server-side result
			// cache for this query; the response's own Cache-Control is set separately after
			// execution.
			String cacheControl = request.getHeader("Cache-Control");
			if (cacheControl != null && cacheControl.contains("no-cache")) {
				useCache = false;
			}

			ITdbDatasetProvider dataset = null;
			// Only TDB-backed providers can run queries; an unknown name or a provider of another
			// type leaves dataset null and yields 503.
			IDatasetProvider ds = datasets.get(dsName);
			if (ds instanceof ITdbDatasetProvider) {
				dataset = (ITdbDatasetProvider) ds;
			}
			if (dataset == null) {
				throw new HttpServiceUnavailableException(
						MessageFormat.format(Messages.getClientString(
								"SparqlServlet.serviceUnavailable", request), SCUtil.getProductShortName(sc)));
			}
				
			
			// Created before the auth and parameter checks, so every later failure is recorded on
			// this exchange and it is closed in finally.
			exchange = dataset.createQueryExchange();			

			// Grab the user and check that they are acceptable:
			Principal principal  = request.getUserPrincipal();
			// queryUser is the identity the query and the license check run as, while principal
			// stays the authenticated caller used for the admin and pre-auth checks.
			Principal queryUser = principal;
			// Admins may run the query as another user
			String userOverride = request
					.getParameter(Conneg.PARAM_USER_OVERRIDE);
			// Overriding the query user requires the caller to be an admin; a non-admin gets
			// AuthorizationRequiredException and so the auth-required response. The anonymous
			// Principal simply returns the override name.
			if (userOverride != null) {
				checkAdmin(principal);
				queryUser = new Principal() {
					@Override
					public String getName() {
						return userOverride;
					}
				};
			}
			
			
			
			// Pre-auth check
			if (principal != null &&
					!appConfig.get(IAppConfig.LQE_ACCESS_CONTROL_20_Enabled).booleanValue()) {
				// With access control 2.0 off, authenticated callers go through the optimistic
				// pre-auth check; anonymous callers skip it.
				checkPreAuth(queryConfig, sc, principal);
			}
			
			// With access control 2.0 on, a functional user lacking the default index resource
			// group gets a 403 written directly, without throwing.
			if (appConfig.get(IAppConfig.LQE_ACCESS_CONTROL_20_Enabled).booleanValue(
					) && isFunctionalUserWithoutPermissions(principal, sc, queryConfig)) {
				_log.error(Messages.getServerString("SparqlServlet.badFuncUserPermissions")); //$NON-NLS-1$
				HttpErrorWriter.forbidden(request, response, Messages
						.getClientString("SparqlServlet.badFuncUserPermissions", request)); //$NON-NLS-1$
				return;
			}

			
			
			// First we ensure that there is a valid license that allows queries to run.
			try {
				// The license is checked for the effective query user, not the caller; a refused
				// license surfaces as 403.
				checkLicense(sc, request, queryUser);
			} catch (QueryAccessForbidden e) {
				throw new HttpForbiddenException(Messages.getClientString(
						"SparqlServlet.accessforbidden", request), e); //$NON-NLS-1$
			}

			// We support protocol parameters "query", "default-graph-uri", and
			// "named-graph-uri". The latter two aren't currently supported for
			// all-data services, so we throw an exception.
			if (request.getParameter(Conneg.PARAM_DEFAULT_GRAPH_URI) != null
					|| request.getParameter(Conneg.PARAM_NAMED_GRAPH_URI) != null) {
				throw new HttpBadRequestException(Messages.getClientString(
						"SparqlServlet.unsupportedParam", request));
			}

			// Grab the query string:
			String query = request.getParameter(Conneg.PARAM_QUERY);
			// A missing query is allowed only on GET, where the service description is returned
			// instead; a POST without one is a 400.
			if (query == null) {
				if (Conneg.METHOD_GET.equals(method)) {
					// For GET requests without a parameter, return the service
					// description.
					respondWithServiceDescription(request, response);
					return;
				} else {
					throw new MissingQueryStringException();
				}
			}

			// Process query limit:
			String limitOverride = request.getParameter(Conneg.PARAM_LIMIT);
			// limit and timeout must parse as longs: limit=100 sets the override to 100, while
			// limit=ten is a 400 with the invalid-limit message.
			if (limitOverride != null) {
				try {
					exchange.setLimitOverride(Long.valueOf(limitOverride));
				} catch (NumberFormatException e) {
					throw new HttpBadRequestException(Messages
							.getClientString("SparqlServlet.invalidLimit",
									request));
				}
			}

			// Process timeout:
			timeoutOverride = request.getParameter(Conneg.PARAM_TIMEOUT);
			if (timeoutOverride != null) {
				try {
					exchange.setTimeoutOverride(Long.valueOf(timeoutOverride));
				} catch (NumberFormatException e) {
					throw new HttpBadRequestException(Messages
							.getClientString("SparqlServlet.invalidTimeout",
									request));
				}
			}

			// Process include-internal-properties flag:
			String includeInternal = request
					.getParameter(Conneg.PARAM_INTERNAL_PROPERTIES);
			// Boolean.valueOf treats only a case-insensitive true as true, so any other value
			// turns internal properties off.
			if (includeInternal != null) {
				exchange.setIncludeInternalProperties(Boolean
						.valueOf(includeInternal));
			}

			// Process detailed status flag.:
			String traceMissing;
			// The detailed-status parameter is honoured only for a versioned scope; with no scope
			// or the unversioned scope config tracing is switched off here, though the query
			// config's trace setting can still trigger tracing after execution.
			if (gcScope != null && !gcScope.equals("lqe.configScope.unversioned")) {
				traceMissing = request.getParameter(Conneg.PARAM_DETAILED_STATUS);
			} else {
				traceMissing = null;
				exchange.setTraceConfigs(false);
			}
			if (traceMissing != null) {
				exchange.setTraceConfigs(Boolean.valueOf(traceMissing));
			}

			// Determine if the query has been put on the blocked query list
			checkIfBlockedQuery(request, query);

			IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil
			.lookupStoreByName(sc, StoreIdFactory.Config);
			// This node's id, used to ask whether compaction is running here.
			String nodeId = (String) sc.getAttribute("lqe.node.id");
			
			// A closed dataset gets a compaction-specific 503 when compaction is running on this
			// node, otherwise the generic service-unavailable 503.
			if (!dataset.isOpen()) {
				if (CompactionWebUtil.isCompactionRunningOnNode(lqeConfigStore, nodeId, false)) {
					throw new CompactionException(MessageFormat.format(
						Messages.getClientString("SparqlServlet.Compaction.ServiceUnavailable", request), SCUtil.getProductShortName(sc)));
				}
				throw new HttpServiceUnavailableException(MessageFormat.format(Messages
						.getClientString("SparqlServlet.serviceUnavailable", //$NON-NLS-1$
								request), SCUtil.getProductShortName(sc)));
			}
			
			// Exchange settings are applied only once every check has passed, right before
			// execution.
			exchange.setQueryString(query);
			exchange.setFTS(isFTSEnabled());
			exchange.setUseResultCache(useCache);
			exchange.setUseGroupCaching(ConfigUtil.useGroupCaching(getServletContext()));
			
			if (gcScope != null) {
				exchange.setGlobalConfigScope(gcScope);
			}
			
			// Test hook: gives each query a unique metric URI and a second one stamped with the
			// current time.
			if (METRIC_TEST) {
				exchange.setMetricUri("http://jazz.net/ns/lqe/metrics/gensym/"
						+ UUID.randomUUID().toString());
				exchange.setMetricDateUri("http://jazz.net/ns/lqe/metrics/gensym/"
						+ MetricVocab.formatDate(System.currentTimeMillis()));
			}

			// Anonymous requests run as Constants.ANON_USER so the exchange always carries a user.
			exchange.setUser(queryUser != null ? queryUser : Constants.ANON_USER);
			// Runs the query; results stay on the exchange and are read below by the writers.
			dataset.execute(exchange);
			
			response.addHeader("X-LQE-Load", exchange.getLoad().name());

			// ---- Query completed, we can set response headers now ----

			Integer httpResponseMaxAgeSeconds = queryConfig
					.get(IQueryConfig.LQE_QUERY_HTTP_RESPONSE_MAX_AGE_SECONDS);

			// Effective max-age: caching disabled, unset or negative all give 0. A configured 300
			// yields private, max-age=300, while 0 yields private, max-age=0, no-cache.
			if (!queryConfig.get(IQueryConfig.LQE_QUERY_HTTP_RESPONSE_CACHING_ENABLED)
					|| httpResponseMaxAgeSeconds == null
					|| httpResponseMaxAgeSeconds < 0) {
				httpResponseMaxAgeSeconds = 0;
			}                        

			final String cacheControlFormat = httpResponseMaxAgeSeconds > 0 ? "private, max-age=%d" //$NON-NLS-1$
					: "private, max-age=%d, no-cache"; //$NON-NLS-1$                               

			// Insert minimal Cache-Control header.
			response.addHeader("Cache-Control", String.format(cacheControlFormat,  httpResponseMaxAgeSeconds));

			// Insert HTTP response header to indicate cache hit or miss:
			response.addHeader("X-LQE-Cache-Hit",
					Boolean.toString(exchange.getCacheHit()));

			// Flag result set modification (if applicable):
			if (exchange.isResultSetLimitModified()) {
				// This header is only ever present with true; it is omitted rather than set to
				// false.
				response.addHeader("X-LQE-Result-Modified",
						Boolean.TRUE.toString());
			}

			// When the exchange has a UUID, a link to the query execution detail page is built
			// from the app root URL, inserting a slash only when the root lacks one.
			UUID uuid = exchange.getUuid();
			if (uuid != null) {
				StringBuilder sb = new StringBuilder();
				String rootUrl = HttpRequestUtil.getAppRootUrl(request);
				sb.append(rootUrl);
				if (!rootUrl.endsWith("/")) {
					sb.append("/");
				}
				sb
						.append("web/health/query-execution-detail?uuid=");
				sb.append(uuid.toString());
				response.addHeader("X-LQE-Query-Exec-Details",
						sb.toString());
			}

			// Don't spend time processing unless configs are set for tracing
			if (exchange.shouldTraceConfigs() || queryConfig.get(IQueryConfig.LQE_QUERY_TRACE_CONFIGS)) {
				// Tracing runs when the client asked for detailed status or the query config
				// enables it. Each count header is added only for a non-negative count, so a
				// negative count leaves its header out.
				performTracing(exchange, sc);
				int missing = exchange.getMissingArtifactsCount();
				if (missing >= 0) {
					response.addHeader("X-LQE-Query-Exec-Missing-Count", Integer
							.toString(missing));
				}
				int skipped = exchange.getSkippedArtifactsCount();
				if (skipped >= 0) {
					response.addHeader("X-LQE-Query-Exec-Skipped-Count", Integer
							.toString(skipped));
				}
				int invalid = exchange.getInvalidCount();
				if (invalid >= 0) {
					response.addHeader("X-LQE-Query-Exec-Invalid-Count", Integer
							.toString(invalid));
				}
			}
			// Send result:
			if (exchange.isResultSet()) {
				// Boolean results also go through writeResultSet, which formats them with the
				// boolean overloads; an exchange with none of the three result kinds gets no body
				// here.
				writeResultSet(request, response, exchange);
			} else if (exchange.isModel()) {
				writeModel(request, response, exchange);
			} else if (exchange.isBoolean()) {
				writeResultSet(request, response, exchange);
			}
		} catch (AuthorizationRequiredException e) {
			// Record the error and tell the user where to authenticate:
			error = e;

			// Instead of a bare error, the reply carries a help Link to the authentication page.
			sendAuthRequiredResponse(request, response);
		} catch (InvalidTextQuerySyntax e) {
			error = e;
			HttpErrorWriter.writeErrorPlainText(request, response,
					HttpServletResponse.SC_BAD_REQUEST,
					null,
					Messages.getClientString("SparqlServlet.invalidTextQuerySyntax", request), //$NON-NLS-1$
					e.getMessage(), null);
		} catch (InvalidTextPatternSyntax e) {
			error = e;
			HttpErrorWriter.writeErrorPlainText(request, response,
					HttpServletResponse.SC_BAD_REQUEST,
					null,
					Messages.getClientString("SparqlServlet.invalidTextPatternSyntax", request), //$NON-NLS-1$
					e.getMessage(), null);
		} catch (MissingQueryStringException e) {
			error = e;
			HttpErrorWriter.writeErrorPlainText(request, response,
					HttpServletResponse.SC_BAD_REQUEST,
					null,
					Messages.getClientString("SparqlServlet.missingQueryString", request), //$NON-NLS-1$
					null, null);
		} catch (QueryParseException e) {
			error = e;
			HttpErrorWriter.writeErrorPlainText(request, response,
					HttpServletResponse.SC_BAD_REQUEST,
					null,
					Messages.getClientString("SparqlServlet.invalidSparqlSyntax", request), //$NON-NLS-1$
					e.getMessage(), null);
		} catch (QueryRejectedException e) {
			error = e;
			HttpErrorWriter.writeErrorPlainText(request, response,
					HttpServletResponse.SC_REQUEST_TIMEOUT,
					null,
					Messages.getClientString("SparqlServlet.queryRejected", request), //$NON-NLS-1$
					null, e);
		} catch (QueryCancelledException e) {
			// Cancellation becomes 408 with the timeout message, using the override wording when
			// the client supplied a timeout.
			error = e;
			HttpErrorWriter.writeErrorPlainText(
					request,
					response,
					HttpServletResponse.SC_REQUEST_TIMEOUT,
					null,
					Messages.getClientString(timeoutOverride != null ? "SparqlServlet.queryTimeoutOverride"
							: "SparqlServlet.queryTimeout", request), null, e);
		} catch (DatasetClosedException e) {
			error = e;
			HttpErrorWriter.writeErrorPlainText(request, response,
					HttpServletResponse.SC_SERVICE_UNAVAILABLE,
					null,
					"Query service unavailable",
					e.getMessage(), null);
		} catch (QueryProviderException e) {
			// Check for cancellation again, to report it to the user:
			if (e.getCause() instanceof QueryCancelledException) {
				// Unwraps the cancellation so the recorded error is the cancellation itself rather
				// than the provider wrapper, and answers 408 like a direct cancellation.
				error = e.getCause();
				HttpErrorWriter.writeErrorPlainText(
						request,
						response,
						HttpServletResponse.SC_REQUEST_TIMEOUT,
						null,
						Messages
								.getClientString(
										timeoutOverride != null ? "SparqlServlet.queryTimeoutOverride"
												: "SparqlServlet.queryTimeout",
										request), null, error);
			} else {
				// Some other error occurred:
				error = e;
				HttpErrorWriter
						.writeErrorPlainText(
								request,
								response,
								HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
								null,
								Messages.getClientString("SparqlServlet.query-execution-failure", request), //$NON-NLS-1$
								e.getMessage(), null);
			}
		} catch (CompactionException e) {
			error = e;
			HttpErrorWriter.writeErrorPlainText(
					request, 
					response,
					HttpServletResponse.SC_SERVICE_UNAVAILABLE,
					null,
					"Query service unavailable",
					e.getMessage(), null);
		} catch (Throwable t) {
			// Catch-all so no exception leaves the servlet; the throwable is still recorded on the
			// exchange.
			error = t;
			HttpErrorWriter.writeUnknownExceptionAsError(request, response, t,
					true);
		} finally {
			// Removed by thread id in finally because servlet threads are reused across requests;
			// a leftover listener would collect another request's transactions.
			JDBCTracker.removeListener(Thread.currentThread().getId(),
					listener);
			// The writers also call close on the exchange; this close covers every path that never
			// reached them, such as early errors.
			if (exchange != null) {
				exchange.setError(error);
				exchange.setDbTransactions(listener.getTransactions());
				exchange.close();
			} else {
				// Without an exchange the error is only logged, and only at debug level.
				if (_log.isDebugEnabled() && error != null) {
					_log.debug("", error);
				}
			}
		}
	}

	/**
	 * Marks up the exchange's missing-artifact selection using the StateError store. Selections
	 * with a patch member-error key for this node become invalid; selects with a skipped HTTP
	 * member-error key become skipped and stop counting as missing. Cache hits and exchanges
	 * without missing-artifact data are left as they are. A store failure is logged at debug and
	 * keeps whatever set was built so far.
	 */
	private void performTracing(QueryExchange exchange, ServletContext sc) {
		if (exchange.getCacheHit()) {
			return;
		}

		IKeyValueStore<StateErrorStoreId> store = SCUtil.lookupStoreByName(sc,
				StoreIdFactory.StateError);
		String nodeId = (String) sc.getAttribute("lqe.node.id");
		ISelectedArtifacts selected = exchange.getMissingArtifacts();
		if (selected == null) {
			return;
		}
		Set<String> invalid = new HashSet<String>(0);

		try {
			for (String selection : selected.getSelections().keySet()) {
				// A selection counts as invalid when findKeys returns at least one key for the
				// patch member-error key built from this node and selection.
				if (!store.findKeys(
						new MemberErrorKey(nodeId, "%", "patch", selection).toString()).isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
					invalid.add(selection);
				}
			}
		} catch (KeyValueStoreException e) {
			_log.debug(e);
		}
		selected.setInvalidSelections(invalid);
		Set<String> skipped = new HashSet<String>(0);
		// missing is the key set of the selects map itself, not a copy; by the Map.keySet
		// contract, removing skipped keys through it drops them from that map.
		Set<String> missing = selected.getSelects().keySet();
		try {
			for (String select : selected.getSelects().keySet()) {
				if (!store.findKeys(
						new HttpMemberErrorKey(nodeId, "%", "skipped", select, "%").toString()).isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
					skipped.add(select);
				}
			}

			// Selects that were skipped are not counted as missing.
			missing.removeAll(skipped);
		} catch (KeyValueStoreException e) {
			_log.debug(e);
		}
		selected.setSkippedSelects(skipped);
	}

	private void respondWithServiceDescription(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		// Use Conneg parse and match to figure out how to reply (only
		// true model return types are acceptable):
		MediaRange match = null;
		try {
			MediaRange[] accepts = MediaRange.parse(HttpParseUtil.getHeaderValue("Accept", request));
			if (accepts == null || accepts.length == 0) {
				// No Accept header provided; assume these are acceptable:
				accepts = MediaRange.parse("*/*");
			}
			MediaRange[] offers = MediaRange
					.parse(Conneg.queryAsModelOutputTypes);
			match = MediaRange.match(accepts, offers);
			if (match == null) {
				throw new HttpNotAcceptableException();
			}
		} catch (Exception e) {
			HttpErrorWriter.notAcceptable(request, response, ""); //$NON-NLS-1$
			return;
		}

		// Maps the matched media type to the Jena language name used for serialization.
		Conneg.Lang lang = Conneg.contentTypeToLang(match.getType());
		if (lang == null) {
			throw new HttpNotAcceptableException(); // This should never happen,
			// but just in case...
		}

		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();

		Model m = getServiceDescriptionModel(request);
		m.write(outBuffer, lang.getLang());

		ByteArrayInputStream contentBuffer = new ByteArrayInputStream(outBuffer
				.toByteArray());
		response.setStatus(HttpServletResponse.SC_OK);
		response.addHeader("Content-Type", match.getType());

		// Transfer the response:
		OutputStream out = response.getOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int pos = 0;
		while ((pos = contentBuffer.read(buffer)) != -1) {
			out.write(buffer, 0, pos);
		}
		out.flush();
	}

	/**
	 * Builds the service description: Model.createResource(type) makes a blank node typed as the
	 * service class. Its endpoint is the request URL, published under the FTS endpoint property
	 * when FTS is enabled and under sd:endpoint otherwise. One resultFormat triple is added for
	 * each of six formats: RDF/XML, Turtle, and SPARQL results in XML, JSON, CSV and TSV.
	 */
	protected Model getServiceDescriptionModel(HttpServletRequest request) {
		Model m = ModelFactory.createDefaultModel();

		// Add the basic endpoint
		Resource sdService = m
				.createResource(m
						.createResource("http://www.w3.org/ns/sparql-service-description#Service"));
		if (isFTSEnabled()) {
			m.add(sdService, ILQEVocabulary.FTS_ENDPOINT_PROPERTY, m
					.createResource(request.getRequestURL().toString()));
		} else {
			m
					.add(
							sdService,
							m
									.createProperty("http://www.w3.org/ns/sparql-service-description#endpoint"),
							m.createResource(request.getRequestURL()
									.toString()));
		}

		Property resultFormat = m
				.createProperty("http://www.w3.org/ns/sparql-service-description#resultFormat");

		// Add supported output types:
		m.add(sdService, resultFormat, m
				.createResource("http://www.w3.org/ns/formats/RDF_XML"));
		m.add(sdService, resultFormat, m
				.createResource("http://www.w3.org/ns/formats/Turtle"));
		m
				.add(
						sdService,
						resultFormat,
						m
								.createResource("http://www.w3.org/ns/formats/SPARQL_Results_XML"));
		m
				.add(
						sdService,
						resultFormat,
						m
								.createResource("http://www.w3.org/ns/formats/SPARQL_Results_JSON"));
		m
				.add(
						sdService,
						resultFormat,
						m
								.createResource("http://www.w3.org/ns/formats/SPARQL_Results_CSV"));
		m
				.add(
						sdService,
						resultFormat,
						m
								.createResource("http://www.w3.org/ns/formats/SPARQL_Results_TSV"));

		return m;
	}

	/**
	 * Guards the user-override parameter; the AuthorizationRequiredException leads service to
	 * reply with the auth-required Link response.
	 */
	protected void checkAdmin(Principal principal)
			throws AuthorizationRequiredException {
		if (!AuthConfigHelper.isAdmin(principal)) {
			throw new AuthorizationRequiredException();
		}
	}

	/**
	 * Opens readers for the Config, State and UserPrefs stores and the StateError store, bundles
	 * them with this node's id into DataSources, and runs PreauthHelper's optimistic check with
	 * the ignore-access-control setting. A false result throws AuthorizationRequiredException.
	 */
	protected void checkPreAuth(IQueryConfig queryConfig, ServletContext sc, Principal principal)
			throws AuthorizationRequiredException, IOException {

		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil
				.lookupReaderByName(sc, StoreIdFactory.Config);

		IKVStoreReader<StateStoreId> lqeStateReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.State);

		IKeyValueStore<StateErrorStoreId> lqeStateErrorStore = SCUtil
				.lookupStoreByName(sc, StoreIdFactory.StateError);

		IKVStoreReader<UserPrefsStoreId> userprefreader = SCUtil
				.lookupReaderByName(sc, StoreIdFactory.UserPrefs);

		String nodeId = (String) sc.getAttribute("lqe.node.id");

		if (!PreauthHelper.optimisticPreauthCheck(principal, queryConfig
				.get(IQueryConfig.LQE_IGNORE_ACCESS_CONTROL), new DataSources(
				nodeId, lqeConfigReader, lqeStateReader,
				lqeStateErrorStore), userprefreader)) {
			throw new AuthorizationRequiredException();
		}
	}

	/**
	 * When no license checker is published in the servlet context the check is skipped. Otherwise
	 * the lifecycle query operation is confirmed for the principal with the caller's
	 * Accept-Language, and a refused license is rethrown as QueryAccessForbidden carrying the
	 * localized access-forbidden message.
	 */
	protected void checkLicense(ServletContext sc, HttpServletRequest request, Principal principal)
			throws QueryAccessForbidden, Exception {
		try {
			ILicenseChecker licenseChecker = (ILicenseChecker) sc
			.getAttribute("lqe.licenseChecker");
			if (licenseChecker != null) {
				licenseChecker.confirmOperationAllowed(
						"com.ibm.team.jis.lifecycle.query", principal, request //$NON-NLS-1$
								.getHeader("Accept-Language")); //$NON-NLS-1$
			}
		} catch (LicenseNotGrantedException e) {
			throw new QueryAccessForbidden(Messages.getClientString(
					"SparqlServlet.accessforbidden", request), e); //$NON-NLS-1$
		}
	}

	/**
	 * Builds a challenge URL from the app root plus /web/auth-simple, appending the caller's name
	 * URL-encoded in UTF-8 when known, so a user named a b gives ?user=a+b. It sets that URL as a
	 * help Link header and writes the localized auth-required message containing it as an
	 * HttpInternalServerErrorException through HttpErrorWriter.
	 */
	private void sendAuthRequiredResponse(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		Principal principal = request.getUserPrincipal();

		// This link will help the user resolve the problem:
		String challengeUrl = MessageFormat
				.format("{0}/web/auth-simple", HttpRequestUtil.getAppRootUrl(request)); //$NON-NLS-1$

		if (principal != null && principal.getName() != null) {
			challengeUrl += MessageFormat.format("?user={0}", //$NON-NLS-1$
					URLEncoder.encode(principal.getName(), Consts.UTF_8
							.toString()));
		}

		// Include the challenge URL in the "Link" header (see
		// http://tools.ietf.org/html/rfc5988):
		response.setHeader("Link", MessageFormat
				.format("<{0}>; rel=\"{1}\"", challengeUrl, "help")); //$NON-NLS-1$ //$NON-NLS-2$

		String message = MessageFormat.format(Messages.getClientString(
				"SparqlServlet.authRequired", request), challengeUrl); //$NON-NLS-1$
		HttpErrorWriter.writeHttpResponseExceptionAsError(request, response,
				new HttpInternalServerErrorException(message));
	}

	private void writeResultSet(HttpServletRequest request,
			HttpServletResponse response, QueryExchange exchange)
			throws IOException {
		// Use Conneg parse and match to figure out how to reply (only
		// result set return types are acceptable):
		MediaRange match = null;
		try {
			MediaRange[] accepts = MediaRange.parse(HttpParseUtil.getHeaderValue("Accept", request));
			if (accepts == null || accepts.length == 0) {
				// No Accept header provided; assume these are acceptable:
				accepts = MediaRange.parse("*/*");
			}
			MediaRange[] offers = MediaRange
					.parse(Conneg.queryAsResultSetOutputTypes);
			match = MediaRange.match(accepts, offers);
			if (match == null) {
				throw new HttpNotAcceptableException();
			}
		} catch (Exception e) {
			HttpErrorWriter.notAcceptable(request, response, ""); //$NON-NLS-1$
			return;
		}

		Conneg.Lang lang = Conneg.contentTypeToLang(match.getType());
		if (lang == null) {
			throw new HttpNotAcceptableException(); // This should never happen,
			// but just in case...
		}

		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();

		// Send the payload:
		if (_log.isDebugEnabled()) {
			_log.debug("Formatting Result");
		}
		// Times only the formatting step; the elapsed milliseconds go into
		// X-LQE-Assemble-Results-Time.
		long start = System.currentTimeMillis();
		switch (lang) {
		case RS_XML:
			if (exchange.isBoolean()) {
				ResultSetFormatter.outputAsXML(outBuffer, exchange
						.getBooleanResult());
			} else {
				ResultSetFormatter.outputAsXML(outBuffer, exchange
						.getResultSet());
			}
			break;
		case RS_JSON:
			if (exchange.isBoolean()) {
				ResultSetFormatter.outputAsJSON(outBuffer, exchange
						.getBooleanResult());
			} else {
				ResultSetFormatter.outputAsJSON(outBuffer, exchange
						.getResultSet());
			}
			break;
		case RS_CSV:
			if (exchange.isBoolean()) {
				ResultSetFormatter.outputAsCSV(outBuffer, exchange
						.getBooleanResult());
			} else {
				ResultSetFormatter.outputAsCSV(outBuffer, exchange
						.getResultSet());
			}
			break;
		case RS_TSV:
			if (exchange.isBoolean()) {
				ResultSetFormatter.outputAsTSV(outBuffer, exchange
						.getBooleanResult());
			} else {
				ResultSetFormatter.outputAsTSV(outBuffer, exchange
						.getResultSet());
			}
			break;
		default:
			if (exchange.isBoolean()) {
				ResultSetFormatter.outputAsXML(outBuffer, exchange
						.getBooleanResult());
			} else {
				ResultSetFormatter.outputAsXML(outBuffer, exchange
						.getResultSet());
			}
			break;
		}
		response.addHeader("X-LQE-Assemble-Results-Time",
				Long.toString(System.currentTimeMillis() - start));
		// Placed after formatting, since writeExecutionTime closes the exchange.
		writeExecutionTime(response, exchange);
		if (_log.isDebugEnabled()) {
			_log.debug("Committing Response");
		}

		ByteArrayInputStream contentBuffer = new ByteArrayInputStream(outBuffer
				.toByteArray());

		response.addHeader("Content-Type", match.getType());

		// Transfer the response:
		OutputStream out = response.getOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int pos = 0;
		while ((pos = contentBuffer.read(buffer)) != -1) {
			out.write(buffer, 0, pos);
		}
		out.flush();
	}

	/**
	 * Closes the exchange before reading its start and stop timestamps; a null exchange or a zero
	 * timestamp adds no header. For start 1000 and stop 1250, X-LQE-Query-Exec-Time is 250.
	 */
	private void writeExecutionTime(HttpServletResponse response,
			QueryExchange exchange) {

		if (exchange == null) {
			return;
		}

		exchange.close();

		long startTime = exchange.getQueryStart();
		long endTime = exchange.getQueryStop();

		if (startTime == 0 || endTime == 0) {
			return;
		}
		response.addHeader("X-LQE-Query-Exec-Time", Long
				.toString(endTime - startTime));
	}

	/**
	 * Same negotiation and buffering as writeResultSet but over the model output types; the model
	 * is serialized with Model.write in the matched language, and the exchange is closed in a
	 * finally right after serialization, whether or not writing succeeds.
	 */
	private void writeModel(HttpServletRequest request,
			HttpServletResponse response, QueryExchange exchange)
			throws IOException {
		// Use Conneg parse and match to figure out how to reply (only
		// true model return types are acceptable):
		MediaRange match = null;
		try {
			MediaRange[] accepts = MediaRange.parse(HttpParseUtil.getHeaderValue("Accept", request));
			if (accepts == null || accepts.length == 0) {
				// No Accept header provided; assume these are acceptable:
				accepts = MediaRange.parse("*/*");
			}
			MediaRange[] offers = MediaRange
					.parse(Conneg.queryAsModelOutputTypes);
			match = MediaRange.match(accepts, offers);
			if (match == null) {
				throw new HttpNotAcceptableException();
			}
		} catch (Exception e) {
			HttpErrorWriter.notAcceptable(request, response, ""); //$NON-NLS-1$
			return;
		}

		Conneg.Lang lang = Conneg.contentTypeToLang(match.getType());
		if (lang == null) {
			throw new HttpNotAcceptableException(); // This should never happen,
			// but just in case...
		}

		long start = System.currentTimeMillis();
		// Send the payload:
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		try {
			exchange.getModel().write(outBuffer, lang.getLang());
		} finally {
			exchange.close();
		}
		response.addHeader("X-LQE-Assemble-Results-Time",
				Long.toString(System.currentTimeMillis() - start));
		writeExecutionTime(response, exchange);
		if (_log.isDebugEnabled()) {
			_log.debug("Committing Response");
		}
		ByteArrayInputStream contentBuffer = new ByteArrayInputStream(outBuffer
				.toByteArray());

		response.addHeader("Content-Type", match.getType());

		// Transfer the response:
		OutputStream out = response.getOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int pos = 0;
		while ((pos = contentBuffer.read(buffer)) != -1) {
			out.write(buffer, 0, pos);
		}
		out.flush();
	}

	/**
	 * A query is blocked when the Config store holds a BlockedQueryKey built from the decimal
	 * String.hashCode of the exact query text; for the text abc that is 96354. A found key means
	 * 403, KeyNotFoundException means the query may run, and any other store failure becomes 500.
	 */
	private void checkIfBlockedQuery(HttpServletRequest request, String query)
			throws HttpForbiddenException, HttpInternalServerErrorException {
		ServletContext sc = getServletContext();

		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil
				.lookupStoreByName(sc, StoreIdFactory.Config);

		String key = new BlockedQueryKey(Integer.toString(query.hashCode()))
				.toString();

		try {
			lqeConfigStore.get(key);
			// The query is blocked so throw 403, forbidden
			throw new HttpForbiddenException(Messages.getClientString(
					"SparqlServlet.accessforbidden", request)); //$NON-NLS-1$
		} catch (KeyValueStoreException e) {
			// Convert to 500 Exception if we can't get the Blocked Query Entry
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (KeyNotFoundException e) {
			// The query is not blocked just return
			return;
		}
	}

	/**
	 * Returns true only for a functional user, recognised through IExtendedPrincipal or
	 * IJsaPrincipal, whose permitted resource groups lack the default index group. Ignored access
	 * control, a non-functional or null principal, a missing user-group, resource-group or
	 * permissions store, and any exception during lookup all give false, letting the request
	 * proceed.
	 */
	private boolean isFunctionalUserWithoutPermissions(Principal p,
			ServletContext sc, IQueryConfig queryConfig) {

		if (queryConfig.get(IQueryConfig.LQE_IGNORE_ACCESS_CONTROL)) {
			return false;
		}
		
		boolean funcUser = false;
		if (p instanceof IExtendedPrincipal) {
			IExtendedPrincipal principal = (IExtendedPrincipal) p;
			funcUser = principal.isFunctionalUser();
		} else if (p instanceof IJsaPrincipal) {
			IJsaPrincipal principal = (IJsaPrincipal) p;
			funcUser = principal.isFunctionalUser();
		}

		if (funcUser) {

			IUserGroupStore userGroupStore = (IUserGroupStore) sc
					.getAttribute("lqe.userGroupStore");
			IResourceGroupProvider rgProvider = (IResourceGroupProvider) sc
					.getAttribute("lqe.rgProvider");
			IResourceGroupPermissionsStore rgpStore = (IResourceGroupPermissionsStore) sc
					.getAttribute("lqe.rgpStore");
			if (userGroupStore == null || rgProvider == null
					|| rgpStore == null) {
				return false;
			}

			boolean useCaching = ConfigUtil.useGroupCaching(sc);

			try {
				Map<String, IResourceGroup> groups = rgProvider
						.getResourceGroups(useCaching);
				Map<String, IResourceGroupPermissions> permissions = null;
				RestSet<String> userGroupIds = null;

				permissions = rgpStore.getAllPermissions(useCaching);

				boolean caseInsensitive = queryConfig
						.get(IQueryConfig.LQE_CASE_INSENSITIVE_USER_COMPARISON);

				// Group membership may be matched case-insensitively per the query config; the
				// same flag goes to the permission computation so both steps agree.
				userGroupIds = userGroupStore.getGroupsUserBelongsTo(p
						.getName(), caseInsensitive, useCaching);

				// Get the resource groups that this user is allowed to use
				// from the config.
				Map<String, IResourceGroup> permittedGroups = RGUtil
						.getPermittedResourceGroups(p.getName(),
								userGroupIds == null ? null : userGroupIds
										.resources(), groups, permissions,
								caseInsensitive);

				// Permission is judged solely on whether the default index group is among the
				// permitted groups.
				return !permittedGroups
						.containsKey(RGConstants.DEFAULT_INDEX_GROUP_ID);
			} catch (Exception e) {
				_log.error(Messages.getServerString("SparqlServlet.groupStoreError"), e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Hook for subclasses; false here, which selects sd:endpoint in the service description and
	 * turns FTS off on the exchange.
	 */
	protected boolean isFTSEnabled() {
		return false;
	}

	/**
	 * Hook for subclasses; null here means no global configuration scope, so the dataset is chosen
	 * from a single path segment and the detailed-status parameter is ignored.
	 */
	protected String getGlobalConfigScope(HttpServletRequest request) {
		return null;
	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] { "GET", "POST", "PUT" };
	}
}
