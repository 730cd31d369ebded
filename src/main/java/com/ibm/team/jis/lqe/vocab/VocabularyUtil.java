package com.ibm.team.jis.lqe.vocab;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.VocabStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ILQEVocabulary;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class VocabularyUtil {

    public static final Log logger = LogFactory.getLog(VocabularyUtil.class);

    /**
     * Loads the given vocabulary and stores its metadata and model in the key-value store.
     * 
     * @param vocabStore the data store to store the vocabulary in, not <code>null</code>
     * @param uri the vocabulary URI, not <code>null</code>
     * @param title the vocabulary title, may be <code>null</code>
     * @param localPath the local path of the vocabulary file, may be <code>null</code>
     * @param force <code>true</code> if existing entries should be replaced
     * @throws IllegalArgumentException if <code>uri</code> is <code>null</code> or empty
     */
    public static void registerVocabulary(IKeyValueStore<VocabStoreId> vocabStore, String uri, String title,
            String localPath, boolean force) {
        if (uri == null || uri.isEmpty()) {
            throw new IllegalArgumentException("uri can not be null or empty");
        }

        if (title == null || title.isEmpty()) {
            title = "";
        }

        // A null localPath is stored as "" in the metadata.
        if (localPath == null) {
            localPath = "";
        }

        // The provider triple is added to the loaded model before it is serialized, so every newly
        // registered model carries it. recoverVocabularies adds the same triple to models stored
        // without it.
        Model vocab = ModelUtil.getLocalModel(localPath, uri);

        Resource resource = vocab.createResource(uri);
        vocab.add(resource, vocab.createProperty("http://jazz.net/ns/trs#TrackedResourceSetProvider"), //$NON-NLS-1$
                Constants.LQE_VOCAB_PROVIDER);

        // A title found in the vocabulary replaces the title passed in, even a non-empty one. The
        // uri becomes the title only when both are missing. Example: title null and no title in
        // the file gives title = uri.
        String parsedTitle = ModelUtil.getVocabularyTitle(vocab, uri);

        if (parsedTitle != null) {
            title = parsedTitle;
        }

        // if a title could not be found in the vocabulary use the URI
        if (title.equals("")) {
            title = uri;
        }

        VocabularyMetadataKey vocabMetadataKey = new VocabularyMetadataKey(uri);
        VocabularyMetadata vocabMetadata = new VocabularyMetadata(title, localPath);
        // Metadata and model are written independently. A failure on one is logged and does not
        // stop the other. A store error is rethrown unchecked once both writes have been tried.
        // Without force, an existing entry is kept and the new one is dropped.
        KeyValueStoreException storeError = null;
        try {
            if (force) {
                vocabStore.forceSet(vocabMetadataKey.toString(), vocabMetadata.toBytes());
                logger.debug("Forced update of vocab metadata for " + uri + " in storage");
            } else {
                vocabStore.add(vocabMetadataKey.toString(), vocabMetadata.toBytes());
                logger.debug("Added vocab metadata for " + uri + " to storage");
            }
        } catch (KeyValueStoreException e) {
            storeError = e;
            logger.error(
                    MessageFormat.format(Messages.getServerString("VocabularyUtil.error.metadata"), title), e); //$NON-NLS-1$
        } catch (JSONException e) {
            logger.error(
                    MessageFormat.format(Messages.getServerString("VocabularyUtil.error.metadata"), title), e); //$NON-NLS-1$
        } catch (KeyAlreadyExistsException e) {
            logger.debug("Skipping added vocab metadata for " + uri + " to storage because is was already present");
        }

        // store the model in the storage
        VocabularyModelKey vocabModelKey = new VocabularyModelKey(uri);
        try {
            if (force) {
                vocabStore.forceSet(vocabModelKey.toString(), ModelUtil.serializeModel(vocab));
                logger.debug("Forced update of vocab model for " + uri + " in storage");
            } else {
                vocabStore.add(vocabModelKey.toString(), ModelUtil.serializeModel(vocab));
                logger.debug("Added vocab model for " + uri + " to storage");
            }
        } catch (KeyValueStoreException e) {
            storeError = e;
            logger.error(MessageFormat.format(Messages.getServerString("VocabularyUtil.error.model"), title), e); //$NON-NLS-1$
        } catch (JenaException e) {
            logger.error(MessageFormat.format(Messages.getServerString("VocabularyUtil.error.model"), title), e); //$NON-NLS-1$
        } catch (KeyAlreadyExistsException e) {
            logger.debug("Skipping adding vocab model for " + uri + " to storage because is was already present");
        }

        if (storeError != null) {
            throw new IllegalStateException(storeError);
        }
    }

    /**
     * The marker's value is the UTF-8 bytes of an empty JSON object; only the presence of
     * INITIAL_VOCAB_KEY matters.
     */
    public static final byte[] INITIAL_VOCAB_VALUE = (new JSONObject()).toString().getBytes(Charset.forName("UTF-8")); //$NON-NLS-1$
    public static final String INITIAL_VOCAB_KEY = StorageKeyFactory.createStorageKey("initialvocabcomplete", //$NON-NLS-1$
            new LinkedHashMap<String, String>());

    /**
     * Reads in common vocabularies and registers them with the store. If the vocabularies have already
     * been set then these calls are no-ops.
     * 
     * @param vocabStore the data store to store the vocabulary in, not <code>null</code>
     * @param taskController the task controller, not <code>null</code>
     * @throws InterruptedException
     * @throws TaskAbortedException
     * @throws KeyValueStoreException
     * @throws IllegalArgumentException if <code>vocabStore</code> or <code>taskController</code> are
     *             <code>null</code>
     */
    public static void registerVocabularies(IKeyValueStore<VocabStoreId> vocabStore, ITaskController taskController)
            throws KeyValueStoreException, TaskAbortedException, InterruptedException {

        if (vocabStore == null) {
            throw new IllegalArgumentException("vocabStore can not be null");
        }

        if (taskController == null) {
            throw new IllegalArgumentException("taskController can not be null");
        }

        // A stored marker under INITIAL_VOCAB_KEY means the default set was registered before, so
        // get succeeding is enough; its value is never read. Only KeyNotFoundException is caught,
        // so other store errors reach the caller.
        try {
            vocabStore.get(INITIAL_VOCAB_KEY);

            // if the vocab is already set then stop processing
            return;
        } catch (KeyNotFoundException e) {
            // do nothing and proceed with the registration of default vocabularies
        }

        // The marker is written only after every default vocabulary is registered. If a checkpoint
        // aborts midway, the next start repeats the whole list, and the non-forced adds skip
        // entries that were already stored.
        registerDefaultVocabularies(vocabStore, taskController, false);

        try {
            // Nodes can pass the marker check at the same time and register in parallel.
            // Non-forced registration keeps existing entries, so whichever node adds the marker
            // second just logs and carries on.
            vocabStore.add(INITIAL_VOCAB_KEY, INITIAL_VOCAB_VALUE);
        } catch (KeyAlreadyExistsException e) {
            // ignore as this really doesn't matter
            logger.debug("Another node has claimed to completed initial vocabulary setup.", e);
        }
    }

    /**
     * Reads in common vocabularies and registers them with the store.
     * 
     * @param vocabStore the data store to store the vocabulary in, not <code>null</code>
     * @param taskController the task controller, not <code>null</code>
     * @param force <code>true</code> if existing entries should be replaced
     * @throws InterruptedException
     * @throws TaskAbortedException
     * @throws KeyValueStoreException
     */
    public static void registerDefaultVocabularies(IKeyValueStore<VocabStoreId> vocabStore,
            ITaskController taskController, boolean force) throws KeyValueStoreException, TaskAbortedException,
            InterruptedException {
        // A checkpoint before each registration lets an abort or interrupt take effect between
        // vocabularies. It then throws TaskAbortedException or InterruptedException, and the
        // registrations already done stay stored.
        taskController.checkpoint();
        // With force false, vocabularies that are already stored keep their entries. With force
        // true, every default entry is overwritten.
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/diagram#", null, "/vocab/dmdiagram.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/document#", null, "/vocab/dmdocument.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/linktypes#", null, "/vocab/dmlinktypes.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/sketcher#", null, "/vocab/dmsketcher.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://open-services.net/ns/am#", null, "/vocab/oslc-am.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://open-services.net/ns/asset#", null, "/vocab/oslc-asset.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://open-services.net/ns/cm#", null, "/vocab/oslc-cm.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://open-services.net/ns/core#", null, "/vocab/oslc-core.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://open-services.net/ns/qm#", null, "/vocab/oslc-qm.ttl", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://open-services.net/ns/rm#", null, "/vocab/oslc-rm.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/qm/rqm#", null, "/vocab/rqm-qm.ttl", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/xmlns/prod/jazz/rqm/process/1.0/", null, //$NON-NLS-1$
                "/vocab/rqm-process.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/", null, "/vocab/rtc-cm.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://open-services.net/ns/basicProfile#", null, "/vocab/ldbp.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://www.w3.org/ns/ldp#", null, "/vocab/ldp.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/rsa/uml#", null, "/vocab/RSA_UML.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/rsa/bpmn#", null, "/vocab/RSA_BPMN.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/rsa/deployment/core#", null, //$NON-NLS-1$
                "/vocab/RSA_DEPLOY_CORE.xml", force); //$NON-NLS-1$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://www.w3.org/2002/12/cal/icaltzd#", //$NON-NLS-1$
                "Internet Calendaring and Scheduling Core (iCalendar)", "/vocab/ical.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://www.w3.org/2002/07/owl#", "OWL Web Ontology Language", //$NON-NLS-1$ //$NON-NLS-2$
                "/vocab/owl.xml", force); //$NON-NLS-1$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", null, "/vocab/rdf.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://www.w3.org/2000/01/rdf-schema#", null, "/vocab/rdfs.xml", force); //$NON-NLS-1$ //$NON-NLS-2$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/rhapsody/uml#", null, //$NON-NLS-1$
                "/vocab/rhapsody-vocabulary.xml", force); //$NON-NLS-1$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/rhapsody/soaml#", null, //$NON-NLS-1$
                "/vocab/SoaML-vocabulary.xml", force); //$NON-NLS-1$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/rhapsody/sysml#", null, //$NON-NLS-1$
                "/vocab/sysml-vocabulary.xml", force); //$NON-NLS-1$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/rhapsody/testing#", null, //$NON-NLS-1$
                "/vocab/testing-vocabulary.xml", force); //$NON-NLS-1$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/rhapsody/updml1#", null, //$NON-NLS-1$
                "/vocab/UPDM1_L1-vocabulary.xml", force); //$NON-NLS-1$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/rhapsody/updm2#", null, //$NON-NLS-1$
                "/vocab/UPDM2-vocabulary.xml", force); //$NON-NLS-1$
        taskController.checkpoint();
        registerVocabulary(vocabStore, "http://jazz.net/ns/rm#", null, //$NON-NLS-1$
                "/vocab/rm-vocabulary.xml", force); //$NON-NLS-1$
        taskController.checkpoint();

        // Process vocabularies
        // - process vocabulary
        registerVocabulary(vocabStore, "http://jazz.net/ns/process#", null, //$NON-NLS-1$
                "/vocab/process-vocabulary.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        // - Iteration type shape
        registerVocabulary(vocabStore, "http://jazz.net/ns/process/shapes/Iteration", null, //$NON-NLS-1$
                "/vocab/iteration-shape.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        // - ProjectArea type shape
        registerVocabulary(vocabStore, "http://jazz.net/ns/process/shapes/ProjectArea", null, //$NON-NLS-1$
                "/vocab/project-area-shape.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        // - TeamArea type shape
        registerVocabulary(vocabStore, "http://jazz.net/ns/process/shapes/TeamArea", null, //$NON-NLS-1$
                "/vocab/team-area-shape.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        // - Timeline type shape
        registerVocabulary(vocabStore, "http://jazz.net/ns/process/shapes/Timeline", null, //$NON-NLS-1$
                "/vocab/timeline-shape.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();

        // Configuration vocabularies
        // - config vocabulary
        registerVocabulary(vocabStore, "http://open-services.net/ns/config#", null, //$NON-NLS-1$
                "/vocab/config-vocab.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();

        // RQM Labmanagement vocabulary
        // - labmanagement vocabulary
        registerVocabulary(vocabStore, "http://jazz.net/ns/qm/rqm/labmanagement#", null, //$NON-NLS-1$
                "/vocab/rqm-lm.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();

        // - CMApproval shape
        registerVocabulary(vocabStore, "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/shapes/approval", null, //$NON-NLS-1$
                "/vocab/rtc-cm-shape.xml", force); //$NON-NLS-1$
        taskController.checkpoint();

        // Rhapsody vocabularies
        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/rhapsody/HarmonySE#", null, //$NON-NLS-1$
                "/vocab/HarmonySE-vocabulary.xml", force); //$NON-NLS-1$
        taskController.checkpoint();

        registerVocabulary(vocabStore, "http://jazz.net/ns/dm/rhapsody/UPDM2_MODAF#", null, //$NON-NLS-1$
                "/vocab/UPDM2_MODAF-vocabulary.xml", force); //$NON-NLS-1$
        taskController.checkpoint();

        // RDM types vocabulary
        registerVocabulary(vocabStore, "http://www.ibm.com/xmlns/rdm/types/", null, //$NON-NLS-1$
                "/vocab/rmltibmrdm-vocabulary.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();

        // SCM vocabulary
        // - scm vocabulary
        registerVocabulary(vocabStore, "http://jazz.net/ns/scm#", null, //$NON-NLS-1$
                "/vocab/scm-vocabulary.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        // - changeset shape
        registerVocabulary(vocabStore, "http://jazz.net/ns/scm/shapes/ChangeSet", null, //$NON-NLS-1$
                "/vocab/changeset-shape.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();

        // LQE metric vocabulary
        registerVocabulary(vocabStore, "http://jazz.net/ns/lqe/metric#", null, //$NON-NLS-1$
                "/vocab/lqe-metric.xml", force); //$NON-NLS-1$
        taskController.checkpoint();

        // Validity vocabularies
        // - Validity shape
        registerVocabulary(vocabStore, "http://jazz.net/shapes/validity#ValidityResourceShape", null, //$NON-NLS-1$
                "/vocab/ValidityShape.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        // - Validity vocabulary
        registerVocabulary(vocabStore, "http://jazz.net/ns/validity#", null, //$NON-NLS-1$
                "/vocab/ValidityVocabulary.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();

        // electronic signature vocabularies
        // - electronic signature shape
        registerVocabulary(vocabStore, "http://jazz.net/ns/jazz/shapes/ElectronicSignature", null, //$NON-NLS-1$
                "/vocab/eSignatureShape.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        // - electronic signature vocabulary
        registerVocabulary(vocabStore, "http://jazz.net/ns/jazz#", null, //$NON-NLS-1$
                "/vocab/eSignatureVocab.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();

        // PL vocabularies
        // - pl vocabulary
        registerVocabulary(vocabStore, "http://open-services.net/ns/pl#", null,
                "/vocab/oslc_plVocabulary.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();

        // RTC schedule shape
        // - schedule shape
        registerVocabulary(vocabStore, "http://jazz.net/ns/cm/rtc/shapes/Schedule", null, //$NON-NLS-1$
                "/vocab/scheduleShape.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        // RM Link Types vocabulary
        registerVocabulary(vocabStore, "http://jazz.net/ns/rm/linktypes#", null, //$NON-NLS-1$
                "/vocab/rmlt-vocabulary.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        // MEC vocabulary
        registerVocabulary(vocabStore, "http://jazz.net/ns/mec#", null,
                "/vocab/mec-vocabulary.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        // Enterprise agile vocabulary
        registerVocabulary(vocabStore, "http://jazz.net/ns/enterprise_agile#", null,
                "/vocab/esa-vocabulary.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();
        // SSE vocabulary
        registerVocabulary(vocabStore, "http://jazz.net/ns/sse#", null, //$NON-NLS-1$
                "/vocab/sse-vocabulary.ttl", force); //$NON-NLS-1$
        taskController.checkpoint();

    }

    /**
     * Synchronizes vocabularies in the vocabulary data store with the given target data sets.
     * 
     * @param nodeId the node ID
     * @param vocabReader the vocabulary data reader, not <code>null</code>
     * @param stateReader the state store reader, not <code>null</code>
     * @param datasets the target data sets, not <code>null</code>
     * @param taskController the task controller, not <code>null</code>
     * @throws KeyValueStoreException
     * @throws DatasetProviderException
     * @throws KeyAlreadyExistsException
     * @throws JSONException
     * @throws KeyNotFoundException
     * @throws VersionMismatchException
     * @throws TaskAbortedException
     * @throws InterruptedException
     * @throws IllegalArgumentException if <code>nodeId</code> is <code>null</code> or empty or
     *             <code>vocabReader</code> or <code>stateReader</code> or <code>datasets</code> are
     *             <code>null</code>
     */
    public static void syncVocabularies(String nodeId, IKVStoreReader<VocabStoreId> vocabReader, IKVStoreReader<StateStoreId> stateReader, Collection<IGraphStoreProvider> datasets, ITaskController taskController) throws KeyValueStoreException, DatasetProviderException, KeyAlreadyExistsException, JSONException, KeyNotFoundException, VersionMismatchException, TaskAbortedException, InterruptedException {

        if (nodeId == null || nodeId.isEmpty()) {
            throw new IllegalArgumentException("nodeId can not be null or empty");
        }

        if (vocabReader == null) {
            throw new IllegalArgumentException("vocabReader can not be null");
        }

        if (stateReader == null) {
            throw new IllegalArgumentException("stateReader can not be null");
        }

        if (datasets == null) {
            throw new IllegalArgumentException("dataset can not be null");
        }

        // Only datasets that include vocabularies are passed on, so remove and update never touch
        // the others.
        Collection<IGraphStoreProvider> vocabDatasets = new ArrayList<IGraphStoreProvider>();
        for (IGraphStoreProvider dataset : datasets) {
            if (dataset.includeVocabularies()) {
                vocabDatasets.add(dataset);
            }
        }

        // When no dataset takes vocabularies, the method returns before reading either store, and
        // the node state is left unchanged.
        if (vocabDatasets.isEmpty()) {
            return;
        }

        taskController.checkpoint();

        // get access to the underlying state storage for writing
        IKeyValueStore<StateStoreId> stateStore = stateReader.getKeyValueStore();

        // fill the vocab model map to get the version and KeyValuePair from the URL
        VocabularyModelKey modelSearchKey = new VocabularyModelKey("%");
        // "%" is the pattern used to find every model entry. The same pattern is used for metadata
        // keys further down.
        List<KeyValuePair> modelKvps = vocabReader.find(modelSearchKey.toString());
        Map<String, KeyValuePair> modelMap = new HashMap<String, KeyValuePair>(modelKvps.size());

        for (KeyValuePair kvp : modelKvps) {
            VocabularyModelKey modelKey = VocabularyModelKey.fromKey(kvp.key);
            modelMap.put(modelKey.getUrl(), kvp);
            logger.trace(MessageFormat.format("{2} node: Found model version, {0}, for {1}", kvp.version, modelKey.getUrl(), nodeId));
        }

        // find the state for the node or create a new one
        VocabularyStateKey stateKey = new VocabularyStateKey(nodeId);
        // A null result is treated as "this node has no state yet", which gives an empty map.
        // Every URI in storage then counts as new.
        KeyValuePair stateKvp = stateReader.get(stateKey.toString());
        VocabularyState state = ((stateKvp == null) ? new VocabularyState() : new VocabularyState(stateKvp.value));
        Map<String, Long> stateMap = state.get();

        // the URLs of the vocab models in storage
        Set<String> storageIds = modelMap.keySet();

        // if vocab is in the state then the vocab was previously read into the storage and may need to be updated
        // if vocab is not in the state then the vocab has been added to storage
        // if vocab was in the state but is not in storage then it was deleted
        Set<String> idsToRemove = new HashSet<String>(stateMap.keySet());
        // Working on a copy keeps stateMap and modelMap untouched while the removal set is
        // computed.
        idsToRemove.removeAll(storageIds);

        // The state read above is used only to decide what to do. Each remove and update reads and
        // rewrites the node state itself, so every change is recorded as soon as it succeeds.
        for (String uri : idsToRemove) {
            taskController.checkpoint();
            remove(nodeId, uri, vocabDatasets, stateStore);
        }

        for (String uri : storageIds) {
            KeyValuePair kvp = modelMap.get(uri);
            taskController.checkpoint();
            if (!stateMap.containsKey(uri)) {
                // new vocab
                update(nodeId, kvp, vocabDatasets, stateStore);
            } else {
                Long storageVersion = kvp.version;
                Long indexedVersion = stateMap.get(uri);
                // An equal or lower storage version means the datasets already hold this model, so
                // nothing is written.
                if (storageVersion > indexedVersion) {
                    // updated vocabulary
                    update(nodeId, kvp, vocabDatasets, stateStore);
                }
                // else nothing to do
            }
        }
    }

    /**
     * Returns the URLs for all the vocabularies in the specified storage.
     * 
     * @param vocabReader the read for vocabulary store, not <code>null</code>
     * @return a set of vocabulary URLs
     * @throws IllegalArgumentException if <code>vocabReader</code> is <code>null</code>
     */
    public static Set<String> getVocabUrls(IKVStoreReader<VocabStoreId> vocabReader) {

        if (vocabReader == null) {
            throw new IllegalArgumentException("vocabReader can not be null");
        }

        VocabularyMetadataKey metadataKey = new VocabularyMetadataKey("%");
        // Only the keys are fetched, so no metadata value is decoded here.
        Set<String> keys = vocabReader.findKeys(metadataKey.toString());

        Set<String> vocabs = new HashSet<String>(keys.size());
        for (String string : keys) {
            VocabularyMetadataKey key = VocabularyMetadataKey.fromKey(string);
            vocabs.add(key.getUrl());
        }

        return vocabs;
    }

    /**
     * Returns the vocabulary metadata from the specified reader
     * 
     * @param vocabReader the read for vocabulary store, not <code>null</code>
     * @return a map of vocabulary URLs and the corresponding metadata
     * @throws KeyValueStoreException
     * @throws JSONException
     * @throws IllegalArgumentException if <code>vocabReader</code> is <code>null</code>
     */
    public static Map<String, VocabularyMetadata> getVocabs(IKVStoreReader<VocabStoreId> vocabReader) throws KeyValueStoreException, JSONException {

        if (vocabReader == null) {
            throw new IllegalArgumentException("vocabReader can not be null");
        }

        VocabularyMetadataKey metadataKey = new VocabularyMetadataKey("%");
        List<KeyValuePair> kvps = vocabReader.find(metadataKey.toString());

        Map<String, VocabularyMetadata> vocabs = new HashMap<String, VocabularyMetadata>(kvps.size());
        for (KeyValuePair kvp : kvps) {
            VocabularyMetadata data = new VocabularyMetadata(kvp.value);
            VocabularyMetadataKey key = VocabularyMetadataKey.fromKey(kvp.key);
            vocabs.put(key.getUrl(), data);
        }

        return vocabs;
    }

    /**
     * Returns the vocabulary metadata from the specified storage
     * 
     * @param vocabStore the storage for vocabulary, not <code>null</code>
     * @return a map of vocabulary URLs and the corresponding metadata
     * @throws KeyValueStoreException
     * @throws JSONException
     * @throws IllegalArgumentException if <code>store</code> is <code>null</code>
     */
    public static Map<String, VocabularyMetadata> getVocabsFromStorage(IKeyValueStore<VocabStoreId> vocabStore) throws KeyValueStoreException, JSONException {

        if (vocabStore == null) {
            throw new IllegalArgumentException("store can not be null");
        }

        VocabularyMetadataKey metadataKey = new VocabularyMetadataKey("%");
        // Unlike getVocabs, this queries the store directly instead of going through a reader.
        List<KeyValuePair> kvps = vocabStore.find(metadataKey.toString(), null, null);

        Map<String, VocabularyMetadata> vocabs = new HashMap<String, VocabularyMetadata>(kvps.size());
        for (KeyValuePair kvp : kvps) {
            VocabularyMetadata data = new VocabularyMetadata(kvp.value);
            VocabularyMetadataKey key = VocabularyMetadataKey.fromKey(kvp.key);
            vocabs.put(key.getUrl(), data);
        }

        return vocabs;
    }

    /**
     * Update a vocabulary in all configured datasets
     * 
     * @param added the key value pair to process, not <code>null</code>
     * @param datasets the datasets to update with the new/updated vocab, not <code>null</code>
     * @throws KeyValueStoreException
     * @throws DatasetProviderException
     * @throws KeyAlreadyExistsException
     * @throws JSONException
     * @throws KeyNotFoundException
     * @throws VersionMismatchException
     * @throws IllegalArgumentException if <code>nodeId</code> is <code>null</code> or empty or <code>added</code>
     *             <code>datasets</code> or <code>stateStore</code> are <code>null</code>
     */
    static void update(String nodeId, KeyValuePair added, Collection<IGraphStoreProvider> datasets, IKeyValueStore<StateStoreId> stateStore) throws DatasetProviderException, KeyValueStoreException, KeyAlreadyExistsException, JSONException, KeyNotFoundException, VersionMismatchException {

        if (nodeId == null || nodeId.isEmpty()) {
            throw new IllegalArgumentException("nodeId can not be null or empty");
        }

        if (added == null) {
            throw new IllegalArgumentException("added can not be null");
        }

        if (datasets == null) {
            throw new IllegalArgumentException("datasets can not be null");
        }

        if (stateStore == null) {
            throw new IllegalArgumentException("store can not be null");
        }

        VocabularyModelKey modelKey = VocabularyModelKey.fromKey(added.key);
        String uri = modelKey.getUrl();
        logger.trace(MessageFormat.format("Node, {0}, started processing updated vocab {1}", nodeId, uri));

        Model model = ModelUtil.deserializeModel(added.value);

        Resource vocabUri = model.createResource(uri);
        // The storage version is written into the model only when the model has no version triple
        // of its own. A version already present in the vocabulary file is kept as it is.
        if (!vocabUri.hasProperty(ILQEVocabulary.VERSION_PROPERTY)) {
            model.add(vocabUri, ILQEVocabulary.VERSION_PROPERTY, model.createTypedLiteral(added.version));
        }

        try {

            for (IGraphStoreProvider dataset : datasets) {
                // The includeVocabularies filter is applied again here, so callers that pass an
                // unfiltered collection still write only to datasets that accept vocabularies.
                if (dataset.includeVocabularies()) {
                    dataset.setNamedModel(uri, model);
                }
            }
        } catch (Throwable t) {
            // t is effectively final, so rethrowing it keeps the declared checked exceptions. A
            // failure on any dataset stops the loop and leaves the node state unchanged, so the
            // next sync tries this vocabulary again.
            logger.debug("", t);
            throw t;
        }

        logger.trace(MessageFormat.format("Node, {0}, added to datasets vocab {1}", nodeId, uri));

        VocabularyStateKey stateKey = new VocabularyStateKey(nodeId);
        KeyValuePair stateKvp = null;
        VocabularyState state = null;
        // This is a read-modify-write of the node state, guarded by the version that was read. A
        // concurrent change makes set throw VersionMismatchException. A state created by someone
        // else between get and add makes add throw KeyAlreadyExistsException. Both reach the
        // caller.
        try {
            stateKvp = stateStore.get(stateKey.toString());
            state = new VocabularyState(stateKvp.value);
        } catch (KeyNotFoundException e) {
            state = new VocabularyState();
        }

        // The state records the version that was pushed. A later sync compares it with the storage
        // version to decide whether to push again.
        state.set(uri, added.version);

        if (stateKvp == null) {
            stateStore.add(stateKey.toString(), state.toBytes());
        } else {
            stateStore.set(stateKey.toString(), state.toBytes(), stateKvp.version);
        }

        logger.debug(MessageFormat.format("Node, {0}, updated vocab {1}", nodeId, uri));
    }

    /**
     * Removes a vocabulary from the given target data sets.
     * 
     * @param uri the vocabulary URI, not <code>null</code>
     * @param datasets the target data sets, not <code>null</code>
     * @throws DatasetProviderException
     * @throws KeyValueStoreException
     * @throws KeyNotFoundException
     * @throws VersionMismatchException
     * @throws JSONException
     * @throws KeyAlreadyExistsException
     * @throws IllegalArgumentException if <code>nodeId</code> is <code>null</code> or empty or <code>uri</code>
     *             <code>datasets</code> or <code>stateStore</code> are <code>null</code>
     */
    static void remove(String nodeId, String uri, Collection<IGraphStoreProvider> datasets, IKeyValueStore<StateStoreId> stateStore) throws DatasetProviderException, KeyValueStoreException, KeyNotFoundException, VersionMismatchException, JSONException, KeyAlreadyExistsException {

        if (nodeId == null || nodeId.isEmpty()) {
            throw new IllegalArgumentException("nodeId can not be null or empty");
        }

        if (uri == null) {
            throw new IllegalArgumentException("uri can not be null");
        }

        if (datasets == null) {
            throw new IllegalArgumentException("datasets can not be null");
        }

        if (stateStore == null) {
            throw new IllegalArgumentException("store can not be null");
        }

        logger.trace(MessageFormat.format("Node, {0}, processing deleted vocab {1}", nodeId, uri));

        // Unlike update, there is no includeVocabularies check here. Inside syncVocabularies the
        // collection is already filtered.
        for (IGraphStoreProvider dataset : datasets) {
            dataset.deleteNamedModel(uri);
        }

        VocabularyStateKey stateKey = new VocabularyStateKey(nodeId);
        KeyValuePair stateKvp = null;
        VocabularyState state = null;
        try {
            // The state is read and written under the same version guard as in update. A
            // concurrent writer surfaces as VersionMismatchException or KeyAlreadyExistsException.
            stateKvp = stateStore.get(stateKey.toString());
            state = new VocabularyState(stateKvp.value);
        } catch (KeyNotFoundException e) {
            state = new VocabularyState();
        }

        state.remove(uri);

        if (stateKvp == null) {
            stateStore.add(stateKey.toString(), state.toBytes());
        } else {
            stateStore.set(stateKey.toString(), state.toBytes(), stateKvp.version);
        }

        logger.debug(MessageFormat.format("Node, {0}, deleted vocab {1}", nodeId, uri));
    }

    /**
     * Populates the data set with vocabularies.
     * 
     * @param dataset the data set to store vocabularies into, not <code>null</code>
     * @param vocabStore the store for vocabulary data, not <code>null</code>
     * @throws KeyValueStoreException
     * @throws DatasetProviderException
     */
    public static void populateVocabularies(IDatasetProvider dataset, IKeyValueStore<VocabStoreId> vocabStore) throws KeyValueStoreException, DatasetProviderException {

        VocabularyModelKey modelSearchKey = new VocabularyModelKey("%");
        List<KeyValuePair> modelKvps = vocabStore.find(modelSearchKey.toString(), null, null);

        for (KeyValuePair kvp : modelKvps) {
            VocabularyModelKey modelKey = VocabularyModelKey.fromKey(kvp.key);
            // No version triple is added and no node state is written here, unlike update.
            dataset.setNamedModel(modelKey.getUrl(), ModelUtil.deserializeModel(kvp.value));
        }
    }

    /**
     * Adds the TRS provider triple to every stored vocabulary model that lacks it and writes the updated model back
     * into storage. Each model entry is then rewritten with its read version.
     * 
     * @param vocabReader the reader for the vocabulary backing store, not <code>null</code>
     * 
     * @throws KeyValueStoreException
     * @throws IllegalArgumentException if <code>vocabReader</code> is <code>null</code>
     */
    public static void recoverVocabularies(IKVStoreReader<VocabStoreId> vocabReader) throws KeyValueStoreException {

        if (vocabReader == null) {
            throw new IllegalArgumentException("vocabReader can not be null");
        }

        // Despite its name, stateStore is the vocabulary store behind vocabReader. Every write
        // below goes back into vocabulary storage.
        IKeyValueStore<VocabStoreId> stateStore = vocabReader.getKeyValueStore();
        // The cache is refreshed before find so that models registered just before this call, such
        // as the validity ones, are included.
        vocabReader.refreshCache();

        VocabularyModelKey modelSearchKey = new VocabularyModelKey("%");
        List<KeyValuePair> modelKvps = vocabReader.find(modelSearchKey.toString());

        for (KeyValuePair kvp : modelKvps) {
            try {
                // update the stored model URI to include the trs provider triple
                VocabularyModelKey modelKey = VocabularyModelKey.fromKey(kvp.key);
                Model vocabModel = ModelUtil.deserializeModel(kvp.value);
                String uri = modelKey.getUrl();
                Resource vocabUri = vocabModel.createResource(uri);
                String trsProviderProperty = "http://jazz.net/ns/trs#TrackedResourceSetProvider"; //$NON-NLS-1$
                Property trsProviderProp = vocabModel.createProperty(trsProviderProperty);

                if (!vocabModel.contains(vocabUri, trsProviderProp, Constants.LQE_VOCAB_PROVIDER)) {
                    vocabModel.add(vocabUri, trsProviderProp, Constants.LQE_VOCAB_PROVIDER);
                    // forceSet overwrites without a version check. The provider triple is added
                    // only when missing, so models that already carry it are not rewritten here.
                    stateStore.forceSet(new VocabularyModelKey(uri).toString(), ModelUtil.serializeModel(vocabModel));
                }

                // rewrite the entry with the version it was read at
                stateStore.set(kvp.key, kvp.value, kvp.version);
            } catch (KeyNotFoundException e) {
                // ignore this entry since it wasn't found
            } catch (VersionMismatchException e) {
                // ignore this entry since its version doesn't match
            }

            // The key is parsed again outside the try block, so the trace line is written for
            // every entry, including skipped ones.
            VocabularyModelKey modelKey = VocabularyModelKey.fromKey(kvp.key);
            logger.trace(MessageFormat.format("Bumping model version, {0}, for {1}", kvp.version, modelKey.getUrl()));
        }
    }

    /**
     * Sets the VocabularyState for a given node ID to the vocabularies in a specified store
     * 
     * @param nodeId the LQE node ID
     * @param stateStore the VocabularyState store
     * @param vocabReader the vocabulary model store reader
     * @throws KeyValueStoreException
     * @throws JSONException
     * @throws KeyAlreadyExistsException
     * @throws VersionMismatchException
     * @throws KeyNotFoundException
     */
    public static void setUpToDate(String nodeId, IKeyValueStore<StateStoreId> stateStore, IKVStoreReader<VocabStoreId> vocabReader) throws KeyValueStoreException, JSONException, KeyAlreadyExistsException, KeyNotFoundException, VersionMismatchException {

        // This records every stored model as indexed at its current version without writing any
        // dataset. A sync right after this finds nothing to update.
        vocabReader.refreshCache();

        VocabularyModelKey modelSearchKey = new VocabularyModelKey("%");
        List<KeyValuePair> modelKvps = vocabReader.find(modelSearchKey.toString());

        VocabularyStateKey stateKey = new VocabularyStateKey(nodeId);
        KeyValuePair stateKvp = null;
        VocabularyState state = null;
        try {
            stateKvp = stateStore.get(stateKey.toString());
            state = new VocabularyState(stateKvp.value);
        } catch (KeyNotFoundException e) {
            state = new VocabularyState();
        }

        // update to the latest versions
        for (KeyValuePair kvp : modelKvps) {
            VocabularyModelKey modelKey = VocabularyModelKey.fromKey(kvp.key);
            // Only set is applied, so URIs recorded earlier for models that are no longer stored
            // stay in the state. The next sync removes them from the datasets.
            state.set(modelKey.getUrl(), kvp.version);
        }

        // A new state is added, while an existing one is replaced under the version that was read.
        // A concurrent change to the node state makes this throw.
        if (stateKvp == null) {
            stateStore.add(stateKey.toString(), state.toBytes());
        } else {
            stateStore.set(stateKey.toString(), state.toBytes(), stateKvp.version);
        }
    }

    private static final String ONE_TIME_VOCABULARY_UPGRADE_FIX_KEY = StorageKeyFactory.createStorageKey("changeVocabularyUpgradeFixComplete", null);

    /**
     * Conditionally fix the triple data for assisting in initializing vocab data and fixing older data
     * so the vocab data can be initialized
     * 
     * @param lqeConfigStore core LQE store to check if the fix has already been executed
     * @param vocabReader the vocab reader for getting vocab model data
     */
    public static void fixVocabulariesAccessTripleIfNecessary(IKeyValueStore<ConfigStoreId> lqeConfigStore, IKVStoreReader<VocabStoreId> vocabReader) {

        if (lqeConfigStore == null) {
            throw new IllegalArgumentException("lqeConfigStore can not be null");
        }

        try {
            try {
                // was the one time fix already completed?
                lqeConfigStore.get(ONE_TIME_VOCABULARY_UPGRADE_FIX_KEY);
            } catch (KeyNotFoundException e) {
                // hasn't been fixed yet, so do the fix

                recoverVocabularies(vocabReader);

                // mark the one time fix as complete
                lqeConfigStore.forceSet(ONE_TIME_VOCABULARY_UPGRADE_FIX_KEY, Boolean.TRUE.toString().getBytes());
            }
        } catch (Throwable t) {
            // ignore all exceptions here to keep from failing the startup sequence
            logger.error("", t); //$NON-NLS-1$
        }
    }

    private static final String ONE_TIME_VALIDITY_VOCABULARY_FIX_KEY = StorageKeyFactory.createStorageKey("addValidityVocabulariesFixComplete", null);

    /**
     * Adds the validity vocabularies once if they don't exist yet.
     *
     * @param lqeConfigStore core LQE store to check if the fix has already been executed
     * @param vocabReader the vocab reader for getting vocab model data
     */
    public static void addValidityVocabsIfNecessary(IKeyValueStore<ConfigStoreId> lqeConfigStore, IKVStoreReader<VocabStoreId> vocabReader) {

        if (lqeConfigStore == null) {
            throw new IllegalArgumentException("lqeConfigStore can not be null");
        }

        try {
            try {
                // was the one time fix already completed?
                lqeConfigStore.get(ONE_TIME_VALIDITY_VOCABULARY_FIX_KEY);
            } catch (KeyNotFoundException e) {
                // hasn't been fixed yet, so do the fix
                IKeyValueStore<VocabStoreId> vocabStore = vocabReader.getKeyValueStore();

                // Validity vocabularies
                // - validity shape
                registerVocabulary(vocabStore, "http://jazz.net/shapes/validity#ValidityResourceShape", null, //$NON-NLS-1$
                        "/vocab/ValidityShape.ttl", false); //$NON-NLS-1$
                // - validity vocabulary
                registerVocabulary(vocabStore, "http://jazz.net/ns/validity#", null, //$NON-NLS-1$
                        "/vocab/ValidityVocabulary.ttl", false); //$NON-NLS-1$

                // recoverVocabularies runs after registration, so it adds the provider triple
                // where missing and rewrites every stored model entry, including the ones just
                // added.
                recoverVocabularies(vocabReader);

                // mark the one time fix as complete
                lqeConfigStore.forceSet(ONE_TIME_VALIDITY_VOCABULARY_FIX_KEY, Boolean.TRUE.toString().getBytes());
            }
        } catch (Throwable t) {
            // ignore all exceptions here to keep from failing the startup sequence
            logger.error("", t); //$NON-NLS-1$
        }
    }
}
