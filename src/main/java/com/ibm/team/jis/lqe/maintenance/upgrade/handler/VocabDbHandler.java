/*
 * Migrates vocabulary data during an upgrade. It reads the legacy vocabulary manifest from the
 * configuration key-value table. For each vocabulary listed, it copies the named RDF model from
 * the on-disk index dataset into the vocabulary key-value table, along with the vocabulary's title
 * and local path. Both stores use the same JDBC data source from the upgrade accessor and differ
 * only in table and store id. After every vocabulary is written, a marker entry is added and the
 * manifest is deleted, so a run that fails midway leaves the manifest for a later run. Progress is
 * reported as a single work unit.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.VocabStoreId;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.dataset.tdb.LQETripleStoreBuilder;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.VocabularyJsonEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.VocabularyManifestJsonEntity;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.LQEErrorIdProvider;
import com.ibm.team.jis.lqe.vocab.VocabularyMetadata;
import com.ibm.team.jis.lqe.vocab.VocabularyMetadataKey;
import com.ibm.team.jis.lqe.vocab.VocabularyModelKey;
import com.ibm.team.jis.lqe.vocab.VocabularyUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.wink.json4j.JSONException;

/**
 * Writes all vocabularies listed in the legacy manifest from the index to the KV store.
 */
public class VocabDbHandler implements IUpgradeHandler {

    /**
     * Runs the steps in a fixed order: read the manifest, return early if it is absent or empty,
     * check the accessor inputs, open the index, copy models and metadata, write the marker, then
     * delete the manifest. The checked exceptions caught here are wrapped in UpgradeException, and
     * the index is closed in the finally block whenever it was loaded.
     */
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor)
        throws UpgradeException
    {
        // configuration store
        IKeyValueStore<ConfigStoreId> configStore = new KeyValueStore<ConfigStoreId>(provider.getJDBCDataSource(),
                                                                                     provider.getTableNames().getConfigTable(),
                                                                                     StoreIdFactory.Config);
        // vocabulary store
        IKeyValueStore<VocabStoreId> vocabStore = new KeyValueStore<VocabStoreId>(provider.getJDBCDataSource(),
                                                                                  provider.getTableNames().getVocabTable(),
                                                                                  StoreIdFactory.Vocab);

        // get vocabulary manifest
        final VocabularyManifestJsonEntity manifest;
        // A missing manifest means there is nothing to migrate. An unreadable one, from a store
        // error or malformed JSON, aborts the upgrade.
        try {
            KeyValuePair kvp = configStore.get(VocabularyManifestJsonEntity.KEY);
            manifest = new VocabularyManifestJsonEntity(kvp.value);
        } catch (JSONException e) {
            throw new UpgradeException(e);
        } catch (KeyValueStoreException e) {
            throw new UpgradeException(e);
        } catch (KeyNotFoundException e) {
            // Counts the single work unit before returning, so the monitor still reaches the total
            // reported by getTotalWorkUnits.
            monitor.worked();
            return;
        }

        Set<VocabularyJsonEntity> vocabs = manifest.getVocabularies();
        // With an empty manifest the index is never opened, no marker is written and the manifest
        // is left in the configuration store.
        if(vocabs.isEmpty()) {
            monitor.worked();
            return;
        }

        // open index
        IDatasetProvider index = null;
        // index stays null until loadDataset returns, and the finally block relies on that to skip
        // closing.
        try {
            final IAppConfig appConfig = provider.getAppConfig();
            // Each of these three accessor inputs is needed to build the dataset. A null one
            // throws before anything is opened, so the finally block sees index still null.
            if(appConfig == null) {
                throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorConfig")); //$NON-NLS-1$
            }

            final Map<String, IHttpContextFactory> httpContextFactoryMap = provider.getHttpContextFactoryMap();
            if(httpContextFactoryMap == null) {
                throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorHttpContext")); //$NON-NLS-1$
            }

            final File dir = provider.getAppDataDirectory();
            if(dir == null) {
                throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorDir")); //$NON-NLS-1$
            }

            // The TDB store and its text index are expected in the indexTdb and textIndex
            // subdirectories of the app data directory. getCanonicalPath may throw IOException,
            // which is wrapped below.
            index = LQETripleStoreBuilder.loadDataset(new DataPartitionConfig("default", new File(dir, "indexTdb").getCanonicalPath(), //$NON-NLS-1$ //$NON-NLS-2$
                                                                              new File(dir, "textIndex").getCanonicalPath(), null, //$NON-NLS-1$
                                                                              null, Boolean.valueOf(true), Boolean.valueOf(false)),
                                                      provider.getDatasetProviderConfig(),
                                                      provider.getQueryConfig(),
                                                      httpContextFactoryMap,
                                                      provider.findReader(StoreIdFactory.UserPrefs),
                                                      null,
                                                      null,
                                                      new LQEErrorIdProvider(),
                                                      null,
                                                      null,
                                                      null,
                                                      null,
                                                      null,
                                                      null,
                                                      null,
                                                      null,
                                                      null);
            // The dataset has to be opened before named models are read from it.
            index.open();

            // Each vocabulary adds two entries keyed by its URI: the serialized named model and
            // its metadata. If a write fails partway, entries already written stay in the store
            // while the manifest remains, so the next run writes these keys again with forceAdd.
            for(VocabularyJsonEntity vocab : vocabs) {
                String url = vocab.getUri();
                Model model = index.getNamedModel(url);

                // vocabulary model
                VocabularyModelKey modelKey = new VocabularyModelKey(url);
                vocabStore.forceAdd(modelKey.toString(), ModelUtil.serializeModel(model));

                // vocabulary metadata
                VocabularyMetadataKey metadataKey = new VocabularyMetadataKey(url);
                // The metadata keeps only the title and local path from the manifest entry and is
                // stored as the bytes from toBytes.
                VocabularyMetadata metadata = new VocabularyMetadata(vocab.getTitle(), vocab.getLocalPath());
                vocabStore.forceAdd(metadataKey.toString(), metadata.toBytes());
            }

            // write marker
            vocabStore.add(VocabularyUtil.INITIAL_VOCAB_KEY, VocabularyUtil.INITIAL_VOCAB_VALUE);

            // remove manifest
            configStore.forceDelete(VocabularyManifestJsonEntity.KEY);

        } catch (DatasetProviderException e) {
            // Failures while loading or opening the dataset get a dedicated connection message.
            // The other checked exceptions are wrapped as they are.
            throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorConnect"), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new UpgradeException(e);
        } catch (JenaException e) {
            throw new UpgradeException(e);
        } catch (JSONException e) {
            throw new UpgradeException(e);
        } catch (KeyAlreadyExistsException e) {
            throw new UpgradeException(e);
        } finally {
            // close the index
            monitor.setMessage(Messages.getServerString("Lucene20Handler.closing")); //$NON-NLS-1$
            // The closing message is set even when no index was loaded. A close failure throws
            // from inside finally, which replaces any exception already propagating, and passes on
            // only the cause of the DatasetProviderException.
            if(index != null) {
                try {
                    index.close();
                } catch (DatasetProviderException e) {
                    throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorClose"), e.getCause()); //$NON-NLS-1$
                }
            }
        }
        // Reached only after the marker is written and the manifest is deleted, completing the
        // single work unit.
        monitor.worked();
    }

    /**
     * Matches the single monitor.worked() call made on each path that returns normally.
     */
    @Override
    public int getTotalWorkUnits() {
        return 1;
    }

}
