package com.ibm.team.jis.lqe.maintenance.upgrade;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.VocabStoreId;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.vocab.VocabularyMetadata;
import com.ibm.team.jis.lqe.vocab.VocabularyMetadataKey;
import com.ibm.team.jis.lqe.vocab.VocabularyModelKey;

import java.util.Properties;

import org.apache.wink.json4j.JSONException;

/**
 * Base class to facilitate upgrading vocabularies.
 * 
 * A vocabulary is represented by a {@link VocabularyMetadata} object and a serialized model stored in the
 * vocabulary store. Both are keyed by the vocabulary URI. When upgrading a vocabulary we replace both of
 * these objects in the vocabulary store using the {@link #upgradeVocab(IKeyValueStore, String, String)}
 * method.
 */
public abstract class AbstractVocabularyHandler implements IUpgradeHandler {

    /**
     * Replaces both stored objects for the vocabulary at uri, metadata first and then the
     * serialized model. If the second write throws, the new metadata sits next to the previous
     * model.
     */
    protected void upgradeVocab(IKeyValueStore<VocabStoreId> vocabStore, String uri, String configFilePath)
            throws KeyValueStoreException, JSONException
    {
        // load new config model
        Model model = ModelUtil.getLocalModel(configFilePath, uri);
        // Tags the vocabulary resource with the LQE provider. The stored model then carries this
        // statement besides those read from the config file.
        model.add(
            model.createResource(uri),
            model.createProperty("http://jazz.net/ns/trs#TrackedResourceSetProvider"),
            Constants.LQE_VOCAB_PROVIDER);

        String metaKey = new VocabularyMetadataKey(uri).toString();
        // The metadata records the title taken from the model just built and the config path it
        // was loaded from.
        vocabStore.forceSet(
            metaKey,
            new VocabularyMetadata(ModelUtil.getVocabularyTitle(model, uri), configFilePath).toBytes());

        // override existing statements with the upgraded model
        String vocabKey = new VocabularyModelKey(uri).toString();
        vocabStore.forceSet(vocabKey, ModelUtil.serializeModel(model));
    }

    /**
     * Removes only the metadata entry. The serialized model under VocabularyModelKey is left as it
     * is.
     */
    protected void deleteVocab(IKeyValueStore<VocabStoreId> vocabStore, String uri)
            throws KeyValueStoreException
    {
        String metaKey = new VocabularyMetadataKey(uri).toString();
        vocabStore.forceDelete(metaKey);
    }

    @Override
    abstract public void doUpgrade(Properties props, IUpgradeAccessor accessor, IMonitor monitor) throws UpgradeException;

    @Override
    abstract public int getTotalWorkUnits();
}
