/*
 * Stores, looks up and deletes serialized query results in a key-value store. Each entry is
 * addressed by a key built from the cache name, query string, principal groups, full-text flag and
 * graph collection scope, so update, lookup and delete must receive matching values for an entry
 * to be found. Results are written as UTF-8 bytes of compact JSON and read back into
 * QueryResultCacheEntry objects. Checked failures from the store, encoding, timeout and JSON
 * parsing are rethrown as QueryResultCacheException, while a missing key on lookup gives null.
 */
package com.ibm.team.integration.lqe.lib.dataset.query;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.io.UnsupportedEncodingException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class QueryResultCache implements IQueryResultCache {
    
    private static final Log _log = LogFactory.getLog(QueryResultCache.class.getName());
    
    private final IKeyValueStore<CacheStoreId> _cacheStore;

    private final String _name;
    
    public QueryResultCache(String name, IKeyValueStore<CacheStoreId> cacheStore) {
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        if (cacheStore == null) {
            throw new IllegalArgumentException("cacheStore must not be null");
        }

        _name = name;
        _cacheStore = cacheStore;
    }
    
    @Override
    public void updateCachedQueryResult(final IQueryResultCacheEntry result) throws QueryResultCacheException {
        try {
            // The key takes only these five values, so the entry's user id, URG and ARG do not
            // distinguish stored entries.
            QueryResultCacheEntryKey key = new QueryResultCacheEntryKey(_name, result.getQueryString(), result.getPRG(), result.isFTS(), result.getGCScope());
            
            Callable<String> runner = new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return result.toJSON().toString(false);
                }
            };
            
            // Serialization runs through ThreadUtil.runWithTimeout with a 15 second limit;
            // exceeding it raises TimeoutException, which is wrapped below, and nothing is written
            // to the store.
            String json = ThreadUtil.runWithTimeout("QueryResultCache" + _name, runner, 15, TimeUnit.SECONDS);
            
            // Stored as the UTF-8 bytes of the compact JSON text, which the QueryResultCacheEntry
            // byte constructor reads back on a hit.
            _cacheStore.forceSet(key.toString(), json.getBytes("UTF-8"));
            
            if (_log.isDebugEnabled()) {
                _log.debug("Updated result cache entry " + key.toString());
            }
        } catch (KeyValueStoreException e) {
            throw new QueryResultCacheException(e);
        } catch (UnsupportedEncodingException e) {
            throw new QueryResultCacheException(e);
        } catch (InterruptedException e) {
            throw new QueryResultCacheException(e);
        } catch (ExecutionException e) {
            throw new QueryResultCacheException(e);
        } catch (TimeoutException e) {
            throw new QueryResultCacheException(e);
        }
    }
    
    @Override
    public IQueryResultCacheEntry getCachedQueryResult(String query, Set<String> prg, boolean isFTS, String gcScope, boolean allowCached) throws QueryResultCacheException {
        // Built with the same recipe as in updateCachedQueryResult; any difference in query text,
        // groups, flag or scope is a miss.
        QueryResultCacheEntryKey key = new QueryResultCacheEntryKey(_name, query, prg, isFTS, gcScope);
        IQueryResultCacheEntry entry = null;
        try {
            KeyValuePair kvp = _cacheStore.get(key.toString());
            // A hit is decoded at once, so a stored value that is not valid entry JSON fails here
            // as a wrapped JSONException instead of later in the caller.
            entry = new QueryResultCacheEntry(kvp.value);
            if (_log.isDebugEnabled()) {
                _log.debug("Result cache HIT " + key.toString());
            }
        } catch (KeyValueStoreException e) {
            throw new QueryResultCacheException(e);
        } catch (JSONException e) {
            throw new QueryResultCacheException(e);
        } catch (KeyNotFoundException e) {
            // A miss is not an error: entry stays null and null is returned, so callers must check
            // for it.
            if (_log.isDebugEnabled()) {
                _log.debug("Result cache MISS " + key.toString());
            }
        }
        
        return entry;
    }

    @Override
    public void deleteCachedQueryResult(String query, Set<String> prg, boolean isFTS, String gcScope) throws QueryResultCacheException {
        try {
            // Uses the same key recipe as update and lookup, so only the entry stored with these
            // exact values is removed.
            QueryResultCacheEntryKey key = new QueryResultCacheEntryKey(_name, query, prg, isFTS, gcScope);
            _cacheStore.forceDelete(key.toString());
            if (_log.isDebugEnabled()) {
                _log.debug("Deleted result cache entry " + key.toString());
            }
        } catch (KeyValueStoreException e) {
            throw new QueryResultCacheException(e);
        }
    }

}
