package com.ibm.team.integration.lqe.lib.dataset.query;

import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;

/**
 * Thrown when a query, or its text search part, cannot be parsed.
 */
public class QueryParseException extends QueryProviderException {

	private static final long serialVersionUID = 1L;

	public QueryParseException() {
	}

	public QueryParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
