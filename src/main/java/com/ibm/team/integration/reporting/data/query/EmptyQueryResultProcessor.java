package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.model.beans.QueryBean;

/**
 * <p>
 * Anonymous query results processor which provides like interface of query results processor with NULL results and nothing to do.
 * </p>
 */
public class EmptyQueryResultProcessor implements IQueryResultProcessor {
	/**
	 * The query is ignored.
	 */
	public EmptyQueryResultProcessor(QueryBean query) {
		super();
	}

	@Override
	public boolean hasNext() {
		// Always false, so a hasNext/next loop ends at once. If called anyway, next returns null,
		// and close does nothing.
		return false;
	}

	@Override
	public QueryResultsEntry next() {
		return null;
	}

	@Override
	public void close() {
	}

	@Override
	public void setUserTimeZone(String userTimeZone) {
		// User TimeZone not used here, only for request, not response
	}

}
