/*
 * Tells the backup library what to save for one node: the index dataset providers, the key-value
 * stores with the key patterns to copy from each, and two SQL tables with their columns and
 * primary keys. All inputs are servlet-context attributes or stores looked up through SCUtil. In
 * the key patterns, % serves as a wildcard. The node id given at construction is embedded in the
 * state, error and metrics patterns, so only this node's entries are selected from those stores,
 * while the config, user prefs, temp and vocab stores are copied whole.
 */
package com.ibm.team.jis.lqe.backup;

import com.ibm.team.integration.lqe.lib.backup.IBackupAdvisor;
import com.ibm.team.integration.lqe.lib.backup.impl.BackupException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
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
import com.ibm.team.jis.lqe.config.pojo.MemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.NonMemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.resourcegroups.AccessContextRGKey;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.vocab.VocabularyStateKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

public class BackupAdvisor implements IBackupAdvisor {

    /**
     * Source of every dataset, store, table-name and data-source lookup; nothing is cached, so
     * each call reflects the current attributes.
     */
    private final ServletContext sc;
    /**
     * Node whose state, error and metrics entries are selected; it is embedded in every
     * node-scoped key pattern.
     */
    private final String backupNodeId;

    /**
     * Both checks run before any field is set, so an instance never exists without a context and a
     * non-empty node id.
     */
    public BackupAdvisor(final ServletContext sc, final String backupNodeId) {
        if (sc == null) {
            throw new IllegalArgumentException("sc must not be null");
        }
        if (backupNodeId == null || backupNodeId.isEmpty()) {
            throw new IllegalArgumentException("backupNodeId must not be null or empty");
        }

        this.sc = sc;
        this.backupNodeId = backupNodeId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<IDatasetProvider> getDatasetsToBackup() {
        // The attribute may be absent, in which case an empty set is returned rather than null;
        // otherwise the map's values view is returned, not a copy.
        Map<String, IDatasetProvider> datasetProviders = (Map<String, IDatasetProvider>) sc.getAttribute("lqe.indexDatasetProviders");
        return datasetProviders == null ? Collections.<IDatasetProvider> emptySet() : datasetProviders
                .values();
    }

    @Override
    public Map<IKeyValueStore, List<String>> getStoresToBackup() throws BackupException {
        Map<IKeyValueStore, List<String>> storeMap = new HashMap<IKeyValueStore, List<String>>();

        // This single "%" list is shared by the config, user prefs, temp and vocab stores, so
        // changing it would change the patterns of all four.
        List<String> allPrefixes = new ArrayList<String>(1);
        allPrefixes.add("%");

        IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(sc,
                StoreIdFactory.Config);
        storeMap.put(lqeStore, allPrefixes);

        IKeyValueStore<UserPrefsStoreId> userStore = SCUtil.lookupStoreByName(sc,
                StoreIdFactory.UserPrefs);
        storeMap.put(userStore, allPrefixes);

        IKeyValueStore<TempStoreId> tempStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Temp);
        storeMap.put(tempStore, allPrefixes);

        // Each key type is built with the node id and % for every other part, giving one pattern
        // per entry kind for this node only; the same list is reused for the state-error store
        // below.
        List<String> statePrefixes = new ArrayList<String>();
        statePrefixes.add(new TrsStateCoreKey(backupNodeId, "%").toString());
        statePrefixes.add(new NonMemberErrorKey(backupNodeId, "%", "%").toString());
        statePrefixes.add(new MemberErrorKey(backupNodeId, "%", "%", "%").toString());
        statePrefixes.add(new VocabularyStateKey(backupNodeId).toString());
        IKeyValueStore<StateStoreId> stateKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State);
        storeMap.put(stateKVStore, statePrefixes);

        IKeyValueStore<StateErrorStoreId> stateErrorKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError);
        storeMap.put(stateErrorKVStore, statePrefixes);

        List<String> metricsPrefixes = new ArrayList<String>();
        LinkedHashMap<String, String> metricsParams = new LinkedHashMap<String, String>();
        metricsParams.put("nodeId", backupNodeId);
        // The base pattern has % in the leading part and the node id as its only parameter; the
        // second entry adds ";%" so keys that continue after a semicolon are matched as well as
        // keys equal to the base form.
        String metricsPrefix = StorageKeyFactory.createStorageKey("%", metricsParams);
        metricsPrefixes.add(metricsPrefix);
        metricsPrefixes.add(metricsPrefix + ";%");
        IKeyValueStore<MetricsStoreId> metricsKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Metrics);
        storeMap.put(metricsKVStore, metricsPrefixes);

        IKeyValueStore<VocabStoreId> vocabKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Vocab);
        storeMap.put(vocabKVStore, allPrefixes);

        // Only access-context resource-group entries are copied from the cache store, for any id.
        List<String> rgPrefixes = new ArrayList<String>(1);
        rgPrefixes.add(new AccessContextRGKey("%").toString());
        IKeyValueStore<CacheStoreId> cacheKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Cache);
        storeMap.put(cacheKVStore, rgPrefixes);
        return storeMap;
    }

    @Override
    public Map<String, String[]> getTablesToBackup() {
        // The lqe.tableNames attribute must be set before this is called; the value is used
        // without a null check.
        TableNames tableNames = (TableNames) sc.getAttribute("lqe.tableNames");

        // Maps each table to the columns copied: four for the selections table, three for the
        // selects table.
        Map<String, String[]> list = new HashMap<String, String[]>(2);
        list.put(tableNames.getConfigSelectionsTable(), new String[] {
                "SELECTIONS_HASH", "SELECTIONS", "ETAG", "TRS_HASH" });
        list.put(tableNames.getConfigSelectsTable(), new String[] { "SELECTIONS_HASH",
                "SELECTS_HASH", "SELECTS" });

        return list;
    }

    @Override
    public DataSource getDataSource() {
        // Returns null if the lqe.jdbcDataSource attribute has not been set.
        return (DataSource) sc.getAttribute("lqe.jdbcDataSource");
    }

    @Override
    public Map<String, String[]> getTablePrimaryKeys() {
        TableNames tableNames = (TableNames) sc.getAttribute("lqe.tableNames");

        // Must name the same two tables as getTablesToBackup; each key column listed here is also
        // one of that table's copied columns.
        Map<String, String[]> list = new HashMap<String, String[]>(2);
        list.put(tableNames.getConfigSelectionsTable(), new String[] { "SELECTIONS_HASH" });
        list.put(tableNames.getConfigSelectsTable(), new String[] { "SELECTIONS_HASH",
                "SELECTS_HASH" });

        return list;
    }

}
