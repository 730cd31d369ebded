package com.ibm.team.integration.lqe.lib.dataset.query;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Identifies query result data that has been cached.
 */
public class QueryResultCacheEntryKey {
    
    /**
     * The type prefix
     */
    public static final String TYPE = "queryResult";
    /**
     * cacheName, queryId and contextId are never null once built, because both constructors reject
     * null. gcScope may be null.
     */
    private final String cacheName;
    private final String queryId;
    private final String contextId;
    private final boolean isFTS;
    private final String gcScope;

    /**
     * Parse the cache name and key from the storage key
     * @param key the result cache store key
     * @return the parsed result cache store key
     */
    public static QueryResultCacheEntryKey fromKey(String key) {
        // Rebuilds a key from the string that toString produces, reading each parameter by name. A
        // missing or non-"true" isFTS value parses as false.
        if(key == null) {
            throw new IllegalArgumentException("key can not be null");
        }
        // If any of cacheName, queryId or contextId comes back null, the protected constructor
        // throws IllegalArgumentException.
        return new QueryResultCacheEntryKey(
                StorageKeyFactory.getParamFromKey(key, "cacheName"),
                StorageKeyFactory.getParamFromKey(key, "queryId"),
                StorageKeyFactory.getParamFromKey(key, "contextId"),
                Boolean.parseBoolean(StorageKeyFactory.getParamFromKey(key, "isFTS")),
                StorageKeyFactory.getParamFromKey(key, "gcScope")
                );
    }
    
    /**
     * Create a new cache result entry key to be used for a database entry.
     * 
     * @param result the cache result entry
     * @return the key for the result
     */
    public static QueryResultCacheEntryKey fromResultCacheEntry(IQueryResultCacheEntry result) {
        if(result == null) {
            throw new IllegalArgumentException("result can not be null");
        }
        return new QueryResultCacheEntryKey(
                result.getCacheName(),
                result.getQueryString(),
                result.getPRG(),
                result.isFTS(),
                result.getGCScope()
                );
    }
    
    /**
     * Create a new query result cache key
     * @param cacheName the cache name 
     * @param queryId the query Id
     * @param contextId the context Id
     * @param isFTS if full text search was enabled
     * @param gcScope the garbage collection scope
     */
    protected QueryResultCacheEntryKey(String cacheName, String queryId, String contextId, boolean isFTS, String gcScope) {
        // Takes ids already in their stored hex form, so nothing is hashed again. gcScope is not
        // checked and may be null.
        if (cacheName == null) {
            throw new IllegalArgumentException("cacheName must not be null"); //$NON-NLS-1$
        }
    	
        if (queryId == null) {
            throw new IllegalArgumentException("queryId must not be null"); //$NON-NLS-1$
        }
    	
        if (contextId == null) {
            throw new IllegalArgumentException("contextId must not be null"); //$NON-NLS-1$
        }	
        
        this.cacheName = cacheName;
        this.queryId = queryId;
        this.contextId = contextId;
        this.isFTS = isFTS;
        this.gcScope = gcScope;
    }
    
    /**
     * Create a new query result cache key
     * @param cacheName the cache name 
     * @param query the query string
     * @param prg the applicable security context IDs
     * @param isFTS if full text search was enabled
     * @param gcScope the garbage collection scope
     */
    public QueryResultCacheEntryKey(String cacheName, String query, Set<String> prg, boolean isFTS, String gcScope) {
        if (cacheName == null) {
            throw new IllegalArgumentException("cacheName must not be null"); //$NON-NLS-1$
        }

        if (query == null) {
            throw new IllegalArgumentException("query must not be null"); //$NON-NLS-1$
        }

        if (prg == null) {
            throw new IllegalArgumentException("prg must not be null"); //$NON-NLS-1$
        }

        this.cacheName = cacheName;
        // Only the 32-bit hash of the query text is kept, in hex. For example "a".hashCode() is
        // 97, giving "61", and a negative hash such as -1 gives "ffffffff".
        this.queryId = Integer.toHexString(query.hashCode());
        // Set.hashCode sums its element hashes, so element order does not affect the id. An empty
        // set gives "0".
        this.contextId = Integer.toHexString(prg.hashCode());
        this.isFTS = isFTS;
        this.gcScope = gcScope;
    }

    /**
     * @return the cache name
     */
    public String getName() {
        return this.cacheName;
    }

    /**
     * @return the query id
     */
    public String getQueryId() {
        return this.queryId;
    }

    /**
     * @return the context id
     */
    public String getContextId() {
        return this.contextId;
    }

    /**
     * @return true if full text search was requested
     */
    public boolean isFTS() {
        return this.isFTS;
    }
    
    /**
     * @return The GC scope
     */
	public String getGCScope() {
		return this.gcScope;
	}
	
    @Override
    public String toString() {
        // Insertion order is kept so the parameters always appear in the same order in the storage
        // key. The names here must match the ones fromKey reads.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("cacheName", this.cacheName);
        params.put("queryId", this.queryId);
        params.put("contextId", this.contextId);
        params.put("isFTS", Boolean.toString(this.isFTS));
        params.put("gcScope", this.gcScope);
        return StorageKeyFactory.createStorageKey(TYPE,params);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.cacheName.hashCode();
        result = prime * result + this.queryId.hashCode();
        result = prime * result + this.contextId.hashCode();
        result = prime * result + Boolean.valueOf(this.isFTS).hashCode();
        // A null gcScope adds nothing to the hash.
        if (this.gcScope != null) {
            result = prime * result + this.gcScope.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        QueryResultCacheEntryKey other = (QueryResultCacheEntryKey) obj;
        if (!this.cacheName.equals(other.cacheName))
            return false;
        if (!this.queryId.equals(other.queryId))
            return false;
        if (!this.contextId.equals(other.contextId))
            return false;
        if(this.isFTS != other.isFTS)
            return false;
        // Two null gcScopes compare equal, and null against non-null is unequal in either
        // direction. String.equals(null) is false, which covers the case below.
        if (this.gcScope == null && other.gcScope != null)
        	return false;
        if (this.gcScope != null && !this.gcScope.equals(other.gcScope))
        	return false;
        return true;
    }
    
}
