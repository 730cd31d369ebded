/*
 * Moves selection records out of a legacy relational key-value table into the TDB-backed config
 * data provider of the default data partition, and then drops that table. doUpgrade derives the
 * table name from the context path and returns early when no default partition is configured. Each
 * legacy record is decoded from a gzip object stream into an etag and a set of selected URLs.
 * getNamedModel turns that into an RDF graph, which is handed to the provider before the legacy
 * row is deleted. The provider is opened before the loop and closed in a finally block, so it is
 * closed even when migration fails.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.tdb.TdbConfigDataProvider;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreTable;
import com.ibm.team.integration.lqe.lib.kvstore.id.AbstractStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.model.INamedModel;
import com.ibm.team.integration.lqe.lib.model.NamedModelBuilder;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.sql.DataSource;

import org.apache.wink.json4j.JSONException;

public class SelectionsRdbMoveHandler implements IUpgradeHandler {

    /**
     * Filled in by createTableName with the normalised context path.
     */
    private static final String KV_TABLE_NAME_LQE_SELECTIONS = "kv_table_%s_selections"; //$NON-NLS-1$

    @Override
    public int getTotalWorkUnits() {
        return 1;
    }

    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
        monitor.setTitle(Messages.getServerString("SelectionsRdbMoveHandler.title")); //$NON-NLS-1$

        try {
            DataSource ds = provider.getJDBCDataSource();
            String legacySelectionsTable = createTableName(provider.getContextPath());
            IKeyValueStore<LegacySelectionsStoreId> selectionsStore = new KeyValueStore<LegacySelectionsStoreId>(ds, legacySelectionsTable, new LegacySelectionsStoreId());
            IKeyValueStore<ConfigStoreId> configStore = provider.findStore(StoreIdFactory.Config);
            File appDataDir = provider.getAppDataDirectory();
            TableNames tableNames = provider.getTableNames();

            //don't force creation -- if there isn't a default data partition then there isn't anything to migrate
            KeyValuePair kvp;
            try {
                kvp = configStore.get(new DataPartitionConfigKey("default").toString()); //$NON-NLS-1$
            } catch (KeyNotFoundException e) {
                //no default data partition
                monitor.worked();
                return;
            }
            // Normalisation uses the app data directory, so the TDB location passed below is
            // resolved against it.
            IDataPartitionConfig defaultDataPartitionConfig = DataPartitionUtil.normalizeDataPartitionConfig(appDataDir, new DataPartitionConfig(kvp.value));

            TdbConfigDataProvider configDataProvider = new TdbConfigDataProvider(
                    tableNames.getConfigSelectionsTable(),
                    tableNames.getConfigSelectsTable(),
                    defaultDataPartitionConfig.getTdbLocation(),
                    ds,
                    true,
                    425,
                    3,
                    120);

            // Must precede the graphUpdated calls below, and it is paired with datasetClosed in
            // the finally block.
            configDataProvider.datasetOpened();

            try {
                // A key built from the url "%" serves as the search pattern, so selections records
                // for any URL are returned.
                List<KeyValuePair> selectionsKvps  = selectionsStore.find(new LegacySelectionsKey("%").toString(), null, null); //$NON-NLS-1$
                for (KeyValuePair selectionsKvp : selectionsKvps) {
                    LegacySelectionsKey key = LegacySelectionsKey.fromKey(selectionsKvp.key);
                    LegacySelections selections = LegacySelections.create(selectionsKvp.value);
                    // The key's URL is both the graph name and the subject of the selections
                    // resource.
                    configDataProvider.graphUpdated(key.getUrl(), getNamedModel(key, selections), null);

                    // Each row is deleted right after its graph is written, so an interrupted run
                    // leaves only the unmigrated rows for the next attempt.
                    selectionsStore.forceDelete(selectionsKvp.key);
                }

                // Runs only after every row was migrated without an exception.
                KeyValueStoreTable.dropIfExists(ds, legacySelectionsTable);
            } finally {
                configDataProvider.datasetClosed();
            }
        } catch (KeyValueStoreException e) {
            throw new UpgradeException(Messages.getServerString("SelectionsRdbMoveHandler.error.KeyValueStoreException"), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new UpgradeException(Messages.getServerString("SelectionsRdbMoveHandler.error.IOException"), e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new UpgradeException(Messages.getServerString("SelectionsRdbMoveHandler.error.JSONException"), e); //$NON-NLS-1$
        }

        monitor.worked();
    }

    /**
     * Builds the legacy table name: a single leading slash is stripped and hyphens become
     * underscores, so "/my-app" gives "my_app" and then "kv_table_my_app_selections". A null or
     * empty path is rejected.
     */
    private String createTableName(String contextPath) {
        if (contextPath == null || contextPath.isEmpty())
            throw new IllegalArgumentException("context path can not be null or empty"); //$NON-NLS-1$

        String context = contextPath.startsWith("/") //$NON-NLS-1$
                ? contextPath.substring(1)
                : contextPath;

        context = context.replaceAll("-", "_"); //$NON-NLS-1$ //$NON-NLS-2$

        return String.format(KV_TABLE_NAME_LQE_SELECTIONS, context);
    }

    /**
     * Identifies the legacy selections store so that KeyValueStore can address rows in the legacy
     * table.
     */
    private class LegacySelectionsStoreId extends AbstractStoreId {

        private static final String NAME = "lqe.selections"; //$NON-NLS-1$

        LegacySelectionsStoreId() {
            super(NAME);
        }
    }

    /**
     * Decoded form of one legacy row: the etag plus the set of selected resource URLs.
     */
    private static class LegacySelections {

        private final String etag;
        private final Set<String> selected;

        /**
         * Reads a gzip-compressed object stream in a fixed order: an int count, the etag as UTF,
         * then count UTF strings. The reads must follow the order in which the data was written. A
         * count of 0 gives an empty set, and duplicate URLs collapse into one entry.
         */
        public static LegacySelections create(final byte[] serialized) throws IOException {
            final String etag;
            final Set<String> selected;
            final ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
            try {
                final GZIPInputStream gzipis = new GZIPInputStream(bais);
                try {
                    final ObjectInputStream ois = new ObjectInputStream(gzipis);
                    try {
                        int size = ois.readInt();
                        etag = ois.readUTF();
                        selected = new HashSet<String>(size);
                        for (int i = 0; i < size; i++) {
                            selected.add(ois.readUTF());
                        }
                    } finally {
                        ois.close();
                    }
                } finally {
                    gzipis.close();
                }
            } finally {
                bais.close();
            }

            return new LegacySelections(etag, selected);
        }

        public LegacySelections(String etag, Set<String> selected) {
            this.etag = etag;
            this.selected = selected;
        }

        public Set<String> getSelected() {
            return selected;
        }

        public String getEtag() {
            return etag;
        }

    }

    /**
     * Builds a graph with one resource named by the key's URL and typed as a config selections
     * resource. The etag property is added only when present, and there is one selects property
     * per selected URL. The model is marked as a replacement of the named graph, so writing it
     * overrides rather than merges.
     */
    private static INamedModel getNamedModel(LegacySelectionsKey key, LegacySelections selections) {
        String name = key.getUrl();

        Model model = ModelFactory.createDefaultModel();
        Resource resource = model.createResource(key.getUrl(), DatasetConstants.CONFIG_SELECTIONS_RESOURCE);

        if (selections.getEtag() != null) {
            resource.addProperty(DatasetConstants.TRS_ETAG_PROPERTY, selections.getEtag());
        }

        for (String selected : selections.getSelected()) {
            resource.addProperty(DatasetConstants.CONFIG_SELECTS_PROPERTY, model.createResource(selected));
        }

        return new NamedModelBuilder(name).model(model).replace();
    }

    /**
     * Storage key for legacy selections rows; toString and fromKey convert between the URL and the
     * stored key string through its "url" parameter.
     */
    public static class LegacySelectionsKey {

        private static final String TYPE = "selections"; //$NON-NLS-1$
        private final String url;

        /**
         * A null URL is rejected here, so every instance carries a non-null url.
         */
        public LegacySelectionsKey(String url) {
            if (url == null)
                throw new IllegalArgumentException("nodeId can not be null"); //$NON-NLS-1$

            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("url", url); //$NON-NLS-1$
            return StorageKeyFactory.createStorageKey(TYPE, params);
        }

        public static LegacySelectionsKey fromKey(String key) {
            if (key == null)
                throw new IllegalArgumentException("key cannot be null"); //$NON-NLS-1$
            return new LegacySelectionsKey(StorageKeyFactory.getParamFromKey(key, "url")); //$NON-NLS-1$
        }

        /**
         * Equality and hash use only url, so two keys for the same URL are interchangeable in sets
         * and maps.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((url == null) ? 0 : url.hashCode());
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
            LegacySelectionsKey other = (LegacySelectionsKey) obj;
            if (url == null) {
                if (other.url != null)
                    return false;
            } else if (!url.equals(other.url))
                return false;
            return true;
        }
    }
}
