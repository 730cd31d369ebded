/*
 * Tells the restore process which key-value stores and key patterns to restore and clear, which
 * dataset configurations to clear or restore, which node id to rewrite and which data source to
 * use. It draws all of these from the servlet context. Stores are looked up by name through SCUtil
 * on each call and are not held in fields. Restore and clear share one map: the config store with
 * user-group, group-member, TRS config, resource-group and data-partition key patterns, and the
 * cache store with the access-context resource-group pattern. Dataset configurations come from the
 * config store and are normalized with the app data directory before they are returned.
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
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGPKey;
import com.ibm.team.integration.lqe.lib.usergroup.StorageKey;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.resourcegroups.AccessContextRGKey;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.wink.json4j.JSONException;

public class TitanRestoreAdvisor implements IRestoreAdvisor {

	/**
	 * Source of the stores, the JDBC data source and the app data directory; both constructors
	 * reject null.
	 */
	private final ServletContext sc;

	/**
	 * Either both node ids are null (one-argument constructor) or both are non-empty
	 * (three-argument constructor). getNodeIdsToSubstitute relies on this.
	 */
	private final String restoreNodeId;

	private final String backupNodeId;

	/**
	 * Constructs a new TitanRestoreAdvisor without node id substitution.
	 * @param sc the ServletContext.
	 */
	public TitanRestoreAdvisor(ServletContext sc) {
		super();
		if (sc == null) {
			throw new IllegalArgumentException("sc must not be null"); //$NON-NLS-1$
		}
		this.sc = sc;
		this.restoreNodeId = null;
		this.backupNodeId = null;
	}

	/**
	 * @param sc
	 *            the servlet context, must not be null
	 * @param backupNodeId
	 *            node id of the backup, must not be null or empty
	 * @param restoreNodId
	 *            node id of the restore, must not be null or empty
	 */
	public TitanRestoreAdvisor(ServletContext sc, String backupNodeId, String restoreNodId) {
		// The arguments arrive as backup id first, restore id second; swapping them would reverse
		// the substitution.
		super();
		if (sc == null) {
			throw new IllegalArgumentException("sc must not be null"); //$NON-NLS-1$
		}
		if (restoreNodId == null || restoreNodId.isEmpty()) {
			throw new IllegalArgumentException("restoreNodId must not be null or empty"); //$NON-NLS-1$
		}
		if (backupNodeId == null || backupNodeId.isEmpty()) {
			throw new IllegalArgumentException("backupNodeId must not be null or empty"); //$NON-NLS-1$
		}
		this.sc = sc;
		this.restoreNodeId = restoreNodId;
		this.backupNodeId = backupNodeId;
	}

	/**
	 * @see com.ibm.team.integration.lqe.lib.backup.IRestoreAdvisor#getStoresToRestore()
	 */
	@Override
	public Map<IKeyValueStore, List<String>> getStoresToRestore() throws RestoreException {
		// Maps each store to the list of key strings built with "%" that selects its entries.
		// getStoresToClear returns this same result.
		Map<IKeyValueStore, List<String>> storeMap = new HashMap<IKeyValueStore, List<String>>();
		
		// Setup 1st prefix list
		{
			List<String> configPrefixes = new ArrayList<String>(1);
			// Each key class renders its own key format with "%" in its variable part, so one
			// string covers every key of that type.
			configPrefixes.add(new StorageKey(StorageKey.KeyType.USER_GROUP, "%").toString()); //$NON-NLS-1$
			configPrefixes.add(new StorageKey(StorageKey.KeyType.GROUP_MEMBERS, "%").toString()); //$NON-NLS-1$
			configPrefixes.add(new TrsConfigKey("%").toString()); //$NON-NLS-1$
			configPrefixes.add(new RGPKey("%").toString()); //$NON-NLS-1$
			configPrefixes.add(new DataPartitionConfigKey("%").toString()); //$NON-NLS-1$
			
			// The config store holds the user-group, group-member, TRS, resource-group and
			// data-partition entries listed above.
			IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
			storeMap.put(lqeStore, configPrefixes);
		}
		
		// Setup 2nd prefix list
		{
			List<String> rgPrefixes = new ArrayList<String>(1);
			rgPrefixes.add(new AccessContextRGKey("%").toString()); //$NON-NLS-1$
			// Only access-context resource-group entries are taken from the cache store.
			IKeyValueStore<CacheStoreId> cacheKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Cache);
			storeMap.put(cacheKVStore, rgPrefixes);
		}
		
		return storeMap;
	}

	/**
	 * @see com.ibm.team.integration.lqe.lib.backup.IRestoreAdvisor#getStoresToClear()
	 */
	@Override
	public Map<IKeyValueStore, List<String>> getStoresToClear() throws RestoreException {
		// We are clearing the same stores we are restoring.
		return getStoresToRestore();
	}

	@Override
	public Map<String, String> getNodeIdsToSubstitute() throws RestoreException {
		Map<String, String> map = new HashMap<String, String>();
		// Both ids are set only by the three-argument constructor. With backup id A and restore id
		// B the map is {A=B}; the one-argument constructor gives an empty map.
		if (restoreNodeId != null && backupNodeId != null) {
			map.put(backupNodeId, restoreNodeId);
		}
		return map;
	}

	/**
	 * @see com.ibm.team.integration.lqe.lib.backup.IRestoreAdvisor#getTablesToRestore()
	 */
	@Override
	public Collection<RestoreTableData> getTablesToRestore() {
		return null;
	}

	@Override
	public DataSource getDataSource() {
		// Returns whatever the "lqe.jdbcDataSource" context attribute holds, or null when it is
		// not set.
		return (DataSource) sc.getAttribute("lqe.jdbcDataSource"); //$NON-NLS-1$
	}

	/**
	 * @return normalized configurations of the datasets found in the config store.
	 * @throws RestoreException if the configurations cannot be read
	 */
	@Override
	public Collection<IDataPartitionConfig> getDatasetsToClear() throws RestoreException {
		IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		// Every configuration read below is normalized with this directory.
		File appDataDir = (File) sc.getAttribute("lqe.appDataDirectory"); //$NON-NLS-1$
		List<IDataPartitionConfig> datasets = new ArrayList<IDataPartitionConfig>();
		
		try {
			// Each value found under the data-partition pattern is parsed into a
			// DataPartitionConfig. A store with no such entries yields an empty list.
			for (KeyValuePair kvp : lqeStore.find(new DataPartitionConfigKey("%").toString(), null, null)) { //$NON-NLS-1$
				datasets.add(DataPartitionUtil.normalizeDataPartitionConfig(appDataDir, new DataPartitionConfig(kvp.value)));
			}
		} catch (KeyValueStoreException e) {
			throw new RestoreException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new RestoreException(e.getMessage(), e);
		} catch (IOException e) {
			throw new RestoreException(e.getMessage(), e);
		}
		return datasets;
	}

	/**
	 * @see com.ibm.team.integration.lqe.lib.backup.IRestoreAdvisor#getNormalizedDatasetToRestore(java.lang.String)
	 */
	@Override
	public IDataPartitionConfig getNormalizedDatasetToRestore(String name) throws RestoreException {
		IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		File appDataDir = (File) sc.getAttribute("lqe.appDataDirectory"); //$NON-NLS-1$
		
		try {
			// The lookup key is built from the dataset name with the same key class used for the
			// "%" pattern.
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
