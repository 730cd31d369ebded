/*
 * Reads a feed described by an RDF resource in two parts: a paged base listing member URIs, and a
 * chain of change log segments. Every page or segment is fetched over HTTP through
 * TRSUtil.getResource. The constructor checks its arguments, runs the subclass's validateTRS and
 * then asks the subclass for the base and change log handles. The inner BaseHandle and
 * ChangeLogHandle use the outer instance's fetch helpers and the abstract hooks for validation,
 * next-page and next-segment links, member extraction and change entry creation. BaseHandle keeps
 * paging state between calls; ChangeLogHandle keeps none and walks again from its first segment on
 * each call.
 */
package com.ibm.team.integration.lqe.lib.trsparser;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.lqe.lib.httpclient.IResponseDelegate;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.IModelResponseCallback;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.trsparser.nls.Messages;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public abstract class AbstractTRS implements ITRS {
    /**
     * Read once when the class loads, from the lqe.trs.opt system property. An unset property
     * leaves deduplication in getChangeEntries on; any value other than "true" (case ignored)
     * turns it off for every instance.
     */
    private static final boolean optmizeChangeLogsToProcess = Boolean
            .parseBoolean(System.getProperty("lqe.trs.opt", Boolean.TRUE.toString()));
    /**
     * Static and shared by all instances, and it logs under the ITRS category rather than this
     * class.
     */
    private static final Log _logger = LogFactory.getLog(ITRS.class);
    protected final String _trsUrl;
    protected final HttpClient _httpClient;
    protected final IBaseHandle _base;
    protected final IChangeLogHandle _changeLog;
    protected final ITaskController _taskController;
    protected final IHttpContextFactory _httpContextFactory;
    /**
     * _delegate, _metricsTracker and _headersToAdd are not checked for null. _metricsTracker is
     * tested before each use, while the delegate and headers are passed straight to
     * TRSUtil.getResource.
     */
    protected final IResponseDelegate _delegate;
    protected final ITRSMetricsTracker _metricsTracker;
    protected final Collection<Header> _headersToAdd;
    private final Resource _trsResource;

    /**
     * When false, throwInvalidTRSException only logs, and BaseHandle returns null for a missing
     * base page instead of handing it to validateBasePage.
     */
    protected boolean _shouldThrowException;
    
    public AbstractTRS(String trsUrl, Resource trsResource, HttpClient httpClient, IHttpContextFactory httpContextFactory, 
            ITaskController taskController, IResponseDelegate delegate, RunningStat basePageFetchStats, 
            RunningStat changeLogFetchStats, ITRSMetricsTracker metricsTracker,
            Collection<Header> headersToAdd, boolean shouldThrowException) throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException {                
        if (trsUrl == null) {
            throw new IllegalArgumentException("Argument trsUrl must not be null");
        }
        if (httpClient == null) {
        	throw new IllegalArgumentException("Argument httpClient must not be null");	
        }
        if (httpContextFactory == null) {
            throw new IllegalArgumentException("Argument httpContextFactory must not be null");
        }
        if (taskController == null) {
        	throw new IllegalArgumentException("Argument taskController must not be null");
        }
        if (trsResource == null) {
        	throw new IllegalArgumentException("Argument trsResource must not be null");
        }
        // Fields are assigned before validateTRS and the create hooks run, so those overrides can
        // already use the HTTP client, context factory and task controller through this instance.
        _trsUrl = trsUrl;
        _httpClient = httpClient;
        _httpContextFactory = httpContextFactory;
        _taskController = taskController;
        _delegate = delegate;
        _metricsTracker = metricsTracker;
        _headersToAdd = headersToAdd;
        _trsResource = trsResource;
        _shouldThrowException = shouldThrowException;
        
        // These overrides run from inside the superclass constructor, so any fields declared in
        // the subclass still hold their default values while they execute.
        validateTRS(trsResource);
        
        // No base page is fetched here; BaseHandle loads it on first use. createChangeLogHandle
        // receives the TRS resource itself as its changeLogResource argument.
        _base = createBaseHandle(basePageFetchStats);
        _changeLog = createChangeLogHandle(trsResource, changeLogFetchStats);
    }
    
    protected abstract IBaseHandle createBaseHandle(RunningStat fetchStats) throws InvalidTRSException;
    protected abstract IChangeLogHandle createChangeLogHandle(Resource changeLogResource, RunningStat fetchStats) throws InvalidTRSException;
    
	@Override
    public IBaseHandle getBaseResourcesHandle() {
    	return _base;
    }

	@Override
    public IChangeLogHandle getChangeLogHandle() {
    	return _changeLog;
    }       
    
    /**
     * The two- and three-argument overloads all end in the four-argument getResource with no
     * response callback.
     */
    protected Resource getResource(Resource resource, 
                                   IRetryOnErrorAdvisor retryAdvisor, 
                                   RunningStat fetchStats) throws TaskAbortedException, FetchException, InterruptedException, IOException {
        return getResource(resource.getURI(), retryAdvisor, null, fetchStats);
    }

    protected Resource getResource(String uri, IRetryOnErrorAdvisor retryAdvisor, RunningStat fetchStats) throws TaskAbortedException, FetchException, InterruptedException, IOException {
       return getResource(uri, retryAdvisor, null, fetchStats);
    }

    protected Resource getResource(String uri, 
                                   IRetryOnErrorAdvisor retryAdvisor, 
                                   IModelResponseCallback handler,
                                   RunningStat fetchStats) throws TaskAbortedException, FetchException, InterruptedException, IOException {
        // A new HTTP context is created for every fetch using the CLIENT_CREDS_USER credentials,
        // so the callback attribute set below applies only to this one request.
        HttpContext ctx = _httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER);
        if (handler != null) {
            ctx.setAttribute("model-response-callback", handler);
        }
        if (_logger.isDebugEnabled())
            _logger.debug("Fetching TRS resource: " + uri);
        return TRSUtil.getResource(uri, _httpClient, ctx, _taskController, retryAdvisor, _delegate, fetchStats, _headersToAdd);
    }
    
    /**
     * Both getLinkedResource overloads simply fetch directly. BaseHandle uses them for every base
     * page after the first, so a subclass can override them to treat linked pages differently from
     * the first fetch.
     */
    protected Resource getLinkedResource(String uri, IRetryOnErrorAdvisor retryAdvisor, RunningStat fetchStats) throws TaskAbortedException, FetchException, InterruptedException, IOException {
        return getResource(uri, retryAdvisor, fetchStats);
    }

    protected Resource getLinkedResource(Resource resource, IRetryOnErrorAdvisor retryAdvisor, RunningStat fetchStats) throws TaskAbortedException, FetchException, InterruptedException, IOException  {
        return getResource(resource, retryAdvisor, fetchStats);
    }

    /**
     * The validation hooks are called in this pattern: validateTRS in the constructor and again
     * before the first base fetch, validateFirstBase once on the first base page, validateBasePage
     * on every base page including the first, and validateChangeLogSegment and validateChangeEvent
     * on each segment and each change node.
     */
    protected abstract void validateTRS(Resource resource) throws InvalidTRSException;
    
    protected abstract void validateFirstBase(Resource resource) throws InvalidTRSException;
    
    protected abstract void validateBasePage(Resource resource) throws InvalidTRSException;
    
    protected abstract void validateChangeLogSegment(Resource segmentResource) throws InvalidTRSException;
    
    protected abstract void validateChangeEvent(RDFNode changeNode) throws InvalidTRSException;
        
    protected abstract Resource getBaseResource(Resource trsResource, 
                                                IRetryOnErrorAdvisor retryAdvisor, 
                                                RunningStat fetchStats) throws TaskAbortedException, FetchException, InterruptedException, IOException;
    
    /**
     * A null or rdf:nil result ends paging in BaseHandle.
     */
    protected abstract Resource getNextBasePage(Resource basePage);

    protected abstract Resource getCutoffEventResource(Resource trsResource);

    /**
     * fallbackBase is always the first base page resolved by BaseHandle, whichever page the model
     * came from.
     */
    protected abstract Set<String> getMemberSet(Model model, Resource fallbackBase);

    protected abstract Map<String, String> getMemberEtagMap(Model model, Resource fallbackBase);

    /**
     * The order of the returned nodes does not matter to getChangeEntries and getAllChangeEntries,
     * which sort them. findChangeLogEntryForCutoffEvent uses the order as given and stops at the
     * first match.
     */
    protected abstract List<RDFNode> getChangeNodes(Resource changeSegmentResource);

    protected abstract Resource getNextSegment(Resource currentSegmentResource);

    protected abstract ChangeLogEntry createChangeLogEntry(Resource changeResource);
    
    /**
     * Callers cannot rely on this to stop execution. In non-throwing mode it returns normally
     * after the warning, and the caller's code keeps running.
     */
    protected void throwInvalidTRSException(String exceptionMessage) throws InvalidTRSException {
        if(_shouldThrowException) {
            throw new InvalidTRSException(exceptionMessage);
        }
        _logger.warn(exceptionMessage);
    }
    
    /**
     * The {@link BaseHandle} loads TRS base pages lazily and iterates over them one page at a time.
     */
    public class BaseHandle implements IBaseHandle {

    	/**
    	 * _baseResource caches the first base page once it is resolved. _nextPage is null before
    	 * the first page is read, holds the link to the following page afterwards, and is RDF.nil
    	 * once no page is left.
    	 */
    	private Resource _baseResource;
		private Resource _cutOffEvent;
    	private Resource _nextPage;
    	private final RunningStat _fetchStats;
    	
    	public BaseHandle(RunningStat fetchStats) {
    		super();
    		_baseResource = null;
    		_cutOffEvent = null;
    		_nextPage = null;
    		_fetchStats = fetchStats;
    	}

        /**
         * After a successful fetch, later calls reuse the cached page without fetching or
         * validating it again. If the fetch yields null, the cache stays empty and the next call
         * tries again.
         */
        private Resource getResolvedBaseResource(IRetryOnErrorAdvisor retryAdvisor) throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException {
            if (_baseResource == null) {            
            	validateTRS(_trsResource);
                _baseResource = getBaseResource(_trsResource, retryAdvisor, _fetchStats);
                validateFirstBase(_baseResource);
            }
            return _baseResource;
        }
        
        @Override
        public String getCutoffEvent(IRetryOnErrorAdvisor retryAdvisor) throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException {
            // The result is cached. If the lookup gives null in non-throwing mode, null is
            // returned and the lookup is repeated on the next call. Resolving the base here does
            // not move _nextPage, so getMembers still starts at the first page.
            if (_cutOffEvent == null) {            
                _cutOffEvent = getCutoffEventResource(getResolvedBaseResource(retryAdvisor));
                if(_shouldThrowException || _cutOffEvent != null) {
                    return _cutOffEvent.getURI();
                }
                else {
                    return null;
                }
            }
            return _cutOffEvent.getURI();
        }
        
        /**
         * Loads the TRS base lazily, one page per call.
         * On each call it returns the resources found in the next TRS base page advertised in the TRS feed.
         * To load the whole base the client invokes this method in a loop until it returns null.
         */
        @Override
        public Set<String> getMembers(IRetryOnErrorAdvisor retryAdvisor) throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException {
            Model model;
            // On the first call this is the cached first base page itself, not a second fetch of
            // it.
            Resource page = getNextPageResource(retryAdvisor);
            if (page == null) {
                return null;
            } else {
                model = page.getModel();
            }       
            // By this point the first page is already cached, so this call never fetches anything.
            Resource fallbackBase = getResolvedBaseResource(retryAdvisor);
            
            return getMemberSet(model, fallbackBase);
        }

        /**
         * Returns the members of the next base page mapped to their etags, or null when no page is left.
         */
        @Override
        public Map<String, String> getMembersWithEtags(IRetryOnErrorAdvisor retryAdvisor)
                                         throws TaskAbortedException, FetchException, InvalidTRSException, 
                                         InterruptedException, IOException {
            Model model;
            Resource page = getNextPageResource(retryAdvisor);
            if (page == null) {
                return null;
            } else {
                model = page.getModel();
            }       
            Resource fallbackBase = getResolvedBaseResource(retryAdvisor);
            return getMemberEtagMap(model, fallbackBase);
        }        
        
        @Override
        public boolean hasNextPage() {
            // Returns false before the first getMembers call, because _nextPage is still null
            // then. For example, if page A links to B and B links nowhere: before any read the
            // result is false, after reading A it is true, and after reading B it is false.
            if (_nextPage != null && !_nextPage.equals(RDF.nil)) {
                return true;
            }
            return false;
        }

        
        private Resource getNextPageResource(IRetryOnErrorAdvisor retryAdvisor) throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException {
        	Resource page = null;
            // A null _nextPage means paging has not started, so the first page is taken from the
            // cached base.
            if (_nextPage == null) {
                page = getResolvedBaseResource(retryAdvisor);
            } else {
                if (_nextPage.equals(RDF.nil)) {
                    if (_logger.isDebugEnabled())
                        _logger.debug("No more base pages for TRS " + _trsUrl);
                    return null;
                }
                if (_logger.isDebugEnabled())
                    _logger.debug("Fetching base page resource: " + _nextPage.getURI());
                page = getLinkedResource(_nextPage, retryAdvisor, _fetchStats);            
            }
            // In non-throwing mode a null page is returned without touching _nextPage, so the next
            // call retries the same page. In throwing mode the null page goes on to
            // validateBasePage.
            if(!_shouldThrowException && page == null) {
                return null;
            }
            validateBasePage(page);
            // A missing link is stored as RDF.nil rather than null. Otherwise the next call would
            // read null as "not started" and return the first page again.
            _nextPage = getNextBasePage(page);
            if (_nextPage == null) {
                _nextPage = RDF.nil;
            }
            return page;
        }

    }
        
    /**
     * Reads the change log of the TRS, segment by segment, starting from the first segment.
     */
    public class ChangeLogHandle implements IChangeLogHandle {
        
        /**
         * Every public method starts its walk from this segment and follows the next-segment
         * links, so no reading position is kept between calls.
         */
        private final Resource _firstSegmentResource;
    	private final RunningStat _fetchStats;

        public ChangeLogHandle(Resource changeLogResource, RunningStat fetchStats) {
        	super();
        	if (changeLogResource == null) {
        		throw new IllegalArgumentException("changeLogResource must not be null");
        	}
        	_firstSegmentResource = changeLogResource;
			_fetchStats = fetchStats;
        }

        @Override
        public LinkedList<ChangeLogEntry> getChangeEntries(ChangeLogEntry lastProcessed, IRetryOnErrorAdvisor retryAdvisor, AtomicLong totalEntries, Logger logger) throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException, RollbackDetectedException, TruncatedChangeLogException {
            // This overload passes neither startFrom nor a cutoff event, so lastProcessed must be
            // non-null to pass the argument check.
            return getChangeEntries(lastProcessed, retryAdvisor, totalEntries, logger, null, null);
        }
        @Override
        public LinkedList<ChangeLogEntry> getChangeEntries(ChangeLogEntry lastProcessed, IRetryOnErrorAdvisor retryAdvisor, AtomicLong totalEntries, Logger logger, ChangeLogEntry startFrom, String cutoffEvent) throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException, RollbackDetectedException, TruncatedChangeLogException {
            if (lastProcessed == null && cutoffEvent == null ) {
                throw new IllegalArgumentException("It must pass as parameter either last processed or cutoff event");
            }
            if (lastProcessed == null && RDF.nil.getURI().equals(cutoffEvent)) {
            	// An rdf:nil cutoff event is treated as the empty log entry.
            	lastProcessed = ChangeLogEntry.EMPTY_LOG_ENTRY;
            }
            
            LinkedList<ChangeLogEntry> changesDeque = new LinkedList<ChangeLogEntry>();
            Resource currentSegment = _firstSegmentResource;
            // resourcesInDeque holds the URIs already kept during this call only; it drives the
            // deduplication below. Once rollbackEvent is set, the segment loop ends.
            Set<String> resourcesInDeque = new HashSet<>();
            boolean lastProcessedFound = false;
            ChangeLogEntry rollbackEvent = null;
            
            // Metrics are refreshed at most about every 5 seconds, and only after a segment fetch.
            // nextUpdate grows from its previous value rather than from the current time. For
            // example, started at t, the first refresh is due at t+5000; if the next fetch lands
            // at t+16000, a refresh runs and nextUpdate becomes t+10000, so the following fetch
            // refreshes again.
            long nextUpdate = System.currentTimeMillis() + 5000;
            while (rollbackEvent == null && currentSegment != null) {
                // Checkpoints between segments and between entries let the task controller abort a
                // long walk with TaskAbortedException.
                _taskController.checkpoint();
                validateChangeLogSegment(currentSegment);
                
                List<RDFNode> changeNodes = getChangeNodes(currentSegment);

                List<ChangeLogEntry> changeEntries = new ArrayList<>(changeNodes.size());
                for (RDFNode changeNode : changeNodes) {
                    _taskController.checkpoint();
                    
                    validateChangeEvent(changeNode);
                    
                    ChangeLogEntry currentChangeEntry = createChangeLogEntry(changeNode.asResource());
                    
                    changeEntries.add(currentChangeEntry);
                    
                    // While lastProcessed is unknown, it is resolved from the cutoff identifier.
                    // Every node of the segment is read first, so a match in this segment is
                    // already set before the comparison loop below runs on it.
                    if (lastProcessed == null) {
                        String identifier = currentChangeEntry.getIdentifier();
                        if (identifier.equals(cutoffEvent)) {
                            lastProcessed = currentChangeEntry;
                        }
                    }
                }
                
                // Entries are walked newest first; each kept entry is inserted at the head of the
                // deque, so the result ends up in oldest first order.
                Collections.sort(changeEntries, new ChangeLogEntry.NewestFirstOrder());
                
                if(logger != null && logger.isDebugEnabled()){
                    StringBuffer sb = new StringBuffer("Reading changelogs from TRS feed in reverse order: [");
                    for (ChangeLogEntry currentChangeEntry:changeEntries){
                        sb.append(currentChangeEntry.getOrder());
                        sb.append(", ");
                    }
                    sb.append("]");
                    logger.debug(sb.toString());
                }
                
                for (ChangeLogEntry currentChangeEntry: changeEntries) {
                    
                    if(logger != null && logger.isTraceEnabled()){
                        logger.trace("Reading changelog from TRS feed: " + currentChangeEntry.toString());
                    }
                    
                    // Example: if lastProcessed has order 50 and this segment's entries are 60, 55
                    // and 48, then 60 and 55 are kept and 48 becomes rollbackEvent. Any older
                    // entries after it replace it, the outer loop then stops, and
                    // RollbackDetectedException is thrown.
                    int compare = currentChangeEntry.compareTo(lastProcessed);
                    
                    if (lastProcessed != null && compare < 0 && currentChangeEntry.compareTo(rollbackEvent) < 0) {
                        // An entry older than the last processed one, seen before the last processed
                        // one itself, indicates that the feed was rolled back.
                        rollbackEvent = currentChangeEntry;
                    } else if (compare == 0) {
                        // Everything after this point in newest-first order was already processed.
                        // The break skips it, and lastProcessedFound also stops the segment walk
                        // below.
                        lastProcessedFound = true;
                        break;
                    } else {
                        // Skipped entries are neither counted nor marked as seen, so an older
                        // entry for the same resource at or below startFrom is still kept.
                        if (startFrom != null && currentChangeEntry.compareTo(startFrom) > 0) {
                            // Skip entries newer than the requested starting point.
                            continue;
                        }
                        if (optmizeChangeLogsToProcess) {
                            // Several change logs can point to the same resource. Since entries are
                            // walked newest first, only the latest one is kept and the older ones
                            // are ignored.
                            if (!resourcesInDeque.contains(currentChangeEntry.getChangedURI())) {
                                // Patch entries never mark their resource as seen, so they are
                                // always kept.
                                if (!(currentChangeEntry instanceof ChangeLogPatch)) {
                                    resourcesInDeque.add(currentChangeEntry.getChangedURI());    
                                }
                                // Entries from a later segment end up ahead of those kept from
                                // earlier segments, because each one is added at the head.
                                changesDeque.addFirst(currentChangeEntry);
                                // The caller's counter grows once per kept entry. Skipped and
                                // redundant entries are not counted.
                                if (totalEntries != null) {
                                    totalEntries.incrementAndGet();
                                }
                            } else {
                                if(logger != null && logger.isDebugEnabled()){
                                    logger.debug("Ignoring redundant changelog with order: " + currentChangeEntry.getOrder() + ", resource: " + currentChangeEntry.getChangedURI());
                                }
                            }
                        } else {
                            // Optimization is disabled through the lqe.trs.opt system property, so
                            // every change is kept.
                            changesDeque.addFirst(currentChangeEntry);
                            if (totalEntries != null) {
                                totalEntries.incrementAndGet();
                            }                        
                        }
                    }
                }
                
                Resource nextSegment = getNextSegment(currentSegment);

                // Stop reading once the last processed entry was found or there is no further segment.
                if (lastProcessedFound || nextSegment == null || nextSegment.equals(RDF.nil)) {
                    currentSegment = null;
                } else {
                    if (_logger.isDebugEnabled())
                        _logger.debug("Fetching change log segment resource: " + nextSegment.getURI());
                    if(logger != null && logger.isDebugEnabled()){
                        logger.debug("Fetching next change log segment resource: " + nextSegment.getURI());
                    }
                    // The next segment is fetched fresh. The resource returned by getNextSegment
                    // only supplies its URI.
                    currentSegment = getResource(nextSegment.getURI(), retryAdvisor, _fetchStats);
                    
                    if (_metricsTracker != null && System.currentTimeMillis() >= nextUpdate) {
                        _metricsTracker.updateMetrics();
                        nextUpdate += 5000;
                    }
                }
            }
            
            // Outcomes when lastProcessed was not found: if the cutoff never matched any entry,
            // InvalidTRSException is thrown; if a rollback was seen, RollbackDetectedException; if
            // lastProcessed is a real entry, TruncatedChangeLogException. Only with
            // EMPTY_LOG_ENTRY is the whole log walked and returned normally.
            if(!lastProcessedFound) {
                if(lastProcessed == null) {
                    throw new InvalidTRSException(Messages.getServerString("trs.no.cutoffevent"));
                }
                if(rollbackEvent != null) {
                    throw new RollbackDetectedException(MessageFormat.format(Messages.getServerString("trs.rollback"), lastProcessed.toString(), rollbackEvent.toString()));
                }
                else if(!lastProcessed.equals(ChangeLogEntry.EMPTY_LOG_ENTRY)) {
                    throw new TruncatedChangeLogException(MessageFormat.format(Messages.getServerString("trs.truncated"), lastProcessed.toString()));
                }
            }
            
            return changesDeque;
        }
        
        /**
         * Same walk as getChangeEntries, but with no cutoff resolution, no startFrom and no
         * deduplication. lastProcessed is compared against every entry and, when it is not found,
         * used in the exception messages, so callers pass a non-null entry.
         */
        @Override
        public LinkedList<ChangeLogEntry> getAllChangeEntries(ChangeLogEntry lastProcessed, IRetryOnErrorAdvisor retryAdvisor, AtomicLong totalEntries) throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException, RollbackDetectedException, TruncatedChangeLogException {
                       
            LinkedList<ChangeLogEntry> changesDeque = new LinkedList<ChangeLogEntry>();
            Resource currentSegment = _firstSegmentResource;
            boolean lastProcessedFound = false;
            ChangeLogEntry rollbackEvent = null;
            
            long nextUpdate = System.currentTimeMillis() + 5000;
            while (rollbackEvent == null && currentSegment != null) {
                _taskController.checkpoint();
                validateChangeLogSegment(currentSegment);
                
                List<RDFNode> changeNodes = getChangeNodes(currentSegment);

                List<ChangeLogEntry> changeEntries = new ArrayList<>(changeNodes.size());
                for (RDFNode changeNode : changeNodes) {
                    _taskController.checkpoint();                
                    
                    validateChangeEvent(changeNode);
                    
                    ChangeLogEntry currentChangeEntry = createChangeLogEntry(changeNode.asResource());
                    changeEntries.add(currentChangeEntry);
                }
                
                Collections.sort(changeEntries, new ChangeLogEntry.NewestFirstOrder());
                    
                for (ChangeLogEntry currentChangeEntry : changeEntries) {
                    
                    int compare = currentChangeEntry.compareTo(lastProcessed);

                    // Unlike getChangeEntries, there is no null guard on lastProcessed before the
                    // rollback check.
                    if (compare < 0 && currentChangeEntry.compareTo(rollbackEvent) < 0) {
                        rollbackEvent = currentChangeEntry;
                    } else if (compare == 0) {
                        // There is no break, so the rest of this segment is still compared.
                        // Because lastProcessedFound is set, none of those remaining entries can
                        // lead to an exception.
                        lastProcessedFound = true;
                    } else {
                        changesDeque.addFirst(currentChangeEntry);
                        if (totalEntries != null) {
                            totalEntries.incrementAndGet();
                        }                        
                    }
                }
                
                Resource nextSegment = getNextSegment(currentSegment);

                if (lastProcessedFound || nextSegment == null || nextSegment.equals(RDF.nil)) {
                    currentSegment = null;
                } else {
                    if (_logger.isDebugEnabled())
                        _logger.debug("Fetching change log segment resource: " + nextSegment.getURI());
                    currentSegment = getResource(nextSegment.getURI(), retryAdvisor, _fetchStats);
                    
                    if (_metricsTracker != null && System.currentTimeMillis() >= nextUpdate) {
                        _metricsTracker.updateMetrics();
                        nextUpdate += 5000;
                    }
                }
            }
            
            if(!lastProcessedFound) {
                if(rollbackEvent != null) {
                    throw new RollbackDetectedException(MessageFormat.format(Messages.getServerString("trs.rollback"), lastProcessed.toString(), rollbackEvent.toString()));
                }
                else if(!lastProcessed.equals(ChangeLogEntry.EMPTY_LOG_ENTRY)) {
                    throw new TruncatedChangeLogException(MessageFormat.format(Messages.getServerString("trs.truncated"), lastProcessed.toString()));
                }
            }
            
            return changesDeque;
        }
        
        @Override
        public ChangeLogEntry findChangeLogEntryForCutoffEvent(String cutoffEvent, IRetryOnErrorAdvisor retryAdvisor) throws TaskAbortedException, FetchException, InvalidTRSException, InterruptedException, IOException {
            if (cutoffEvent == null) {
                throw new IllegalArgumentException("cutoffEvent must not be null");
            }
            
            if (RDF.nil.getURI().equals(cutoffEvent)) {
                // An rdf:nil cutoff event maps to the empty log entry.
                return ChangeLogEntry.EMPTY_LOG_ENTRY;
            }
            
            // Matching uses the change resource's URI, not an entry's identifier. Only the matched
            // node is turned into a ChangeLogEntry, and null is returned if no segment holds it.
            ChangeLogEntry entry = null;
            Resource currentSegment = _firstSegmentResource;
            
            long nextUpdate = System.currentTimeMillis() + 5000;
            // Segments are walked in link order up to the first match, and nodes within a segment
            // are not sorted. The task checkpoint runs per change node only, not per segment.
            while (currentSegment != null) {
                validateChangeLogSegment(currentSegment);
                
                List<RDFNode> changeNodes = getChangeNodes(currentSegment);
                
                for (RDFNode changeNode : changeNodes) {
                    _taskController.checkpoint();                
                    
                    validateChangeEvent(changeNode);
                    
                    Resource change = changeNode.asResource();
                    String identifier = change.getURI();
                    
                    if(identifier.equals(cutoffEvent)) {
                        entry = createChangeLogEntry(changeNode.asResource());
                        break;
                    }
                }
                
                if(entry == null) {
                    Resource nextSegment = getNextSegment(currentSegment);
                    if (nextSegment == null || nextSegment.equals(RDF.nil)) {
                        currentSegment = null;
                    } else {
                        if (_logger.isDebugEnabled())
                            _logger.debug("Fetching change log segment resource: " + nextSegment.getURI());
                        currentSegment = getResource(nextSegment.getURI(), retryAdvisor, _fetchStats);
                        
                        if (_metricsTracker != null && System.currentTimeMillis() >= nextUpdate) {
                            _metricsTracker.updateMetrics();
                            nextUpdate += 5000;
                        }
                    }
                }
                else {
                    currentSegment = null;
                }
            }
            
            return entry;
        }
        
        @Override
        public void downloadAllChangeLogs(ITaskController taskController, IRetryOnErrorAdvisor retryAdvisor) throws TaskAbortedException, InterruptedException, FetchException, IOException {
            
            // The held first segment is not fetched again. Each later segment is fetched only to
            // read its next link, so the effect is the fetches themselves and the recorded fetch
            // stats; no validation runs.
            Resource currentSegment = _firstSegmentResource;
            Resource nextSegment = getNextSegment(currentSegment);
            
            long nextUpdate = System.currentTimeMillis() + 5000;
            while (nextSegment != null && !nextSegment.equals(RDF.nil)) {
                // Checkpoints use the controller passed in as an argument, not the instance's
                // _taskController.
                taskController.checkpoint();
                currentSegment = getResource(nextSegment.getURI(), retryAdvisor, _fetchStats);
                nextSegment = getNextSegment(currentSegment);
                
                if (_metricsTracker != null && System.currentTimeMillis() >= nextUpdate) {
                    _metricsTracker.updateMetrics();
                    nextUpdate += 5000;
                }
            }
        }
        
    }
        
}
