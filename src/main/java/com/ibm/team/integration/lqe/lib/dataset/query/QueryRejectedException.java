/*
 * Signals that a query was rejected, offering the four usual constructor forms, each passing its
 * arguments unchanged to QueryProviderException.
 */
package com.ibm.team.integration.lqe.lib.dataset.query;

import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;

public class QueryRejectedException extends QueryProviderException {

	private static final long serialVersionUID = 1L;

	public QueryRejectedException() {
		super();
	}

	public QueryRejectedException(String message, Throwable cause) {
		super(message, cause);
	}

	public QueryRejectedException(String message) {
		super(message);
	}

	public QueryRejectedException(Throwable cause) {
		super(cause);
	}
	
}
