/*
 * Looks up contributors in the repository's reportable REST foundation feed for a collection of
 * filter values and returns them as Contributor records one at a time. The values are copied into
 * a queue. Whenever the buffer of parsed contributors is empty, hasNext or next takes up to twenty
 * values, joins them into one or-filter, sends a GET or POST request and parses the XML reply into
 * the buffer. Requests are made lazily, so the server is contacted only while the caller keeps
 * iterating. A failed request surfaces as IllegalStateException.
 */
package com.ibm.team.integration.lqe.lib.acsync.reportablerest;

import com.ibm.team.integration.lqe.lib.acsync.nls.Messages;
import com.ibm.team.integration.lqe.lib.acsync.util.XMLResponseHandler;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContributorIteratorSelected implements Iterator<ContributorIteratorSelected.Contributor> {

	private static final Log _logger = LogFactory.getLog(ContributorIteratorSelected.class);
	private static final String URI_PATTERN = "%s/rpt/repository/foundation";  //$NON-NLS-1$
	private static final String FIELDS_PATTERN = "fields=%s";  //$NON-NLS-1$
	/**
	 * The %s receives the or-joined filter, and the path selects the emailAddress, itemId and
	 * userId children of each matching contributor.
	 */
	private static final String FIELDS_VALUE_PATTERN = "foundation/contributor[%s]/(emailAddress|itemId|userId)";  //$NON-NLS-1$
	// Number of filter values sent per request.
	private static final int BATCH_SIZE = 20;

	/**
	 * Immutable record of the three child values parsed from one contributor element.
	 */
	public static class Contributor {
		private final String itemId;
		private final String email;
		private final String userId;

		public Contributor(String itemId, String email, String userId) {
			this.itemId = itemId;
			this.email = email;
			this.userId = userId;
		}

		public String getItemId() {
			return itemId;
		}

		public String getEmail() {
			return email;
		}

		public String getUserId() {
			return userId;
		}
	}

	private final HttpClient httpClient;
	private final IHttpContextFactory httpContextFactory;
	private final String baseUri;
	/**
	 * Filter values not yet sent; getNextGroupOfItemIds drains them BATCH_SIZE at a time.
	 */
	private final Queue<String> filterValues;
	/**
	 * Contributors parsed from the last response but not yet returned; hasNext and next serve from
	 * here before fetching again.
	 */
	private final Queue<Contributor> next;
	private final String filterAttribute;
	/**
	 * Chooses GET with the fields in the query string instead of POST with a form body; only the
	 * package-private constructor can set it.
	 */
	private boolean isGet = false;

	public ContributorIteratorSelected(HttpClient httpClient, IHttpContextFactory httpContextFactory, String baseUri, Collection<String> filterValues, String filterAttribute) {
		if(httpClient == null) {
			throw new IllegalArgumentException("httpClient must not be null");
		}
		if(httpContextFactory == null) {
			throw new IllegalArgumentException("httpContextFactory must not be null");
		}
		if(baseUri ==null) {
			throw new IllegalArgumentException("baseUri must not be null");
		}
		if(filterValues ==null) {
			throw new IllegalArgumentException("itemIds must not be null");
		}
		this.httpClient = httpClient;
		this.httpContextFactory = httpContextFactory;
		this.baseUri = baseUri;
		// Copying into a queue lets batches be consumed without touching the caller's collection;
		// duplicates are kept and sent as separate terms.
		this.filterValues = new LinkedList<String>(filterValues);
		this.next = new LinkedList<Contributor>();
		this.filterAttribute = filterAttribute;
	}
	
	/**
	 * Package-private variant that can select the GET request style; the public constructor leaves
	 * POST in place.
	 */
	ContributorIteratorSelected(HttpClient httpClient, IHttpContextFactory httpContextFactory, String baseUri, Collection<String> filterValues, String filterAttribute, boolean isGet) {
		this (httpClient, httpContextFactory, baseUri, filterValues, filterAttribute);
		this.isGet = isGet;
		
	}


	@Override
	public boolean hasNext() {
		if (!next.isEmpty()) {
			return true;
		}
		if (filterValues.isEmpty()) {
			return false;
		}
		// Recurses after each fetch because a batch can match no contributors; each fetch removes
		// up to twenty values, so the recursion ends, for example after three fetches for 45
		// values of which none match.
		fetchNext();
		return hasNext();
	}

	@Override
	public Contributor next() {
		if (!next.isEmpty()) {
			return next.poll();
		}
		if (filterValues.isEmpty()) {
			// Returns null, not NoSuchElementException, once both queues are empty.
			return null;
		}
		fetchNext();
		return next();
	}

	@Override
	public void remove() {
		// Always throws; contributors cannot be removed through this iterator.
		throw new IllegalStateException("The remove method is not supported on this iterator");
	}

	private void fetchNext() {
		List<String> nextIds = getNextGroupOfItemIds();
		StringBuilder filterSb = new StringBuilder();
		for(int i=0; i < nextIds.size(); i++) {
			if (i > 0) { 
				filterSb.append(" or ");  //$NON-NLS-1$
			}
			filterSb.append(String.format("%s='%s'", filterAttribute, nextIds.get(i).replace("'", "\\'")));  //$NON-NLS-1$
		}		
		
		String endpoint = null;
		HttpRequest request = null;
		Document nextDoc = null;
		if (isGet) {
			//GET operation 
			try {
				// The whole fields value is URL-encoded as UTF-8, so the quotes, brackets and
				// spaces of the filter survive in the query string.
				endpoint = new StringBuilder(String.format(URI_PATTERN, baseUri))
				.append('?')
				.append(String.format(FIELDS_PATTERN, 
						URLEncoder.encode(String.format(FIELDS_VALUE_PATTERN, filterSb.toString()), Consts.UTF_8.toString()))).toString();
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException();  // This cannot happen
			}
			request = new HttpGet(endpoint);
			try {
				// Each request gets a fresh context for CLIENT_CREDS_USER; any IOException,
				// including one from the response handler, is rethrown unchecked with the endpoint
				// in the message.
				nextDoc = httpClient.execute(new HttpGet(endpoint), new XMLResponseHandler(), 
						httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER));
			} catch (IOException e) {
				throw new IllegalStateException(MessageFormat.format(Messages.getString("AbstractReportableRestIterator.errorProcessingEndpoint"), endpoint), e);  //$NON-NLS-1$
			}
		}
		else {
			//POST operation
			endpoint = String.format(URI_PATTERN, baseUri);
			String fields = null;
			try {
				fields = String.format(FIELDS_PATTERN, 
						URLEncoder.encode(String.format(FIELDS_VALUE_PATTERN, filterSb.toString()), Consts.UTF_8.toString()));
				request = new HttpPost(endpoint);
				// The same encoded fields=... string is sent as an
				// application/x-www-form-urlencoded body, which keeps long filters out of the URL.
				StringEntity entity = new StringEntity(fields, ContentType.APPLICATION_FORM_URLENCODED);
				((HttpPost) request).setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException();  // This cannot happen
			}
			try {
				URI uriObj = URI.create(endpoint);
				// The target host is split out of the endpoint because this execute overload takes
				// host and request separately; a URI without a port yields -1, which HttpHost
				// treats as the scheme's default.
				HttpHost target = new HttpHost(uriObj.getHost(), uriObj.getPort(), uriObj.getScheme());
				nextDoc = httpClient.execute(target, request, new XMLResponseHandler(), 
						httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER));
			} catch (IOException e) {
				// Logs the status code when the failure is an HttpResponseException, otherwise
				// '?', together with the posted fields, before rethrowing.
				_logger.error(MessageFormat.format(Messages.getString("ContributorIterator.postError"), endpoint, //$NON-NLS-1$
						(e instanceof HttpResponseException) ? ((HttpResponseException) e).getStatusCode() : "?", e.getMessage(), fields)); //$NON-NLS-1$
				throw new IllegalStateException(MessageFormat.format(Messages.getString("AbstractReportableRestIterator.errorProcessingEndpoint"), endpoint), e);  //$NON-NLS-1$	
			}
		}
		// Matches contributor elements at any depth, in document order, so the buffer keeps the
		// order of the response.
		NodeList contributorNodes = nextDoc.getElementsByTagName("contributor");

		for (int i=0; i < contributorNodes.getLength(); i++) {
			Element contributorElem = (Element) contributorNodes.item(i);
			NodeList emailAddressNodes = contributorElem.getElementsByTagName("emailAddress");
			NodeList itemIdNodes = contributorElem.getElementsByTagName("itemId");
			NodeList userIdNodes = contributorElem.getElementsByTagName("userId");
			// Takes the first child of each name; if one is missing, item(0) is null and a
			// NullPointerException escapes from hasNext or next.
			String email = emailAddressNodes.item(0).getTextContent();
			String itemId = itemIdNodes.item(0).getTextContent();
			String userId = userIdNodes.item(0).getTextContent();
			next.add(new Contributor(itemId, email, userId));
		}
	}

	private List<String> getNextGroupOfItemIds() {
		List<String> group = new ArrayList<String>();
		// Counts down from BATCH_SIZE and stops early when the queue empties, so 45 values yield
		// batches of 20, 20 and 5.
		for(int i=BATCH_SIZE; !filterValues.isEmpty() && i > 0; i--) {
			group.add(filterValues.poll());
		}
		return group;
	}
}
