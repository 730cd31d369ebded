package com.ibm.team.integration.lqe.lib.acsync.reportablerest;

import com.ibm.team.integration.lqe.lib.acsync.nls.Messages;
import com.ibm.team.integration.lqe.lib.acsync.util.XMLResponseHandler;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Abstract base implementation for iterators over the entities of a reportable
 * REST API interface.
 *
 */
public abstract class AbstractReportableRestIterator<T> {

	/**
	 * The HTTP client used for requests. Must have credentials that can be used
	 * to authenticate against the RTC server.
	 */
	private final HttpClient httpClient;

	/**
	 * Supplies a CLIENT_CREDS_USER context for every page request.
	 */
	private final IHttpContextFactory httpContextFactory;

	/**
	 * Called before each page after the first. Unlike the other arguments, it is not null-checked
	 * here.
	 */
	private final ITaskController taskController;

	/**
	 * The URI for which this iterator was created.
	 */
	private final String endpoint;

	/**
	 * The most recently retrieved RTC report page.
	 */
	private Document curPage;

	/**
	 * The items extracted from the current RTC report page.
	 */
	private Queue<T> items = new LinkedList<>();

	/**
	 * Creates an iterator over an endpoint on an RTC reportable REST API.
	 * @param httpClient the client used to invoke the API
	 * @param httpContextFactory a factory that can be used to construct HTTP
	 * contexts with the correct authentication credentials and preemptive
	 * caching
	 * @param endpoint the URI of the endpoint
	 * @param taskController callback to ensure that operation is checked for
	 * canceling and pausing
	 */
	public AbstractReportableRestIterator(
			final HttpClient httpClient,
			final IHttpContextFactory httpContextFactory,
			final String endpoint,
			final ITaskController taskController) {
		if (httpClient == null) {
			throw new IllegalArgumentException("httpClient must not be null"); //$NON-NLS-1$
		}
		if (httpContextFactory == null) {
			throw new IllegalArgumentException("httpContextFactory must not be null"); //$NON-NLS-1$
		}
		if (endpoint == null) {
			throw new IllegalArgumentException("endpoint must not be null"); //$NON-NLS-1$
		}
		this.httpClient = httpClient;
		this.httpContextFactory = httpContextFactory;
		this.endpoint = endpoint;
		this.taskController = taskController;
		// The first page is fetched here, so a server error surfaces at construction as an
		// IllegalStateException. This calls the subclass's getElementsFromDocument before the
		// subclass constructor has run, so that method must not depend on subclass fields.
		try {
			getPage(endpoint);
		} catch (final IOException e) {
			throw new IllegalStateException(MessageFormat.format(
					Messages.getString("AbstractReportableRestIterator.errorProcessingEndpoint"), //$NON-NLS-1$
					endpoint), e);
		}
	}

	/**
	 * Extracts the items from the XML report page returned by the endpoint.
	 * @param d the XML report page
	 * @return the items contained in the page
	 */
	protected abstract Collection<T> getElementsFromDocument(Document d);

	/**
	 * Returns the URI of the next report page, if any.
	 * @param d the current report page
	 * @return the URI of the next report page or null if there isn't one
	 */
	protected String getNextPageUri(final Document d) {
		// A next page is followed only when the document holds exactly one foundation element,
		// found at any depth, and its rel is "next".
		String nextPageUri = null;
		final NodeList foundationElems = d.getElementsByTagName("foundation");
		if (foundationElems.getLength() == 1) {
			final Element foundationElement = (Element) foundationElems.item(0);
			if ("next".equals(foundationElement.getAttribute("rel"))) {
				nextPageUri = foundationElement.getAttribute("href");
			}
		}
		return nextPageUri;
	}

	/**
	 * Retrieves the XML report page at the given URI and obtains the items
	 * associated with it.
	 * @throws IOException if there was a problem talking to the server
	 */
	protected void getPage(final String uri) throws IOException {
		curPage = httpClient.execute(
				new HttpGet(uri),
				new XMLResponseHandler(),
				httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER));
		// Items are appended to the queue, and only next() removes them.
		items.addAll(getElementsFromDocument(curPage));
	}

	/**
	 * Indicates if there are further items for the endpoint.
	 * @return true if there are further items, false if not.
	 * @throws TaskAbortedException
	 * @throws InterruptedException
	 */
	public boolean hasNext() throws TaskAbortedException, InterruptedException {
		// A page that has no items but does have a next link is skipped by fetching again, one
		// recursion per page, until an item or the last page is reached.
		if (items.size() > 0) {
			return true;
		}
		final String nextPageUri = getNextPageUri(curPage);
		if (nextPageUri != null) {
			try {
				taskController.checkpoint();
				getPage(nextPageUri);
			} catch (final IOException e) {
				throw new IllegalStateException(MessageFormat.format(
						Messages.getString("AbstractReportableRestIterator.errorProcessingEndpoint"), //$NON-NLS-1$
						endpoint), e);
			}
			return hasNext();
		} else {
			return false;
		}
	}

	/**
	 * Returns the next item in the endpoint.
	 * @return the next item or null if there are no further items.
	 * @throws TaskAbortedException
	 * @throws InterruptedException
	 */
	public T next() throws TaskAbortedException, InterruptedException {
		// Returns null once exhausted instead of throwing, so callers must test hasNext() or check
		// for null.
		if (items.size() > 0) {
			return items.poll();
		}
		final String nextPageUri = getNextPageUri(curPage);
		if (nextPageUri != null) {
			try {
				taskController.checkpoint();
				getPage(nextPageUri);
			} catch (final IOException e) {
				throw new IllegalStateException(MessageFormat.format(
						Messages.getString("AbstractReportableRestIterator.errorProcessingEndpoint"), //$NON-NLS-1$
						endpoint), e);
			}
			return next();
		} else {
			return null;
		}
	}

}
