/*
 * Wraps a non-null query text, giving it a length-limited form for display and a short id built
 * from its hash code.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

/**
 * A logged query.
 */
public class QueryLogEntry {

    protected final String _query;

    /**
     * Constructor.
     * 
     * @param query the query text.
     */
    public QueryLogEntry(String query) {
        if (query == null) {
            throw new IllegalArgumentException("query must not be null");
        }
        _query = query;
    }

    /**
     * A limit of -1 returns the whole text; longer text keeps limit-3 chars plus "...", so 20
     * chars at limit 10 gives 7 chars and the suffix, 10 in all. The limit must be -1 or at least
     * 3.
     */
    public String getQuery(int limit) {
        if (limit == -1 || _query.length() <= limit)
            return _query;
        return new StringBuilder(_query.substring(0, limit - 3)).append("...").toString();
    }

    /**
     * Equal texts always give the same hex id, but different texts can share one, since it comes
     * from String.hashCode.
     */
    public String getQueryId() {
        return Integer.toHexString(_query.hashCode());
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
