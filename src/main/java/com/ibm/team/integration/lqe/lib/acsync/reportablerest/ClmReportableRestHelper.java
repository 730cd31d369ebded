package com.ibm.team.integration.lqe.lib.acsync.reportablerest;

import com.ibm.team.integration.lqe.lib.acsync.accesscontext.AccessContextList;
import com.ibm.team.integration.lqe.lib.acsync.nls.Messages;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper that handles communication with and execution of queries against an
 * RTC repository's reportable REST interface.
 *
 */
public class ClmReportableRestHelper implements IReportableRestHelper {

	/**
	 * Logger for the class.
	 */
	private static final Log logger = LogFactory.getLog(ClmReportableRestHelper.class);

	/**
	 * Parser used to parse dates in the reportable REST API responses.
	 */
	private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); //$NON-NLS-1$

	/**
	 * Base URI for the application.
	 */
	private final String baseUri;

	/**
	 * The HTTP client used to communicate with the REST API.
	 */
	private final HttpClient httpClient;

	/**
	 * The HTTP context factory used by the HTTP client. Contains the
	 * authentication and preemptive caching credentials.
	 */
	private final IHttpContextFactory httpContextFactory;

	/**
	 * API for checking status of associated asynchronous task.
	 */
	private final ITaskController taskController;

	/**
	 * Map from user item ID to e-mail address.
	 */
	private final Map<String, String> userItemIdToEmailMap;

	/**
	 * Forces the use of GET request instead of POST request
	 */
	private boolean useGet = false;

	/**
	 * Creates a helper class that can invoke reportable REST API methods.
	 * @param baseUri base URI for the application
	 * @param httpClient the HTTP client used to communicate with the REST
	 * API.
	 * @param httpContextFactory the HTTP context factory used to obtain
	 * an HTTP context for use by requests
	 */
	public ClmReportableRestHelper(
			final String baseUri,
			final HttpClient httpClient,
			final IHttpContextFactory httpContextFactory,
			final ITaskController taskController) {
		// The item ID to e-mail cache lives as long as this helper and is only ever added to, so
		// later calls skip users that were already resolved.
		userItemIdToEmailMap = Collections.synchronizedMap(new HashMap<>());
		this.baseUri = baseUri;
		this.httpClient = httpClient;
		this.httpContextFactory = httpContextFactory;
		this.taskController = taskController;
	}

	/**
	 * Creates a helper class that can invoke reportable REST API methods.
	 * @param baseUri base URI for the application
	 * @param httpClient the HTTP client used to communicate with the REST
	 * API.
	 * @param httpContextFactory the HTTP context factory used to obtain
	 * an HTTP context for use by requests
	 */
	ClmReportableRestHelper(
			final String baseUri,
			final HttpClient httpClient,
			final IHttpContextFactory httpContextFactory,
			final ITaskController taskController,
			final boolean useGet) {
		this(baseUri, httpClient, httpContextFactory, taskController);
		// Package-private, so only callers in the same package can force GET for the contributor
		// lookup.
		this.useGet = useGet;
	}

	/**
	 * Keyed by item ID. If the API lists an ID twice, the later entry wins.
	 */
	@Override
	public Map<String, ProcessArea> getProcessAreas(final AccessContextList.ToolType type) throws IOException, TaskAbortedException, InterruptedException {
		final Map<String, ProcessArea> processAreas = new HashMap<>();
		final AbstractReportableRestIterator<ProcessArea> paIterator = new ProcessAreaIterator(
				httpClient,
				httpContextFactory,
				baseUri, 
				taskController, 
				type);
		while (paIterator.hasNext()) {
			final ProcessArea pa = paIterator.next();
			// next() cannot return null here, because hasNext() just returned true.
			processAreas.put(pa.getItemId(), pa);
		}
		return processAreas;
	}

	@Override
	public Set<String> getReadAccessList(final ProcessArea project)
			throws IOException, TaskAbortedException, InterruptedException {
		logger.trace(MessageFormat.format("Fetching read access list for project {0}", project.getItemId())); //$NON-NLS-1$
		final AbstractReportableRestIterator<String> itemIdIterator = new ReadAccessItemIdIterator(
				httpClient,
				httpContextFactory,
				baseUri,
				project.getItemId(),
				taskController);
		// IDs not yet cached are gathered and resolved in one batch rather than one request per
		// user. Emails go in a set, so a user listed twice appears once.
		final Set<String> itemIdsToFetch = new HashSet<>();
		final Set<String> emails = new HashSet<>();
		while (itemIdIterator.hasNext()) {
			final String itemId = itemIdIterator.next();
			final String email = userItemIdToEmailMap.get(itemId);
			if (email != null) {
				emails.add(email);
			} else {
				itemIdsToFetch.add(itemId);
			}
		}

		// Users whose e-mail still cannot be found are logged and left out. The result may
		// therefore hold fewer entries than there are read-access IDs.
		if (itemIdsToFetch.size() > 0) {
			logger.trace(MessageFormat.format("{0} item IDs not found in cache", itemIdsToFetch.size())); //$NON-NLS-1$
			fetchEmailsForItemIds(itemIdsToFetch);
			for (final String itemId : itemIdsToFetch) {
				final String email = userItemIdToEmailMap.get(itemId);
				if (email != null) {
					emails.add(email);
				} else {
					logger.warn(MessageFormat.format(
							Messages.getString("ClmReportableRestHelper.noMailForItemId"), itemId)); //$NON-NLS-1$
				}
			}
		}

		logger.trace(MessageFormat.format("Returning {0} email addresses with read access to project {1}", emails.size(), project.getItemId())); //$NON-NLS-1$
		return emails;
	}

	/**
	 * Fetch e-mail addresses for users with the given item IDs and add to cache
	 * @throws TaskAbortedException
	 * @throws InterruptedException
	 */
	private synchronized void fetchEmailsForItemIds(final Set<String> itemIds) throws TaskAbortedException, InterruptedException {

		// The method is synchronized so two callers never fetch the same users at once. Timing is
		// taken only when trace is on; otherwise startTime stays 0 and is never used.
		long startTime = 0;
		if (logger.isTraceEnabled()) {
			startTime = System.currentTimeMillis();
		}

		// an item ID may have been added to the map, and so no longer needs to be fetched
		final Set<String> toFetch = new HashSet<>(itemIds);
		toFetch.removeAll(userItemIdToEmailMap.keySet());

		// toFetch is a copy of the caller's set, shrunk above. Contributors are selected by the
		// "itemId" field.
		final Iterator<ContributorIteratorSelected.Contributor> contribIterator = new ContributorIteratorSelected(
				httpClient, 
				httpContextFactory, 
				baseUri, 
				toFetch,
				"itemId", 
				this.useGet);

		while (contribIterator.hasNext()) {
			// A checkpoint before each contributor lets a pause or cancel stop a long lookup
			// midway. Entries read so far stay cached.
			taskController.checkpoint();
			final ContributorIteratorSelected.Contributor contrib = contribIterator.next();
			userItemIdToEmailMap.put(contrib.getItemId(), contrib.getEmail());
		}

		if (logger.isTraceEnabled()) {
			final long endTime = System.currentTimeMillis();
			// toFetch.size() counts only the IDs actually requested, after the removal above.
			final String message = MessageFormat.format(
					"Total time to fetch emails for {0} users was {1} ms.", toFetch.size(), endTime - startTime); //$NON-NLS-1$
			logger.trace(message);
		}

	}

	/**
	 * Iterator over the process areas defined in the RTC system.
	 *
	 */
	private static class ProcessAreaIterator extends AbstractReportableRestIterator<ProcessArea> {

		/**
		 * Creates an iterator over process areas defined in the RTC system.
		 * @param httpClient the client used to invoke the API
		 * @param httpContextFactory a factory that can be used to construct HTTP
		 * contexts with the correct authentication credentials and preemptive
		 * caching
		 * @param baseUri the base URI of the server
		 * @param taskController callback to ensure that operation is checked for
		 * canceling and pausing
		 */
		public ProcessAreaIterator(
				final HttpClient httpClient,
				final IHttpContextFactory httpContextFactory, 
				final String baseUri,
				final ITaskController taskController,
				final AccessContextList.ToolType type) {
			// The field selectors are percent-encoded, and %% becomes a literal % after
			// String.format. CCM asks for project areas and for team areas with their parent team
			// area or project area IDs. Other tools ask for project areas only.
			super(
					httpClient,
					httpContextFactory,
					String.format(
							AccessContextList.ToolType.CCM.equals(type) ?
									"%s/rpt/repository/foundation?fields=foundation%%2F%%28projectArea%%2F%%28name%%7CitemId%%7Cmodified%%29%%7CteamArea%%2F%%28name%%7CitemId%%7Cmodified%%7C%%28parentTeamArea%%2FitemId%%7CprojectArea%%2FitemId%%29%%29%%29"
									:"%s/rpt/repository/foundation?fields=foundation%%2FprojectArea%%2F%%28name%%7CitemId%%7Cmodified%%29",
							baseUri),
					taskController);
		}
		
	    /**
	     * Returns the whole text content of the first direct child element with the given tag, or
	     * null if there is none. A projectArea child that wraps an itemId therefore yields that
	     * ID.
	     */
	    private String getElementAttribute(final Element element, final String attributeElementTag) {
	        if (element.getChildNodes() != null) {
	            final NodeList childs = element.getChildNodes();
	            for (int i=0; i<childs.getLength(); ++i) {
	                if (childs.item(i) instanceof Element) {
	                    final Element e = (Element) childs.item(i);
	                    if (attributeElementTag.equals(e.getTagName())) {
	                        return e.getTextContent();
	                    }
	                }
	            }
	            return null;
	        }
	        return null;
	    }
		
		/**
		 * Builds ProcessAreas from the children of one foundation element. Elements that lack
		 * itemId, name or modified, or whose modified time cannot be parsed, are logged and
		 * skipped.
		 */
		private Collection<ProcessArea> getElementsFromNodeList(final NodeList processAreaNodes) {
			final List<ProcessArea> processAreas = new ArrayList<>(processAreaNodes.getLength());
			for (int i = 0; i < processAreaNodes.getLength(); i++) {
				if (processAreaNodes.item(i) instanceof Element) {
					final Element processAreaElem = (Element) processAreaNodes.item(i);
					
					final String itemId = getElementAttribute(processAreaElem, 
							"itemId");
					final String name = getElementAttribute(processAreaElem, 
							"name");
					final String modifiedTime = getElementAttribute(processAreaElem, 
							"modified");
					final String projectAreaId = getElementAttribute(processAreaElem, 
							"projectArea");
					final String parentTeamAreaId = getElementAttribute(processAreaElem, 
							"parentTeamArea");
					
					if (itemId != null && name != null && modifiedTime != null) {
						try {
							// Expects millisecond precision and a numeric zone offset such as
							// "+0000".
							final long modified;
							synchronized (df) {
								modified = df.parse(modifiedTime).getTime();
							}

		                    // A team area needs a parent: its parent team area if given, otherwise
		                    // its project area. Project areas get no parent.
		                    if ("teamArea".equals(processAreaElem.getTagName())) { //$NON-NLS-1$
		                        String parentId = null;
		                        if (parentTeamAreaId != null) {
		                            parentId = parentTeamAreaId;
		                        } else {
		                            parentId = projectAreaId;
		                        }
		                        if (parentId == null) {
		                            logger.warn(MessageFormat.format(
		                                    Messages.getString("ClmReportableRestHelper.skipMissingField"), //$NON-NLS-1$
		                                    processAreaElem.getTextContent()));
		                        } else {
		                            processAreas.add(new ProcessArea(itemId, name, modified, parentId));
		                        }
		                    } else {
		                        processAreas.add(new ProcessArea(itemId, name, modified, null));
		                    }
						} catch (final ParseException e) {
							logger.warn(
									Messages.getString("ClmReportableRestHelper.skipProblemParsingModTime"), //$NON-NLS-1$
									e);
						}
					} else {
						logger.warn(MessageFormat.format(
								Messages.getString("ClmReportableRestHelper.skipMissingField"), //$NON-NLS-1$
								processAreaElem.getTextContent()));
					}
				}
			}
			// A process area counts as modified if any of its descendant process areas have been modified.
			// ProcessArea order is not guaranteed, so all elements are searched.
			for (final ProcessArea processArea : processAreas) {
			    // take the latest modification time among the descendants, recursively
			    processArea.setModificationTime(findModifiedTime(processAreas, processArea, processArea.getModificationTime()));
			}
			
			return processAreas;
		}
		
		/**
		 * Returns the largest of modifiedTime and the times of every descendant of processArea in
		 * the list. For example, project P at 100, team T at 300 under P and team U at 500 under T
		 * gives 500 for both P and T. Only areas from the same foundation element are compared,
		 * and parent links must not form a cycle, or the recursion never ends.
		 */
		private long findModifiedTime(final List<ProcessArea> processAreas, final ProcessArea processArea, long modifiedTime) {
		    for (final ProcessArea pa : processAreas) {
		        if (processArea.getItemId().equals(pa.getParentId())) {
		            if (pa.getModificationTime() > modifiedTime) {
		                modifiedTime = pa.getModificationTime();
		            }
		            modifiedTime = findModifiedTime(processAreas, pa, modifiedTime);
		        }
		    }
		    return modifiedTime;
		}

		@Override
		public Collection<ProcessArea> getElementsFromDocument(final Document d) {
			final Collection<ProcessArea> processAreas = new ArrayList<>();
			// Reads every foundation element in the page. Each one's children are parsed and
			// propagated separately.
			final NodeList childNodes = d.getElementsByTagName("foundation");
			if (childNodes != null) {
	            for (int i=0; i<childNodes.getLength(); ++i) {
	                final Element foundationElement = (Element) childNodes.item(i);
	                if (foundationElement.getChildNodes() != null) {
	                    processAreas.addAll(getElementsFromNodeList(foundationElement.getChildNodes()));
	                }
	            }
	            return processAreas;
	        }
			return processAreas;
		}

	}

	/**
	 * Iterator over the item IDs of the contributors that have read access to a
	 * context.
	 *
	 */
	private static class ReadAccessItemIdIterator extends AbstractReportableRestIterator<String> {

		/**
		 * Creates an iterator over item IDs of the contributors that have read
		 * access to a context.
		 * @param httpClient the client used to invoke the API
		 * @param httpContextFactory a factory that can be used to construct HTTP
		 * contexts with the correct authentication credentials and preemptive
		 * caching
		 * @param baseUri the base URI of the server
		 * @param processAreaItemId the item ID of the process area associated
		 * with the context
		 * @param taskController callback to ensure that operation is checked for
		 * canceling and pausing
		 */
		public ReadAccessItemIdIterator(
				final HttpClient httpClient,
				final IHttpContextFactory httpContextFactory,
				final String baseUri,
				final String processAreaItemId,
				final ITaskController taskController) {
			// The process area item ID fills both the contributorContextId filter and the context
			// parameter.
			super(
					httpClient,
					httpContextFactory,
					String.format(
							"%s/rpt/repository/foundation?fields=foundation%%2FreadAccess%%5BcontributorContextId%%3D%s%%5D%%2FcontributorItemId&context%%3D%s", //$NON-NLS-1$
							baseUri,
							processAreaItemId,
							processAreaItemId),
					taskController);
		}

		@Override
		public Collection<String> getElementsFromDocument(final Document d) {
			// Collects every contributorItemId under every readAccess element. Duplicates are kept
			// here and collapse later in the caller's set.
			final NodeList readAccessNodes = d.getElementsByTagName("readAccess");
			final List<String> contribItemIds = new ArrayList<>(readAccessNodes.getLength());
			for (int i = 0; i < readAccessNodes.getLength(); i++) {
				final Element readAccessElem = (Element) readAccessNodes.item(i);
				final NodeList contributorItemIdNodes = readAccessElem.getElementsByTagName("contributorItemId");
				for (int j = 0; j < contributorItemIdNodes.getLength(); j++) {
					contribItemIds.add(contributorItemIdNodes.item(j).getTextContent());
				}
			}
			return contribItemIds;
		}

	}

}
