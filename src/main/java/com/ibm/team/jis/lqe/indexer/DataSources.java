package com.ibm.team.jis.lqe.indexer;

import com.ibm.team.integration.lqe.lib.indexer.IDataSources;
import com.ibm.team.integration.lqe.lib.indexer.IDataSourcesListener;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCore;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wink.json4j.JSONException;

public class DataSources implements IDataSources {
	
	/**
	 * The JIS ID of the node that instantiated these DataSources. This will be used
	 * by the TrsDescription and TrsState objects created from this DataSources
	 * object. The value should normally be obtained from 
	 * iServletContext.getAttribute("lqe.node.id").
	 */
	private final String nodeId;
	
	/**
	 * The KV Store containing the global TRS configurations with respect to
	 * URL. nodeId is not a part of the key in this store. 
	 */
	private final IKeyValueStore<ConfigStoreId> lqeConfigStore;
	
	/**
	 * A reader for the lqeConfigStore KV Store.
	 */
	private final IKVStoreReader<ConfigStoreId> lqeConfigReader;
	
	/**
	 * The KV Store containing the per-node TRS states with respect to both
	 * node and TRS URL. nodeId is thus a part of the key in this store. 
	 */
	private final IKeyValueStore<StateStoreId> lqeStateStore;
	
	/**
	 * A reader for the lqeStateStore KV Store.
	 */
	private final IKVStoreReader<StateStoreId> lqeStateReader;
	
	/**
	 * The KV Store containing the errors for TRS states with respect to both 
	 * node and TRS URL. nodeId is a part of the key in this store.
	 */
	private final IKeyValueStore<StateErrorStoreId> lqeStateErrorStore;
	
	/**
	 * To ensure thread-safety of manipulations or uses of the listeners set. 
	 */
	private final Object listenersLock = new Object();
	
	/**
	 * To store and provide access to the current external listeners. Will only be
	 * accessed/manipulated while holding onto listenersLock. 
	 */
	private Set<IDataSourcesListener> listeners = new HashSet<IDataSourcesListener>();
	
	/**
	 * Turns config-store changes into data-source events for the external listeners. The reader
	 * holds it only while at least one external listener is registered. Callbacks run while
	 * holding listenersLock, so a listener must not block on another thread that needs this lock.
	 */
	private final IKVStoreChangeListener kvStoreListener = 
			new IKVStoreChangeListener() {
		@Override
		public void added(KeyValuePair added) {
			ITrsDescription trsDesc;
			try {
				trsDesc = new TrsDescription(nodeId, 
						new TrsConfig(added.value));
			} catch (JSONException e) {
				// This override declares no checked exceptions, so a malformed stored config is
				// rethrown unchecked. When that happens, no listener is notified.
				throw new IllegalStateException(e);
			}
			synchronized (listenersLock) {
				for(IDataSourcesListener listener : listeners) {
					listener.addedDataSource(trsDesc);
				}
			}
		}
		@Override
		public void updated(KeyValuePair updated) {
			ITrsDescription trsDesc;
			try {
				trsDesc = new TrsDescription(nodeId, 
						new TrsConfig(updated.value));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			synchronized (listenersLock) {
				for(IDataSourcesListener listener : listeners) {
					listener.updatedDataSource(trsDesc);
				}
			}
		}
		@Override
		public void removed(String keyRemoved) {
			// A removal delivers only the key, so the TRS URL is recovered from the key and there
			// is no value to parse.
			TrsConfigKey key = TrsConfigKey.fromKey(keyRemoved);
			synchronized (listenersLock) {
				for(IDataSourcesListener listener : listeners) {
					listener.removedDataSource(key.getTrsUrl());
				}
			}
		}
	};
	
	/**
	 * Constructs a DataSources object that contains and provides access to the data
	 * sources for a particular node. DataSources that have already been added to
	 * only the configStore will be included and considered part of this node.
	 * 
	 * @param nodeId the JIS ID of the node for which to retrieve the data sources.
	 * 						   Must not be null.
	 * 
	 * @param lqeConfigReader the config KV store reader containing the global TRS
	 * 					  		data source configurations. Must not be null.
	 * 
	 * @param lqeStateReader the state KV store reader containing the per-node data
	 * 						 source states. Must not be null.
	 * 
	 * @param lqeStateErrorStore the errorStore for accessing TRS state errors. 
	 * 							 Must not be null.
	 */
	public DataSources(String nodeId, IKVStoreReader<ConfigStoreId> lqeConfigReader, 
			IKVStoreReader<StateStoreId> lqeStateReader, 
			IKeyValueStore<StateErrorStoreId> lqeStateErrorStore) {
		// Both stores are taken from the given readers, so writes through lqeConfigStore and
		// lqeStateStore go to the same stores the readers search and watch.
		if (nodeId == null)
			throw new IllegalArgumentException("Argument nodeId must not be null");
		if (lqeConfigReader == null)
			throw new IllegalArgumentException(
					"Argument lqeConfigReader must not be null");
		if (lqeStateReader == null)
			throw new IllegalArgumentException(
					"Argument lqeStateReader must not be null");
		if (lqeStateErrorStore == null)
			throw new IllegalArgumentException(
					"Argument lqeStateErrorStore must not be null");
		this.nodeId = nodeId;
		lqeConfigStore = lqeConfigReader.getKeyValueStore();
		this.lqeConfigReader = lqeConfigReader;
		lqeStateStore = lqeStateReader.getKeyValueStore();
		this.lqeStateReader = lqeStateReader;
		this.lqeStateErrorStore = lqeStateErrorStore;
	}

	/** Maps TRS URLs to TRS Descriptions.
	 * 
	 * @throws IOException
	 */
	@Override
	public Map<String, TrsDescription> getTrsDescriptions() throws IOException {
		// The config key has no node part, so the "%" pattern returns the data sources of every
		// node.
		return trsDescriptionsFromKvps(
				lqeConfigReader.find(new TrsConfigKey("%").toString()));
	}

	/** Maps TRS URLs to this node's TRS States.
	 * 
	 * @return A map of TRS URLs to TrsStates.
	 * 
	 * @throws IOException
	 */
	@Override
	public Map<String, TrsState> getTrsStates() throws IOException {
		// The node part is fixed to nodeId and only the URL part uses "%", so only this node's
		// states are returned.
		return trsStatesFromKvps(
				lqeStateReader.find(new TrsStateCoreKey(nodeId, "%").toString()));
	}
	
	@Override
	public ITrsIndexingState createTrsState(String trsUrl) throws IOException {
		// Adding first and falling back on KeyAlreadyExistsException means an existing state is
		// returned rather than overwritten. This holds even when another caller created it
		// concurrently.
		TrsStateCore trsStateCore = new TrsStateCore();
		try {
			lqeStateStore.add(new TrsStateCoreKey(nodeId, trsUrl).toString(), 
					trsStateCore.toBytes());
			return new TrsState(nodeId, trsUrl, trsStateCore, lqeStateStore, 
					lqeStateErrorStore, false);
		} catch (KeyAlreadyExistsException e) {
			// The state already exists, so retrieve the stored one instead.
			try {
				// If the key was deleted between the failed add and this read, the
				// KeyNotFoundException surfaces as an IOException.
				KeyValuePair kvp = lqeStateStore.get(
						new TrsStateCoreKey(nodeId, trsUrl).toString());
				return new TrsState(nodeId, trsUrl, new TrsStateCore(kvp.value), 
						lqeStateStore, lqeStateErrorStore, false);
			} catch (KeyNotFoundException e2) {
				throw new IOException(e2);
			} catch (JSONException e2) {
				throw new IOException(e2);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Maps TRS URLs to TRS Descriptions. Unlike getTrsDescriptions(), this
	 * method reads the TRS configurations directly from the KV Store rather
	 * than through the reader.
	 * 
	 * @throws IOException
	 */
	public Map<String, TrsDescription> getTrsDescriptionsFromStorage() 
			throws IOException {
		// This goes straight to the store with no pattern options, bypassing the reader.
		return trsDescriptionsFromKvps(
				lqeConfigStore.find(new TrsConfigKey("%").toString(), null, null));
	}
	
	private Map<String, TrsDescription> trsDescriptionsFromKvps(
			List<KeyValuePair> kvps) throws IOException {
		// If two keys yield the same TRS URL, the later one replaces the earlier. One malformed
		// value fails the whole call with IOException, and no partial map is returned.
		Map<String, TrsDescription> trsDescs = 
				new HashMap<String, TrsDescription>(kvps.size());
		for (KeyValuePair kvp : kvps) {
			TrsConfigKey key = TrsConfigKey.fromKey(kvp.key);
			try {
				trsDescs.put(key.getTrsUrl(), new TrsDescription(nodeId, 
						new TrsConfig(kvp.value)));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		return trsDescs;
	}
	
	private Map<String, TrsState> trsStatesFromKvps(List<KeyValuePair> kvps) 
			throws IOException {
		Map<String, TrsState> trsStates = new HashMap<String, TrsState>(kvps.size()); 
		for (KeyValuePair kvp : kvps) {
			TrsStateCoreKey key = TrsStateCoreKey.fromKey(kvp.key);
			try {
				trsStates.put(key.getTrsUrl(), new TrsState(nodeId, key.getTrsUrl(), 
						new TrsStateCore(kvp.value), lqeStateStore, lqeStateErrorStore, 
						false));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		return trsStates;
	}

	/** Removes this node's state for the data source. If no other node still
	 *  has a state for the data source, its global configuration is removed
	 *  as well.
	 * 
	 * @throws IOException
	 */
	@Override
	public void remove(String trsUrl) throws IOException {
		// This node's state must be deleted before the count below. Otherwise it would count
		// itself, and the config would never be removed.
		lqeStateStore.forceDelete(new TrsStateCoreKey(nodeId, trsUrl).toString());
		// The "%" in the node part matches states of any node. The global config goes only when
		// none remain.
		if (lqeStateStore.find(new TrsStateCoreKey("%", trsUrl).toString(), 
					null, null).size() == 0)
			lqeConfigStore.forceDelete(new TrsConfigKey(trsUrl).toString());
	}
	
	public void registerListener(IDataSourcesListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("listener must not be null");
		synchronized (listenersLock) {
			// Only the first external listener registers with the reader, so the reader never
			// holds kvStoreListener twice. Re-adding a listener already in the set changes
			// nothing.
			if (listeners.isEmpty())
				lqeConfigReader.registerListener(new TrsConfigKey("%").toString(), 
						kvStoreListener);
			listeners.add(listener);
		}
	}
	
	public void unregisterListener(IDataSourcesListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("listener must not be null");
		synchronized (listenersLock) {
			listeners.remove(listener);
			// The reader registration is dropped once the last external listener is gone.
			if (listeners.isEmpty())
				lqeConfigReader.unregisterListener(new TrsConfigKey("%").toString(), 
						kvStoreListener);
		}
	}
}
