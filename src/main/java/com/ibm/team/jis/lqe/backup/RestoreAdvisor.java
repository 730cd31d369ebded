/*
 * Tells the restore process what to clear and what to reload, in one of two modes fixed at
 * construction. Built from a servlet context alone, it runs a full restore: whole stores are
 * cleared, most are restored in full, and two config tables are restored through the context's
 * JDBC data source. Built with a backup node id and a restore node id, it moves one node's data
 * instead: keys built from the restore node id are cleared, keys built from the backup node id are
 * restored, and getNodeIdsToSubstitute pairs the two ids. Stores and context attributes are looked
 * up again on each call.
 */
package com.ibm.team.jis.lqe.backup;

import com.ibm.team.integration.lqe.lib.backup.IRestoreAdvisor;
import com.ibm.team.integration.lqe.lib.backup.RestoreTableData;
import com.ibm.team.integration.lqe.lib.backup.impl.RestoreException;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.VocabStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.MemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.NonMemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.resourcegroups.AccessContextRGKey;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.vocab.VocabularyStateKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.wink.json4j.JSONException;

public class RestoreAdvisor implements IRestoreAdvisor {

	
	private final ServletContext sc;
	/**
	 * The two node ids are either both null (full restore) or both non-empty (node mode); the
	 * methods below test both for null to pick the mode.
	 */
	private final String restoreNodeId;
	private final String backupNodeId;
	
	
	public RestoreAdvisor(ServletContext sc) {
		if (sc == null) {
			throw new IllegalArgumentException("sc must not be null");
		}
		this.sc = sc;
		this.restoreNodeId = null;
		this.backupNodeId = null;
	}

	
	/**
	 * The backup node id comes before the restore node id. Rejecting null or empty ids means this
	 * constructor always yields node mode.
	 */
	public RestoreAdvisor(ServletContext sc, String backupNodeId, String restoreNodId) {
		if (sc == null) {
			throw new IllegalArgumentException("sc must not be null");
		}
		if (restoreNodId == null || restoreNodId.isEmpty()) {
			throw new IllegalArgumentException("restoreNodId must not be null or empty");
		}
		if (backupNodeId == null || backupNodeId.isEmpty()) {
			throw new IllegalArgumentException("backupNodeId must not be null or empty");
		}

		this.sc = sc;
		this.restoreNodeId = restoreNodId;
		this.backupNodeId = backupNodeId;
	}



	@Override
	public Map<IKeyValueStore, List<String>> getStoresToRestore() throws RestoreException {
		
		Map<IKeyValueStore, List<String>> storeMap = new HashMap<IKeyValueStore, List<String>>();
		if (restoreNodeId != null && backupNodeId != null) {
			
			// restore lqe state & state error kv stores of the backed up node
			IKeyValueStore<StateStoreId> stateKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
			IKeyValueStore<StateErrorStoreId> stateErrorKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);
			List<String> statePrefixes = new ArrayList<String>();
			// Every key part other than the node id is given as "%", so the patterns reach all
			// keys of these four kinds for the backup node; the vocabulary state key takes the
			// node id alone.
			statePrefixes.add(new TrsStateCoreKey(backupNodeId, "%").toString());
			statePrefixes.add(new NonMemberErrorKey(backupNodeId, "%", "%").toString());
			statePrefixes.add(new MemberErrorKey(backupNodeId, "%", "%", "%").toString());
			statePrefixes.add(new VocabularyStateKey(backupNodeId).toString());
			// Both stores share one list instance holding the four patterns.
			storeMap.put(stateKVStore, statePrefixes);
			storeMap.put(stateErrorKVStore, statePrefixes);

			// Config, metrics, vocabulary and cache stores are not listed in node mode.
			return storeMap;
		}
		
		// In full mode this map leaves out the user preferences and temp stores, which
		// getStoresToClear does include.
		List<String> allPrefixes = new ArrayList<String>(1);
		allPrefixes.add("%");
		
		// restore lqe config kv store
		IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		storeMap.put(lqeStore, allPrefixes);

		// restore lqe state & state error kv stores
		IKeyValueStore<StateStoreId> stateKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
		storeMap.put(stateKVStore, allPrefixes);

		IKeyValueStore<StateErrorStoreId> stateErrorKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);
		storeMap.put(stateErrorKVStore, allPrefixes);

		// restore lqe metrics store
		IKeyValueStore<MetricsStoreId> metricsKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
		storeMap.put(metricsKVStore, allPrefixes);

		IKeyValueStore<VocabStoreId> vocabKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Vocab);
		storeMap.put(vocabKVStore, allPrefixes);

		List<String> rgPrefixes = new ArrayList<String>(1);
		// From the cache store only keys matching AccessContextRGKey("%") are restored, while
		// getStoresToClear empties the whole cache in full mode.
		rgPrefixes.add(new AccessContextRGKey("%").toString());
		IKeyValueStore<CacheStoreId> cacheKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Cache);
		storeMap.put(cacheKVStore, rgPrefixes);

		return storeMap;
	}

	@Override
	public Map<IKeyValueStore, List<String>> getStoresToClear() throws RestoreException {
		
		Map<IKeyValueStore, List<String>> storeMap = new HashMap<IKeyValueStore, List<String>>();
		if (restoreNodeId != null && backupNodeId != null) {
			// clear lqe state & state error kv stores of the restored node
			IKeyValueStore<StateStoreId> stateKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
			IKeyValueStore<StateErrorStoreId> stateErrorKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);
			List<String> statePrefixes = new ArrayList<String>();
			// Clearing uses the restore node id, so it is the target node's existing keys, not the
			// backup node's, that are removed.
			statePrefixes.add(new TrsStateCoreKey(restoreNodeId, "%").toString());
			statePrefixes.add(new NonMemberErrorKey(restoreNodeId, "%", "%").toString());
			statePrefixes.add(new MemberErrorKey(restoreNodeId, "%", "%", "%").toString());
			statePrefixes.add(new VocabularyStateKey(restoreNodeId).toString());
			storeMap.put(stateKVStore, statePrefixes);
			storeMap.put(stateErrorKVStore, statePrefixes);

			// clear lqe metrics store of the restored node
			IKeyValueStore<MetricsStoreId> metricsKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
			List<String> metricsPrefixes = new ArrayList<String>();
			LinkedHashMap<String, String> metricsParams =  new LinkedHashMap<String, String>();
			metricsParams.put("nodeId", restoreNodeId);
			// The node's metrics key is built by StorageKeyFactory from "%" plus a nodeId
			// parameter; the first pattern matches that key form alone, and the second, with ";%"
			// appended, matches keys that go on with ";" and more text.
			String metricsPrefix = StorageKeyFactory.createStorageKey("%", metricsParams);
			metricsPrefixes.add(metricsPrefix);
			metricsPrefixes.add( metricsPrefix+";%");
			// Unlike getStoresToRestore, node mode also clears the metrics of the restore node.
			storeMap.put(metricsKVStore, metricsPrefixes);

			return storeMap;
		}
		
		// Full mode clears eight stores completely, including the user preferences, temp and cache
		// stores.
		List<String> allPrefixes = new ArrayList<String>(1);
		allPrefixes.add("%");

		// clear lqe config kv store
		IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		storeMap.put(lqeStore, allPrefixes);

		// clear lqe user preferences kv store
		IKeyValueStore<UserPrefsStoreId> userStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.UserPrefs);
		storeMap.put(userStore, allPrefixes);

		// clear lqe temp kv store
		IKeyValueStore<TempStoreId> tempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);
		storeMap.put(tempStore, allPrefixes);


		// clear lqe state & state error kv stores
		IKeyValueStore<StateStoreId> stateKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
		storeMap.put(stateKVStore, allPrefixes);

		IKeyValueStore<StateErrorStoreId> stateErrorKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);
		storeMap.put(stateErrorKVStore, allPrefixes);

		// clear lqe metrics store
		IKeyValueStore<MetricsStoreId> metricsKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
		storeMap.put(metricsKVStore, allPrefixes);

		IKeyValueStore<VocabStoreId> vocabKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Vocab);
		storeMap.put(vocabKVStore, allPrefixes);

		IKeyValueStore<CacheStoreId> cacheKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Cache);
		storeMap.put(cacheKVStore, allPrefixes);

		return storeMap;
	}

	@Override
	public Map<String, String> getNodeIdsToSubstitute() throws RestoreException {
		Map<String, String> map = new HashMap<String, String>();
		// Empty in full mode; in node mode its single entry maps the backup node id to the restore
		// node id.
		if (restoreNodeId != null && backupNodeId != null) {
			map.put(backupNodeId, restoreNodeId);
		}
		
		return map;
	}

	@Override
	public Collection<RestoreTableData> getTablesToRestore() {
		// Two source names per table, from TableNames built on the context path with the flag true
		// and false, are paired with the name in use now from the "lqe.tableNames" attribute, so
		// either naming is offered as the source.
		TableNames oldNames = new TableNames( sc.getContextPath(), true );
		TableNames newNames = new TableNames( sc.getContextPath(), false );
		TableNames existingNames = (TableNames)sc.getAttribute( "lqe.tableNames" ); //$NON-NLS-1$
		List<RestoreTableData> list = new ArrayList<RestoreTableData>( 2 );

		List<String> tableNameOptions = new ArrayList<String>( 2 );
		tableNameOptions.add( oldNames.getConfigSelectionsTable());
		tableNameOptions.add( newNames.getConfigSelectionsTable());
		list.add( new RestoreTableData( tableNameOptions, existingNames.getConfigSelectionsTable() ) );

		tableNameOptions = new ArrayList<String>( 2 );
		tableNameOptions.add( oldNames.getConfigSelectsTable());
		tableNameOptions.add( newNames.getConfigSelectsTable());
		list.add( new RestoreTableData( tableNameOptions, existingNames.getConfigSelectsTable() ) );

		return list;
	}

	@Override
	public DataSource getDataSource() {
		// Node mode supplies no data source; full mode returns the "lqe.jdbcDataSource" context
		// attribute, or null if it is unset.
		if (restoreNodeId != null && backupNodeId != null) {
			return null;
		}
		
		return (DataSource)sc.getAttribute( "lqe.jdbcDataSource" ); //$NON-NLS-1$
	}

	@Override
	public Collection<IDataPartitionConfig> getDatasetsToClear() throws RestoreException {
		IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		File appDataDir = (File)sc.getAttribute( "lqe.appDataDirectory" ); //$NON-NLS-1$
		List<IDataPartitionConfig> datasets = new ArrayList<IDataPartitionConfig>();
		try {
			// Finds every data partition config key in the config store; each value is parsed and
			// normalized against the "lqe.appDataDirectory" attribute, and one entry that fails to
			// parse aborts the whole call.
			Iterable<KeyValuePair> kvpIterable = lqeStore.find(new DataPartitionConfigKey("%").toString(), null, null);
			for (KeyValuePair kvp : kvpIterable) {
				datasets.add( DataPartitionUtil.normalizeDataPartitionConfig(appDataDir, new DataPartitionConfig(kvp.value)));
			}
			
			return datasets;
		} catch (KeyValueStoreException e) {
			throw new RestoreException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new RestoreException(e.getMessage(), e);
		} catch (IOException e) {
			throw new RestoreException(e.getMessage(), e);
		}
	}

	@Override
	public IDataPartitionConfig getNormalizedDatasetToRestore(String name) throws RestoreException {
		IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		File appDataDir = (File)sc.getAttribute( "lqe.appDataDirectory" ); //$NON-NLS-1$
		try {
			// Reads the named partition's config directly by its key and normalizes it in the same
			// way as getDatasetsToClear.
			KeyValuePair kvp = lqeStore.get(new DataPartitionConfigKey(name).toString());
			return DataPartitionUtil.normalizeDataPartitionConfig(appDataDir, new DataPartitionConfig(kvp.value));
		} catch (KeyValueStoreException e) {
			throw new RestoreException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new RestoreException(e.getMessage(), e);
		} catch (IOException e) {
			throw new RestoreException(e.getMessage(), e);
		} catch (KeyNotFoundException e) {
			return null;
		}
	}
}
