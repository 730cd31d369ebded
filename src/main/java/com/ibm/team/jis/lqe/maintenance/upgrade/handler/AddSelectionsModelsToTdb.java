/*
 * Writes a small selections graph into the default TDB partition for each selections URL that the
 * relational config tables list per TRS. doUpgrade finds the default partition location in the
 * config store and stops early if it is absent. It then collects TRS URLs from the TRS config keys
 * and opens the dataset. consumeSelections writes, in one write transaction per TRS, a model built
 * by createModel for each of that TRS's selections.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rdb.ISqlProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rdb.RDBConfigDataProvider;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelConstants;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.wink.json4j.JSONException;

/**
 * Adds selection models in the tdb.
 */
@SuppressWarnings("nls")
public class AddSelectionsModelsToTdb implements IUpgradeHandler {

    @Override
    public int getTotalWorkUnits() {
        // Each path that returns normally reports exactly three units: partition lookup, TRS URLs
        // and dataset writes.
        return 3;
    }

    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor)
            throws UpgradeException {
        monitor.setTitle(Messages.getServerString("AddSelectionsModelsToTdb.title")); //$NON-NLS-1$
        DataSource dataSource = provider.getJDBCDataSource();
        TableNames tableNames = provider.getTableNames();
        // Builds its own store over the JDBC data source and config table instead of asking the
        // provider for one.
        IKeyValueStore<ConfigStoreId> lqeConfigStore = new KeyValueStore<>(dataSource, tableNames.getConfigTable(),
                StoreIdFactory.Config);
        // Reads the selections tables; consumeSelections uses it to list each TRS's selections and
        // their ETags.
        ISqlProvider rdb = RDBConfigDataProvider.createProvider(tableNames.getConfigSelectionsTable(),
                tableNames.getConfigSelectsTable(), dataSource);

        // Get the default data partition location
        String defaultLocation = null;
        try {
            KeyValuePair kvp = lqeConfigStore.get(new DataPartitionConfigKey("default") //$NON-NLS-1$
                    .toString());
            File appDataDir = provider.getAppDataDirectory();
            IDataPartitionConfig defaultDataPartitionConfig = DataPartitionUtil.normalizeDataPartitionConfig(appDataDir,
                    new DataPartitionConfig(kvp.value));
            defaultLocation = defaultDataPartitionConfig.getTdbLocation();
        } catch (KeyValueStoreException e) {
            throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorReading"), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorReading"), e); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorReading"), e); //$NON-NLS-1$
        } catch (KeyNotFoundException e) {
            // Nothing to update, short circuit
            monitor.worked(); // Default data partition
            monitor.worked(); // TRS URIs
            monitor.worked(); // TDB model counts
            return;
        }
        monitor.worked(); // Default data partition

        // Get the TRS we know about
        Set<String> trsConfigs = new HashSet<>(15);
        try {
            // Only keys are fetched; each TRS URL is parsed from its key, and the set drops
            // duplicates.
            List<String> trsKeys = lqeConfigStore.findKeys(new TrsConfigKey("%").toString()); //$NON-NLS-1$
            for (String key : trsKeys) {
                trsConfigs.add(TrsConfigKey.fromKey(key).getTrsUrl());
            }
        } catch (KeyValueStoreException e) {
            throw new UpgradeException(Messages.getServerString("VersionPartitionHandler.errorTrs"), e); //$NON-NLS-1$
        }
        monitor.worked(); // TRS URIs

        Dataset defaultDataset = null;
        try {
            // The dataset is closed in the finally block even when writing fails, after any open
            // transaction ends.
            defaultDataset = TDBFactory.createDataset(defaultLocation);
            consumeSelections(monitor, rdb, dataSource, defaultDataset, trsConfigs);
            monitor.worked(); // TDB model counts
        } catch (DatasetProviderException e) {
            throw new UpgradeException(Messages.getServerString("AddSelectionsModelsToTdb.errorWriting"), e);
        } finally {
            close(defaultDataset);
        }
    }

    /**
     * trsCount counts every TRS, including skipped ones, so the progress message shows the
     * position among all TRS URLs. A TRS with no selections is skipped without opening a
     * transaction.
     */
    private static void consumeSelections(IMonitor monitor, ISqlProvider rdb, DataSource dataSource, Dataset dataset,
            Set<String> trsURIs) throws DatasetProviderException {
        NumberFormat nf = NumberFormat.getInstance();
        int trsCount = 0;
        int total = trsURIs.size();
        for (String trsUrl : trsURIs) {
            ++trsCount;
            Set<String> selections = RDBConfigDataProvider.getTrsSelections(trsUrl, rdb, dataSource);
            if (selections.isEmpty()) {
                continue;
            }
            dataset.begin(ReadWrite.WRITE);
            try {
                for (String selectionsUrl : selections) {
                    dataset.addNamedModel(
                            selectionsUrl,
                            createModel(selectionsUrl, trsUrl,
                                    RDBConfigDataProvider.getSelectionsETag(selectionsUrl, rdb, dataSource)));
                }
                // Commits all selections of one TRS at once. Commits for TRS URLs processed
                // earlier stay in place if a later one fails.
                dataset.commit();
                String message = MessageFormat.format(Messages.getServerString("AddSelectionsModelsToTdb.countTrs"), //$NON-NLS-1$
                        trsUrl, nf.format(selections.size()), trsCount, total);
                monitor.setMessage(message);
            } catch (Throwable t) {
                // Any failure discards every selection of the current TRS, then is wrapped for
                // doUpgrade to report.
                dataset.abort();
                throw new DatasetProviderException(t);
            } finally {
                try {
                    dataset.end();
                } catch (Exception t) {
                    // An error from end goes to the monitor and replaces any exception already
                    // propagating.
                    monitor.error(t);
                    throw new DatasetProviderException(t);
                }
            }
        }
    }

    /**
     * Builds a type triple and a provider triple, plus an ETag triple only when etag is not null.
     * A null etag therefore gives a two-triple model.
     */
    private static Model createModel(String graphUri, String trsUrl, String etag) {
        Model model = ModelUtil.createDefaultModel();
        Resource newRes = model.createResource(graphUri);
        model.add(newRes, ModelConstants.RDF_TYPE, DatasetConstants.CONFIG_SELECTIONS_RESOURCE);
        model.add(newRes, ModelConstants.TRS_PROVIDER_PROPERTY, model.createResource(trsUrl));
        if (etag != null) {
            model.add(newRes, ModelConstants.TRS_ETAG_PROPERTY, ResourceFactory.createPlainLiteral(etag));
        }
        return model;
    }

    /*
     * Close a data set. Wait for any transactions to complete before closing.
     */
    private static void close(Dataset ds) {
        if (ds != null) {
            // Polls every 500 ms while a transaction is active, ignoring interrupts, then closes
            // the dataset.
            while (ds.isInTransaction()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            ds.close();
        }
    }
}
