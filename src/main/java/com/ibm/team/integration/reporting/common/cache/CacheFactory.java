package com.ibm.team.integration.reporting.common.cache;

import com.ibm.team.jfs.app.cache.CommonCache;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.jfs.app.cache.ICacheProvider;
import com.ibm.team.jfs.app.cache.provider.local.LocalMemcacheProvider;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * This factory creates caches whose size and timeout are configured through system properties.
 */
public class CacheFactory {
	private static Logger log = Logger.getLogger(CacheFactory.class.getName());
	
	private final static String DEFAULT_CACHE_NAME = "default";
	/**
	 * Filled with the cache name. For example, "default" gives com.ibm.jazz.cache.default.size and
	 * com.ibm.jazz.cache.default.timeout.
	 */
	private final static String CACHE_PROPERTY_PREFIX = "com.ibm.jazz.cache.%s";
	private final static String CACHE_SIZE_STRING = CACHE_PROPERTY_PREFIX + ".size";
	private final static String CACHE_TIMEOUT_STRING = CACHE_PROPERTY_PREFIX + ".timeout";

	
	/**
	 * Read once at class load. Later changes to the default properties do not affect caches that
	 * fall back to these values. The CONCRETE_ constants below are compile-time constants, so they
	 * already hold their values here. If either became a non-constant expression, these would read
	 * 0.
	 */
	public final static int DEFAULT_CACHE_SIZE = getCacheSize(DEFAULT_CACHE_NAME);
	public final static long DEFAULT_CACHE_TIMEOUT = getCacheTimeout(DEFAULT_CACHE_NAME);

	// Defaults for the cache named 'default'; other caches without their own properties fall back to the 'default' cache's settings.
	private final static int    CONCRETE_DEFAULT_CACHE_SIZE		= 250;					// e.g. this many entries will be stored per cache
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
	 */
	private final static long   CONCRETE_DEFAULT_CACHE_TIMEOUT  = 24 * 60 * 60 * 1000L;	// e.g cached elements will expire after this many milliseconds.
	
	private static final String CACHE_DISABLED = "Cache \"{0}\" has been disabled by system properties.";

	// Null cache for use when caching is disabled in the system properties
	private static final NullCache NULL_CACHE = new NullCache();
    /**
     * One shared instance is returned for every disabled cache name.
     */
    private static final ILayeredCache NULL_LAYERED_CACHE = new NullLayeredCache();

    public enum CACHE_TYPES { LOCAL_CACHE, DISTRIBUTED_CACHE, DEFAULT_CACHE };

    /**
     * Create a cache of the default type, currently a local cache.
     */
    public static ILayeredCache createDefaultCache(String cacheName) {
        return createLocalCache(cacheName);
    }


	/**
	 * Return a cache of the given name
	 * 
	 * @param name The name by which the cache is to be retrieved
	 * @return a local cache, or the null layered cache if caching is disabled for this name
	 */
	public static ILayeredCache createLocalCache(String name) {
		int cacheSize = getCacheSize(name);
		long cacheExpirationTime = getCacheTimeout(name);
		
		// A size of 0 or less, or a negative timeout, disables the cache. A timeout of exactly 0
		// is still accepted.
		if (cacheSize > 0 && cacheExpirationTime >= 0){
			ICacheProvider provider = new LocalMemcacheProvider(cacheSize, cacheExpirationTime);
			
			CommonCache cache = new CommonCache();
			cache.setLocalCacheProvider(provider);
			
			// The size is also passed to the layered cache as its local item limit.
			return  new Cache(cache, name, cacheSize);
		} else {
		   log.debug(MessageFormat.format(CACHE_DISABLED, name));
		}
		
		return NULL_LAYERED_CACHE;
	}

	/**
	 * Distributed caching is not implemented; logs an error and returns a local cache.
	 */
	public static ILayeredCache createDistributedCache(String name) {
	    // Delegates entirely to createLocalCache, so the same properties and disabling rules
	    // apply.
	    log.error("Distributed cacheing not yet implemented.  Returned cache will be local only!");
		return createLocalCache(name);
	}

	/**
	 * Create a cache of the indicated type
	 */
	public static ILayeredCache createCache(String name, CACHE_TYPES type) {
		switch (type) {
			case LOCAL_CACHE: return createLocalCache(name);
			case DISTRIBUTED_CACHE: return createDistributedCache(name);
			default: return createDefaultCache(name);
		}
	}
	
	/**
	 * Helper method to read the maximum size a cache is allowed to be.
	 */
	protected static int getCacheSize(String myCacheName) {
		String queryString = String.format(CACHE_SIZE_STRING, myCacheName);
		// Only the cache named "default" falls back to the hard-coded size. Every other name falls
		// back to the default cache's configured size.
		int result = (DEFAULT_CACHE_NAME.equals(myCacheName))? CONCRETE_DEFAULT_CACHE_SIZE : DEFAULT_CACHE_SIZE;
		
		if (System.getProperty(queryString) != null) {
			// The per-name property is read on every call, unlike the class-level defaults.
			result = Integer.getInteger(queryString);
		}
		
		return result;		
	}
	
	/**
	 * Helper method to read the cache timeout
	 */
	protected static long getCacheTimeout(String myCacheName) {
		String queryString = String.format(CACHE_TIMEOUT_STRING, myCacheName);
		// Same fallback rule as getCacheSize, applied to the timeout.
		long result = (DEFAULT_CACHE_NAME.equals(myCacheName))? CONCRETE_DEFAULT_CACHE_TIMEOUT : DEFAULT_CACHE_TIMEOUT;
		
		if (System.getProperty(queryString) != null) {
			result = Long.getLong(queryString).longValue();
		}
		
		return result;		
	}
	
	/**
	 * Get a NULL ICache.  Useful when caching is disabled and should not be done.
	 * @return The statically defined NULL_CACHE
	 */
	public final static ICache getNullCache() {
		return NULL_CACHE;
	}

	/**
	 * get a NULL LayeredCache for use when caching is disabled in the system properties
	 * @return The statically defined NULL_LAYERED_CACHE
	 */
	public final static ILayeredCache getNullLayeredCache() {
		return NULL_LAYERED_CACHE;
	}
	
	/**
	 * A NULL Layered Cache implementation
	 */
	public static class NullLayeredCache implements ILayeredCache {
	    
	    public ICache getCache() {
	        return CacheFactory.getNullCache();
	    }

	    public Object get(String key) {
	        return null;
	    }

	    public byte[] getBytes(String key) {
	        return new byte[0];
	    }

	    public void purgeAllItems() {}

	    public void purgeExpiredItems()	{}

	    public Object remove(String key) {
	        return null;
	    }

	    public byte[] removeBytes(String key) {
	        return new byte[0];
	    }

	    public void set(String key, Object cached)	{}

	    public void setBytes(String key, byte[] cached)	{}

	    public void setBytesWithExpiration(String key, byte[] cached, Date expiryDate) {}

	    public void setWithExpiration(String key, Object cached, Date expiryDate) {}

	    public void update(String key, Object cached) {}

	    public void updateBytes(String key, byte[] cached) {}
	    
	    public void updateBytesWithExpiration(String key, byte[] cached, Date expiryDate) {}

	    public void updateWithExpiration(String key, Object cached, Date expiryDate) {}
	    
	}	
	
	/**
	 * A NULL Cache implementation.
	 */
	public static class NullCache implements ICache {

		public final Object get(String cacheName, String keyString)
				throws TimeoutException {
			return null;
		}

		public final byte[] getBytes(String cacheName, String keyString)
				throws TimeoutException {
			return new byte[0];
		}

		/**
		 * Callers must handle a null affinity here.
		 */
		public final CacheAffinity getCacheAffinity(String cacheName) {
			return null;
		}

		public final void purgeAllItems() {}

		public final void purgeExpiredItems() {}

		public final Object remove(String cacheName, String keyString)
				throws TimeoutException {
			return null;
		}

		public final byte[] removeBytes(String cacheName, String keyString)
				throws TimeoutException {
			return new byte[0];
		}

		public final void set(String cacheName, String keyString,
				Object cached) throws TimeoutException {}

		public final void setBytes(String cacheName, String keyString,
				byte[] cached) throws TimeoutException {}

		public final void setBytesWithExpiration(String cacheName,
				String keyString, byte[] cached, Date expiryDate)
				throws TimeoutException {}

		public final void setCacheAffinity(String cacheName,
				CacheAffinity affinity) throws IllegalStateException,
				IllegalArgumentException {}

		public final void setWithExpiration(String cacheName,
				String keyString, Object cached, Date expiryDate)
				throws TimeoutException {}

		public final void update(String cacheName, String keyString,
				Object cached) throws TimeoutException {}

		public final void updateBytes(String cacheName, String keyString,
				byte[] cached) throws TimeoutException {}

		public final void updateBytesWithExpiration(String cacheName,
				String keyString, byte[] cached, Date expiryDate)
				throws TimeoutException {}

		public final void updateWithExpiration(String cacheName,
				String keyString, Object cached, Date expiryDate)
				throws TimeoutException {}

		public final boolean isDistributed() {
			return false;
		}

		public final Object getCacheLock(String name) {
			return null;
		}
	
	}
}
