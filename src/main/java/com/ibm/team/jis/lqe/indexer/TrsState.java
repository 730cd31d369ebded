/*
 * Keeps the indexing and access-control state for one node and one TRS provider URL, and persists
 * it into two key/value stores. Core flags and progress markers live in a cached TrsStateCore.
 * Each core setter changes that object and then rewrites the whole serialized core under a
 * TrsStateCoreKey in the state store. Non-member errors (base, changelog, deletion, indexing) are
 * held in atomic references and mirrored in the state store. Member errors (error, skipped, patch)
 * and access context errors live in the error store, and only their counts are kept in memory;
 * record methods write and increment, clear methods delete and subtract, and refreshCounts
 * recounts them from the store.
 */
package com.ibm.team.jis.lqe.indexer;

import com.ibm.team.integration.lqe.lib.acsync.accesscontext.IAccessError;
import com.ibm.team.integration.lqe.lib.acsync.accesscontext.ITrsAccessState;
import com.ibm.team.integration.lqe.lib.indexer.ILatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.IResourceError;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeLogEntry;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperationStatus;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.utils.error.ExceptionUtil;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.jis.lqe.config.pojo.AccessContextErrorKey;
import com.ibm.team.jis.lqe.config.pojo.AccessError;
import com.ibm.team.jis.lqe.config.pojo.HttpMemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.MemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.NonMemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.ResourceError;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCore;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.LQEErrorIdProvider;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpResponseException;
import org.apache.wink.json4j.JSONException;

/**
 * The implementation of {@link ITrsAccessState} and {@link ITrsIndexingState}.
 */
public class TrsState implements ITrsIndexingState, ITrsAccessState {

	/**
	 * Shared by every instance; only getResourceError uses it, to turn a throwable into the error
	 * id stored with each resource error.
	 */
	private static final Log logger = LogFactory.getLog(TrsState.class);
	/**
	 * Passed explicitly into the static getResourceError, so that helper reads no instance state.
	 */
	private static final IErrorIdProvider errorIdProvider = new LQEErrorIdProvider();
	
	/**
	 * Id of the node for which the TrsState is built.
	 */
	private final String nodeId;
	/**
	 * Url of the base of the TRS provider.
	 */
	private final String url;
	/**
	 * Cached reference to {@link TrsStateCore}
	 */
	private final TrsStateCore trsStateCore;
	/**
	 * The key/value store to persist the state. 
	 */
	private final IKeyValueStore<StateStoreId> kvstore;
	/**
	 * The key/value store to persist the error state. 
	 */
	private final IKeyValueStore<StateErrorStoreId> errorstore;
	
	/* errors */
	private final AtomicLong memberErrorCount = new AtomicLong(0);
	/**
	 * Number of skipped-member keys in the error store. It is 0 until refreshCounts runs or record
	 * calls add to it.
	 */
	private final AtomicLong memberSkippedCount = new AtomicLong(0);
	/**
	 * Number of rejected-patch keys. recordIndexingError adds to it only the first time a
	 * resource's patch key is written.
	 */
	private final AtomicLong memberPatchCount = new AtomicLong(0);
	/**
	 * Number of "acsynch" access errors for this URL. The single "acl" error is tracked by
	 * accessContextListError, not counted.
	 */
	private final AtomicLong failedAccessContextCount = new AtomicLong(0);
	/**
	 * The one access-list-fetch error the getters expose, or null. It is loaded from the first
	 * stored "acl" entry, replaced by recordAccessError, and set to null by the clear methods.
	 */
	private final AtomicReference<IAccessError> accessContextListError = new AtomicReference<IAccessError>();
	/**
	 * Mirrors the single "base" non-member entry in the state store. Null means none is recorded;
	 * a newer error overwrites it.
	 */
	private final AtomicReference<IResourceError> nonmemberBase = new AtomicReference<IResourceError>();
	/**
	 * Mirrors the "changelog" non-member entry in the state store; null when none is recorded.
	 */
	private final AtomicReference<IResourceError> nonmemberChangeLog = new AtomicReference<IResourceError>();
	/**
	 * Mirrors the "deletion" non-member entry in the state store; null when none is recorded.
	 */
	private final AtomicReference<IResourceError> nonmemberDeletion = new AtomicReference<IResourceError>();
	/**
	 * Mirrors the "indexing" non-member entry in the state store; null when none is recorded.
	 */
	private final AtomicReference<IResourceError> nonmemberIndexing = new AtomicReference<IResourceError>();
	
	/**
	 * Constructor.
	 * 
	 * @param nodeId node id
	 * @param url the url of the base, which is also the url of the TrsProvider.
	 * @param trsStateCore core state
	 * @param kvstore state store
	 * @param errorstore error store
	 * @param fetchCounts if true, error counts will be refreshed, 
	 * 			otherwise error counts will not be refreshed.
	 * @throws IOException if an error occurred during parsing or reading the errors
	 */
	public TrsState(String nodeId, String url, TrsStateCore trsStateCore, 
			IKeyValueStore<StateStoreId> kvstore, IKeyValueStore<StateErrorStoreId> errorstore,
			boolean fetchCounts) throws IOException {
		
		// Every argument is checked before any field is set, so a half-built instance never
		// escapes.
		if (nodeId == null) {
			throw new IllegalArgumentException("Argument nodeId must not be null");
		}
		if (url == null) {
			throw new IllegalArgumentException("Argument url must not be null");
		}
		if (trsStateCore == null) {
			throw new IllegalArgumentException("Argument trsStateCore must not be null");
		}
		if (kvstore == null ) {
			throw new IllegalArgumentException("Argument kvstore must not be null");
		}
		if (errorstore == null ) {
			throw new IllegalArgumentException("Argument errorstore must not be null");
		}
		
		// Store keys are built from nodeId and url throughout, so both must stay fixed for the
		// instance's lifetime.
		this.nodeId = nodeId;
		this.url = url;
		this.trsStateCore = trsStateCore;
		this.kvstore = kvstore;
		this.errorstore = errorstore;
		// set default error counts to 0
		this.memberErrorCount.set(0);
		this.memberSkippedCount.set(0);
		this.memberPatchCount.set(0);
		this.failedAccessContextCount.set(0);

		// fetch non member errors
		try {
			// "%" fills the type segment, so this returns every non-member error for this node and
			// URL. Each entry is routed to the reference named by its type segment. An entry with
			// an unknown type is ignored, and if two entries share a type, the later one wins.
			List<KeyValuePair> kvps = kvstore.find(new NonMemberErrorKey(nodeId, url, "%").toString(), null, null);
			for (KeyValuePair kvp : kvps) {
				NonMemberErrorKey key = NonMemberErrorKey.fromKey(kvp.key);
				if ("base".equals(key.getType())) {
					this.nonmemberBase.set(new ResourceError(kvp.value));
				} else if ("changelog".equals(key.getType())) {
					this.nonmemberChangeLog.set(new ResourceError(kvp.value));
				} else if ("deletion".equals(key.getType())) {
					this.nonmemberDeletion.set(new ResourceError(kvp.value));
				} else if ("indexing".equals(key.getType())) {
					this.nonmemberIndexing.set(new ResourceError(kvp.value));
				}
			}
			// fetch access context list error
			kvps = errorstore.find(new AccessContextErrorKey(url, "acl", "%").toString(), null, null);
			// The loop keeps only the first returned entry and then breaks; any further "acl"
			// entries are not loaded.
			for (KeyValuePair kvp : kvps) {
				this.accessContextListError.set(new AccessError(kvp.value));
				break;
			}
			
			// fetch error counts - optional
			if (fetchCounts) {
				// When fetchCounts is false, all four counters stay 0, so the count getters and
				// the counter-guarded clears in clearIndexingErrors and clearAccessErrors act as
				// if nothing is stored until refreshCounts is called.
				refreshCounts();
			}
		} catch (JSONException e) {
			// JSONException from parsing stored error values is rethrown as IOException to match
			// the declared signature.
			throw new IOException(e);
		}
	}
	
	/**
	 * Retrieves the status about the latest operation.
	 * @return latest operation status
	 */
	public IOperationStatus getLatestOperation() {
		// Reads only the cached core and never re-reads the store, so it shows changes made
		// through this instance.
		return this.trsStateCore.getLatestOperation();
	}
	
	/**
	 * Sets the latest operation
	 */
	public void setLatestOperation(IOperationStatus op) {
		// The in-memory core changes first. If serializing or writing then fails, the change stays
		// in memory, the store keeps the older core, and the caller is not told, because the
		// failure is only logged.
		this.trsStateCore.setLatestOperation(op);
		try {
			// The whole serialized core is written, so this call also persists every other core
			// field that changed earlier without being saved.
			this.kvstore.forceSet(new TrsStateCoreKey(nodeId, url).toString(), this.trsStateCore.toBytes());
		} catch (JSONException e) {
			logger.error(Messages.getServerString("TrsState.error.json"), e);
		} catch (IOException e) {
			// Only the message is logged at error level; the exception itself goes to the debug
			// log.
			logger.error(Messages.getServerString("TrsState.error.io"));
			logger.debug(e);
		}
	}
	
	/**
	 * Retrieves the status about the latest repository operation.
	 * @return latest repository operation status
	 */
	public INodeOperationStatus getLatestNodeOperation() {
		// Reads the cached core, like the other core getters.
		return this.trsStateCore.getLatestNodeOperation();
	}
	
	/**
	 * Sets the latest repository operation
	 */
	public void setLatestNodeOperation(INodeOperationStatus op) {
		// Same write-through as setLatestOperation: the core is updated in memory, then written in
		// full, and any failure is logged and not thrown.
		this.trsStateCore.setLatestNodeOperation(op);
		try {
			this.kvstore.forceSet(new TrsStateCoreKey(nodeId, url).toString(), this.trsStateCore.toBytes());
		} catch (JSONException e) {
			logger.error(Messages.getServerString("TrsState.error.json"), e);
		} catch (IOException e) {
			logger.error(Messages.getServerString("TrsState.error.io"));
			logger.debug(e);
		}
	}
	
	/**
	 * Returns true if processing is paused otherwise false. 
	 * @return boolean
	 */
	public boolean isPaused() {
		// Reads the cached core flag and does no store lookup.
		return this.trsStateCore.isPaused();
	}
	
	/**
	 * Sets the paused state of the data source.
	 */
	public void setPaused(boolean paused) {
		// Same write-through and logging as the other core setters, so a failed write leaves the
		// pause flag set in memory only.
		this.trsStateCore.setPaused(paused);
		try {
			this.kvstore.forceSet(new TrsStateCoreKey(nodeId, url).toString(), this.trsStateCore.toBytes());
		} catch (JSONException e) {
			logger.error(Messages.getServerString("TrsState.error.json"), e);
		} catch (IOException e) {
			logger.error(Messages.getServerString("TrsState.error.io"));
			logger.debug(e);
		}
	}

	/**
	 * Returns true if a retry of skipped resources is requested 
	 * otherwise false. 
	 * @return boolean
	 */
	public boolean isRetrySkippedRequested() {
		// Read from the same core field that setRetrySkippedResources writes.
		return this.trsStateCore.isRetrySkippedRequested();
	}
	
	/**
	 * Sets the retry skipped flag.
	 * @param retrySkippedRequested boolean
	 */
	public void setRetrySkippedResources(boolean retrySkippedRequested) {
		// Updates the core's retry-skipped flag and persists the whole core in the same way as the
		// other setters.
		this.trsStateCore.setRetrySkippedRequested(retrySkippedRequested);
		try {
			this.kvstore.forceSet(new TrsStateCoreKey(nodeId, url).toString(), this.trsStateCore.toBytes());
		} catch (JSONException e) {
			logger.error(Messages.getServerString("TrsState.error.json"), e);
		} catch (IOException e) {
			logger.error(Messages.getServerString("TrsState.error.io"));
			logger.debug(e);
		}
	}
	

	/**
	 * Returns true if change log processing is in progress.
	 * 
	 * @return boolean
	 */
	public boolean isChangeLogProcessingInProgress() {
		// Reads the cached core flag and does no store lookup.
		return this.trsStateCore.isChangeLogProcessingInProgress();
	}
	
	/**
	 * Updates the in progress state of the change log processing.
	 * 
	 * @param isInProgress
	 */
	public void setChangeLogProcessingInProgress(boolean isInProgress) {
		// Same write-through as the other core setters; a write failure is only logged.
		this.trsStateCore.setChangeLogProcessingInProgress(isInProgress);
		try {
			this.kvstore.forceSet(new TrsStateCoreKey(nodeId, url).toString(), this.trsStateCore.toBytes());
		} catch (JSONException e) {
			logger.error(Messages.getServerString("TrsState.error.json"), e);
		} catch (IOException e) {
			logger.error(Messages.getServerString("TrsState.error.io"));
			logger.debug(e);
		}
	}
	
	/**
	 * Returns true if an initial indexing run is required, otherwise false.
	 * 
	 * @return boolean
	 */
	public boolean isInitialIndexingRequired() {
		// Reads the cached core flag and does no store lookup.
		return this.trsStateCore.isInitialIndexingRequired();
	}
	
	/**
	 * Updates the status whether an initial indexing run is required.
	 * 
	 * @param isRequired boolean
	 */
	public void setInitialIndexingRequired(boolean isRequired) {
		// Same write-through as the other core setters; a write failure is only logged.
		this.trsStateCore.setInitialIndexingRequired(isRequired);
		try {
			this.kvstore.forceSet(new TrsStateCoreKey(nodeId, url).toString(), this.trsStateCore.toBytes());
		} catch (JSONException e) {
			logger.error(Messages.getServerString("TrsState.error.json"), e);
		} catch (IOException e) {
			logger.error(Messages.getServerString("TrsState.error.io"));
			logger.debug(e);
		}
	}
	
	/**
	 * Retrieves the last processed change log entry.
	 * @return change log entry
	 */
	public ChangeLogEntry getLastProcessed() {
		// Returns whatever entry the core currently holds; it comes from the cache, not the store.
		return this.trsStateCore.getLastProcessed();
	}
	
	/**
	 * Set last processed change log entry.
	 */
	public void setLastProcessed(ChangeLogEntry lastProcessed) {
		// Same write-through as the other core setters; the entry is persisted as part of the
		// whole core.
		this.trsStateCore.setLastProcessed(lastProcessed);
		try {
			this.kvstore.forceSet(new TrsStateCoreKey(nodeId, url).toString(), this.trsStateCore.toBytes());
		} catch (JSONException e) {
			logger.error(Messages.getServerString("TrsState.error.json"), e);
		} catch (IOException e) {
			logger.error(Messages.getServerString("TrsState.error.io"));
			logger.debug(e);
		}
	}

	/**
	 * Retrieves the cutoff event.
	 * @return cutoff event
	 */
	public String getCutoffEvent() {
		// Reads the cached core field and does no store lookup.
		return this.trsStateCore.getCutoffEvent();
	}
	
	/**
	 * Set the cutoff event.
	 */
	public void setCutoffEvent(String cutoffEvent) {
		// Same write-through as the other core setters; a write failure is only logged.
		this.trsStateCore.setCutoffEvent(cutoffEvent);
		try {
			this.kvstore.forceSet(new TrsStateCoreKey(nodeId, url).toString(), this.trsStateCore.toBytes());
		} catch (JSONException e) {
			logger.error(Messages.getServerString("TrsState.error.json"), e);
		} catch (IOException e) {
			logger.error(Messages.getServerString("TrsState.error.io"));
			logger.debug(e);
		}
	}

	/**
	 * Retrieves the previous last processed change log entry.
	 * @return change log entry
	 */
	public ChangeLogEntry getPreviousLastProcessed() {
		// Reads the cached core field and does no store lookup.
		return this.trsStateCore.getPreviousLastProcessed();
	}
	
	/**
	 * Set the previous last processed change log entry.
	 */
	public void setPreviousLastProcessed(ChangeLogEntry previousLastProcessed) {
		// Same write-through as the other core setters; a write failure is only logged.
		this.trsStateCore.setPreviousLastProcessed(previousLastProcessed);
		try {
			this.kvstore.forceSet(new TrsStateCoreKey(nodeId, url).toString(), this.trsStateCore.toBytes());
		} catch (JSONException e) {
			logger.error(Messages.getServerString("TrsState.error.json"), e);
		} catch (IOException e) {
			logger.error(Messages.getServerString("TrsState.error.io"));
			logger.debug(e);
		}
	}
	
	/**
	 * Retrieves the previously processed change log entries.
	 * @return change log entries
	 */
	public LinkedList<ChangeLogEntry> getPreviousProcessedEntries() {
		// Returns the list held by the core.
		return this.trsStateCore.getPreviousProcessedEntries();
	}
	
	/**
	 * Set the previously processed change log entries.
	 */
	public void setPreviousProcessedEntries(LinkedList<ChangeLogEntry> previousProcessedEntries) {
		// The list is handed to the core and then serialized as part of the whole core.
		this.trsStateCore.setPreviousProcessedEntries(previousProcessedEntries);
		try {
			this.kvstore.forceSet(new TrsStateCoreKey(nodeId, url).toString(), this.trsStateCore.toBytes());
		} catch (JSONException e) {
			logger.error(Messages.getServerString("TrsState.error.json"), e);
		} catch (IOException e) {
			logger.error(Messages.getServerString("TrsState.error.io"));
			logger.debug(e);
		}
	}
	
	/**
	 * Retrieves the latest task metric status.
	 * @return latest task metric
	 */
	public ILatestTaskMetric getLatestTaskMetric() {
		// Reads the cached core field and does no store lookup.
		return this.trsStateCore.getLatestTaskMetric();
	}
		
	/**
	 * Sets the latest task metrics
	 */
	public void setLatestTaskMetric(ILatestTaskMetric metric) {
		// Same write-through as the other core setters; a write failure is only logged.
		this.trsStateCore.setLatestTaskMetric(metric);
		try {
			this.kvstore.forceSet(new TrsStateCoreKey(nodeId, url).toString(), this.trsStateCore.toBytes());
		} catch (JSONException e) {
			logger.error(Messages.getServerString("TrsState.error.json"), e);
		} catch (IOException e) {
			logger.error(Messages.getServerString("TrsState.error.io"));
			logger.debug(e);
		}
	}
	
	/**
	 * Returns the error that occurred during fetching the base.
	 * @return error that occurred during fetching the base or <code>null</code>. 
	 */
	public IResourceError getBaseNonMemberError() {
		// Comes from memory. It was loaded at construction or set by recordIndexingError, and
		// clearIndexingErrors resets it to null.
		return this.nonmemberBase.get();
	}
	
	/**
	 * Returns the error that occurred during change log processing.
	 * @return error that occurred during change log processing or <code>null</code>. 
	 */
	public IResourceError getChangeLogNonMemberError() {
		// Comes from memory, in the same way as the base error.
		return this.nonmemberChangeLog.get();
	}

	/**
	 * Returns an error that occurred during deletion processing.
	 * @return an error that occurred during deletion processing or <code>null</code>. 
	 */
	public IResourceError getDeleteProcessingError() {
		// Comes from memory, in the same way as the base error.
		return this.nonmemberDeletion.get();
	}

	/**
	 * Returns an indexing error that occurred during indexing task handling.
	 * @return an error that occurred during indexing or <code>null</code>. 
	 */
	public IResourceError getIndexingError() {
		// Comes from memory, in the same way as the base error.
		return this.nonmemberIndexing.get();
	}

	/**
	 * Returns an access list error that occurred.
	 * @return an access list error that occurred or <code>null</code>. 
	 */
	public IAccessError getAccessContextListError() {
		// Comes from memory. clearErrorsForAccessContext, clearAccessErrors and recordAccessError
		// can each change it.
		return this.accessContextListError.get();
	}
	
	/**
	 * The in-memory counter: the store count at the last refreshCounts, plus records and minus
	 * clears made through this instance since then.
	 */
	@Override
	public long getMemberErrorsCount() {
		return this.memberErrorCount.get();
	}

	/**
	 * Counts only "acsynch" errors; the "acl" error is not included.
	 */
	@Override
	public long getAccessErrorsCount() {
		return this.failedAccessContextCount.get();
	}

	/**
	 * Counts skipped entries across every HTTP status code.
	 */
	@Override
	public long getSkippedResourcesCount() {
		return this.memberSkippedCount.get();
	}
	
	/**
	 * Counts resources with a stored rejected patch, at most one per resource.
	 */
	@Override
	public long getRejectedPatchCount() {
		return this.memberPatchCount.get();
	}
	
	/**
	 * The error type decides the target store and key. Member types go to the error store and
	 * change a counter; non-member types go to the state store and replace a reference. A type
	 * matched by no branch records nothing.
	 */
	@Override
	public void recordIndexingError(ErrorType type, Throwable th, String uri, Integer afterRetries) throws IOException {
		// Both checks run before getResourceError, which needs the throwable.
		if (type == null) {
			throw new IllegalArgumentException("type must not be null");
		}
		if (th == null) {
			throw new IllegalArgumentException("th must not be null");
		}
		
		// The error carries the uri, the retry count, the message, the error id, the current time,
		// and an HTTP status code only when th is an HttpResponseException.
		ResourceError err = getResourceError(th, uri, afterRetries, errorIdProvider);

		try {
			if (type == ErrorType.MEMBER_ERROR) {
				// The counter goes up on every call and does not check whether this uri's key
				// already existed; refreshCounts recomputes it from the store.
				this.errorstore.forceSet(new MemberErrorKey(nodeId, url, "error", uri).toString(), err.toBytes());
				this.memberErrorCount.incrementAndGet();
			} else if (type == ErrorType.MEMBER_SKIPPED) {
				// The HTTP status code is part of the skipped key, which is how
				// getSkippedResourcesUrls can select one status through the key pattern.
				this.errorstore.forceSet(new HttpMemberErrorKey(nodeId, url, "skipped", uri, err.getStatusCode()).toString(), err.toBytes());
				this.memberSkippedCount.incrementAndGet();
			} else if (type == ErrorType.NONMEMBER_BASE) {
				// The reference is set before the store write, so a write that throws still leaves
				// the new error visible in memory.
				this.nonmemberBase.set(err);
				this.kvstore.forceSet(new NonMemberErrorKey(nodeId, url, "base").toString(), err.toBytes());
			} else if (type == ErrorType.NONMEMBER_CHANGELOG) {
				this.nonmemberChangeLog.set(err);
				this.kvstore.forceSet(new NonMemberErrorKey(nodeId, url, "changelog").toString(), err.toBytes());
			} else if (type == ErrorType.NONMEMBER_DELETION) {
				this.nonmemberDeletion.set(err);
				this.kvstore.forceSet(new NonMemberErrorKey(nodeId, url, "deletion").toString(), err.toBytes());
			} else if (type == ErrorType.NONMEMBER_INDEXING) {
				this.nonmemberIndexing.set(err);
				this.kvstore.forceSet(new NonMemberErrorKey(nodeId, url, "indexing").toString(), err.toBytes());
			} else if (type == ErrorType.MEMBER_PATCH) {
				// A patch rejection is stored once per resource. Example: three rejections for one
				// uri leave one key and raise memberPatchCount by 1, and the first error's details
				// are kept.
				String key = new MemberErrorKey(nodeId, url, "patch", uri).toString();
				try {
					// Used only as an existence probe; the value read is discarded.
					this.errorstore.get(key);
					// if we get here, we found the key
					// thus, we do nothing
				} catch (KeyNotFoundException e) {
					// this is only kept once per resource!
					this.errorstore.forceSet(key, err.toBytes());
					this.memberPatchCount.incrementAndGet();
				}
			}
		} catch (JSONException e) {
			// Only JSONException from serializing the error is wrapped; store exceptions pass
			// through as declared.
			throw new IOException(e);
		}
	}

	
	/**
	 * Returns false when the error was suppressed because indexing is running, and true otherwise,
	 * including for a type matched by no branch.
	 */
	@Override
	public boolean recordAccessError(com.ibm.team.integration.lqe.lib.acsync.accesscontext.ITrsAccessState.AccessErrorType type, Throwable th, String uri, String contextName, boolean recordWhileIndexing) throws IOException {
		// Both checks run before the latest operation is read.
		if (type == null) {
			throw new IllegalArgumentException("type must not be null");
		}
		if (th == null) {
			throw new IllegalArgumentException("th must not be null");
		}
		
		// The check below dereferences this result, so a core with no latest operation causes a
		// NullPointerException here.
		IOperationStatus latestOp = this.getLatestOperation();
		
		// Unless requested, access errors are not recorded while the data source is being indexed.
		if (!recordWhileIndexing && (latestOp.getType() == IOperation.OpType.INITIAL_INDEXING || latestOp.getType() == IOperation.OpType.REINDEX)  
				&& latestOp.getStatus() == IOperationStatus.OpStatus.IN_PROGRESS) {
			// Example: with the latest operation REINDEX and IN_PROGRESS, and recordWhileIndexing
			// false, nothing is written, no counter changes, and the caller gets false.
			logger.debug("An access error was not recorded for " + url + " because the data source is currently being indexed");
			return false;
		}
		
		// Access errors keep the context name but no error id or status code.
		AccessError err = getAccessError(th, uri, contextName);

		try {
			if (type == AccessErrorType.ACCESS_CONTEXT_SYNCH) {
				// Written before the counter is incremented, so a throwing store leaves the count
				// unchanged.
				this.errorstore.forceSet(new AccessContextErrorKey(url, "acsynch", uri).toString(), err.toBytes());
				this.failedAccessContextCount.incrementAndGet();
			} else if (type == AccessErrorType.ACCESS_LIST_FETCH) {
				// Only the reference is updated; there is no counter for "acl" errors, so a later
				// fetch error simply replaces the previous one.
				this.errorstore.forceSet(new AccessContextErrorKey(url, "acl", uri).toString(), err.toBytes());
				this.accessContextListError.set(err);
			}
			// Reached for any type once the indexing check has passed.
			return true;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Removes every member error kind stored for one uri and lowers each counter by the number of
	 * matching keys of that kind.
	 */
	@Override
	public void clearErrorsForResource(String uri) throws IOException {
		// Rejected up front because the uri is part of the key pattern.
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null");
		}

		// member error key: matches against any member error type
		String key = new MemberErrorKey(nodeId, url, "%", uri).toString() + "%";
		// An empty result returns early, so no counter changes.
		List<String> keys = errorstore.findKeys(key);
		if (keys.isEmpty()) {
			return;
		}
		int errorCount = 0;
		int skipCount = 0;
		int patchCount = 0;
		for (String k : keys) {
			// Every matching key is parsed as a MemberErrorKey to read its type, including keys
			// written as HttpMemberErrorKey.
			MemberErrorKey mkey = MemberErrorKey.fromKey(k);
			String type = mkey.getType();
			if (type.equals("error")) {
				++errorCount;
			} else if (type.equals("skipped")) {
				++skipCount;
			} else if (type.equals("patch")) {
				++patchCount;
			}
			// Each key is deleted, including one of an unrecognized type, but only the three known
			// types lower a counter.
			errorstore.forceDelete(k);
		}
		// reduce error counters atomic
		if (errorCount > 0) {
			this.memberErrorCount.addAndGet(-errorCount);
		}
		if (skipCount > 0) {
			this.memberSkippedCount.addAndGet(-skipCount);
		}
		if (patchCount > 0) {
			this.memberPatchCount.addAndGet(-patchCount);
		}
	}
	
	/**
	 * Clears one member error kind for a uri. Non-member types, and a null type, return without
	 * any effect.
	 */
	@Override
	public void clearErrorsForResource(String uri, ErrorType type) throws IOException {
		// Checked before the type, so a null uri throws even when the type would have been
		// ignored.
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null");
		}

		String key;
		if (type == ErrorType.MEMBER_ERROR) {
			key = new MemberErrorKey(nodeId, url, "error", uri).toString();
		} else if (type == ErrorType.MEMBER_SKIPPED) {
			// The status segment is "%", so skipped entries for this uri are matched whatever
			// their HTTP status.
			key = new HttpMemberErrorKey(nodeId, url, "skipped", uri, "%").toString();
		} else if (type == ErrorType.MEMBER_PATCH) { 
			key = new MemberErrorKey(nodeId, url, "patch", uri).toString();
		} else {
			// otherwise we do nothing
			return;
		}
		// This lookup only tests for existence; the delete below uses the same pattern.
		List<String> keys = errorstore.findKeys(key);
		if (keys.isEmpty()) {
			return;
		}
		// we delete everything in one go
		int count = errorstore.forceDelete(key);
		// The same type test chooses the counter as chose the key, so each key kind lowers only
		// its own counter.
		if (type == ErrorType.MEMBER_ERROR) {
			this.memberErrorCount.addAndGet(-count);
		} else if (type == ErrorType.MEMBER_SKIPPED) {
			this.memberSkippedCount.addAndGet(-count);
		} else if (type == ErrorType.MEMBER_PATCH) { 
			this.memberPatchCount.addAndGet(-count);
		}
	}

	/**
	 * Removes both kinds of access errors for one uri.
	 */
	@Override
	public void clearErrorsForAccessContext(String uri) throws IOException {
		// Checked before any store access.
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null");
		}

		// access context error key: matches against any access error type
		String key = new AccessContextErrorKey(url, "%", uri).toString();
		List<String> keys = errorstore.findKeys(key);
		if (keys.isEmpty()) {
			return;
		}
		// Only "acsynch" keys are counted; an "acl" key instead clears the single in-memory
		// reference.
		int accessContextCount = 0;
		for (String k : keys) {
			AccessContextErrorKey acKey = AccessContextErrorKey.fromKey(k);
			String type = acKey.getType();
			// The key is deleted before its type is acted on, so an unknown type is removed
			// without any counter change.
			errorstore.forceDelete(k);
			if ("acsynch".equals(type)) {
				++accessContextCount;
			} else if ("acl".equals(type)) {
				// The reference is set to null whichever uri the in-memory error held, because
				// there is only one slot.
				this.accessContextListError.set(null);
			}
		}
		// reduce error counters atomic
		if (accessContextCount > 0) {
			this.failedAccessContextCount.addAndGet(-accessContextCount);
		}
	}
	
	/**
	 * Clears one access error kind for a uri; a null or unrecognized type returns with no effect.
	 */
	@Override
	public void clearErrorsForAccessContext(String uri, AccessErrorType type) throws IOException {
		// Checked before the type is examined.
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null");
		}

		String key;
		if (type == AccessErrorType.ACCESS_CONTEXT_SYNCH) {
			key = new AccessContextErrorKey(url, "acsynch", uri).toString();
		} else if (type == AccessErrorType.ACCESS_LIST_FETCH) { 
			key = new AccessContextErrorKey(url, "acl", uri).toString();
		} else {
			// otherwise we do nothing
			return;
		}
		// Existence check only; an empty result skips the delete and leaves the counter and
		// reference as they are.
		List<String> keys = errorstore.findKeys(key);
		if (keys.isEmpty()) {
			return;
		}
		// we delete everything in one go
		int count = errorstore.forceDelete(key);
		if (type == AccessErrorType.ACCESS_CONTEXT_SYNCH) {
			this.failedAccessContextCount.addAndGet(-count);
		} else if (type == AccessErrorType.ACCESS_LIST_FETCH) { 
			this.accessContextListError.set(null);
		}
	}
	
	/**
	 * Called with no arguments, it clears every member and non-member error. Called with types, it
	 * clears only those. Each store delete is guarded by the in-memory counter or reference, so
	 * call refreshCounts first if counts were not fetched.
	 */
	@Override
	public void clearIndexingErrors(ErrorType ... types) throws IOException {

		// An empty varargs array means clear everything; the loop below then runs zero times.
		if (types.length == 0) {
			if (this.memberErrorCount.get() > 0 || 
			    this.memberSkippedCount.get() > 0 ||
			    this.memberPatchCount.get() > 0) {
				// One deleteAll with wildcard type and uri covers the member error kinds, after
				// which all three counters are reset to 0.
				this.errorstore.deleteAll(new MemberErrorKey(nodeId, url, "%", "%").toString(), null);
				this.memberErrorCount.set(0);
				this.memberSkippedCount.set(0);
				this.memberPatchCount.set(0);
			}
			if (nonmemberBase.get() != null || 
				nonmemberChangeLog.get() != null ||
				nonmemberDeletion.get() != null ||
				nonmemberIndexing.get() != null) {
				// Non-member errors live in the state store, not the error store, so a separate
				// deleteAll is needed there.
				this.kvstore.deleteAll(new NonMemberErrorKey(nodeId, url, "%").toString(), null);
				this.nonmemberBase.set(null);
				this.nonmemberChangeLog.set(null);
				this.nonmemberDeletion.set(null);
				this.nonmemberIndexing.set(null);
			}
		}
		
		// A type repeated in the list is harmless, because the second pass finds a zero counter or
		// a null reference and skips.
		for (ErrorType type : types) {
			if (type == ErrorType.MEMBER_ERROR) {
				if (this.memberErrorCount.get() > 0) {
					// Guarded by the counter, so a counter left at 0 also leaves the stored
					// entries in place.
					this.errorstore.deleteAll(new MemberErrorKey(nodeId, url, "error", "%").toString(), null);
					this.memberErrorCount.set(0);
				}
			} else if (type == ErrorType.MEMBER_SKIPPED) {
				if (this.memberSkippedCount.get() > 0) {
					// Both the uri and the status segments are wildcards, so every skipped entry
					// for this node and URL is removed.
					this.errorstore.deleteAll(new HttpMemberErrorKey(nodeId, url, "skipped", "%", "%").toString(), null);
					this.memberSkippedCount.set(0);
				}
			} else if (type == ErrorType.NONMEMBER_BASE) {
				if (nonmemberBase.get() != null) {
					// Each non-member type has exactly one key, so one forceDelete is enough.
					this.kvstore.forceDelete(new NonMemberErrorKey(nodeId, url, "base").toString());
					this.nonmemberBase.set(null);
				}
			} else if (type == ErrorType.NONMEMBER_CHANGELOG) {
				if (nonmemberChangeLog.get() != null) {
					this.kvstore.forceDelete(new NonMemberErrorKey(nodeId, url, "changelog").toString());
					this.nonmemberChangeLog.set(null);
				}
			} else if (type == ErrorType.NONMEMBER_DELETION) {
				if (nonmemberDeletion.get() != null) {
					this.kvstore.forceDelete(new NonMemberErrorKey(nodeId, url, "deletion").toString());
					this.nonmemberDeletion.set(null);
				}
			} else if (type == ErrorType.NONMEMBER_INDEXING) {
				if (nonmemberIndexing.get() != null) {
					this.kvstore.forceDelete(new NonMemberErrorKey(nodeId, url, "indexing").toString());
					this.nonmemberIndexing.set(null);
				}
			} else if (type == ErrorType.MEMBER_PATCH) {
				if (this.memberPatchCount.get() > 0) {
					// Removes the once-per-resource patch entries and resets their counter to 0.
					this.errorstore.deleteAll(new MemberErrorKey(nodeId, url, "patch", "%").toString(), null);
					this.memberPatchCount.set(0);
				}
			}
		}
	}

	/**
	 * Follows the same scheme as clearIndexingErrors: no arguments clear both access error kinds,
	 * and listed types are cleared individually, each guarded by the in-memory state.
	 */
	public void clearAccessErrors(AccessErrorType ... types) throws IOException {
		if (types.length == 0) {
			if (this.failedAccessContextCount.get() > 0 || 
				this.accessContextListError.get() != null) {
				// Access keys have no node id, so this removes the access errors of every node
				// that uses this URL.
				this.errorstore.deleteAll(new AccessContextErrorKey(url, "%", "%").toString(), null);
				this.failedAccessContextCount.set(0);
				this.accessContextListError.set(null);
			}
		}
		
		for (AccessErrorType type : types) {
			if (type == AccessErrorType.ACCESS_CONTEXT_SYNCH) {
				if (this.failedAccessContextCount.get() > 0) {
					// Only "acsynch" entries are removed; the "acl" error is left untouched.
					this.errorstore.deleteAll(new AccessContextErrorKey(url, "acsynch", "%").toString(), null);
					this.failedAccessContextCount.set(0);
				}
			} else if (type == AccessErrorType.ACCESS_LIST_FETCH) {
				if (this.accessContextListError.get() != null) {
					// Uses deleteAll with a wildcard uri, because the stored "acl" key may be for
					// any uri.
					this.errorstore.deleteAll(new AccessContextErrorKey(url, "acl", "%").toString(), null);
					this.accessContextListError.set(null);
				}
			}
		}
	}
	
	/**
	 * Builds a new error value from the throwable. No fields are copied from earlier errors, so
	 * each record call replaces the stored details completely.
	 */
	private static ResourceError getResourceError(Throwable th, String uri, Integer afterRetries, IErrorIdProvider errorIdProvider) {
		ResourceError err = new ResourceError();
		err.setUrl(uri);
		err.setAfterRetries(afterRetries);
		err.setDescription(ExceptionUtil.exceptionToMessage(th));
		err.setErrorId(errorIdProvider.toErrorId(th));
		err.setTimestamp(System.currentTimeMillis());
		// Only an HttpResponseException supplies a status code; for other throwables it stays
		// unset when the skipped key is built from it.
		if (th instanceof HttpResponseException) {
			err.setStatusCode(new Integer(((HttpResponseException) th).getStatusCode()));
		}
		return err;
	}

	/**
	 * Like getResourceError, but without an error id, retry count or status code.
	 */
	private static AccessError getAccessError(Throwable th, String uri, String contextName) {
		AccessError err = new AccessError();
		err.setUrl(uri);
		err.setContextName(contextName);
		err.setDescription(ExceptionUtil.exceptionToMessage(th));
		err.setTimestamp(System.currentTimeMillis());
		return err;
	}
	
	/**
	 * Returns one page of "error" member errors keyed by resource URL; skipped and patch entries
	 * are not included.
	 */
	@Override
	public Map<String, IResourceError> getMemberErrors(int offset, int size) throws JSONException {
		// A ConcurrentHashMap does not keep the order of the rows from the store.
		Map<String, IResourceError> members = new ConcurrentHashMap<String, IResourceError>();
		try {
			List<KeyValuePair> kvps = this.errorstore.find(new MemberErrorKey(nodeId, url, "error", "%").toString(), offset, size);
			for (KeyValuePair kvp : kvps) {
				MemberErrorKey key = MemberErrorKey.fromKey(kvp.key);
				members.put(key.getResourceUrl(), new ResourceError(kvp.value));
			}
		} catch (KeyValueStoreException e) {
			// Store failures are rewrapped as JSONException to fit the declared signature.
			throw new JSONException(e);
		}
		
		return members;
	}

	/**
	 * Returns one page of "acsynch" access errors keyed by resource URL; the "acl" error is only
	 * available through getAccessContextListError.
	 */
	@Override
	public Map<String, IAccessError> getAccessContextErrors(int offset, int size) throws JSONException {
		Map<String, IAccessError> errors = new ConcurrentHashMap<String, IAccessError>();
		try {
			List<KeyValuePair> kvps = this.errorstore.find(new AccessContextErrorKey(url, "acsynch", "%").toString(), offset, size);
			for (KeyValuePair kvp : kvps) {
				AccessContextErrorKey key = AccessContextErrorKey.fromKey(kvp.key);
				errors.put(key.getResourceUrl(), new AccessError(kvp.value));
			}
		} catch (KeyValueStoreException e) {
			throw new JSONException(e);
		}
		
		return errors;
	}
	/**
	 * Returns one page of skipped entries for every HTTP status. If one uri has entries with two
	 * statuses, the later row overwrites the earlier one in the map.
	 */
	@Override
	public Map<String, IResourceError> getSkippedResources(int offset, int size) throws JSONException {
		Map<String, IResourceError> members = new ConcurrentHashMap<String, IResourceError>();
		try {
			List<KeyValuePair> kvps = this.errorstore.find(new HttpMemberErrorKey(nodeId, url, "skipped", "%", "%").toString(), offset, size);
			for (KeyValuePair kvp : kvps) {
				HttpMemberErrorKey key = HttpMemberErrorKey.fromKey(kvp.key);
				members.put(key.getResourceUrl(), new ResourceError(kvp.value));
			}
		} catch (KeyValueStoreException e) {
			throw new JSONException(e);
		}
		
		return members;
	}
	
	/**
	 * Putting httpStatus into the status segment of the pattern restricts results to that code.
	 * Example: 503 selects only entries recorded with status 503.
	 */
	@Override
	public Map<String, Long> getSkippedResourcesUrls(long olderThen, int size, int httpStatus) throws JSONException {
		try {
			// olderThen is converted to a Timestamp bound and size is passed on as a limit to
			// getKeys.
			Map<String, Timestamp> keys = this.errorstore.getKeys(new HttpMemberErrorKey(nodeId, url, "skipped", "%", Integer.toString(httpStatus)).toString(), 
																  new Timestamp(olderThen), size);
			// A LinkedHashMap keeps the iteration order of the returned keys; each value is the
			// key's timestamp in epoch milliseconds.
			Map<String, Long> urls = new LinkedHashMap<String, Long>(keys.size());
			for (String key : keys.keySet()) {
				Timestamp ts = keys.get(key);
				urls.put(HttpMemberErrorKey.fromKey(key).getResourceUrl(), ts.getTime());
			}
			return urls;
		} catch (KeyValueStoreException e) {
			throw new JSONException(e);
		}
	}
	/**
	 * Same as the status-filtered variant, but with a wildcard status, so one uri seen under
	 * several statuses keeps only the last timestamp read.
	 */
	@Override
	public Map<String, Long> getSkippedResourcesUrls(long olderThen, int size) throws JSONException {
		try {
			Map<String, Timestamp> keys = this.errorstore.getKeys(new HttpMemberErrorKey(nodeId, url, "skipped", "%", "%").toString(), 
																  new Timestamp(olderThen), size);
			Map<String, Long> urls = new LinkedHashMap<String, Long>(keys.size());
			for (String key : keys.keySet()) {
				Timestamp ts = keys.get(key);
				urls.put(HttpMemberErrorKey.fromKey(key).getResourceUrl(), ts.getTime());
			}
			return urls;
		} catch (KeyValueStoreException e) {
			throw new JSONException(e);
		}
	}
	/**
	 * Returns one page of rejected-patch entries, at most one per resource because of the
	 * once-only rule in recordIndexingError.
	 */
	@Override
	public Map<String, IResourceError> getRejectedPatchResources(int offset, int size) throws JSONException {
		Map<String, IResourceError> members = new ConcurrentHashMap<String, IResourceError>();
		try {
			List<KeyValuePair> kvps = this.errorstore.find(new MemberErrorKey(nodeId, url, "patch", "%").toString(), offset, size);
			for (KeyValuePair kvp : kvps) {
				MemberErrorKey key = MemberErrorKey.fromKey(kvp.key);
				members.put(key.getResourceUrl(), new ResourceError(kvp.value));
			}
		} catch (KeyValueStoreException e) {
			throw new JSONException(e);
		}
		
		return members;
	}
	/**
	 * Patch keys carry no status segment, so a plain member pattern with a wildcard uri selects
	 * them.
	 */
	@Override
	public Map<String, Long> getRejectedPatchResourcesUrls(long olderThan, int size) throws JSONException {
		try {
			Map<String, Timestamp> keys = this.errorstore.getKeys(new MemberErrorKey(nodeId, url, "patch", "%").toString(), 
																  new Timestamp(olderThan), size);
			Map<String, Long> urls = new LinkedHashMap<String, Long>(keys.size());
			for (String key : keys.keySet()) {
				Timestamp ts = keys.get(key);
				urls.put(MemberErrorKey.fromKey(key).getResourceUrl(), ts.getTime());
			}
			return urls;
		} catch (KeyValueStoreException e) {
			throw new JSONException(e);
		}
	}
	
	/**
	 * Overwrites all four counters with fresh store counts, discarding any difference built up by
	 * records and clears. The four counts are read one after another, not as one atomic step.
	 */
	@Override
	public void refreshCounts() throws KeyValueStoreException {
		this.memberErrorCount.set(countMemberErrors());
		this.memberSkippedCount.set(countMemberSkipped());
		this.memberPatchCount.set(countRejectedPatches());
		this.failedAccessContextCount.set(countFailedAccessContexts());
	}
	
	
	/**
	 * Counts skipped entries across every status, using the same pattern as the skipped clear and
	 * the skipped page query.
	 */
	private long countMemberSkipped() throws KeyValueStoreException {
		return this.errorstore.count(new HttpMemberErrorKey(nodeId, url, "skipped", "%", "%").toString());
	}
	
	/**
	 * Counts only "error" member keys for this node and URL.
	 */
	private long countMemberErrors() throws KeyValueStoreException {
		return this.errorstore.count(new MemberErrorKey(nodeId, url, "error", "%").toString());
	}

	/**
	 * Counts rejected-patch keys, which are stored at most once per resource.
	 */
	private long countRejectedPatches() throws KeyValueStoreException {
		return this.errorstore.count(new MemberErrorKey(nodeId, url, "patch", "%").toString());
	}

	/**
	 * Keyed by URL only, so this counts "acsynch" errors for every node that uses this URL.
	 */
	private long countFailedAccessContexts() throws KeyValueStoreException {
		return this.errorstore.count(new AccessContextErrorKey(url, "acsynch", "%").toString());
	}
}
