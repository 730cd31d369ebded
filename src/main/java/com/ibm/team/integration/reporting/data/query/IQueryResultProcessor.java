package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.common.exceptions.QueryRunningException;

/**
 * Callers check hasNext() before each next() and call close() to release resources.
 */
public interface IQueryResultProcessor {
	
	/**
	 * Indicates if the result processor has more query result entries to process.
	 * 
	 * @return true if more entries are available
	 */
	public boolean hasNext();
	
	/**
	 * Returns the next query result entry.  The hasNext method should be called 
	 * to make sure there is data to process.
	 * @return the next query result entry
	 * @throws QueryRunningException 
	 */
	public QueryResultsEntry next() throws QueryRunningException;

	/**
	 * Close this result processor
	 */
	public void close();

	/**
	 * Supplies the user's time zone for result formatting; implementations may ignore it.
	 */
	void setUserTimeZone(String userTimeZone);
		
}
