/*
 * Keeps in-memory maps from each configuration to its subconfigurations, component, selections and
 * name, and turns a configuration into a set of selected versioned artifacts. open() fills the
 * four configuration maps from the provider, and they start empty, so lookups before open() find
 * nothing; the update callbacks then edit single entries and close() clears everything. The four
 * maps share cacheLock, and the contents of each selections URI sit in a soft-reference cache
 * guarded by a per-URI lock from selectionsLock. getSelectedResources walks the subconfiguration
 * tree, gathers selections, expands each one from that cache or the provider, and memoizes the
 * built result per configuration for selCacheExpiration seconds.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations;

import com.ibm.team.integration.lqe.lib.utils.thread.NamedReentractLockManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every read or write of the four configuration maps takes cacheLock, and every read or write of a
 * selections entry takes the lock that selectionsLock keeps for that URI.
 */
public class ConfigCache implements IConfigurationsCache {


	private static final Log logger = LogFactory.getLog(ConfigCache.class);
	/**
	 * Held in seconds; getSelectedResources multiplies it by 1000. It is atomic so
	 * setSelCacheExpiration can change it without taking cacheLock.
	 */
	private final AtomicInteger selCacheExpiration;

	protected final IConfigurationsProvider configDataProvider;
	
	private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();
	/**
	 * Maps each configuration to the subconfigurations that the closure walk descends into.
	 */
	private final Map<String, List<String>> configurationToSubconfigCache;
	private final Map<String, String> configurationNamesCache;
	/**
	 * A configuration must have an entry here to take part in the closure walk, and its value
	 * decides whether the walk skips it as a repeat component.
	 */
	private final Map<String, String> configurationToComponentCache;
	private final Map<String, Set<String>> configurationToSelectionsCache;
	/**
	 * Mirrors whether configurationToComponentCache is non-empty. It is set after the write lock
	 * is released, so for a moment it can disagree with the map.
	 */
	private final AtomicBoolean containsAnyConfiguration = new AtomicBoolean(false);
	private final String loggingName;
	
	public ConfigCache(IConfigurationsProvider configDataProvider, String name, int selCacheExpiration) {
		if (configDataProvider == null) {
			throw new IllegalArgumentException("configDataProvider can not be null");
		}

		this.configDataProvider = configDataProvider;
		this.loggingName = name;

		this.selCacheExpiration = new AtomicInteger(selCacheExpiration);

		selectionsToSelectsCache = new ConcurrentHashMap<String, SoftReference<Set<String>>>();
		configurationNamesCache = new ConcurrentHashMap<String, String>();


		// Plain HashMaps with initial capacity 0; they are only safe to use because every access
		// goes through cacheLock.
		configurationToSubconfigCache = new HashMap<String, List<String>>(0);
		configurationToComponentCache = new HashMap<String, String>(0); // TODO need initial size
		configurationToSelectionsCache = new HashMap<String, Set<String>>(0);

		configurationToSelectsCache = new ConcurrentHashMap<String, SoftReference<SelectsCache>>();
	}
	
	/**
	 * Hands out one ReentrantReadWriteLock per selections URI, so work on one selection does not
	 * block another.
	 */
	private final NamedReentractLockManager<String> selectionsLock=new NamedReentractLockManager<String>(); 
	/**
	 * Values are soft references so the JVM can reclaim large selection sets under memory
	 * pressure; a cleared reference is treated the same as a missing entry.
	 */
	private final Map<String, SoftReference<Set<String>>> selectionsToSelectsCache;


	/**
	 * The provider is called while the write lock is held, so every reader waits until all four
	 * maps are reloaded together.
	 */
	public void open() {
		boolean contains = false;
		cacheLock.writeLock().lock();
		try {
			
			configurationNamesCache.clear();
			configurationNamesCache.putAll(configDataProvider.getConfigurationToNamesMap());
			configurationToSubconfigCache.clear();
			configurationToSubconfigCache.putAll(configDataProvider.getConfigurationToSubconfigMap());
			configurationToComponentCache.clear();
			configurationToComponentCache.putAll(configDataProvider.getConfigurationToComponentMap());
			configurationToSelectionsCache.clear();
			configurationToSelectionsCache.putAll(configDataProvider.getConfigurationToSelectionsMap());
			// Non-emptiness is judged on the component map because a configuration without a
			// component is skipped by the closure walk.
			contains = !configurationToComponentCache.isEmpty();
		} finally {
			cacheLock.writeLock().unlock();
		}
		containsAnyConfiguration.set(contains);

		// Dumping runs under the read lock so that the sizes and entries logged come from one
		// consistent state.
		if (logger.isDebugEnabled() || logger.isTraceEnabled()) {
			cacheLock.readLock().lock();
			try {
				logger.debug(new StringBuilder("Opening ").append(loggingName).toString());

				logger.debug(new StringBuilder("configurationNamesCache: size: ")
									.append(configurationNamesCache.size())
									.toString());
				if (logger.isTraceEnabled()) {
					for (Entry<String, String> e : configurationNamesCache.entrySet()) {
						logger.trace(new StringBuilder("config: ")
											.append(e.getKey())
											.append(" title: ")
											.append(e.getValue())
											.toString());
					}
				}
				logger.debug(new StringBuilder("configurationToSubconfigCache: size: ")
									.append(configurationToSubconfigCache.size())
									.toString());
				if (logger.isTraceEnabled()) {
					for (Entry<String, List<String>> e : configurationToSubconfigCache.entrySet()) {
						String key = e.getKey();
						for (String sub : e.getValue()) {
							logger.trace(new StringBuilder("config: ")
												.append(key)
												.append(" subconfig: ")
												.append(sub)
												.toString());
						}
					}
				}
				logger.debug(new StringBuilder("configurationToComponentCache: size: ")
									.append(configurationToComponentCache.size())
									.toString());
				if (logger.isTraceEnabled()) {
					for (Entry<String, String> e : configurationToComponentCache.entrySet()) {
						logger.trace(new StringBuilder("config: ")
											.append(e.getKey())
											.append(" component: ")
											.append(e.getValue())
											.toString());
					}
				}
				logger.debug(new StringBuilder("configurationToSelectionsCache: size: ")
									.append(configurationToSelectionsCache.size())
									.toString());
				if (logger.isTraceEnabled()) {
					for (Entry<String, Set<String>> e : configurationToSelectionsCache.entrySet()) {
						logger.trace(new StringBuilder("config: ")
											.append(e.getKey())
											.append(" selections: ")
											.append(e.getValue())
											.toString());
					}
				}
			} finally {
				cacheLock.readLock().unlock();
			}
		}
	}

	/**
	 * Clears the memoized per-configuration results and the selection contents as well as the
	 * configuration maps. The per-URI locks stay in selectionsLock.
	 */
	public void close() {
		cacheLock.writeLock().lock();
		try {
			selectionsToSelectsCache.clear();	
			
			configurationNamesCache.clear();
			configurationToSubconfigCache.clear();
			configurationToComponentCache.clear();
			configurationToSelectionsCache.clear();
			configurationToSelectsCache.clear();
		} finally {
			cacheLock.writeLock().unlock();
		}
		containsAnyConfiguration.set(false);

	}

	/**
	 * Pairs a built result with the time it was created. getSelectedResources compares timeStamp
	 * with the expiration to decide whether to reuse it.
	 */
	private class SelectsCache {
		public ISelectedArtifacts selects;
		public long timeStamp;

		public SelectsCache(ISelectedArtifacts selects) {
			this.selects = selects;
			timeStamp = System.currentTimeMillis();
		}

		private ConfigCache getOuterType() {
			return ConfigCache.this;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Equality includes the enclosing cache, the result and the timestamp, so two entries
			// built at different milliseconds never compare equal.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((selects == null) ? 0 : selects.hashCode());
			// Folds the 64-bit timestamp into an int by XORing its high half into its low half.
			result = prime * result + (int) (timeStamp ^ (timeStamp >>> 32));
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
			SelectsCache other = (SelectsCache) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (selects == null) {
				if (other.selects != null)
					return false;
			} else if (!selects.equals(other.selects))
				return false;
			if (timeStamp != other.timeStamp)
				return false;
			return true;
		}

	}


	/**
	 * Memoizes the last result per configuration URL, held softly so memory pressure can drop it.
	 */
	private final Map<String, SoftReference<SelectsCache>> configurationToSelectsCache;

	/**
	 * Returns the memoized result when it is fresh enough. Otherwise it computes the member
	 * configurations, collects their selections, expands each selection from the soft cache or the
	 * provider, and memoizes the new result.
	 */
	public ISelectedArtifacts getSelectedResources(String configurationUrl, boolean withTracing) {
		if (configurationUrl == null) {
			throw new IllegalArgumentException("configurationUrl can not be null");
		}

		SoftReference<SelectsCache> refCachedSelect = configurationToSelectsCache.get(configurationUrl);
		if (refCachedSelect != null) {
			SelectsCache cachedSelect = refCachedSelect.get();
			if (cachedSelect != null) {
				long current = System.currentTimeMillis();
				// Converts seconds to milliseconds. With 30 seconds, an entry stamped at 1,000,000
				// ms is still used at 1,030,000 but not at 1,030,001.
				int cacheTime = selCacheExpiration.get() * 1000;
				// A result built without tracing counts is not reused when tracing is asked for. A
				// result with tracing counts is reused either way.
				if ((!withTracing || cachedSelect.selects.containsTracingCounts()) 
					&& (cachedSelect.timeStamp >= current - cacheTime)) { // cache still valid
					return cachedSelect.selects; // return cached
				}
			}
		} 

		// else find selects
		
		Set<String> memberConfigs = new HashSet<String>();
		// Only the first configuration seen for each component is kept. For example, if root A has
		// subconfigs B and C and both are in component Y, B is taken and C and its whole subtree
		// are skipped.
		Set<String> componentsSeen = new HashSet<String>();
		List<String> configsToProcess = new ArrayList<String>();
		configsToProcess.add(configurationUrl);

		// The walk is depth-first because subconfigs are inserted at the front of the queue, so a
		// configuration's children go ahead of its siblings. Which configuration wins a component
		// therefore depends on list order. The read lock is taken per step, so updates can land in
		// between steps.
		while (!configsToProcess.isEmpty()) {
			String config = configsToProcess.remove(0);
			cacheLock.readLock().lock();
			try {
				String component = configurationToComponentCache.get(config);
				// The order of these tests matters. A configuration with no component is dropped
				// together with its subtree. One that is missing from the subconfig map still
				// becomes a member, because memberConfigs.add runs before containsKey.
				if (component != null // only handle cached configs
					&& componentsSeen.add(component) // filter for configs from the same component
					&& memberConfigs.add(config) // filter duplicates
					&& configurationToSubconfigCache.containsKey(config)) { // must be in subconfig cache to be in member config list
					List<String> subconfigs = configurationToSubconfigCache.get(config);	// get subconfigs
					if (subconfigs != null) {
						configsToProcess.addAll(0, subconfigs);
					}
				}
			} finally {
				cacheLock.readLock().unlock();
			}
		}
		
		// The builder type decides whether the result carries tracing counts, which the freshness
		// check above consults.
		ISelectedArtifactsBuilder builder = (withTracing ? 
				new SelectedArtifactsWithTracing.Builder() : new SelectedArtifactsNoTracing.Builder());

		for (String config : memberConfigs) {
			Set<String> selections = null;
			cacheLock.readLock().lock();
			try {
				selections = configurationToSelectionsCache.get(config);
				if (selections != null) {
					for (String selection :selections) {
						// Each selections URI is recorded together with the member configuration
						// it came from.
						builder.selectionsArtifact(selection, config);
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("getSelectedResources: Configuration %s with selections %s included in query scope.", config, selection));
						}
					}
				}
			} finally {
				cacheLock.readLock().unlock();
			}
		}

		Set<String> cacheMisses = new HashSet<String>();
		
		// Each URI is removed from this set once its lookup is done. The outer loop repeats until
		// the set is empty, so URIs whose lock was busy are retried on later passes.
		Set<String> selections = builder.getSelectionsURIs();
		while (!selections.isEmpty()) {
			Iterator<String> i = selections.iterator();
			while (i.hasNext()) {
				String selectionsUri = i.next();			
				
				ReentrantReadWriteLock lock = selectionsLock.getLock(selectionsUri);
				ReadLock readLock = lock.readLock();
				try {
					// Tries once immediately, then waits up to 10 ms. On failure the URI is
					// skipped for this pass rather than blocking. An interrupt is rethrown
					// unchecked.
					if (!readLock.tryLock() && !readLock.tryLock(10, TimeUnit.MILLISECONDS)) {
						logger.trace(String.format(
							"Unable to read lock for selection %s", selectionsUri));
						continue;
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				logger.debug(String.format(
					"Read lock for selection %s", selectionsUri));
				// The read lock covers only the map lookup. The set is iterated after release,
				// which relies on patches replacing the set instead of changing it.
				SoftReference<Set<String>> ref = null;
				try {
					ref = selectionsToSelectsCache.get(selectionsUri);
				}finally {
					readLock.unlock();
					logger.trace(String.format(
						"Released read lock for selection %s", selectionsUri));
				}				
				i.remove(); // TODO: put this in the finally after testing 
				
				// A missing entry and a reclaimed soft reference both count as a miss and move the
				// URI to the load phase below.
				if (ref != null) {
					Set<String> curSelected =	ref.get();
					// We had a ref to the set, but it's been GCed. So we'll need to load in the next step
					if (curSelected != null) {
						if (logger.isDebugEnabled()) {
							logger.debug(String.format(
									"CacheHit: Selection %s to version resources (size = %d) ", selectionsUri, curSelected.size()));
						}
						for (String selected : curSelected) {	 
							builder.selectedVersionedArtifact(selectionsUri, selected);
						}						
					} else {
						cacheMisses.add(selectionsUri);
					}
				} else {
					// We didn't ref to the set at all.
					cacheMisses.add(selectionsUri);
				}
			}
		}
		
		// Misses are loaded under the per-URI write lock. A URI whose lock cannot be taken within
		// 10 ms stays in the set and is retried until every miss is handled.
		while (!cacheMisses.isEmpty()) {
			Iterator<String> i = cacheMisses.iterator();
			while (i.hasNext()) {
				String selectionsUri = i.next();			
				
				ReentrantReadWriteLock lock = selectionsLock.getLock(selectionsUri);
				
				WriteLock writeLock = lock.writeLock();
				try {
					if (!writeLock.tryLock() && !writeLock.tryLock(10, TimeUnit.MILLISECONDS)) {
						logger.trace(String.format(
							"Unable to write lock for selection %s", selectionsUri));
						continue;
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				logger.trace(String.format(
					"Write lock for selection %s", selectionsUri));
				
				try {

						// Checks the cache again after taking the write lock, because another
						// thread may have loaded this selection since the read phase. This avoids
						// a second provider call.
						Set<String> selects = null;
						SoftReference<Set<String>> ref = 	selectionsToSelectsCache.get(selectionsUri);
						if (ref != null) {
							selects = ref.get();
						} 
						
						if (selects != null) {
							if (logger.isDebugEnabled()) {
								logger.debug(String.format(
									"CacheHit: Selection %s to version resources (size = %d) ", selectionsUri, selects.size()));
							}
						} else {
							long start = System.nanoTime();
							// The provider call runs while the write lock is held, so other
							// threads needing the same selection wait or retry instead of loading
							// it again.
							selects = configDataProvider.getSelectsFromSelections(selectionsUri);
							if (logger.isDebugEnabled()) {
								logger.debug(String.format(
									"CacheMiss: Selection %s to version resources (size = %d) in %dms", selectionsUri, selects.size(), (System.nanoTime() - start) / 1000000));
							}

							selectionsToSelectsCache.put(selectionsUri, new SoftReference<Set<String>>(selects));
						} 
						
						for (String selected : selects) {	
							builder.selectedVersionedArtifact(selectionsUri, selected);
						}
				} finally {
					writeLock.unlock();
					logger.trace(String.format(
						"Released write lock for selection %s", selectionsUri));
				}

				// Removed only after a successful load, so a skipped URI stays pending.
				i.remove();
			}
		}

		ISelectedArtifacts s = builder.build();

		// Stamps the result with the current time; later calls reuse it until it is older than the
		// expiration.
		configurationToSelectsCache.put(configurationUrl, new SoftReference<SelectsCache>(new SelectsCache(s)));
		return s;
	}

					

	/**
	 * Removes the resource from the configuration maps and, if it is a selections URI with a lock,
	 * from the selection cache. Memoized per-configuration results are left alone and are rebuilt
	 * after they expire.
	 */
	public void resourceRemoved(String resourceUrl) {
		if (resourceUrl == null) {
			throw new IllegalArgumentException("resourceUrl can not be null");
		}
		
		// only remove entry from caches if they're there
		boolean cacheUpdateNeeded = false;
		// Checks under the cheaper read lock first, so resources the cache does not hold never
		// take the write lock.
		cacheLock.readLock().lock();
		try {
			cacheUpdateNeeded = configurationToSubconfigCache.containsKey(resourceUrl)
									|| configurationToSelectionsCache.containsKey(resourceUrl)
									|| configurationToComponentCache.containsKey(resourceUrl)
									|| configurationNamesCache.containsKey(resourceUrl);
		} finally {
			cacheLock.readLock().unlock();
		}
		if (cacheUpdateNeeded) {
			boolean contains = containsAnyConfiguration.get();
			cacheLock.writeLock().lock();
			try {		
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Removing resource %s from config caches.", resourceUrl));
				}	
				configurationToSubconfigCache.remove(resourceUrl);
				configurationToSelectionsCache.remove(resourceUrl);
				configurationToComponentCache.remove(resourceUrl);
				configurationNamesCache.remove(resourceUrl);
				// The flag is recomputed from the component map after the removal; the value read
				// before taking the lock is always replaced.
				contains = !configurationToComponentCache.isEmpty();
			} finally {
				cacheLock.writeLock().unlock();
			}
			containsAnyConfiguration.set(contains);
		}
		
		// Only URIs that already have a lock are handled here; the selection entry is removed
		// under that URI's write lock.
		if (selectionsLock.hasLock(resourceUrl)) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Removing resource %s from selection caches.", resourceUrl));
			}

			ReentrantReadWriteLock lock = selectionsLock.getLock(resourceUrl);
			lock.writeLock().lock();
			try {
				selectionsToSelectsCache.remove(resourceUrl);
			} finally {
				lock.writeLock().unlock();
			}
			// The lock is dropped from the manager after unlocking, so the next getLock for this
			// URI gets a new lock.
			selectionsLock.removeLock(resourceUrl);

			
		}
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsCache#isVersionedResource(java.lang.String)
	 */
	public boolean isVersionedResource(String graphUri) {
		return configDataProvider.isVersionedResource(graphUri);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsCache#resourceUpdated(java.lang.String, boolean, java.lang.Object)
	 */
	public void resourceUpdated(String resourceUrl,boolean isVersioned,Object nodeId) {
		// Do no op 
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsCache#getSelections(java.lang.String)
	 */
	public Set<String> getSelections(String configurationUrl) {
			if (configurationUrl == null) {
				throw new IllegalArgumentException("configurationUrl can not be null");
			}
	
			// compute selections
			Set<String> memberConfigs = new HashSet<String>();
			Set<String> componentsSeen = new HashSet<String>();
			List<String> configsToProcess = new ArrayList<String>();
			configsToProcess.add(configurationUrl);
	
			while (!configsToProcess.isEmpty()) {
				String config = configsToProcess.remove(0);
				cacheLock.readLock().lock();
				try {
					String component = configurationToComponentCache.get(config);
					if (component != null // only handle cached configs
						&& componentsSeen.add(component) // filter for configs from the same component
						&& memberConfigs.add(config) // filter duplicates
						&& configurationToSubconfigCache.containsKey(config)) { // must be in subconfig cache to be in member config list
						List<String> subconfigs = configurationToSubconfigCache.get(config);	// get subconfigs
						if (subconfigs != null) {
							configsToProcess.addAll(0, subconfigs);
						}
					}
				} finally {
					cacheLock.readLock().unlock();
				}
			}
			
			Set<String> selectionsResources = new HashSet<String>();
	
			for (String config : memberConfigs) {
				Set<String> selections = null;
				cacheLock.readLock().lock();
				try {
					selections = configurationToSelectionsCache.get(config);
					if (selections != null) {
						selectionsResources.addAll(selections);
					}
				} finally {
					cacheLock.readLock().unlock();
				}
			}
	
			return selectionsResources;
		}
	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsCache#getConfigurationNames()
	 */
	public Map<String, String> getConfigurationNames() {
		HashMap<String, String> map = new HashMap<String, String>();
		cacheLock.readLock().lock();
		try {
			for (Entry<String, String> e: configurationNamesCache.entrySet()) {
				map.put(e.getKey(), e.getValue());
			}
			return map;
		} finally {
			cacheLock.readLock().unlock();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsCache#configurationUpdated(java.lang.String, java.lang.String, java.util.Set, java.util.List, java.lang.String)
	 */
	public void configurationUpdated(String configUrl, String componentUrl, Set<String> selectionsUrls, List<String> subconfigurations, String name) {
		if (configUrl == null) {
			throw new IllegalArgumentException("configUrl can not be null");
		}

		boolean contains = containsAnyConfiguration.get();
		// Asked of the provider before the write lock is taken, so the provider call does not hold
		// up readers.
		boolean topConfig = this.configDataProvider.isTopLevelConfig(configUrl); 
		cacheLock.writeLock().lock();
		try {

			// Add all configs to configurationToComponentCache, because we use it to compute the closure
			if (componentUrl != null) {
				configurationToComponentCache.put(configUrl, componentUrl);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Add configuration %s with component %s to configurationToComponentCache.", configUrl, componentUrl));
				}
			} else {
				configurationToComponentCache.remove(configUrl);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Remove configuration %s from configurationToComponentCache.", configUrl));
				}
			}
			contains = !configurationToComponentCache.isEmpty();

			// only add top-level configs to configurationNamesCache
			if (name != null && topConfig) {
				configurationNamesCache.put(configUrl, name);
			}	else {
				configurationNamesCache.remove(configUrl);
			}

			if (selectionsUrls != null) {
				configurationToSelectionsCache.put(configUrl, selectionsUrls);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Add configuration %s with selections %s to configurationToSelectionsCache.", configUrl, selectionsUrls));
				}
			} else {
				configurationToSelectionsCache.remove(configUrl);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Remove configuration %s from configurationToSelectionsCache.", configUrl));
				}
			}

			if (subconfigurations != null &&
				!subconfigurations.isEmpty()) {
				configurationToSubconfigCache.put(configUrl, subconfigurations);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Add configuration %s with sub configurations %s to configurationToSubconfigCache.", configUrl, subconfigurations));
				}				
			} else {
				configurationToSubconfigCache.remove(configUrl);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Remove configuration %s from configurationToSubconfigCache.", configUrl));
				}
			}


		} finally {
			cacheLock.writeLock().unlock();
		}
		containsAnyConfiguration.set(contains);

	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsCache#selectionsUpdated(java.lang.String, java.lang.String)
	 */
	public void selectionsUpdated(String selectionsUrl, String etag) {
		if (selectionsUrl == null) {
			throw new IllegalArgumentException("selectionsUrl can not be null");
		}
				
		// Remove from the cache
		ReentrantReadWriteLock lock = selectionsLock.getLock(selectionsUrl);
		lock.writeLock().lock();
		try {
		selectionsToSelectsCache.remove(selectionsUrl); 
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("selectionsUpdated: Remove selections %s from selectionsToSelectsCache.", selectionsUrl));
		}

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("selectionsUpdated: Put new etag for selections %s into selectionsToEtagCache.", selectionsUrl));
		}
		} finally {
			lock.writeLock().unlock();
		}

	}

        /* 
        * (non-Javadoc)
        * @see com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsCache#selectionsPatched(java.lang.String, java.lang.String, java.util.Collection, java.util.Collection)
        */
        public void selectionsPatched(String selectionsUrl, String etag, Collection<String> added, Collection<String> removed) {
			if (selectionsUrl == null) {
                throw new IllegalArgumentException("selectionsUrl can not be null");
			}
			long start = System.currentTimeMillis();
			
			// The write lock is held across the copy, the patch and the put, so patches and updates
			// of the same selection do not interleave.
			ReentrantReadWriteLock lock = selectionsLock.getLock(selectionsUrl);
			lock.writeLock().lock();
			Set<String> curSelected = null;
			try {
			// Get a copy of the current selection set
			SoftReference<Set<String>> selectsUris = 	selectionsToSelectsCache.get(selectionsUrl);
			if (selectsUris != null) {
				Set<String> selected =	selectsUris.get();
				if (selected != null) 
				  curSelected = new HashSet<String>(selected);
			} 

			if (curSelected != null) {
                // Removals are applied before additions, so a URI that appears in both collections
                // ends up present.
                curSelected.removeAll(removed);
                curSelected.addAll(added);
			}
			
			if (curSelected != null) {
                selectionsToSelectsCache.put(selectionsUrl, new SoftReference<Set<String>>(curSelected));
			}
			
            if (logger.isDebugEnabled()) {
				logger.debug(String.format("selectionsPatched: Put new etag for selections %s into selectionsToEtagCache.", selectionsUrl));
            }
			} finally {
				lock.writeLock().unlock();
			}
			if (curSelected == null) {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("selectionsPatched: Unable to patch selections, %s, because it's not cached. Will load on next query that consumes it.", selectionsUrl));
				}
			} else {
			    if (logger.isDebugEnabled()) {
					logger.debug(
                			String.format("selectionsPatched: Patched selectionsToSelectsCache for selections, %s. (Added = %d) (Removed = %d) in %d ms", 
							    selectionsUrl, added.size(), removed.size(), System.currentTimeMillis() - start));
                }
			}
			
        }

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsCache#containsConfiguration(java.lang.String)
	 */
	 public boolean containsConfiguration(String configUri) {
		if (configUri == null) {
			throw new IllegalArgumentException("configUri can not be null");
		}

		boolean contains = false;
		cacheLock.readLock().lock();
		try {
			contains = configurationToComponentCache.containsKey(configUri);
		} finally {
			cacheLock.readLock().unlock();
		}

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Is configuration %s in configurationToComponentCache: %b", configUri, contains));
		}

		return contains;
	 }

	 /**
	  * Reads the flag without taking cacheLock, so it can lag a concurrent update for a moment.
	  */
	 public boolean containsAnyConfiguration() {
		boolean notEmpty = containsAnyConfiguration.get();

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("ConfigurationToComponentCache containsAnyConfiguration = %b", notEmpty));
		}

		return notEmpty;
	 }


	/**
	 * These return the live maps, not copies. Anything read or changed through them bypasses
	 * cacheLock.
	 */
	public Map<String, String> getConfigurationToComponentCache() { return configurationToComponentCache; }
	public Map<String, Set<String>> getConfigurationToSelectionsCache() { return configurationToSelectionsCache; }
	public Map<String, List<String>> getConfigurationToSubconfigCache() { return configurationToSubconfigCache; }

	/**
	 * Takes effect on the next lookup, including results already memoized, because the age check
	 * uses the current value each time.
	 */
	public void setSelCacheExpiration(int expiration) {
		selCacheExpiration.set(expiration);
	}
}
