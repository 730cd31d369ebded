/*
 * Checked exception for the query result cache, with the four standard Exception constructors for
 * a message, a cause, both or neither.
 */
package com.ibm.team.integration.lqe.lib.dataset.query;

public class QueryResultCacheException extends Exception {
    
    private static final long serialVersionUID = 1L;

    public QueryResultCacheException() {
        super();
    }

    public QueryResultCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public QueryResultCacheException(String message) {
        super(message);
    }

    public QueryResultCacheException(Throwable cause) {
        super(cause);
    }

}
