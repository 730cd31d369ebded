package com.ibm.team.integration.lqe.lib.dataset.query;

import com.ibm.team.integration.lqe.lib.dataset.QueryProviderException;

/**
 * Thrown when a query string is expected, but was missing from the request.
 */
public class MissingQueryStringException extends QueryProviderException {
	/**
	 * Has only the implicit no-argument constructor, so it never carries a message or cause.
	 */
	private static final long serialVersionUID = 1L;
}
