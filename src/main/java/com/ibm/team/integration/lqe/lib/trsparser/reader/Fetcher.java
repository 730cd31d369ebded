/*
 * Fetches one resource as an RDF model, following paged responses, and returns it from call() as a
 * named model tagged with its tracked resource set. call() registers a chained callback on the
 * HTTP context so the first response records the ETag and the next-page link; the loop then
 * fetches each next page in a fresh context, passing the session-affinity cookie captured so far.
 * Early pages are merged into the first model, while later pages are written to temp files and
 * given to the builder as a file list. When the resource is flagged as already in the index,
 * nothing is fetched and an empty model gets only the provider triples.
 */
package com.ibm.team.integration.lqe.lib.trsparser.reader;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.util.FileUtils;
import com.ibm.team.integration.lqe.lib.httpclient.IResponseDelegate;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.IModelResponseCallback;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.IgnoredResourceException;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.model.NamedModelBuilder;
import com.ibm.team.integration.lqe.lib.model.util.ModelConstants;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.trsparser.util.TrsParserUtil;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ILQEVocabulary;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

public class Fetcher implements Callable<ITrsNamedModel>
{
	private static final Log _logger = LogFactory.getLog(Fetcher.class);

	/**
	 * Requests LDP paging with at most 500 triples per page; it is sent on the first request and
	 * on every next-page request.
	 */
	private static final Header LDP_PAGING_PREFER_HEADER = new BasicHeader("Prefer", 
			"return=representation; max-triple-count=\"500\"");
	private static final Property RDF_TYPE = ResourceFactory.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
	private static final String TRS_DESCRIPTOR_TYPE_URI = "http://open-services.net/ns/core/trs#TrackedResourceSetDescriptor";

	public final static long QUEUE_WAIT_TIMEOUT = 1;

	final private String _uri;
	final private HttpClient _httpClient;
	final private IHttpContextFactory _httpContextFactory;
	final private String _trsUrl;
	final private String _trsType;
	final private String _trsTitle;
	final private int _trsVersion;
	final private ITaskController _taskController;
	final private IRetryOnErrorAdvisor _retryAdvisor;
	final private IResponseDelegate _delegate;
	final private RunningStat _fetchStats;
	final private boolean _strictSyntax;
	/**
	 * When true, call() makes no HTTP request and builds the result from an empty model with
	 * validate() instead of replace().
	 */
	final private boolean _isInIndex;
	final private Collection<Header> _headersToAdd;
	/**
	 * Shared counters handed unchanged to FetchUtils on every page fetch.
	 */
	final private AtomicInteger _contentThresholdLength;
	final private AtomicInteger _stringTruncationLength;
	final private File _tempDirectory;
	/**
	 * Number of next pages merged in memory before spilling to files; see the check in the page
	 * loop.
	 */
	final private int _fetchedPagesThreshold;
	
	
	/**
	 * Delegates with isInIndex false and no extra headers.
	 */
	public Fetcher(
			String uri,
			HttpClient httpClient,
			IHttpContextFactory httpContextFactory,
			String trsUrl,
			String trsType,
			String trsTitle,
			int trsVersion,
			ITaskController taskController,
			IRetryOnErrorAdvisor retryAdvisor,
			IResponseDelegate delegate,
			RunningStat fetchStats,
			boolean strictSyntax,
			AtomicInteger contentThresholdLength,
			AtomicInteger stringTruncationLength,
			File tempDirectory,
			int fetchedPagesThreshold)
	{
		this(uri, httpClient, httpContextFactory, trsUrl, trsType, trsTitle, trsVersion, taskController,
				retryAdvisor, delegate, fetchStats, strictSyntax, false, null, contentThresholdLength, stringTruncationLength,
				tempDirectory, fetchedPagesThreshold);
	}

	/**
	 * Delegates with isInIndex false.
	 */
	public Fetcher(
			String uri, 
			HttpClient httpClient,
			IHttpContextFactory httpContextFactory,
			String trsUrl,
			String trsType,
			String trsTitle,
			int trsVersion,
			ITaskController taskController,
			IRetryOnErrorAdvisor retryAdvisor,
			IResponseDelegate delegate,
			RunningStat fetchStats,
			boolean strictSyntax,
			Collection<Header> headersToAdd,
			AtomicInteger contentThresholdLength,
			AtomicInteger stringTruncationLength,
			File tempDirectory,
			int fetchedPagesThreshold)
	{
		this(uri, httpClient, httpContextFactory, trsUrl, trsType, trsTitle, trsVersion, taskController,
				retryAdvisor, delegate, fetchStats, strictSyntax, false, headersToAdd, contentThresholdLength, stringTruncationLength,
				tempDirectory, fetchedPagesThreshold);
	}
	
	/**
	 * Rejects a null uri, httpClient, httpContextFactory, trsUrl or taskController; every other
	 * argument may be null, and a null tempDirectory falls back to Jena's temp directory.
	 */
	public Fetcher(
			String uri, 
			HttpClient httpClient,
			IHttpContextFactory httpContextFactory,
			String trsUrl,
			String trsType,
			String trsTitle,
			int trsVersion,
			ITaskController taskController,
			IRetryOnErrorAdvisor retryAdvisor,
			IResponseDelegate delegate,
			RunningStat fetchStats,
			boolean strictSyntax,
			boolean isInIndex,
			Collection<Header> headersToAdd,
			AtomicInteger contentThresholdLength,
			AtomicInteger stringTruncationLength,
			File tempDirectory,
			int fetchedPagesThreshold)
	{
		if (uri == null) {
			throw new IllegalArgumentException("Argument uri must not be null");
		}
		if (httpClient == null) {
			throw new IllegalArgumentException("Argument httpClient must not be null");
		}
		if (httpContextFactory == null) {
			throw new IllegalArgumentException("Argument httpContextFactory must not be null");
		}
		if (trsUrl == null) {
			throw new IllegalArgumentException("Argument trsUrl must not be null");
		}
		if (taskController == null) {
			throw new IllegalArgumentException("Argument taskController must not be null");
		}

		_uri = uri;
		_httpClient = httpClient;
		_httpContextFactory = httpContextFactory;
		_trsUrl = trsUrl;
		_trsType = trsType;
		_trsTitle = trsTitle;
		_taskController = taskController;
		_retryAdvisor = retryAdvisor;
		_delegate = delegate;
		_fetchStats = fetchStats;
		_strictSyntax = strictSyntax;
		_trsVersion = trsVersion;
		_isInIndex = isInIndex;
		_headersToAdd = headersToAdd;
		_contentThresholdLength = contentThresholdLength;
		_stringTruncationLength = stringTruncationLength;
		if (tempDirectory == null) {
			_tempDirectory = new File(FileUtils.getTempDirectory());
		} else {
			_tempDirectory = tempDirectory;
		}
		_fetchedPagesThreshold = fetchedPagesThreshold;
	}

	/**
	 * @throws IgnoredResourceException if the resource has to be ignored
	 * @throws FetchException if the fetch failed
	 */
	@Override
	public ITrsNamedModel call()
		throws IgnoredResourceException, FetchException, TaskAbortedException
	{
		try {
			// Throws TaskAbortedException before any work if an abort was requested.
			_taskController.checkpoint();

			NamedModelBuilder builder = new NamedModelBuilder(_uri);
			HttpContext httpContext = _httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER);
			final NextPageModelResponseCallback nextPageCallback = new NextPageModelResponseCallback();
	        final EtagModelResponseCallback etagCallback = new EtagModelResponseCallback(_uri);
	        final ChainedModelResponseCallback chainedCallback = new ChainedModelResponseCallback(etagCallback,nextPageCallback);
	        // The chained callback runs the ETag callback before the next-page callback on the
	        // first response, and its results are read back right after the first fetch.
	        httpContext.setAttribute("model-response-callback", chainedCallback);

			int pageCount = 0;
			// Accumulates the size over all pages and is only used in the trace summary.
			AtomicLong resourceSize = new AtomicLong(0);
			Model model = null;
			List<File> modelFiles = null;
			
	        if (!_isInIndex) { // Get the resource only if not in index. Otherwise, build an empty model.
				List<Header> headers = new ArrayList<Header>(1 + ((_headersToAdd == null) ? 0 : _headersToAdd.size()));
				headers.add(LDP_PAGING_PREFER_HEADER);
				if (_headersToAdd != null) {
					headers.addAll(_headersToAdd);
				}
				model = FetchUtils.fetchResource(_uri, _httpClient, httpContext, _taskController, _retryAdvisor, _delegate,
						_fetchStats, resourceSize, headers, _contentThresholdLength, _stringTruncationLength);
				_logger.debug(MessageFormat.format("Fetched resource at URI {0}", _uri));
				// Null when the first response had no ETag.
				builder.etag(etagCallback.etag);
				pageCount++;
				// Add resource types on first page
				NodeIterator itr = model.listObjectsOfProperty(ModelConstants.RDF_TYPE);
				while (itr.hasNext()) {
					builder.type(itr.next().asResource().getURI());
				}
								
				String nextPage;
				// nextPage is overwritten by each response, so the loop stops at the first page
				// whose response carries no next-page link.
				while ((nextPage = nextPageCallback.getNextPage()) != null) {
					// Each next page is fetched with a new HTTP context, passing along the
					// session affinity collected from the earlier responses
					HttpContext nextPageHttpContext = this._httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER);
			        // Only the next-page callback is installed, so later pages add no ETag triple
			        // and cannot change the recorded ETag.
			        nextPageHttpContext.setAttribute("model-response-callback", nextPageCallback);
					final Model resourceModel = FetchUtils
							.fetchResource(_uri, nextPage, _httpClient, nextPageHttpContext, _taskController, _retryAdvisor, _delegate,
									_fetchStats, resourceSize, headers, _contentThresholdLength, _stringTruncationLength, nextPageCallback.getSessionAffinity());
					itr = resourceModel.listObjectsOfProperty(ModelConstants.RDF_TYPE);
					while (itr.hasNext()) {
						builder.type(itr.next().asResource().getURI());
					}
					// Past the threshold, pages are stored in temporary files instead of being merged
					if (pageCount > _fetchedPagesThreshold) {
				        final File tempFile = writeToFile(nextPage, resourceModel);
						if (modelFiles == null) {
							modelFiles = new ArrayList<File> ();
						}
						modelFiles.add(tempFile);
					} else {
						model.add(resourceModel);		
					}
					pageCount++;
					_logger.trace(MessageFormat.format("Fetched next page {0} for resource {1}", nextPage, _uri));
				}
				if (_logger.isTraceEnabled()) {
					_logger.trace(MessageFormat.format("Fetched {0} {1} for resource {2}. Total size: {3, number} triples",
						pageCount, (pageCount > 1) ? "pages" : "page", this._uri, resourceSize.get()));
				}
							
				// Validation or cleanup covers only the merged model, not the pages stored in
				// files.
				if (_strictSyntax) {
					ModelUtil.validateSyntax(model);
				}
				else {
					// cleanSyntax returns a model that replaces the current one, so later triples
					// go on the returned model.
					model = ModelUtil.cleanSyntax(model);
				}
	        } else {
	        	model = ModelUtil.createDefaultModel();
	        }
			
			// Stays null when no page was spilled.
			builder.files(modelFiles);
			builder.trsUrl(_trsUrl);
			/*
			 * Add a statement of the form
			 * <resource uri> trs:TrackedResourceSetProvider <trs url>
			 */
			Resource graph =  model.createResource(this._uri);
			// These provider triples are added in both the fetched and the in-index case.
			Resource trs = model.createResource(this._trsUrl);
			graph.addProperty(model.createProperty("http://jazz.net/ns/trs#TrackedResourceSetProvider"), trs);
			if (_trsType != null) {
				trs.addProperty(ILQEVocabulary.TYPE_PROPERTY, model.createResource(_trsType));
			}
			if (_trsTitle != null) {
				trs.addProperty(ILQEVocabulary.TITLE_PROPERTY, _trsTitle);
			}
			trs.addProperty(RDF_TYPE, model.createResource(TRS_DESCRIPTOR_TYPE_URI));
			
			// A negative version, for example -1, leaves out both the version triple and the
			// builder's version.
			if (_trsVersion >= 0) { // Only a non-negative version is recorded
				graph.addProperty(model.createProperty("http://jazz.net/ns/lqe#version"), model.createTypedLiteral(_trsVersion));
				builder.trsVersion(_trsVersion);
			}
			builder.model(model);
			if (_isInIndex) {
				return builder.validate();
			} else {			
				return builder.replace();
			}
		} catch (IgnoredResourceException e) {
			_logger.debug(MessageFormat.format("Ignoring resource {0} as requested by data source", this._uri));
			throw e;
		} catch (TaskAbortedException e) {
			_logger.debug(MessageFormat.format("Abort requested. Fetcher aborting without fetching resource: {0}", this._uri));
			throw e;
		} catch (FetchException e) {
			_logger.debug(MessageFormat.format("Fetch error for resource: {0}", this._uri), e);
			throw e;
		} catch (Throwable th) {
			_logger.debug(MessageFormat.format("Fetch error for resource: {0}", this._uri), th);
			throw new FetchException(this._uri, 0, th);
		}
	}

	/**
	 * The name joins the URL-encoded TRS URL with the hex hash of the page URL; if encoding
	 * throws, the hash of the TRS URL is used instead. The file is marked for deletion on JVM exit
	 * and the writer is closed even when writing fails.
	 */
	private File writeToFile(String nextPage, final Model resourceModel) throws IOException {
		String filename = null;
		try {
			filename = URLEncoder.encode(_trsUrl, "UTF-8") + "_" + Integer.toHexString(nextPage.hashCode());
		} catch (Exception e) {
			filename = Integer.toHexString(_trsUrl.hashCode()) + "_" + Integer.toHexString(nextPage.hashCode());
		}
		File tempFile = new File(_tempDirectory, filename);
		tempFile.deleteOnExit();
		OutputStreamWriter os = null;
		try {
			os = new OutputStreamWriter(new FileOutputStream(tempFile), Consts.UTF_8);
			resourceModel.write(os);
			os.flush();
		} catch (IOException e) {
			throw e;
		}
		finally {
			if (os != null) {
				os.close();
			}
		}
		_logger.trace(MessageFormat.format("Stored next page {0} for resource {1} in file {2}", nextPage, _uri, tempFile.getAbsolutePath()));
		return tempFile;
	}

	/**
	 * Keeps the ETag of the last response it saw and, when there is one, adds a triple linking the
	 * resource to it in that response's model.
	 */
	private static class EtagModelResponseCallback implements IModelResponseCallback 
	{
		final String _uri;
		String etag;
		
		public EtagModelResponseCallback(String uri) 
		{
			_uri = uri;
		}

		@Override
		public void invoke(final HttpResponse response, final Model model) 
		{
			etag = TrsParserUtil.getEtagFromResponse(response);
			if (etag != null) {
				// The following is executed for the side effect of adding a triple of the form
				// _uri trsEtag etag
				model.add(model.createResource(_uri), ModelConstants.TRS_ETAG_PROPERTY, ResourceFactory.createPlainLiteral(etag));
			}
		}
	}
	
	/**
	 * Holds the next-page link of the latest response and the latest session-affinity handler
	 * found in any response.
	 */
	private static class NextPageModelResponseCallback implements IModelResponseCallback 
	{
		private String nextPage = null;
		private ISessionAffinityHandler sah = null;
		
		
		@Override
		public void invoke(final HttpResponse response, final Model model) 
		{
			nextPage = TrsParserUtil.getNextPageUrlFromResponse(response);
			// A response without an affinity cookie keeps the earlier handler, so affinity from
			// the first page carries over to later pages.
			ISessionAffinityHandler tempSah = NextPageModelResponseCallback.extractFrom(response);
			if (tempSah != null) {
				sah = tempSah;
			}
			
			if (nextPage != null)
				_logger.debug(MessageFormat.format("Next page: {0}, Session affinity: {1}", nextPage, (sah == null) ? null : sah.toString()));
		}

		public String getNextPage() 
		{
			return this.nextPage;
		}
		
		public ISessionAffinityHandler getSessionAffinity() 
		{
			return this.sah;
		}
		
		/**
		 * Returns null when the response has no Set-Cookie header. If an X-Cluster-SA header is
		 * present, only the cookie it names is searched, with no fallback; otherwise SERVERID is
		 * tried, then JSESSIONID.
		 */
		private static ISessionAffinityHandler extractFrom (HttpResponse response) {
			if (response == null) {
				return null;
			}
			ISessionAffinityHandler sessionAffinityHandler = null;
			Header[] headers = response.getHeaders("Set-Cookie");
			if (headers==null || headers.length == 0){
				return null;
			}
			// look for and try to extract the sa cookie
			Header SACookieNameHdr = response.getLastHeader("X-Cluster-SA");
			if (SACookieNameHdr != null) {		
				sessionAffinityHandler = findCookie(headers, SACookieNameHdr.getValue()); 
				if (sessionAffinityHandler != null){
					return sessionAffinityHandler;
				} else {
					return null;
				}
			} 	
			// if the sa cookie header is not present, look for the cookie with the name
			// named after the known cluster frameworks
			sessionAffinityHandler = findCookie(headers, "SERVERID");
			if (sessionAffinityHandler != null){
				return sessionAffinityHandler;
			}
			sessionAffinityHandler = findCookie(headers, "JSESSIONID");
			if (sessionAffinityHandler != null){
				return sessionAffinityHandler;
			}
			return null;			
		}
		/**
		 * Matches by substring on the whole header value, so a name found anywhere in the value
		 * selects the header, and only the first cookie parsed from it is used.
		 */
		private static ISessionAffinityHandler findCookie (Header[] headers, String cookieName)
		{
			for (Header header:headers)
				if (header.getValue().contains(cookieName)) {
					List<HttpCookie> cookies =  HttpCookie.parse(header.getValue());
					if (cookies.isEmpty()==false){
						HttpCookie saCookie = cookies.get(0);
						return new GenericSessionAffinityHandler(saCookie);
					}
				}
			return null;
		}
		
	}
	
	/**
	 * Runs the given callbacks in argument order on the same response and model.
	 */
	private static class ChainedModelResponseCallback implements IModelResponseCallback 
	{
		private final List<IModelResponseCallback> chainedCallbacks;

		public ChainedModelResponseCallback(IModelResponseCallback ... callbacks) 
		{
			this.chainedCallbacks = Arrays.asList(callbacks);
		}

		@Override
		public void invoke(final HttpResponse response, final Model model) 
		{
			for (IModelResponseCallback callback : chainedCallbacks) {
				callback.invoke(response, model);
			}
		}
	}

}
