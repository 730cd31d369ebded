/*
 * Adds a per-URL memo of "is this resource versioned" answers on top of ConfigCache, guarded by a
 * read-write lock. A lookup tries the memo under the read lock. On a miss it asks the superclass
 * under the write lock and stores the answer. Removals and updates drop the URL's entry before
 * delegating, so the next lookup recomputes it. open clears the memo after starting the
 * superclass, and close clears it before stopping the superclass.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations;

import com.ibm.team.integration.lqe.lib.utils.LRUMap;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An LRU implementation of {@link IConfigurationsCache}.
 */
public class LRUConfigCache extends ConfigCache implements IConfigurationsCache
{

	private static final Integer CACHE_SIZE;

	static
	{
		// Size comes from system property lqe.LRUConfigCache.size, default 500000; a non-integer
		// value throws NumberFormatException during class initialisation.
		CACHE_SIZE = Integer.parseInt(System.getProperty("lqe.LRUConfigCache.size", "500000")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static final Log logger = LogFactory.getLog(LRUConfigCache.class);

	private final ReentrantReadWriteLock resourcesLock = new ReentrantReadWriteLock();
	private final LRUMap<String, Boolean> versionedCache;

	public LRUConfigCache(IConfigurationsProvider configDataProvider, String trsFeedUri,
			int selCacheExpiration)
	{
		super(configDataProvider, trsFeedUri, selCacheExpiration);
		versionedCache = new LRUMap<String, Boolean>(CACHE_SIZE.intValue());
	}

	/** (inheritDoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.ConfigCache#open()
	 */
	@Override
	public void open()
	{
		super.open();
		resourcesLock.writeLock().lock();
		try
		{
			versionedCache.clear();
		}
		finally
		{
			resourcesLock.writeLock().unlock();
		}
	}

	/** (inheritDoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.ConfigCache#close()
	 */
	@Override
	public void close()
	{
		resourcesLock.writeLock().lock();
		try
		{
			versionedCache.clear();
		}
		finally
		{
			resourcesLock.writeLock().unlock();
		}
		super.close();
	}

	/** (inheritDoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.ConfigCache#isVersionedResource(java.lang.String)
	 */
	@Override
	public boolean isVersionedResource(String resourceUrl)
	{
		Boolean versioned = null;
		resourcesLock.readLock().lock();
		try
		{
			versioned = versionedCache.get(resourceUrl);
		}
		finally
		{
			resourcesLock.readLock().unlock();
		}
		if (versioned != null)
		{
			return versioned.booleanValue();
		}
		// Two threads that miss on the same URL may both query the superclass in turn; the second
		// put overwrites the first. The superclass call runs under the write lock, so readers wait
		// for it.
		resourcesLock.writeLock().lock();
		try
		{
			versioned = super.isVersionedResource(resourceUrl);
			versionedCache.put(resourceUrl, versioned);
		}
		finally
		{
			resourcesLock.writeLock().unlock();
		}
		return versioned;
	}

	/** (inheritDoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.ConfigCache#resourceRemoved(java.lang.String)
	 */
	@Override
	public void resourceRemoved(String resourceUrl)
	{
		// Checks under the read lock first so the write lock is taken only when an entry exists.
		// The superclass is told of the removal either way.
		boolean needsUpdate = false;
		resourcesLock.readLock().lock();
		try
		{
			needsUpdate = versionedCache.containsKey(resourceUrl);
		}
		finally
		{
			resourcesLock.readLock().unlock();
		}
		if (needsUpdate)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(String.format("Removing resource %s from resource caches.", resourceUrl)); //$NON-NLS-1$
			}
			resourcesLock.writeLock().lock();
			try
			{
				versionedCache.remove(resourceUrl);
			}
			finally
			{
				resourcesLock.writeLock().unlock();
			}
		}
		super.resourceRemoved(resourceUrl);
	}

	/** (inheritDoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.ConfigCache#resourceUpdated(java.lang.String,
	 *  boolean, java.lang.Object)
	 */
	@Override
	public void resourceUpdated(String resourceUrl, boolean versioned, Object nodeId)
	{
		// Calls this class's resourceRemoved, which also runs super.resourceRemoved, so the memo
		// entry and superclass state are dropped before the update is applied.
		resourceRemoved(resourceUrl);
		super.resourceUpdated(resourceUrl, versioned, nodeId);
	}

}
