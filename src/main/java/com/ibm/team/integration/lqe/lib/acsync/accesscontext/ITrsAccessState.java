package com.ibm.team.integration.lqe.lib.acsync.accesscontext;

import java.io.IOException;
import java.util.Map;

import org.apache.wink.json4j.JSONException;

/**
 * Interface for classes that maintain the state of access control operations
 * for a synchronization operation.
 */
public interface ITrsAccessState {

	/**
	 * Keeps list-level errors apart from per-context errors, so each kind can be cleared on its
	 * own.
	 */
	public enum AccessErrorType {
		ACCESS_LIST_FETCH,  // Problem fetching the list of access contexts
		ACCESS_CONTEXT_SYNCH // Problem syncing an individual access context
	};

    /**
     * Varargs: clears the errors of every type passed in.
     */
    void clearAccessErrors(AccessErrorType... type) throws IOException;

    void clearErrorsForAccessContext(String url, AccessErrorType type) throws IOException;

    void clearErrorsForAccessContext(String url) throws IOException;

    boolean recordAccessError(AccessErrorType type, Throwable t, String url, String description, boolean clearErrors) throws IOException;

    IAccessError getAccessContextListError();

    /**
     * Returns one page of per-context errors, selected by page and pageSize.
     */
    Map<String, IAccessError> getAccessContextErrors(int page, int pageSize) throws JSONException;

    long getAccessErrorsCount();

}
