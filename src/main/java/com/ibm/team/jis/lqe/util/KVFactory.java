/*
 * Builds the relational-store plumbing for the key-value stores in a fixed order of use:
 * determineTableNames picks a table-name set, ensureTables creates any missing tables,
 * createStores wraps those tables in nine stores keyed by store id, createReaders puts buffered
 * readers over six of them, and shutdownReaders stops the readers. The map returned by
 * createStores is the shared state that createReaders consumes. Several stores share one config
 * table and are told apart only by their StoreIdFactory id. Nothing is cached between calls, so
 * each call returns fresh objects.
 */
package com.ibm.team.jis.lqe.util;

import com.ibm.team.integration.lqe.lib.dataset.configurations.rdb.RDBConfigDataTables;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreTable;
import com.ibm.team.integration.lqe.lib.kvstore.id.AcsyncTaskStateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.VocabStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.kvstore.reader.KVStoreBufferedReader;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.TableNames;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

public final class KVFactory {

    private KVFactory() {
        // not instantiable
    }

    /**
     * The choice rests on the config table alone: if the long-named config table exists, the whole
     * long-name set is used. Otherwise the short-name set is returned without checking whether any
     * short table exists, so a fresh database ends up with short names.
     */
    public static TableNames determineTableNames(DataSource ds, String contextPath)
            throws Exception {
        // determine the table names to use based on whether the "long"
        // config table exists.
        TableNames longTableNames = new TableNames(contextPath, true);
        // The existence check needs a working data source; any failure it raises propagates as the
        // declared Exception rather than falling back to short names.
        if (KeyValueStoreTable.exists(ds, longTableNames.getConfigTable())) {
            return longTableNames;
        }

        // otherwise, default to short table names...
        return new TableNames(contextPath, false);
    }

    /**
     * Call this after determineTableNames and before createStores, because the stores built there
     * assume their tables are present. The tables are created one at a time, so an exception
     * part-way leaves the earlier ones created and the later ones missing.
     */
    public static boolean ensureTables(DataSource ds, final TableNames tableNames)
            throws Exception {

        // Only the config table's result is kept. It is the one table whose flag reaches the
        // caller.
        boolean createKVTables = KeyValueStoreTable.createIfMissing(ds,
                tableNames.getConfigTable());
        KeyValueStoreTable.createIfMissing(ds, tableNames.getMetricsTable());
        KeyValueStoreTable.createIfMissing(ds, tableNames.getVocabTable());
        // The config-selection tables come in two pairs, plain and Pgs, each created together
        // through RDBConfigDataTables rather than as key-value tables.
        RDBConfigDataTables.createIfMissing(tableNames.getConfigSelectionsTable(),
                tableNames.getConfigSelectsTable(), ds);
        RDBConfigDataTables.createIfMissing(tableNames.getConfigPgsSelectionsTable(),
                tableNames.getConfigPgsSelectsTable(), ds);
        KeyValueStoreTable.createIfMissing(ds, tableNames.getErrorsTable());

        // The createIfMissing results for the metrics, vocab, RDB and errors tables are discarded,
        // so this flag says nothing about them.
        return createKVTables;
    }

    /**
     * Null arguments are rejected up front. No table access happens here, so missing tables
     * surface only when a store is first used.
     */
    public static Map<IKeyValueStoreId, IKeyValueStore<? extends IKeyValueStoreId>> createStores(
            DataSource ds, final TableNames tableNames) {

        if (ds == null) {
            throw new IllegalArgumentException("data source must not be null");
        }
        if (tableNames == null) {
            throw new IllegalArgumentException("tableNames must not be null");
        }

        final Map<IKeyValueStoreId, IKeyValueStore<? extends IKeyValueStoreId>> kvStores = new ConcurrentHashMap<IKeyValueStoreId, IKeyValueStore<? extends IKeyValueStoreId>>();

        // Temp, UserPrefs, Config, State, Cache and AcSync all live in the config table and are
        // separated by store id. StateError, Metrics and Vocab each get their own table.
        final IKeyValueStore<TempStoreId> tempKVStore = new KeyValueStore<TempStoreId>(ds,
                tableNames.getConfigTable(), StoreIdFactory.Temp);

        final IKeyValueStore<UserPrefsStoreId> userPrefKVStore = new KeyValueStore<UserPrefsStoreId>(
                ds, tableNames.getConfigTable(), StoreIdFactory.UserPrefs);

        final IKeyValueStore<ConfigStoreId> configKVStore = new KeyValueStore<ConfigStoreId>(ds,
                tableNames.getConfigTable(), StoreIdFactory.Config);

        final IKeyValueStore<StateStoreId> stateKVStore = new KeyValueStore<StateStoreId>(ds,
                tableNames.getConfigTable(), StoreIdFactory.State);

        final IKeyValueStore<StateErrorStoreId> stateErrorsKVStore = new KeyValueStore<StateErrorStoreId>(
                ds, tableNames.getErrorsTable(), StoreIdFactory.StateError);

        final IKeyValueStore<CacheStoreId> cacheKVStore = new KeyValueStore<CacheStoreId>(ds,
                tableNames.getConfigTable(), StoreIdFactory.Cache);

        final IKeyValueStore<AcsyncTaskStateStoreId> syncKVStore = new KeyValueStore<AcsyncTaskStateStoreId>(
                ds, tableNames.getConfigTable(), StoreIdFactory.AcSync);

        final IKeyValueStore<MetricsStoreId> metricsKVStore = new KeyValueStore<MetricsStoreId>(ds,
                tableNames.getMetricsTable(), StoreIdFactory.Metrics);

        final IKeyValueStore<VocabStoreId> vocabKVStore = new KeyValueStore<VocabStoreId>(ds,
                tableNames.getVocabTable(), StoreIdFactory.Vocab);

        // Entries are keyed by each store's getStoreId. createReaders later fetches them with the
        // StoreIdFactory constants, so a store whose id differs from the constant it was built
        // with would not be found there. ConcurrentHashMap rejects a null key.
        kvStores.put(tempKVStore.getStoreId(), tempKVStore);
        kvStores.put(userPrefKVStore.getStoreId(), userPrefKVStore);
        kvStores.put(configKVStore.getStoreId(), configKVStore);
        kvStores.put(stateKVStore.getStoreId(), stateKVStore);
        kvStores.put(stateErrorsKVStore.getStoreId(), stateErrorsKVStore);
        kvStores.put(cacheKVStore.getStoreId(), cacheKVStore);
        kvStores.put(metricsKVStore.getStoreId(), metricsKVStore);
        kvStores.put(vocabKVStore.getStoreId(), vocabKVStore);
        kvStores.put(syncKVStore.getStoreId(), syncKVStore);

        return kvStores;
    }

    /**
     * The map must come from createStores. An absent store ends in an exception rather than a
     * skipped reader, because its getStoreId is called.
     */
    public static Map<IKeyValueStoreId, IKVStoreReader<? extends IKeyValueStoreId>> createReaders(
            final Map<IKeyValueStoreId, IKeyValueStore<? extends IKeyValueStoreId>> kvStores) {
        if (kvStores == null || kvStores.isEmpty()) {
            throw new IllegalArgumentException("kvStores must not be null or empty");
        }

        // XXX: the cast is to put up with a lack of real covariance in java.
        @SuppressWarnings("unchecked")
        final IKeyValueStore<TempStoreId> tempKVStore = (IKeyValueStore<TempStoreId>) kvStores
                .get(StoreIdFactory.Temp);

        @SuppressWarnings("unchecked")
        final IKeyValueStore<UserPrefsStoreId> userPrefKVStore = (IKeyValueStore<UserPrefsStoreId>) kvStores
                .get(StoreIdFactory.UserPrefs);

        @SuppressWarnings("unchecked")
        final IKeyValueStore<ConfigStoreId> configKVStore = (IKeyValueStore<ConfigStoreId>) kvStores
                .get(StoreIdFactory.Config);

        @SuppressWarnings("unchecked")
        final IKeyValueStore<StateStoreId> stateKVStore = (IKeyValueStore<StateStoreId>) kvStores
                .get(StoreIdFactory.State);

        @SuppressWarnings("unchecked")
        final IKeyValueStore<CacheStoreId> cacheKVStore = (IKeyValueStore<CacheStoreId>) kvStores
                .get(StoreIdFactory.Cache);

        @SuppressWarnings("unchecked")
        final IKeyValueStore<VocabStoreId> vocabKVStore = (IKeyValueStore<VocabStoreId>) kvStores
                .get(StoreIdFactory.Vocab);

        // Readers exist only for UserPrefs, Config, Vocab, Cache, State and Temp. The StateError,
        // Metrics and AcSync stores are never placed in this map.
        final Map<IKeyValueStoreId, IKVStoreReader<? extends IKeyValueStoreId>> readers = new ConcurrentHashMap<IKeyValueStoreId, IKVStoreReader<? extends IKeyValueStoreId>>();

        // Each refresh rate is the property's default value rather than a configured override, so
        // changing the configured setting does not affect these readers.
        final IKVStoreReader<UserPrefsStoreId> userPrefReader = new KVStoreBufferedReader<UserPrefsStoreId>(
                userPrefKVStore,
                ConfigPropertyFactory.FACTORY
                        .getProperty(IAppConfig.LQE_KVREADER_USERPREFS_REFRESH_RATE)
                        .getDefaultValue());
        readers.put(userPrefKVStore.getStoreId(), userPrefReader);

        final IKVStoreReader<ConfigStoreId> lqeConfigReader = new KVStoreBufferedReader<ConfigStoreId>(
                configKVStore,
                ConfigPropertyFactory.FACTORY
                        .getProperty(IAppConfig.LQE_KVREADER_REFRESH_RATE).getDefaultValue());
        readers.put(configKVStore.getStoreId(), lqeConfigReader);

        final IKVStoreReader<VocabStoreId> vocabReader = new KVStoreBufferedReader<VocabStoreId>(
                vocabKVStore,
                ConfigPropertyFactory.FACTORY
                        .getProperty(IAppConfig.LQE_KVREADER_VOCAB_REFRESH_RATE).getDefaultValue());
        readers.put(vocabKVStore.getStoreId(), vocabReader);

        final IKVStoreReader<CacheStoreId> lqeCacheReader = new KVStoreBufferedReader<CacheStoreId>(
                cacheKVStore,
                ConfigPropertyFactory.FACTORY
                        .getProperty(IAppConfig.LQE_KVREADER_CACHE_REFRESH_RATE)
                        .getDefaultValue());
        readers.put(cacheKVStore.getStoreId(), lqeCacheReader);

        final IKVStoreReader<StateStoreId> stateReader = new KVStoreBufferedReader<StateStoreId>(
                stateKVStore,
                ConfigPropertyFactory.FACTORY
                        .getProperty(IAppConfig.LQE_KVREADER_STATE_REFRESH_RATE)
                        .getDefaultValue());
        readers.put(stateKVStore.getStoreId(), stateReader);

        final IKVStoreReader<TempStoreId> tempReader = new KVStoreBufferedReader<TempStoreId>(
                tempKVStore,
                ConfigPropertyFactory.FACTORY
                        .getProperty(IAppConfig.LQE_KVREADER_TEMP_REFRESH_RATE).getDefaultValue());
        readers.put(tempKVStore.getStoreId(), tempReader);

        return readers;
    }

    /**
     * The caller owns the readers returned by createReaders and must call this to stop them. The
     * stores themselves are left alone.
     */
    public static void shutdownReaders(
            Map<IKeyValueStoreId, IKVStoreReader<? extends IKeyValueStoreId>> readers) {

        if (readers == null) {
            throw new IllegalArgumentException("readers must not be null");
        }

        if (readers != null) {
            // If one reader's shutdown throws, the loop stops and the remaining readers are not
            // shut down.
            for (IKVStoreReader<?> reader : readers.values()) {
                reader.shutdown();
            }
        }
    }
}
