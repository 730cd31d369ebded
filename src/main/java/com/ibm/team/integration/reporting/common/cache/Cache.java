/*
 * Adapts a LayeredCache to the ILayeredCache interface so callers never have to handle
 * TimeoutException. Every keyed read, remove, set or update is forwarded to the wrapped
 * LayeredCache. On a timeout it logs an error naming the cache and key; reads and removals then
 * return null and writes are dropped. The two purge methods pass straight through without a try
 * block.
 */
package com.ibm.team.integration.reporting.common.cache;

import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.jfs.app.cache.LayeredCache;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * An implementation of ILayeredCache that wraps a LayeredCache over an ICache.
 * Timeouts are logged instead of thrown; operations that return a value return null on timeout.
 */

public class Cache implements ILayeredCache {
    /**
     * Holds the prefix given to the constructor; in this class it is used only to label log
     * messages.
     */
    protected final String cacheName;
    /**
     * Built in the constructor from the supplied ICache and prefix; every method below delegates
     * to it.
     */
    private final LayeredCache cache;
    private static Logger log = Logger.getLogger(Cache.class.getName());
 
	    
    public Cache(ICache cache, String prefix) {
           this.cache = new LayeredCache(cache, prefix);
           this.cacheName = prefix;
    }

    /**
     * localMaxItems is handed to the LayeredCache unchanged; CacheFactory passes its configured
     * cache size here.
     */
    public Cache(ICache cache, String prefix, int localMaxItems) {
           this.cache = new LayeredCache(cache, prefix, localMaxItems);
           this.cacheName = prefix;
    }

    /**
     * Returns whatever ICache the LayeredCache reports, so calls made on it bypass the timeout
     * handling of this class.
     */
    public ICache getCache() {
           return cache.getCache();
    }

    public Object get(String key) {
    	try {
    		return cache.get(key);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to get entry {1}", cacheName, key));
    	}
    	// Reached only after a timeout, so a null result can mean either a missing entry or a
    	// timed-out lookup, and callers cannot tell which.
    	return null;
    }

    public byte[] getBytes(String key) {
    	try {
    		return cache.getBytes(key);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to get entry {1}", cacheName, key));
    	}
    	return null;
    }

    /**
     * Unlike the keyed methods, nothing is caught here, so any exception from the LayeredCache
     * reaches the caller.
     */
    public void purgeAllItems() {
    	cache.purgeAllItems();
    }

    public void purgeExpiredItems() {
    	cache.purgeExpiredItems();
    }

    public Object remove(String key) {
    	try {
    		return cache.remove(key);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to remove entry {1}", cacheName, key));
    	}
    	return null;
    }

    public byte[] removeBytes(String key) {
    	try {
    		return cache.removeBytes(key);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to remove entry {1}", cacheName, key));
    	}
    	return null;
    }

    /**
     * A timed-out write is only logged and the caller gets no signal, so a following get may still
     * return null or an older value.
     */
    public void set(String key, Object cached) {
    	try {
    		cache.set(key, cached);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to set entry {1}", cacheName, key));
    	}
    }

    public void setBytes(String key, byte[] cached) {
    	try {
    		cache.setBytes(key, cached);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to set entry {1}", cacheName, key));
    	}
    }

    /**
     * expiryDate is a java.sql.Date, per the import, so callers holding a java.util.Date must
     * convert it first.
     */
    public void setBytesWithExpiration(String key, byte[] cached, Date expiryDate) {
    	try {
    		cache.setBytesWithExpiration(key, cached, expiryDate);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to set entry {1}", cacheName, key));
    	}
    }

    public void setWithExpiration(String key, Object cached, Date expiryDate) {
    	try {
    		cache.setWithExpiration(key, cached, expiryDate);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to set entry {1}", cacheName, key));
    	}
    }

    public void update(String key, Object cached) {
    	try {
    		cache.update(key, cached);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to update entry {1}", cacheName, key));
    	}
    }

    public void updateBytes(String key, byte[] cached) {
    	try {
    		cache.updateBytes(key, cached);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to update entry {1}", cacheName, key));
    	}
    }
    
    public void updateBytesWithExpiration(String key, byte[] cached, Date expiryDate) {
    	try {
    		cache.updateBytesWithExpiration(key, cached, expiryDate);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to update entry {1}", cacheName, key));
    	}
    }

    public void updateWithExpiration(String key, Object cached, Date expiryDate) {
    	try {
    		cache.updateWithExpiration(key, cached, expiryDate);
    	} catch (TimeoutException e) {
    		log.error(NLS.bind("Cache {0} timed out waiting to update entry {1}", cacheName, key));
    	}
    }
}
