package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.trsparser.ChangeLogEntry;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperationStatus;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import org.apache.wink.json4j.JSONException;

/**
 * Persistent indexing state for a data source.
 *
 */
public interface ITrsIndexingState {
	
	/**
	 * Error categories used by recordIndexingError and the clear methods. By their names, MEMBER_
	 * types belong to a single resource, matching the member error, skipped and rejected-patch
	 * lists and counts. NONMEMBER_ and the access types belong to the data source as a whole. The
	 * indexer records NONMEMBER_INDEXING with a null resource and a null count.
	 */
	public enum ErrorType {
		/* Resource not managed by lifecycle project */ 
		MEMBER_SKIPPED,
		/* Resource generated error processing */ 	
		MEMBER_ERROR,
		/* Resource's patch rejected */
		MEMBER_PATCH,
		/* Base TRS entry processing */
		NONMEMBER_BASE,
		/* ChangeLog processing */ 
		NONMEMBER_CHANGELOG, 
		/* Garbage collection processing */
		NONMEMBER_DELETION,	
		/* Non-incremental indexing processing */
		NONMEMBER_INDEXING, 
		/* Access Lists fetching failure */
		ACCESS_LIST_FETCH,
		/* Directory server synchronization */
		ACCESS_CONTEXT_SYNCH
		;			

	}

	/**
	 * @return the latest operation that indexed this data source.
	 */
	public IOperationStatus getLatestOperation();
	
	/**
	 * Sets the latest operation in the data source's indexing state.
	 * @param op Latest operation 
	 */
	public void setLatestOperation(IOperationStatus op);
	
	/**
	 * @return statistics for an indexing operation.
	 */
	public INodeOperationStatus getLatestNodeOperation();
	
	/**
	 * Set the latest indexing operation statistics.
	 * @param runInfo Latest indexing operation statistics
	 */
	public void setLatestNodeOperation(INodeOperationStatus runInfo);
	
	/**
	 * @return true if indexing has been paused.
	 */
	public boolean isPaused();
	
	/**
	 * Set the indexing state condition that indexing has been paused.
	 * @param paused If true, set indexing agent pause. 
	 */
	public void setPaused(boolean paused);	
	
	/**
	 * @return true if skipped, errored or rejected resources should be retried. 
	 */
	public boolean isRetrySkippedRequested();	
	
	/** Set condition that current operation should retry any skipped, errored or rejected indexing results.
	 * @param retrySkippedResources If true retry previous skipped, errored, and rejected results  
	 */
	public void setRetrySkippedResources(boolean retrySkippedResources);
	
	/**
	 * @return true if indexing agent is in the middle of changelog processing.
	 */
	public boolean isChangeLogProcessingInProgress();
	
	/**
	 * Indicate agent is in the middle of changelog processing.
	 * @param changeLogProcessingInProgress If true, agent is in the middle of changelog processing.
	 */
	public void setChangeLogProcessingInProgress(boolean changeLogProcessingInProgress);
	
	/**
	 * @return true if initial indexing is required for the data source.
	 */
	public boolean isInitialIndexingRequired();	
		
	/**
	 * Set condition that indicates whether initial indexing is required for data source. 
	 * @param initialIndexingRequired If true, set initial indexing required
	 */
	public void setInitialIndexingRequired(boolean initialIndexingRequired);
		
	/**
	 * @return fatal error encountered during indexing of a data source that prevents indexing of its members.
	 */
	public IResourceError getBaseNonMemberError() ;
	
	/**
	 * @return fatal error encountered during processing of change log entries for a data source 
	 * that prevents indexing of its members.
	 */
	public IResourceError getChangeLogNonMemberError() ;
	
	/**
	 * @return fatal error encountered processing deletions for a data source.
	 */
	public IResourceError getDeleteProcessingError() ;
	
	/**
	 * @return fatal indexing error encountered for a data source.
	 */
	public IResourceError getIndexingError() ;

	/**
	 * Retrieve a set of errors for data source member resources.  
	 * 
	 * @param skip The number of errors to drop before returning the limit
	 * @param limit The maximum number of results to retrieve
	 * @return A mapping of URIs to resource error information.
	 * @throws JSONException 
	 */
	public Map<String, IResourceError> getMemberErrors(int skip, int limit) throws JSONException;
	
	/**
	 * Retrieve a set of errors for skipped data source member resource.  
	 * 
	 * @param skip The number of skipped resources to drop before returning the limit
	 * @param limit The maximum number of results to retrieve
	 * @return A mapping of URIs to resource error information.
	 * @throws JSONException 
	 */
	public Map<String, IResourceError> getSkippedResources(int skip, int limit) throws JSONException;

	/**
	 * Retrieve a set of latest timestamps and associated URLs for skipped resources. 
	 * 
	 * @param latestTrsTime the timestamp of last modification of the TRS base
	 * @param skip The number of skipped resources to drop before returning the limit
	 * @param limit The maximum number of skipped resources to retrieve
	 * @return A mapping of skipped resource URLs to their last skip time. 
	 * @throws JSONException 
	 */
	public Map<String, Long> getSkippedResourcesUrls(long latestTrsTime, int skip, int limit) throws JSONException;
	
	/**
	 * Retrieve a set of resource URIs and associated latest timestamps for skipped resources. 
	 * 
	 * @param latestTrsTime the timestamp of last modification of the TRS base
	 * @param limit The maximum number of skipped resources to retrieve
	 * @return A mapping of skipped resource URIs to their last skip time. 
	 * @throws JSONException 
	 */
	public Map<String, Long> getSkippedResourcesUrls(long latestTrsTime, int limit) throws JSONException;

	/**
	 * Retrieve a set of errors for rejected data source member resource patch requests.  
	 * 
	 * @param skip The number of rejected resources to drop before returning the limit
	 * @param limit The maximum number of results to retrieve
	 * @return A mapping of URIs to resource error information.
	 * @throws JSONException 
	 */
	public Map<String, IResourceError> getRejectedPatchResources(int skip, int limit) throws JSONException;
		
	/**
	 * Retrieve a set of timestamps and associated resource URIs for rejected data source 
	 * member resource patch requests.  
	 * 
	 * @param latestTrsTime the timestamp of last modification of the TRS base 
	 * @param limit The maximum number of results to retrieve
	 * @return A mapping of resource URIs to timestamps.
	 * @throws JSONException 
	 */
	public Map<String, Long> getRejectedPatchResourcesUrls(long latestTrsTime, int limit) throws JSONException;
	
	/**
	 * @return Count of member resources logged as having errors for a data source
	 */
	public long getMemberErrorsCount();
	
	/**
	 * @return Count of skipped resources during indexing
	 */
	public long getSkippedResourcesCount();
	
	/**
	 * @return Count of member resources with rejected patch requests
	 */
	public long getRejectedPatchCount();
	
	/**
	 * @return The last change log entry processed.
	 */
	public ChangeLogEntry getLastProcessed();
	
	/**
	 * Sets the last change log entry processed.
	 * @param last 
	 */
	public void setLastProcessed(ChangeLogEntry last);

	/**
	 * @return The cutoff event time stamp.
	 */
	public String getCutoffEvent();
	
	/**
	 * Sets the cutoff event time stamp.
	 * @param cutoffEvent 
	 */
	public void setCutoffEvent(String cutoffEvent);
	
	/**
	 * Counterpart of getLastProcessed, held as a separate value; returns what
	 * setPreviousLastProcessed stored.
	 */
	public ChangeLogEntry getPreviousLastProcessed();
	
	/**
	 * Stores the entry that getPreviousLastProcessed returns.
	 */
	public void setPreviousLastProcessed(ChangeLogEntry last);
	
	/**
	 * The declared type is LinkedList, so callers may treat the result as an ordered list with
	 * cheap additions and removals at either end.
	 */
	public LinkedList<ChangeLogEntry> getPreviousProcessedEntries();
	
	/**
	 * Stores the list that getPreviousProcessedEntries returns.
	 */
	public void setPreviousProcessedEntries(LinkedList<ChangeLogEntry> processed);

	/**
	 * Record an error in the persistent store identified by the resource URI and resource error type. 
	 * 
	 * @param type The error type
	 * @param t The throwable to serialize for the error
	 * @param resource The resource producing the error
	 * @param count The error count
	 * @throws IOException
	 */
	public void recordIndexingError(ErrorType type, Throwable t, String resource, Integer count) throws IOException;

	/**
	 * Clears the resource's member error entry for all error types if it exists. 
	 * 
	 * @param resource Possibly encountered error for resource processing
	 * @throws IOException
	 */
	public void clearErrorsForResource(String resource) throws IOException;
	
	/**
	 * Clears all resource's error entries of the type provided. 
	 * 
	 * @param resource Possibly encountered error for resource processing
	 * @param type ErrorType to clear
	 * @throws IOException
	 */
	public void clearErrorsForResource(String resource, ErrorType type) throws IOException ;
	
	/**
	 * Clears all resources' error entries of the types provided. 
	 * 
	 * @param types ErrorTypes to clear
	 * @throws IOException
	 */
	public void clearIndexingErrors(ErrorType... types) throws IOException ;
	
	/**
	 * @return latest task metric computed
	 */
	public ILatestTaskMetric getLatestTaskMetric();
	
	/**
	 * Set the latest task metric.
	 * 
	 * @param latestTaskMetric Latest task metric
	 */
	public void setLatestTaskMetric(ILatestTaskMetric latestTaskMetric);
	
	/**
	 * Refreshes indexing error counts.
	 * 
	 * @throws IOException
	 */
	public void refreshCounts() throws IOException;	

	
}
